package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellenor.afriquelive.CountryActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.utils.Utils;

import java.util.Calendar;

/**
 * Receives the alarm clock broadcasts BaseActivity schedules, one weekly repeating alarm per
 * checked weekday, and opens CountryActivity to play the alarm station.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each weekday's alarm rings only on the day it was set for.
		int alarmDay = intent.getIntExtra("alarmDay", 0);
		// alarmDay uses Calendar's day numbers (SUNDAY is 1). A missing extra reads as 0 and rings
		// on any day.
		if (alarmDay != 0 && alarmDay != Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
			return;
		}
		// The wifi-only setting drops the alarm entirely on other networks; nothing is rescheduled
		// here.
		if (Settings.getInstance(context).isAlarmWifiOnly() && !Utils.isNetworkTypeWifi(context)) {
			Log.d(TAG, "Alarm skipped: wifi only and no wifi");
			return;
		}

		// The station extras keep the names CountryActivity reads.
		Intent i = new Intent(context, CountryActivity.class);
		i.putExtra("stationName", intent.getStringExtra("stationName"));
		i.putExtra("stationUrl", intent.getStringExtra("stationUrl"));
		i.putExtra("stationBr", intent.getStringExtra("stationBr"));
		i.putExtra("stationLogo", intent.getStringExtra("stationLogo"));
		i.putExtra("stationCountry", intent.getStringExtra("stationCountry"));
		// Marks this start as coming from the alarm rather than from the user.
		i.putExtra("onAlarm", true);
		// Required to start an activity from a receiver's context, which is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}

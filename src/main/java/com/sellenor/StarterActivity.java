/*
 * Points launch code at the country screen: getLauncherClass gives its class, and
 * getLauncheActivity returns whatever CountryActivity.instance currently holds.
 */
package com.sellenor;

import android.app.Activity;
import android.os.Bundle;

import com.sellenor.afriquelive.CountryActivity;

public class StarterActivity extends Activity {

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static CountryActivity getLauncheActivity() {
		return CountryActivity.instance;
	}
	
	public static Class getLauncherClass() {
		return CountryActivity.class;
	}
}

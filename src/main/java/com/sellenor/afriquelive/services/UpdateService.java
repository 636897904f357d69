package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sellenor.afriquelive.MyStationDao;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores in the background the stations MyStationDao.updateFromServer leaves over once it has
 * stored the first page itself.
 */
public class UpdateService extends Service {

	private static final String TAG = UpdateService.class.getName();

	/**
	 * Set in onCreate and cleared in onDestroy, so callers must handle null while the service is
	 * not running.
	 */
	static UpdateService mInstance = null;

	MyStationDao stationDao;

	/**
	 * Null until the service has been created.
	 */
	public static UpdateService getInstance() {
		return mInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		stationDao = new MyStationDao(this);
		mInstance = this;
	}

	@Override
	public void onDestroy() {
		mInstance = null;
		super.onDestroy();
	}

	/**
	 * Stores the first `count` station rows on a worker thread. Their positions go on from `index`,
	 * so they follow the stations the caller has already stored.
	 */
	public void updateCountryStation(final String country, final List<HashMap<String, String>> stations,
			final int count, final AtomicInteger index) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				int stored = 0;
				// Never reads past the list, whatever count says.
				int len = Math.min(count, stations.size());
				for (int i = 0; i < len; i++) {
					HashMap<String, String> entry = stations.get(i);
					// The shared counter hands out positions, so concurrent calls never reuse one.
					// The row map is changed in place.
					entry.put("position", "" + index.getAndIncrement());
					// Only rows for which addIfNew returns -1 or less go uncounted.
					if (stationDao.addIfNew(entry) > -1)
						stored++;
				}
				Log.d(TAG, "updateCountryStation " + country + ": " + stored + " of " + len + " stored");
			}
		};
		thread.start();
	}
}

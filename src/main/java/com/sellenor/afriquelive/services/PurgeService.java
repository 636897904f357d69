/*
 * Service that deletes old images from the app's image directory each time it is started, unless
 * CountryActivity has a live instance. purgeCache can also be called directly with any Context.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.sellenor.afriquelive.CountryActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;

public class PurgeService extends Service {

	private static final String TAG = PurgeService.class.getName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// While CountryActivity.instance is set, nothing is deleted. Both paths return the default
		// start result.
		if(CountryActivity.instance != null) {
			return super.onStartCommand(intent, flags, startId);
		}
		purgeCache(getApplicationContext());
		return super.onStartCommand(intent, flags, startId);
	}

	public static void purgeCache(Context cxt) {
		final File cacheDir;

		// With external storage mounted, the directory named by shared_directory_instar under
		// external storage is used; otherwise the app's internal cache directory is used.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(
					Environment.getExternalStorageDirectory(),
					cxt.getString(R.string.shared_directory_instar));
		} else {
			cacheDir = cxt.getCacheDir();
		}

		if (cacheDir.exists()) {
			// Utils.deleteOldImages receives 2L and the directory. A directory that does not exist
			// is skipped.
			Utils.deleteOldImages(2L, cacheDir);
		}
	}
}

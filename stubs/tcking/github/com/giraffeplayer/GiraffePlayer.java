package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for GiraffePlayer (a video player over ijkplayer). It renders nothing: play(url)
 * reports buffering start, opens the URL on a background thread and reports buffering end once
 * data arrives, then reads the stream until it ends or stop() is called. A failure is logged.
 * The info listener is called on the main looper.
 */
public class GiraffePlayer {

	private static final String TAG = "GiraffePlayer";

	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnInfoListener mOnInfoListener;
	private volatile HttpURLConnection mConnection;
	private volatile Thread mThread;

	public interface OnInfoListener {
		void onInfo(int what, int extra);
	}

	public GiraffePlayer(Activity activity) {
		mActivity = activity;
	}

	public void setTitle(CharSequence title) {
		mActivity.setTitle(title);
	}

	public void setFullScreenOnly(boolean fullScreenOnly) {
		if (fullScreenOnly)
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Ignored here; GiraffePlayer applies the scale type to its video view.
	 */
	public void setScaleType(String scaleType) {
	}

	/**
	 * Ignored here; GiraffePlayer shows or hides its back icon.
	 */
	public void setShowNavIcon(boolean show) {
	}

	public GiraffePlayer onInfo(OnInfoListener listener) {
		mOnInfoListener = listener;
		return this;
	}

	public void play(final String url) {
		stop();
		reportInfo(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				open(url);
			}
		}, TAG);
		mThread = thread;
		thread.start();
	}

	private void open(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			mConnection = connection;
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			boolean first = true;
			int n;
			while (mThread == Thread.currentThread() && (n = in.read(buffer)) >= 0) {
				if (first && n > 0) {
					first = false;
					reportInfo(IMediaPlayer.MEDIA_INFO_BUFFERING_END);
				}
			}
		} catch (IOException e) {
			if (mThread == Thread.currentThread())
				Log.w(TAG, "Cannot play " + url + ": " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void reportInfo(final int what) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnInfoListener != null)
					mOnInfoListener.onInfo(what, 0);
			}
		});
	}

	public void stop() {
		mThread = null;
		HttpURLConnection connection = mConnection;
		mConnection = null;
		if (connection != null)
			connection.disconnect();
	}

	public void onDestroy() {
		stop();
		mHandler.removeCallbacksAndMessages(null);
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * There is no control state of its own to leave, so back is never consumed.
	 */
	public boolean onBackPressed() {
		return false;
	}
}

package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the aacdecoder library's MultiPlayer (a native AAC/MP3 stream player). It decodes
 * nothing: playAsync opens the stream on a background thread asking for ICY metadata, reports
 * the stream's icy-* headers and the fields of its in-band metadata blocks (StreamTitle,
 * StreamUrl) through playerMetadata, and reports started, then stopped when the stream ends or
 * stop() is called, or exception when it fails. The AudioTrack it creates and reports stays
 * silent. All callbacks run on the main looper.
 */
public class MultiPlayer {

	private static final String LOG_TAG = "MultiPlayer";

	private static Handler sHandler;

	private final PlayerCallback mCallback;
	private volatile boolean mStopped = false;
	private volatile HttpURLConnection mConnection;

	/**
	 * The buffer capacities are accepted as they are; nothing is buffered.
	 */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		mCallback = callback;
	}

	/**
	 * Makes the handler that carries the callbacks to the main looper.
	 */
	public static synchronized void initHandler() {
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
	}

	public void playAsync(final String url) {
		mStopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		}, LOG_TAG).start();
	}

	public void stop() {
		mStopped = true;
		HttpURLConnection connection = mConnection;
		if (connection != null)
			connection.disconnect();
	}

	private void play(String url) {
		AudioTrack track = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			mConnection = connection;
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			int metaint = 0;
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				String key = header.getKey();
				if (key == null || header.getValue().isEmpty())
					continue;
				key = key.toLowerCase(Locale.US);
				if (!key.startsWith("icy-"))
					continue;
				String value = header.getValue().get(0);
				if (key.equals("icy-metaint")) {
					try {
						metaint = Integer.parseInt(value.trim());
					} catch (NumberFormatException e) {
						Log.w(LOG_TAG, "Wrong icy-metaint: " + value);
					}
				} else {
					reportMetadata(key, value);
				}
			}
			if (!mStopped) {
				// The format is fixed at 44100 Hz, stereo, 16-bit. The real player takes the
				// format from the decoded stream.
				int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
				final AudioTrack createdTrack = track;
				post(new Runnable() {
					@Override
					public void run() {
						mCallback.playerAudioTrackCreated(createdTrack);
					}
				});
				track.play();
				post(new Runnable() {
					@Override
					public void run() {
						mCallback.playerStarted();
					}
				});

				readStream(connection.getInputStream(), metaint);
			}
		} catch (final Throwable t) {
			if (!mStopped) {
				Log.w(LOG_TAG, "Stream failed: " + t);
				post(new Runnable() {
					@Override
					public void run() {
						mCallback.playerException(t);
					}
				});
				return;
			}
		} finally {
			if (track != null) {
				try {
					track.stop();
				} catch (IllegalStateException e) {
				}
				track.release();
			}
			if (connection != null)
				connection.disconnect();
			mConnection = null;
		}
		post(new Runnable() {
			@Override
			public void run() {
				// nothing was decoded, so there is no decoding performance to report
				mCallback.playerStopped(0);
			}
		});
	}

	/**
	 * Skips the audio and reads the metadata block that follows every metaint audio bytes: one
	 * length byte (times 16) and then text such as "StreamTitle='...';StreamUrl='...';".
	 */
	private void readStream(InputStream in, int metaint) throws IOException {
		byte[] buffer = new byte[8192];
		int audioLeft = metaint;
		while (!mStopped) {
			int n = in.read(buffer, 0, metaint > 0 ? Math.min(buffer.length, audioLeft) : buffer.length);
			if (n < 0)
				return;
			if (metaint <= 0)
				continue;
			audioLeft -= n;
			if (audioLeft > 0)
				continue;
			audioLeft = metaint;
			int length = in.read();
			if (length < 0)
				return;
			length *= 16;
			if (length == 0)
				continue;
			byte[] meta = new byte[length];
			int read = 0;
			while (read < length) {
				int r = in.read(meta, 0, length - read);
				if (r < 0)
					return;
				read += r;
			}
			parseMetadata(decode(meta, read));
		}
	}

	private void parseMetadata(String text) {
		int pos = 0;
		while (pos < text.length()) {
			int eq = text.indexOf("='", pos);
			if (eq < 0)
				return;
			String key = text.substring(pos, eq).trim();
			int start = eq + 2;
			int end = text.indexOf("';", start);
			int next = end + 2;
			if (end < 0) {
				end = text.endsWith("'") && text.length() - 1 >= start ? text.length() - 1 : text.length();
				next = text.length();
			}
			reportMetadata(key, text.substring(start, end));
			pos = next;
		}
	}

	/**
	 * The block is padded with zero bytes. Its text is taken as UTF-8 when it is valid UTF-8,
	 * else as ISO-8859-1.
	 */
	private static String decode(byte[] meta, int length) {
		while (length > 0 && meta[length - 1] == 0)
			length--;
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(meta, 0, length)).toString();
		} catch (CharacterCodingException e) {
			return new String(meta, 0, length, Charset.forName("ISO-8859-1"));
		}
	}

	private void reportMetadata(final String key, final String value) {
		post(new Runnable() {
			@Override
			public void run() {
				mCallback.playerMetadata(key, value);
			}
		});
	}

	private static void post(Runnable r) {
		initHandler();
		sHandler.post(r);
	}
}

package com.spoledge.aacplayer;

import android.media.AudioTrack;

import com.spoledge.aacdecoder.MultiPlayer;

/**
 * Stand-in for the aacplayer library's AACPlayer. It decodes nothing: playAsync opens the stream
 * through the MultiPlayer stand-in (ICY headers and metadata) and passes its reports on to this
 * player's callback.
 */
public class AACPlayer {

	private final PlayerCallback mCallback;
	private MultiPlayer mPlayer;
	private volatile boolean mPlaying = false;
	private volatile boolean mNotifyStop = true;

	public AACPlayer(PlayerCallback callback) {
		mCallback = callback;
	}

	/**
	 * The expected bit rate is accepted as it is; nothing is buffered.
	 */
	public void playAsync(String url, int expectedKBitSecRate) {
		mPlaying = true;
		mNotifyStop = true;
		mPlayer = new MultiPlayer(new com.spoledge.aacdecoder.PlayerCallback() {
			@Override
			public void playerStarted() {
				mCallback.playerStarted();
			}

			@Override
			public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
			}

			@Override
			public void playerStopped(int perf) {
				mPlaying = false;
				if (mNotifyStop)
					mCallback.playerStopped(perf);
			}

			@Override
			public void playerException(Throwable t) {
				mPlaying = false;
				mCallback.playerException(t);
			}

			@Override
			public void playerMetadata(String key, String value) {
				mCallback.playerMetadata(key, value);
			}

			@Override
			public void playerAudioTrackCreated(AudioTrack audioTrack) {
			}
		}, 0, 0);
		mPlayer.playAsync(url);
	}

	/**
	 * @param notify whether the callback hears playerStopped
	 */
	public void stop(boolean notify) {
		mNotifyStop = notify;
		mPlaying = false;
		if (mPlayer != null)
			mPlayer.stop();
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * The id of the decoder this player was made with; 0 for none.
	 */
	public long getDecoder() {
		return 0;
	}
}

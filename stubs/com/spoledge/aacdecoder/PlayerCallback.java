package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Stand-in for the aacdecoder library's PlayerCallback: what MultiPlayer reports, on the main
 * looper.
 */
public interface PlayerCallback {

	void playerStarted();

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerStopped(int perf);

	void playerException(Throwable t);

	/**
	 * A stream header (icy-name, icy-br, icy-genre, icy-url, ...) or an in-band metadata field
	 * (StreamTitle, StreamUrl).
	 */
	void playerMetadata(String key, String value);

	void playerAudioTrackCreated(AudioTrack audioTrack);
}

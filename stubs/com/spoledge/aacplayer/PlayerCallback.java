package com.spoledge.aacplayer;

/**
 * Stand-in for the aacplayer library's PlayerCallback: what AACPlayer reports, on the main
 * looper.
 */
public interface PlayerCallback {

	void playerStarted();

	void playerStopped(int perf);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);

	/**
	 * Reported when Android's own media player fails; the stand-in never uses it.
	 */
	void androidPlayerException(Throwable t);
}

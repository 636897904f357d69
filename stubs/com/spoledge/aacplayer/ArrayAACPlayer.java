package com.spoledge.aacplayer;

/**
 * Stand-in for the aacplayer library's ArrayAACPlayer: an AACPlayer made with a given decoder
 * (see AACPlayer; nothing is decoded).
 */
public class ArrayAACPlayer extends AACPlayer {

	private final ArrayDecoder mDecoder;

	/**
	 * The two buffer capacities are ignored here, while the library sizes its buffers by them.
	 */
	public ArrayAACPlayer(ArrayDecoder decoder, PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		super(callback);
		mDecoder = decoder;
	}

	@Override
	public long getDecoder() {
		return mDecoder.decoder;
	}
}

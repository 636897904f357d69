package com.spoledge.aacplayer;

/**
 * Stand-in for the aacplayer library's ArrayDecoder (a native decoder chosen by id): it only
 * keeps the id; nothing is decoded.
 */
public class ArrayDecoder {

	final int decoder;

	private ArrayDecoder(int decoder) {
		this.decoder = decoder;
	}

	public static ArrayDecoder create(int decoder) {
		return new ArrayDecoder(decoder);
	}
}

package com.sellenor.afriquelive.models;

import java.util.List;

/**
 * A play list.
 */
public class SongList {
	/**
	 * Starts as null; nothing here creates an empty list.
	 */
	public List<Song> songs;
}

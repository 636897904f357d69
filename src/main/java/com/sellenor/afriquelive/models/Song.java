package com.sellenor.afriquelive.models;

/**
 * One entry of a user's play list. A radio is an entry with album "radio" and duration "9999999";
 * counter is its rating, 0 to 5.
 */
public class Song {
	public String id;
	public String name;
	public String artist;
	public String url;
	public String mp3;
	public String albumPoster;
	public String bitrate;
	public String album;
	public String releaseDateAlbum;
	public String duration;
	/**
	 * A float, so a rating may be fractional within 0 to 5.
	 */
	public float counter;
}

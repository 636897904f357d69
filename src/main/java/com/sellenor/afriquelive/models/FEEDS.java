package com.sellenor.afriquelive.models;

/**
 * A feed channel of a Media result, filled by Gson from the server's keys.
 */
public class FEEDS {
	private String name;
	private String country;
	private String feedUrl;
	private String feedhash;
	private String category;
	/**
	 * seek is a String here, unlike the int seek of Channels and CountryFeed.
	 */
	private String seek;

	@Override
	public String toString() {
		return "FEEDS [name = " + name + ", country = " + country + ", feedUrl = " + feedUrl
				+ ", feedhash = " + feedhash + ", category = " + category + ", seek = " + seek + "]";
	}
}

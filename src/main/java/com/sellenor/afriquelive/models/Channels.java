package com.sellenor.afriquelive.models;

/**
 * A news feed channel of a country as the server lists it; hash changes when the feed has new
 * content.
 */
public class Channels {
	/**
	 * A new object holds id 0 until setId.
	 */
	private long id;
	private String country;
	private String category;
	private String name;
	private String url;
	/**
	 * Comparing a stored hash with the server's shows whether the feed has new content.
	 */
	private String hash;
	private int seek;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}
}

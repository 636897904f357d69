/*
 * Holds one image record as plain fields with getters and setters and no checks. status is an int
 * that starts at 0 until set.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * The image found for an article or image url (hash), with its load status.
 */
public class FeedImages {
	private long id;
	private String hash;
	private String url;
	private String link;
	private int status;
	private Date created;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns the same Date that setCreated stored, so changing it changes this record.
	 */
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}

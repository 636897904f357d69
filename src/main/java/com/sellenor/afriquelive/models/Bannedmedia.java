package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * A shared media item the user chose to hide, known by its name and url.
 */
public class Bannedmedia {
	private long id;
	private String name;
	private String url;
	/**
	 * created is null until set; no time is filled in by default.
	 */
	private Date created;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}

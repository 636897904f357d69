/*
 * Keeps one open count and last-read time for a channel as plain fields with no logic.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * How often, and when last, the user opened a feed channel of a country and category.
 */
public class FeedPosition {
	private long id;
	private String code;
	private String name;
	private String category;
	private int counter;
	private Date lastread;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCounter() {
		return counter;
	}

	/**
	 * Any int is stored as given. Nothing here adds to the counter, so the caller must set the new
	 * total itself.
	 */
	public void setCounter(int counter) {
		this.counter = counter;
	}

	public Date getLastread() {
		return lastread;
	}

	/**
	 * The Date object is kept by reference, so later changes to it show up through getLastread.
	 */
	public void setLastread(Date lastread) {
		this.lastread = lastread;
	}
}

package com.sellenor.afriquelive.models;

/**
 * A row of RelatedfeedsTable; the app keeps no data in it yet.
 */
public class Relatedfeeds {
	/**
	 * The _id key of the row; a new Relatedfeeds starts with 0.
	 */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}

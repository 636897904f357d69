package com.sellenor.afriquelive.models;

/**
 * A row of CommentsTable; the app keeps no data in it yet.
 */
public class Comments {
	/**
	 * Only an id is held; a new object holds 0 until setId.
	 */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}

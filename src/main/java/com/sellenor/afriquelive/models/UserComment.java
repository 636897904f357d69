package com.sellenor.afriquelive.models;

import java.io.Serializable;
import java.util.Map;

/**
 * The author of a comment (nickname and feed user key), handed to the profile screens.
 */
public class UserComment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String feeduser;

	/**
	 * Takes the author from a comment row's "name" and "feeduser".
	 */
	public static UserComment fromComment(Map<String, String> comment) {
		// A null row gives a null author rather than an empty one.
		if (comment == null) return null;
		UserComment ucomm = new UserComment();
		// A key absent from the row leaves that field null.
		ucomm.setName(comment.get("name"));
		ucomm.setFeeduser(comment.get("feeduser"));
		return ucomm;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFeeduser() {
		return feeduser;
	}

	public void setFeeduser(String feeduser) {
		this.feeduser = feeduser;
	}
}

package com.sellenor.afriquelive.models;

/**
 * The media attached to a comment: type, url, thumbnail and duration come by Gson from the
 * comment's "media" JSON (url and thumbnail are paths on the media host); the adapters then set
 * the comment's text, author, position and message on it.
 */
public class CommentMedia {
	/**
	 * Fields the JSON does not carry stay null, or 0 for index, until an adapter sets them.
	 */
	private String type;
	/**
	 * Being host paths, url and thumbnail need the media host in front to form a full link.
	 */
	private String url;
	private String thumbnail;
	/**
	 * Gson reads the JSON number into this double; a missing key leaves 0.
	 */
	private double duration;
	private String name;
	private String comment;
	private String feeduser;
	private String avatar;
	private int index;
	private String commentId;
	private MESSAGES message;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getFeeduser() {
		return feeduser;
	}

	public void setFeeduser(String feeduser) {
		this.feeduser = feeduser;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public MESSAGES getMessage() {
		return message;
	}

	public void setMessage(MESSAGES message) {
		this.message = message;
	}
}

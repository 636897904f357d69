/*
 * Carries one comment record as string fields and converts it to and from a string map keyed by
 * field name. toMap and fromMap use the same key names, but their key sets differ, so a round trip
 * keeps only some fields.
 */
package com.sellenor.afriquelive.models;

import java.util.HashMap;
import java.util.Map;

public class MESSAGES {
	private String commentID;

	private String feeduser;

	private String viewcount;

	private String code;

	private String gmtime;

	private String lang;

	private String likes;

	private String unlikes;

	private String article;

	private String created;

	private String name;

	private String comment;

	private String channel;

	private String media;

	private String avatar;

	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public String getFeeduser() {
		return feeduser;
	}

	public void setFeeduser(String feeduser) {
		this.feeduser = feeduser;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUnlikes() {
		return unlikes;
	}

	public void setUnlikes(String unlikes) {
		this.unlikes = unlikes;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getCreated ()
	{
		return created;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLikes() {
		return likes;
	}

	public void setLikes(String likes) {
		this.likes = likes;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMedia ()
	{
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}


	public String getAvatar ()
	{
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * View MESSAGES as a Map object
	 * @return the message fields as a Map
	 */
	public Map<String, String> toMap(){
		// Stores nine fields under keys equal to their names, leaving out likes, unlikes,
		// viewcount, gmtime, lang and created. Null fields become entries with null values, since
		// HashMap accepts them.
		Map<String, String> me = new HashMap<String, String>();
		me.put("comment", comment);
		me.put("name", name);
		me.put("channel", channel);
		me.put("code", code);
		me.put("feeduser", feeduser);
		me.put("article", article);
		me.put("commentID", commentID);
		me.put("media", media);
		me.put("avatar", avatar);
		return me;
	}

	/**
	 * Builds a MESSAGES instance from a comment map object
	 * @param map the comment map
	 * @return a MESSAGES instance, or null if the map is null
	 */
	public static MESSAGES fromMap(Map<String, String> map){
		// A null map gives null rather than an empty MESSAGES.
		if(map == null) return null;

		// Any key absent from the map leaves its field null. This also reads likes and unlikes,
		// which toMap never writes, so fromMap(m.toMap()) returns a copy whose likes and unlikes
		// are null. viewcount, gmtime, lang and created are never set here.
		MESSAGES m = new MESSAGES();
		m.setComment(map.get("comment"));
		m.setName(map.get("name"));
		m.setChannel(map.get("channel"));
		m.setCode(map.get("code"));
		m.setFeeduser(map.get("feeduser"));
		m.setArticle(map.get("article"));
		m.setCommentID(map.get("commentID"));
		m.setMedia(map.get("media"));
		m.setAvatar(map.get("avatar"));
		m.setLikes(map.get("likes"));
		m.setUnlikes(map.get("unlikes"));

		return m;
	}

	@Override
	public String toString()
	{
		return "MESSAGES [commentID = "+commentID+", feeduser = "+feeduser+", viewcount = "+viewcount+", code = "+code+", gmtime = "+gmtime+", lang = "+lang+", unlikes = "+unlikes+", article = "+article+", created = "+created+", name = "+name+", likes = "+likes+", comment = "+comment+", channel = "+channel+", media = "+media+"]";
	}
}

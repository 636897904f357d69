/*
 * Carries one article as plain mutable fields, and the class declares no constructor, so a new
 * Feed starts with null strings and dates, zero numbers and false flags. Every value comes in and
 * goes out through its setter and getter, and none is checked, trimmed or converted.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * One article of a news channel, stored by FeedTable. readed and saved are kept as 1/0.
 */
public class Feed {
	/**
	 * Starts at 0 and stays 0 until setId is called.
	 */
	private long id;
	private String code;
	private String category;
	private String add_category;
	private String name;
	private String articles;
	private String encoding;
	private String maintitle;
	private String title;
	private String subtitle;
	private String description;
	private String description_short;
	/**
	 * pubdate and timestamp are kept as raw strings. Nothing here parses or compares them as
	 * times, so a reader must convert them itself.
	 */
	private String pubdate;
	private String timestamp;
	private String link;
	private String favicon;
	private String image;
	private String media;
	/**
	 * readcounter, sponsorised, alert and seek are plain ints that start at 0, and any int is
	 * accepted by their setters.
	 */
	private int readcounter;
	private int sponsorised;
	private int alert;
	private int seek;
	/**
	 * created and seen are held as Date references rather than copies.
	 */
	private Date created;
	private Date seen;
	/**
	 * Both flags start false. isReaded and isSaved follow the boolean getter form, so anything
	 * that maps fields by getter name sees them as readed and saved.
	 */
	private boolean readed;
	private boolean saved;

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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAdd_category() {
		return add_category;
	}

	public void setAdd_category(String add_category) {
		this.add_category = add_category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArticles() {
		return articles;
	}

	public void setArticles(String articles) {
		this.articles = articles;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getMaintitle() {
		return maintitle;
	}

	public void setMaintitle(String maintitle) {
		this.maintitle = maintitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription_short() {
		return description_short;
	}

	public void setDescription_short(String description_short) {
		this.description_short = description_short;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public int getReadcounter() {
		return readcounter;
	}

	public void setReadcounter(int readcounter) {
		this.readcounter = readcounter;
	}

	public int getSponsorised() {
		return sponsorised;
	}

	public void setSponsorised(int sponsorised) {
		this.sponsorised = sponsorised;
	}

	public int getAlert() {
		return alert;
	}

	public void setAlert(int alert) {
		this.alert = alert;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes this article's created
	 * time.
	 */
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getSeen() {
		return seen;
	}

	/**
	 * Stores the caller's Date object, so later changes to that object show up through getSeen.
	 */
	public void setSeen(Date seen) {
		this.seen = seen;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

}

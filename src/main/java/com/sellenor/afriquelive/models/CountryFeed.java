/*
 * Holds one stored feed channel as plain fields with getters and setters and no logic of its own.
 * Nothing is checked when a value is set. The two-argument constructor fills only code and
 * category, and DSLVFragment uses it to build the key that reads and saves a category's channel
 * names.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * A feed channel stored for a country and category (the channels the news lists read), with the
 * time it was last read.
 */
public class CountryFeed {
	private long id;
	private String code;
	private String category;
	private String name;
	private String description;
	private String url;
	private String hash;
	/**
	 * DSLVFragment.drop saves each channel's row index, counting from 0, as its position. For
	 * example, moving the row at index 2 to index 0 gives that row 0, and the former rows 0 and 1
	 * become 1 and 2.
	 */
	private int position;
	private int metakey;
	private int seek;
	private String logo;
	private String website;
	private boolean active;
	private Date lastupdate;

	/**
	 * Leaves every field at its Java default: null for the strings and lastupdate, 0 for id,
	 * position, metakey and seek, and false for active.
	 */
	public CountryFeed() {
	}

	/**
	 * Only code and category are set. DSLVFragment passes new CountryFeed(mCode, mCategory) to
	 * getStreamNameSorted and setPositionFromName, so those calls get a feed whose other fields
	 * are still defaults.
	 */
	public CountryFeed(String code, String category) {
		this.code = code;
		this.category = category;
	}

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getMetakey() {
		return metakey;
	}

	public void setMetakey(int metakey) {
		this.metakey = metakey;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	/**
	 * The Date reference is stored as given, so changing that Date object later also changes this
	 * feed's lastupdate.
	 */
	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}
}

package com.sellenor.afriquelive.models;

/**
 * Only imagelink has a setter. toString leaves out maintitle and pubdate, and Views has no getter.
 */
public class Readfeed {
	private String imagelink;
	private String category;
	private String title;
	private String article;
	private String Views;
	private String link;
	private String code;
	private String maintitle;
	private String pubdate;

	public String getImagelink() {
		return imagelink;
	}

	public void setImagelink(String imagelink) {
		this.imagelink = imagelink;
	}

	public String getCategory() {
		return category;
	}

	public String getTitle() {
		return title;
	}

	public String getArticle() {
		return article;
	}

	public String getLink() {
		return link;
	}

	public String getCode() {
		return code;
	}
	
	public String getMaintitle()
	{
		return maintitle;
	}
	
	public String getPubdate()
	{
		return pubdate;
	}

	@Override
	public String toString() {
		return "Readfeed [imagelink = " + imagelink + ", category = "
				+ category + ", title = " + title + ", article = " + article
				+ ", Views = " + Views + ", link = " + link + ", code = "
				+ code + "]";
	}



}

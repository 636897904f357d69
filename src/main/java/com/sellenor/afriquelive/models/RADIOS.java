package com.sellenor.afriquelive.models;

/**
 * Like PODCASTS but without language. reliability and format have no getters. toString labels
 * itself "ClassPojo" and leaves out created.
 */
public class RADIOS{
	private String name;
	private String genre;
	private String reliability;
	private String shoucastID;
	private String mt;
	private String hits;
	private String description;
	private String image;
	private String format;
	private String br;
	private String url;
	private String country;
	private String created;
	
	public String getGenre() {
		return this.genre;
	}
	
	public String getHits() {
		return this.hits;
	} 
	
	public String getShoucastID() {
		return this.shoucastID;
	}
	
	public String getMt() {
		return this.mt;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getImage() {
		return this.image;
	}
	
	public String getBr() {
		return this.br;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	
	public String getCountry()
	{
		return this.country;
	}
	
	public String getCreated() {
		return this.created;
	}
	

	@Override
	public String toString()
	{
		return "ClassPojo [genre = "+genre+", hits = "+hits+", shoucastID = "+shoucastID+", mt = "+mt+", description = "+description+", name = "+name+", reliability = "+reliability+", image = "+image+", format = "+format+", br = "+br+", url = "+url+", country = "+country+"]";
	}
}

package com.sellenor.afriquelive.models;

/**
 * A holder of string fields with getters only, so the values are set some other way. mt, format
 * and reliability have no getters and show up only in toString.
 */
public class PODCASTS{
	private String genre;

	private String shoucastID;

	private String image;
	
	private String format;

	private String mt;
	private String br;
	private String url;
	private String country;
	private String language;
	private String hits;
	private String created;
	private String description;
	private String name;
	private String reliability;
	
	

	public String getGenre()
	{
		return this.genre;
	}


	public String getShoucastID()
	{
		return this.shoucastID;
	}


	public String getImage()
	{
		return this.image;
	}


	public String getBr()
	{
		return this.br;
	}


	public String getUrl()
	{
		return this.url;
	}


	public String getCountry()
	{
		return this.country;
	}


	public String getLanguage()
	{
		return this.language;
	}


	public String getHits()
	{
		return this.hits;
	}


	public String getCreated()
	{
		return this.created;
	}


	public String getDescription()
	{
		return this.description;
	}


	public String getName()
	{
		return this.name;
	}

	
	@Override
	public String toString(){
		return "PODCASTS [genre = "+genre+", shoucastID = "+shoucastID+", mt = "+mt+", reliability = "+reliability+", image = "+image+", format = "+format+", br = "+br+", url = "+url+", country = "+country+", hits = "+hits+", created = "+created+", description = "+description+", name = "+name+"]";
	}

}

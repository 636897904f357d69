/*
 * Holds one TV entry's fields as strings, which Station.fromTV copies through ten of the getters.
 * The mt, reliability and format fields have no getter, so only toString reveals them, and fromTV
 * sets its own media type instead.
 */
package com.sellenor.afriquelive.models;

public class TVS{
	private String genre;
	private String shoucastID;
	private String mt;
	private String reliability;
	private String image;
	private String format;
	private String br;
	private String url;
	private String country;
	private String hits;
	/**
	 * This is raw timestamp text; Station.fromTV turns it into a Date using the pattern yyyy-MM-dd
	 * HH:mm:ss.
	 */
	private String created;

	private String description;
	private String name;

	public String getGenre(){
		return genre;
	}

	public String getShoucastID(){
		return shoucastID;
	}

	public String getImage(){
		return image;
	}

	public String getBr(){
		return br;
	}

	public String getUrl(){
		return url;
	}

	public String getCountry(){
		return country;
	}

	public String getHits(){
		return hits;
	}

	public String getCreated(){
		return created;
	}

	public String getDescription(){
		return description;
	}

	public String getName(){
		return name;
	}

	@Override
 	public String toString(){
		return 
			"TVS [" + 
			"genre = " + genre + 
			", shoucastID = " + shoucastID + 
			", mt = " + mt + 
			", reliability = " + reliability + 
			", image = " + image + 
			", format = " + format + 
			", br = " + br + 
			", url = " + url + 
			", country = " + country + 
			", hits = " + hits + 
			", created = " + created +
			", description = " + description +
			", name = " + name +
			"]";
		}
}

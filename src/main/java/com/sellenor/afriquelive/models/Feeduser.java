/*
 * Read-only holder for a feed user's profile fields. It has no setters, so values are set only
 * from outside normal calls. Only four fields have getters; the rest appear only in toString.
 */
package com.sellenor.afriquelive.models;

public class Feeduser {
	private String user_country;

	private String user_city;

	private String name;

	private String feeduser;

	private String user_desc;

	private String Lastname;

	private String Firstname;

	private String avatar;

	private String user_state;

	public String getUser_country ()
	{
		return user_country;
	}

	public String getUser_city ()
	{
		return user_city;
	}


	public String getName ()
	{
		return name;
	}

	public String getFeeduser ()
	{
		return feeduser;
	}

	@Override
	public String toString()
	{
		// Prints every field; string concatenation turns null fields into the text "null".
		return "ClassPojo [user_country = "+user_country+", user_city = "+user_city+", name = "+name+", feeduser = "+feeduser+", user_desc = "+user_desc+", Lastname = "+Lastname+", Firstname = "+Firstname+", avatar = "+avatar+", user_state = "+user_state+"]";
	}
}

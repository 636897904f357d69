/*
 * Wraps a single Feeduser value and exposes it read-only through getFeeduser.
 */
package com.sellenor.afriquelive.models;

public class USERS{
	private Feeduser Feeduser;

	public Feeduser getFeeduser(){
		return Feeduser;
	}

	@Override
 	public String toString(){
		return 
			"USERS [" + 
			"Feeduser = " + Feeduser + 
			"]";
		}
}

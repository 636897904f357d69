/*
 * Holds a USERS array and a RESP string, and only the array has a getter.
 */
package com.sellenor.afriquelive.models;

public class UsersRequest {
	private USERS[] USERS;
	private String RESP;

	public USERS[] getUSERS(){
		return USERS;
	}

	@Override
 	public String toString(){
		return 
			"ClassPojo [" + 
			"USERS = " + USERS + 
			", RESP = " + RESP + 
			"]";
		}
}

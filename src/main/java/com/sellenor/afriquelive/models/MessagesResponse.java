/*
 * Holds an array of MESSAGES plus a RESP string that has no getter.
 */
package com.sellenor.afriquelive.models;

public class MessagesResponse {
	private MESSAGES[] MESSAGES;

	private String RESP;

	public MESSAGES[] getMESSAGES (){
		return MESSAGES;
	}

	@Override
	public String toString()
	{
		return "ClassPojo [MESSAGES = "+MESSAGES+", RESP = "+RESP+"]";
	}
}

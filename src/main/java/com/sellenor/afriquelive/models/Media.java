/*
 * Groups arrays of feed, radio, TV and podcast entries; FEEDS has no getter.
 */
package com.sellenor.afriquelive.models;

import java.util.Arrays;

public class Media {
	private FEEDS[] FEEDS;

	private RADIOS[] RADIOS;

	private TVS[] TVS;

	private PODCASTS[] PODCASTS;

	public RADIOS[] getRADIOS() {
		return RADIOS;
	}
	public TVS[] getTVS ()
	{
		return TVS;
	}
	public PODCASTS[] getPODCASTS ()
	{
		return PODCASTS;
	}

	@Override
	public String toString()
	{
		// Arrays.toString prints "null" for an absent array instead of throwing.
		return "Media{" +
				"FEEDS=" + Arrays.toString(FEEDS) +
				", RADIOS=" + Arrays.toString(RADIOS) +
				", TVS=" + Arrays.toString(TVS) +
				", PODCASTS=" + Arrays.toString(PODCASTS) +
				'}';
	}
}

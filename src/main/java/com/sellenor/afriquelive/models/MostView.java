package com.sellenor.afriquelive.models;

/**
 * Wraps a single Readfeed entry; toString relies on Readfeed's own toString.
 */
public class MostView {
	private Readfeed Readfeed;

	public Readfeed getReadfeed ()
	{
		return Readfeed;
	}

	@Override
	public String toString()
	{
		return "MostView [Readfeed = "+Readfeed+"]";
	}
}

package com.sellenor.afriquelive.models;

/**
 * Holds an array of MostView entries; toString prints the array reference, not its elements.
 */
public class MostViewData {
	private MostView[] MostView;

	public MostView[] getMostView (){
		return MostView;
	}


	@Override
	public String toString()
	{
		return "MostViewData [MostView = "+MostView+"]";
	}
}

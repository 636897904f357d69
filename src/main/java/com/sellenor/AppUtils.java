/*
 * Builds the icon and label lists for the navigation drawer from app resources; both list methods
 * return null when given a null context.
 */
package com.sellenor;

import android.content.Context;

import com.sellenor.afriquelive.R;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

	/**
	 * The first icon is looked up by name from the lowercased country code, so code must be
	 * non-null; for example "SN" resolves drawable sn in this package, and getIdentifier yields 0
	 * when no such drawable exists. The other icons follow in a fixed order.
	 */
	public static List<Integer> getDrawerItems(Context c, String code) {
		List<Integer> res;
		
		if( c == null ) {
			res = null;
		}else{
			res = new ArrayList<Integer>();
			
			int chanCountryRes = c.getResources().getIdentifier(c.getPackageName() + ":drawable/" + code.toLowerCase() , null , null);
			
			res.add( chanCountryRes );
			res.add( R.drawable.action_history );
			res.add( R.drawable.ic_action_sendletter );
			res.add( R.drawable.ic_action_share );
			res.add( R.drawable.ic_action_info );
			res.add( R.drawable.ic_action_privacy );
			res.add( R.drawable.ic_action_terms );
			res.add( R.drawable.ic_exit );
			res.add( R.drawable.ic_bookmark_black );
			res.add( R.drawable.action_settings );
		}
		return res;
	}
	
	public static ArrayList<String> getDrawerItem(Context c) {
		
		ArrayList<String> Items;
		
		if( c == null ) {
			Items = null;
		}else{
			Items = new ArrayList<String>();
			
			// Copies the drawer string array in resource order.
			String[] drawer_menus = c.getResources().getStringArray( R.array.drawer );
			
			for( int i=0 ; i<drawer_menus.length ; i++ )
			{
				Items.add( drawer_menus[i] );
			}
		}
		return Items;
	}
	
	public static String getMainButton(Context c) {
		return null;
	}

}

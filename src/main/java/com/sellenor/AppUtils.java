package com.sellenor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build drawer contents from resources; each returns null when given a null
 * Context.
 */
public class AppUtils {

	public static List<Integer> getDrawerItems(Context c, String code) {
		List<Integer> res;
		
		if( c == null ) {
			res = null;
		}else{
			res = new ArrayList<Integer>();
			
			// The first drawer icon is looked up by name from the country code, so a code with no
			// matching drawable yields 0, and a null code throws.
			int chanCountryRes = c.getResources().getIdentifier(c.getPackageName() + ":drawable/" + code.toLowerCase() , null , null);
			
			res.add( chanCountryRes );
			// These raw resource ids must match the generated R values of this build; regenerating
			// resources can shift them.
			res.add( 2131231000 );
			res.add( 2131231082 );
			res.add( 2131231058 );
			res.add( 2131231087 );
			res.add( 2131231049 );
			res.add( 2131231047 );
			res.add( 2131231090 );
			res.add( 2131231013 );
			res.add( 2131231006 );
		}
		return res;
	}
	
	public static ArrayList<String> getDrawerItem(Context c) {
		
		ArrayList<String> Items;
		
		if( c == null ) {
			Items = null;
		}else{
			Items = new ArrayList<String>();
			
			// The raw id must name a string array in this build's resources, or getStringArray
			// throws.
			String[] drawer_menus = c.getResources().getStringArray( 2130903040 );
			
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

/*
 * Fills navigation drawer rows, taking each label from the menu list and each icon from the
 * parallel mRes list at the same position. Row views are recycled, with their lookups cached in a
 * tag holder.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<String> {

    Context mContext;
    String mCode;

    List<Integer> mRes;
    
public static class ViewHolder {

    	public ImageView image;
    	public TextView name;
    	public int res;
    }
    
	 public DrawerAdapter(Context context,  ArrayList<String> menu, String code, List<Integer> res) {
	        super(context, 0, menu);
	        mContext = context;
	        mCode = code;
	        mRes = res;
	       
	    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = getItem(position);	
		final ViewHolder holder;
		View vi = convertView;
        if (convertView == null) {
            vi = LayoutInflater.from(getContext()).inflate(R.layout.adapter_drawer, parent, false);
            
            holder = new ViewHolder();
            holder.image = (ImageView) vi.findViewById(R.id.item_icon);
            holder.name = (TextView)  vi.findViewById(R.id.item_name);
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
       
        // -1 marks a missing icon. Any exception reading mRes, such as a null list or a shorter
        // list, also leaves -1. In that case neither the text nor the icon is set, so the row
        // keeps whatever it last displayed.
        int ivRes = -1;
        try {
        	 ivRes = mRes.get(position);
        } catch (Exception e) {
        	
        }
        if (ivRes != -1) {
        
        	holder.name.setText(name);
        	holder.image.setImageResource(ivRes);
        	holder.res = ivRes;
        }
        

        return vi;
    }
	
}

/*
 * Shows a list of Categorie items in a RecyclerView. Items whose isFooter() is true use the footer
 * layout; all others use the item layout. The constructor reads the last selected country code
 * from Settings once. At bind time the category with code "AL1" gets that country's flag from
 * Config.FLAGS_RESOURCES as its glyph image, and every other category gets -1 before
 * CategorieViewHolders.bindData draws it. Clicks are handled by the holders through the listener
 * passed in here.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.models.Categorie;

import java.util.List;

public class CategorieAdapter extends RecyclerView.Adapter<CategorieViewHolders> {

    private List<Categorie> itemList;
    private Context context;
    private OnCategoryClickListener mOnCategoryClickListener;
    private String mCountry;

    public CategorieAdapter(Context context, List<Categorie> itemList, OnCategoryClickListener categoryClickListener) {
        this.itemList = itemList;
        this.context = context;
        mOnCategoryClickListener=  categoryClickListener;
        mCountry = Settings.getInstance(context).getLastSelectedCode();
        // An empty code is turned into null, so later checks only need a null test; with no
        // country, "AL1" falls back to its text glyph.
        if(mCountry!=null && mCountry.equals("")) mCountry=null;
    }

    @Override
    public int getItemViewType(int position){
        // View type 2 marks a footer and 1 a normal item; onCreateViewHolder relies on the same
        // two values.
        return itemList.get(position).isFooter() ? 2 : 1;
    }

    @Override
    public CategorieViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView;
        if(viewType==2)  layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categorie_footerview, null);
        else  layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categorie_itemview, null);

        CategorieViewHolders rcv = new CategorieViewHolders(layoutView, itemList, mOnCategoryClickListener);
        return rcv;
    }

    @Override
    public void onBindViewHolder(CategorieViewHolders holder, int position) {

        Categorie cat=  itemList.get(position);

        // The glyph image is set on the shared Categorie object itself, so the value chosen here
        // persists in the list between binds.
        if(mCountry!=null && cat.getCode().equals("AL1")){
            // set flag from country
            cat.setGlyphImg(Config.FLAGS_RESOURCES.get(mCountry.toLowerCase()));
        } else {
            cat.setGlyphImg(-1);
        }

        holder.bindData(cat);
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }
}

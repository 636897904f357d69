/*
 * Holds the views of one category row and forwards clicks on the row, its glyph, photo or button
 * to OnCategoryClickListener, passing the Categorie at the holder's adapter position. bindData
 * shows either an image glyph or a text glyph, setting the visibility of both so a recycled row
 * displays only one.
 */
package com.sellenor.afriquelive.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.fonts.MusicTextView;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.models.Categorie;

import java.util.List;

public class CategorieViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView categorieName;
    public ImageView categoriePhoto, categorieBT, categorieGlyphImg ;
    public MusicTextView categorieGlyph;

    List<Categorie> mList;
    private OnCategoryClickListener mOnCategoryClickListener;


    public CategorieViewHolders(View itemView, List<Categorie> cat_list, OnCategoryClickListener categoryClickListener) {
        super(itemView);
        itemView.setOnClickListener(this);
        mList = cat_list;
        mOnCategoryClickListener=  categoryClickListener;

        categorieName = (TextView)itemView.findViewById(R.id.vcat_title);
        categorieGlyph = (MusicTextView)itemView.findViewById(R.id.vcat_glyph);
        categorieGlyphImg = (ImageView)itemView.findViewById(R.id.vcat_glyph_img);
        categoriePhoto = (ImageView) itemView.findViewById(R.id.vcat_photo);
        categorieBT = (ImageView) itemView.findViewById(R.id.vcat_bt);

        itemView.setOnClickListener(this);

        if(categorieGlyph!=null) categorieGlyph.setOnClickListener(this);
        if(categorieGlyph!=null) categorieGlyph.setOnClickListener(this);
        if(categoriePhoto!=null) categoriePhoto.setOnClickListener(this);
        if(categorieBT!=null) categorieBT.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition gives the item's current position in the adapter, which indexes the
        // same list the adapter was built with.
        int position = getAdapterPosition();
        if(mList!=null && mOnCategoryClickListener!=null) mOnCategoryClickListener.onCategoryClick(mList.get(position));
    }

    public void bindData(Categorie categorie){
        categorieName.setText(categorie.getName());
        // Only a positive glyph image counts as set, so the -1 written by the adapter selects the
        // text glyph.
        if(categorie.getGlyphImg()>0) {
            categorieGlyphImg.setImageResource(categorie.getGlyphImg());
            categorieGlyph.setVisibility(View.GONE);
            categorieGlyphImg.setVisibility(View.VISIBLE);
        } else {
            categorieGlyph.setText(categorie.getGlyph());
            categorieGlyph.setVisibility(View.VISIBLE);
            categorieGlyphImg.setVisibility(View.GONE);
        }
        // When getPhoto() is -1 the photo view is left untouched, so a recycled row keeps the
        // photo it showed before.
        if(categorie.getPhoto()!=-1) categoriePhoto.setImageResource(categorie.getPhoto());
    }
}

/*
 * Callback interface that receives the Categorie a user selected.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Categorie;

public interface OnCategoryClickListener {

	void onCategoryClick(Categorie category);
}

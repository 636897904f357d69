/*
 * Callbacks that pass a Station, on click and on list reload.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Station;

public interface OnStationClickListener {
	void onClick(Station mItem);
	void onReloadList(Station station);
}

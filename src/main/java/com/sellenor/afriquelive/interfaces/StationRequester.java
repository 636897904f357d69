/*
 * Station source: remote fetches page by limit and offset, local by offset alone.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public interface StationRequester {
	Media getRemote(int limit, int offset);

	List<Station> getLocal(final int offset);
}

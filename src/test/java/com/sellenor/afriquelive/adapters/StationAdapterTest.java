/*
 * Builds a StationAdapter over three stations in a plain RecyclerView and reads the shown names
 * back through AppRun.texts. It then appends two more stations the way a load-more does and checks
 * that all five appear in order. Every name has the prefix "Adapter FM ", so shown can pick the
 * names out of any other text the rows hold.
 */
package com.sellenor.afriquelive.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sellenor.afriquelive.AppRun;
import com.sellenor.afriquelive.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationAdapterTest {

	/**
	 * The url is taken from the name, so "Adapter FM 4" gives .../stream/Adapter-FM-4.
	 */
	private static Station station(String name) {
		Station s = new Station();
		s.setName(name);
		s.setUrl("http://stations.example/stream/" + name.replace(' ', '-'));
		return s;
	}

	/** The station names the list shows, in the order shown. */
	private static List<String> shown(RecyclerView rv) {
		List<String> names = new ArrayList<>();
		for (String t : AppRun.texts(rv)) {
			if (t.startsWith("Adapter FM ")) names.add(t);
		}
		return names;
	}

	@Test
	public void showsItsStationsAndAppendsAnInsertedRange() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		List<Station> stations = new ArrayList<>(Arrays.asList(station("Adapter FM 1"), station("Adapter FM 2"), station("Adapter FM 3")));
		StationAdapter adapter = new StationAdapter(activity, stations, null);
		RecyclerView rv = new RecyclerView(activity);
		rv.setLayoutManager(new LinearLayoutManager(activity));
		rv.setAdapter(adapter);
		activity.setContentView(rv);
		// Idling lets layout run so that rows are bound before their text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Adapter FM 1", "Adapter FM 2", "Adapter FM 3"), shown(rv));

		// as StationFragment's load-more does: the next page appended, then the inserted range told
		adapter.updateList(Arrays.asList(station("Adapter FM 4"), station("Adapter FM 5")));
		// The inserted range starts at 3, the old size, and covers the 2 new stations; the check
		// below holds only if updateList appends rather than replaces.
		adapter.notifyItemRangeInserted(3, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Adapter FM 1", "Adapter FM 2", "Adapter FM 3", "Adapter FM 4", "Adapter FM 5"), shown(rv));
	}
}

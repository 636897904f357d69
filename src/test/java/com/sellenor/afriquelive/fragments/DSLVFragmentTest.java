/*
 * Seeds four radio stations for code "QS" with positions 0 to 3 and opens ShuffleActivity on that
 * code. The fragment's ListView is then read through its adapter. A station is moved with two
 * taps, the first picking a row and the second giving its place. The new order must show in the
 * list, in MyStationDao.getStationNames and in a freshly opened activity.
 */
package com.sellenor.afriquelive.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sellenor.afriquelive.AppRun;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.ShuffleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DSLVFragmentTest {

	private static ListView open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShuffleActivity.class).putExtra("code", "QS");
		ShuffleActivity activity = AppRun.start(ShuffleActivity.class, intent);
		// Idling lets the fragment be created and its list filled before the view tree is walked.
		shadowOf(Looper.getMainLooper()).idle();
		// the support library wraps the fragment's own view
		return (ListView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.sh_container).getView()).getChildAt(0);
	}

	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<>();
		// The adapter's items are read as name strings.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	private static void tap(ListView list, int position) {
		// The row view is built from the adapter for that position, so the click reaches the
		// listener with a real row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aMovedStationIsSavedAndReadBackInTheNewOrder() {
		MyStationDao dao = new MyStationDao(RuntimeEnvironment.getApplication());
		String[] names = {"Shuffle A", "Shuffle B", "Shuffle C", "Shuffle D"};
		for (int i = 0; i < names.length; i++) {
			HashMap<String, String> m = new HashMap<>();
			m.put("name", names[i]);
			m.put("url", "http://stations.example/stream/shuffle-" + i);
			m.put("country", "QS");
			m.put("mt", "radio");
			m.put("position", "" + i);
			dao.addIfNew(m);
		}
		ListView list = open();
		assertEquals(Arrays.asList(names), shown(list));

		tap(list, 0); // pick A
		tap(list, 2); // put it in C's place
		List<String> moved = Arrays.asList("Shuffle B", "Shuffle C", "Shuffle A", "Shuffle D");
		// Moving A from index 0 to 2 shifts B and C up by one, while D stays last.
		assertEquals(moved, shown(list));
		assertEquals(moved, dao.getStationNames("QS"));
		// A newly opened list must read the saved order back from the store.
		assertEquals(moved, shown(open()));
	}
}

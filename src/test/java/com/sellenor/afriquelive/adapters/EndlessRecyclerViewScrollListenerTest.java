/*
 * Checks EndlessRecyclerViewScrollListener on a RecyclerView with fixed 100-pixel rows inside a
 * 500-pixel window, so a scroll offset maps straight to row positions and five rows are visible.
 * The adapter's size is read from the count field, which the test raises to simulate a page
 * arriving. onLoadMore records each call in loads as "page/total".
 */
package com.sellenor.afriquelive.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessRecyclerViewScrollListenerTest {

	/**
	 * The row count the adapter reports. It starts at 20 and is raised to 30 before the inserted
	 * range is announced.
	 */
	private int count = 20;
	private final List<String> loads = new ArrayList<>();

	@Test
	public void asksOncePerGrowthWhenTheLastRowsComeWithinTheThreshold() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = new View(parent.getContext());
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				return new RecyclerView.ViewHolder(row) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return count;
			}
		};
		RecyclerView rv = new RecyclerView(activity);
		LinearLayoutManager layout = new LinearLayoutManager(activity);
		rv.setLayoutManager(layout);
		rv.setAdapter(adapter);
		rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layout) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				loads.add(page + "/" + totalItemsCount);
			}
		});
		activity.setContentView(rv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
		// Idling the main looper lets the first layout run before any scroll is measured.
		shadowOf(Looper.getMainLooper()).idle();

		rv.scrollBy(0, 1100); // rows 11..15 show: the last is 5 rows from the end
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, layout.findLastVisibleItemPosition());
		// A gap of four rows after the last visible one (16 to 19) does not trigger a load yet.
		assertEquals(0, loads.size());

		rv.scrollBy(0, 100); // row 16 shows: within the threshold
		// While the item count stays at 20, further scrolling must not ask for the same page
		// again.
		rv.scrollBy(0, 100); // still loading: no second request
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("1/20"), loads);

		count = 30; // the next page came
		adapter.notifyItemRangeInserted(20, 10);
		shadowOf(Looper.getMainLooper()).idle();
		// Already 1300 pixels down, another 1000 puts rows 23 to 27 in view, close to the new end
		// at 30, so page 2 is asked for with a total of 30.
		rv.scrollBy(0, 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("1/20", "2/30"), loads);
	}
}

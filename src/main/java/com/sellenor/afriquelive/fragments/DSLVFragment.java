package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The reorder list of ShuffleActivity: the stations of mCode in their saved order, or, given
 * mCategory, the names of that category's feed channels. A tap picks a row, a tap on another row
 * moves the picked one to that place and the new order is saved as the positions; for stations
 * the station lists of the code are told to reload. The remove and
 * drag start options belong to a drag list; this list moves by taps, so only sortEnabled and
 * dragEnabled act on it.
 */
public class DSLVFragment extends Fragment {

	public int removeMode;
	public boolean removeEnabled;
	public int dragStartMode;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;
	public String mCategory = null;
	public String mCode = null;

	private Context mContext;
	private int mNumHeaders = 0;
	private int mNumFooters = 0;

	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	private List<String> mNames = new ArrayList<String>();
	private int mPicked = -1;

	/**
	 * The context is kept for onCreateView. The list is read only there, so mCode, mCategory and
	 * the switches must be set before the view is made.
	 */
	public static DSLVFragment newInstance(Context context, int headers, int footers) {
		DSLVFragment f = new DSLVFragment();
		f.mContext = context;
		f.mNumHeaders = headers;
		f.mNumFooters = footers;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Null when the fragment was not made through newInstance; the activity is used then.
		if (mContext == null)
			mContext = getActivity();
		mListView = new ListView(mContext);
		// The blank headers and footers take no taps but shift list positions, so taps subtract
		// the header count to index mNames.
		for (int i = 0; i < mNumHeaders; i++)
			mListView.addHeaderView(new View(mContext), null, false);
		for (int i = 0; i < mNumFooters; i++)
			mListView.addFooterView(new View(mContext), null, false);

		// Without mCode the list stays empty, and a null answer from a DAO counts as no rows.
		mNames.clear();
		if (mCode != null) {
			List<String> names = mCategory != null
					? new MyCountryFeedDao(mContext).getStreamNameSorted(new CountryFeed(mCode, mCategory))
					: new MyStationDao(mContext).getStationNames(mCode);
			if (names != null)
				mNames.addAll(names);
		}
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_activated_1, mNames);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - mListView.getHeaderViewsCount();
				// With either switch off, a tap neither picks nor moves, and the row is unchecked
				// again.
				if (!sortEnabled || !dragEnabled) {
					mListView.setItemChecked(position, false);
					return;
				}
				// The first tap only picks, and the checked row marks it. The second tap drops,
				// even on the same row, where drop does nothing, and then clears the mark.
				if (mPicked < 0) {
					mPicked = index;
					return;
				}
				drop(mPicked, index);
				mPicked = -1;
				mListView.clearChoices();
			}
		});
		return mListView;
	}

	/**
	 * Moves the row at `from` to `to` and saves every row's place as its position, so
	 * MyStationDao.getStationNames, or for channels Settings.getFeedChannels, reads them back in
	 * this order.
	 */
	public void drop(int from, int to) {
		// The same place moves nothing, saves nothing and posts nothing.
		if (from == to)
			return;
		// [A,B,C,D] with drop(3,1) gives [A,D,B,C], saved as A 0, D 1, B 2, C 3.
		String name = mNames.remove(from);
		mNames.add(to, name);
		MyStationDao dao = new MyStationDao(mContext);
		MyCountryFeedDao feeds = new MyCountryFeedDao(mContext);
		// Every row is rewritten, because a move shifts all rows between from and to.
		for (int i = 0; i < mNames.size(); i++) {
			if (mCategory != null)
				feeds.setPositionFromName(mNames.get(i), new CountryFeed(mCode, mCategory), i);
			else
				dao.setPositionFromName(mNames.get(i), mCode, i);
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		// Channels post nothing; only the station order is announced.
		if (mCategory != null)
			return;
		// The station lists of this code read the new order again (message 603).
		Bundle b = new Bundle();
		b.putString("CODE", mCode);
		EventBus.getDefault().post(new Messages(603, b));
	}
}

/*
 * Runs a user search in the toolbar SearchView and a paged grid of public media. On load it asks
 * mFeedMan for public media in pages of ENTRY_LIMIT starting at mOffset, and scrolling near the
 * end asks for the next page. A search sends find_user_new; the found users become suggestion rows
 * whose ids index mRemoteUsers. Choosing one resets the list, offset and adapter, then loads that
 * user's public messages. MESSAGES replies are appended to mMessagesList through
 * onCommentsResponse, while map replies to onPullComments replace the grid with an
 * EnhanceCommentAdapter.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.CommentAdapterInterface;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.EnhanceCommentAdapter;
import com.sellenor.afriquelive.adapters.EnhanceMessagesAdapter;
import com.sellenor.afriquelive.models.Feeduser;
import com.sellenor.afriquelive.models.MESSAGES;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.USERS;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UsersFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    RecyclerView.Adapter mCommentsAdapter = null;
    /**
     * Replaced wholesale by onPullComments and loadEmpty rather than added to.
     */
    List<Map<String, String>>   mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private UsersAdapter mUsersAdapter;
    /**
     * Kept from the last search so a suggestion's row id can be mapped back to the user it stands
     * for.
     */
    USERS[]             mRemoteUsers;
    String              mQuery;
    String              mEmail;
    SearchView mSearchView;

    /**
     * CursorAdapter requires an "_id" column, and the suggestion text is read from the second
     * column.
     */
    private static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1
    };
    /**
     * Backs the media adapter; the first non-empty page becomes this list and later pages are
     * added to it.
     */
    List<MESSAGES> mMessagesList;
    int mOffset = 0;
    /**
     * Page size for media requests; mOffset advances by the number of items loaded.
     */
    final int ENTRY_LIMIT = 100;

    @Override
    public int getTitle() {
        return R.string.lang_pub_user;
    }

    @Override
    public int getTitleIcon() {
        return R.drawable.common_ic_person;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class already has the layout when it runs.
        mRootLayout = R.layout.users_fragment;
		super.onCreate(savedInstanceState);
		// Without this the search menu would not be created.
		setHasOptionsMenu(true);
    	if (getArguments() != null) {
    	}
    	if (getArguments() != null) {
    		// A user name passed in by the caller is searched for as soon as the view exists.
    		mQuery = getArguments().getString("user");
    	}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.users_fragment);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Does nothing unless the argument has at least three characters.
        find(mQuery);
        return v;
	}

    @SuppressLint("NewApi")
    @Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.public_search, menu);
        if (mActivity != null) {
            if (menu.findItem(R.id.action_search) != null){
                SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                mSearchView = (SearchView) searchItem.getActionView();
                if (mSearchView != null) {
                    // The activity's searchable configuration drives the SearchView, while this
                    // fragment handles queries and suggestion taps.
                    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
                    mSearchView.setOnQueryTextListener(this);
                    mSearchView.setOnSuggestionListener(this);
                    mSearchView.setSubmitButtonEnabled(true);
                }

                // The adapter starts with an empty cursor and is created once (here or by a
                // search of the user argument), so later searches only swap cursors.
                if (mUsersAdapter == null) {
                    mUsersAdapter = new UsersAdapter(getActivity(), new MatrixCursor(COLUMNS));
                }
                mSearchView.setSuggestionsAdapter(mUsersAdapter);

            }
        }
		super.onCreateOptionsMenu(menu, inflater);
	}

    EndlessRecyclerViewScrollListener scrollListener;
    @Override
    protected void initViews() {
        super.initViews();
        // The grid itself comes from the base class; here it gets spacing, a three-column layout
        // and a 20-view cache.
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        final int COLUMNS = 3;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity, COLUMNS);
        mListLayout.setItemViewCacheSize(20);
        mListLayout.setDrawingCacheEnabled(true);
        mListLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mListLayout.setLayoutManager(layoutManager);
        // Created only once; it is attached when the media adapter is first built in
        // loadMessagesOnList.
        if (scrollListener == null) {
            scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    String code = "R55";
                    // Another page is asked for only when nothing is loaded yet or the list holds
                    // at least 100 items, e.g. a first page of 40 stops paging.
                    if (mMessagesList == null || mMessagesList.size() >= ENTRY_LIMIT) {
                        // mEmail is null for the general feed and holds the chosen user's address
                        // after a suggestion, so paging follows what is on screen.
                        mFeedMan.get_all_public_medias_new(code, mEmail, "none", ENTRY_LIMIT, mOffset, UsersFragment.this);
                    }
                }
            };
        }
    }

    private boolean find(String request) {
        boolean rst;
        // Queries shorter than three characters are not sent and return false.
        rst = request != null && request.length() >= 3;
        if (rst) {
            // An empty cursor drops the previous suggestions while the new search runs.
            MatrixCursor c = new MatrixCursor(COLUMNS);
            if (mUsersAdapter == null)
                mUsersAdapter = new UsersAdapter(getActivity(), c);
            else
                mUsersAdapter.swapCursor(c);
            hideMsgBox();
            showLoadingBox();
            String email = mSettings.getUserEmail();

            // The search runs under mCode and the signed-in user's email, and the answer comes
            // back in onFindUsersProfile.
            mFeedMan.find_user_new(mCode, email, null, request, this);
        }
        return rst;
    }

    @Override
    public void onFindUsersProfile(UsersRequest data) {
        hideLoadingBox();
        // A detached fragment is treated like an empty result.
        if (data == null || mActivity == null) {
            showMsgBox(R.string.did_not_find_any_result);
        } else {
            if (data.getUSERS() == null) {
                showMsgBox(R.string.did_not_find_any_result);
            } else {
                mRemoteUsers = data.getUSERS();
                handleRemoteFoundUsers(mRemoteUsers);
            }
        }
    }

    /**
     * Turns found users into suggestion rows; users without an address or name get no row.
     */
    private void handleRemoteFoundUsers(USERS[] users) {

        if (users != null && users.length != 0) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (int i = 0; i < users.length; i++) {
                Feeduser fu = users[i].getFeeduser();
                if (fu == null || fu.getFeeduser() == null || fu.getName() == null) continue;
                String city = fu.getUser_city();
                city = (city == null ? "" : city);

                String country = fu.getUser_country();
                country = (country == null ? "" : country);
                // City "Dakar" and country "Senegal" give "(Dakar, Senegal)"; a country alone
                // gives "(Senegal)".
                String loc = "(" + (!city.equals("") ? city + ", " : "") + (country.equals("") ? "" : country) + ")";
                loc = loc.replace("null","");
                // With neither city nor country only "()" remains, so the location is dropped and
                // the row shows just the name.
                if (loc.equals("()")) loc = "";
                // The row id is the array index, not the row count, so ids still match
                // mRemoteUsers after skipped users.
                cursor.addRow(new String[]{"" + i, fu.getName() + loc });
            }
            mUsersAdapter.swapCursor(cursor);
        }
    }

	@Override
    protected void loadFragment(Bundle b) {
        if (getActivity() != null) {
            // When a list and adapter already exist the grid is only redrawn, and nothing is
            // fetched again.
            if (mMessagesList != null && mCommentsAdapter != null) {
                mCommentsAdapter.notifyDataSetChanged();
            } else {
                String code = mSettings.getLastSelectedCode();
                // Starting over means the general feed from offset 0, so any chosen user is
                // forgotten.
                mEmail = null;
                mOffset = 0;
                hideMsgBox();
                showLoadingBox();
                mFeedMan.get_all_public_medias_new(code, mEmail, "none", ENTRY_LIMIT, mOffset, UsersFragment.this);
            }
        }
    }

    /**
     * Switches the grid to one user's public messages, with the room key taken from the signed-in
     * user's address.
     */
    private void loadFeeduserMedia(Feeduser user) {
        showLoadingBox();
        String code = mSettings.getLastSelectedCode();
        String withEmail = ((BaseActivity)getActivity()).getFeeduser();
        String roomCode = getRoomKey(withEmail);
        // Stored so that paging from the scroll listener asks for this user's media.
        mEmail = user.getFeeduser();
        // an empty first page leaves both unset: loadMessagesOnList creates them
        if (mCommentsAdapter != null)
            ((CommentAdapterInterface)mCommentsAdapter).clear();
        if (mMessagesList != null)
            mMessagesList.clear();
        // With the list cleared and the offset at 0, the reply starts a fresh list instead of
        // being appended.
        mOffset = 0;
        mFeedMan.get_public_messages(code, mEmail, null, roomCode, this);

    }

	@Override
	public void onCommentsResponse(MessagesResponse data) {
		hideLoadingBox();
		if (data == null) {
			loadEmpty();
		} else {
			MESSAGES[] comments = data.getMESSAGES();
            if (comments != null && comments.length != 0) {
                // Copied into an ArrayList because the fixed-size list from Arrays.asList could
                // not take the later addAll or clear calls.
                List<MESSAGES> list = new ArrayList<MESSAGES>(Arrays.asList(comments));
                loadMessagesOnList(list);
            } else {
                showMsgBox(R.string.did_not_find_any_result);
            }
		}
	}


    @SuppressWarnings("unchecked")
	@Override
    public void onPullComments(Map<?, ?> data) {
        hideLoadingBox();
        if (data == null) {
            loadEmpty();
        } else {
            if (!data.containsKey("MESSAGES")) {
                loadEmpty();
            } else {
            List<Map<String, String>> comments = null;
	            try {
	                comments = (List<Map<String, String>>) data.get("MESSAGES");
	            } catch (ClassCastException e) {
	                // leave comments null
	            }
                if (comments != null && (!comments.isEmpty())) {
                    // This reply replaces the grid's adapter and does not add to mMessagesList.
                    mCommentsList = Collections.synchronizedList(comments);
                    mCommentsAdapter = loadCommentOnList(mCommentsList);
                    mListLayout.setAdapter(mCommentsAdapter);
                } else {
                    showMsgBox(R.string.did_not_find_any_result);
                }
            }
        }
    }

    /**
     * The empty list yields a null adapter, so the grid is cleared.
     */
    private void loadEmpty() {
    	List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
        mCommentsList = Collections.synchronizedList(comments);
    	mCommentsAdapter = loadCommentOnList(mCommentsList);
    	mListLayout.setAdapter(mCommentsAdapter);
    }

    private RecyclerView.Adapter loadMessagesOnList(List<MESSAGES> list) {
        RecyclerView.Adapter adapter = null;

        if (list != null && (!list.isEmpty())) {

            if (getActivity() == null) return adapter;

            if (mMessagesList == null) {
                mMessagesList = list;
            } else {
                mMessagesList.addAll(list);
            }

            // The next offset is the count, e.g. after 100 items the next request starts at 100.
            mOffset = mMessagesList.size();
            if (mCommentsAdapter == null) {
                // The adapter wraps mMessagesList itself, so later appends only need
                // notifyDataSetChanged.
                mCommentsAdapter = new EnhanceMessagesAdapter(getActivity(), mMessagesList, false, false, false, R.layout.activity_comments_grid, null, null);
                mListLayout.setAdapter(mCommentsAdapter);
                // Paging is attached only once, together with the first adapter.
                mListLayout.addOnScrollListener(scrollListener);
            } else {
                mCommentsAdapter.notifyDataSetChanged();
            }
            adapter = mCommentsAdapter;
        }

        return adapter;
    }

    private RecyclerView.Adapter loadCommentOnList(List<Map<String, String>> data) {
        RecyclerView.Adapter adapter = null;

        if (data != null && (!data.isEmpty())) {

            if (getActivity() == null) return adapter;

            boolean c_menu ;
            // The adapter's menu flag follows whether the activity shows the user's own profile.
            c_menu = ((BaseActivity) getActivity()).isMyProfile();

            adapter = new EnhanceCommentAdapter(getActivity(), data, false, false, c_menu, R.layout.activity_comments_grid, null, null);
        }


        return adapter;
    }

	@Override
    protected void handleMessage(int m_id, Bundle b) {
        switch (m_id) {
        case 601:
            // This message reloads the grid from the stored bundle only on the user's own profile.
            if (mSettings != null && mBundle != null && ((BaseActivity) getActivity()).isMyProfile()) {
                loadFragment(mBundle);
            }

            break;
        default:
        	super.handleMessage(m_id, b);
            break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitted queries need at least five characters; shorter ones return false and the
        // SearchView goes on with its default handling.
        return query.length() > 4 ? find(query) : false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone starts no search.
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Keyboard focus on a suggestion loads that user at once; returning false keeps the
        // SearchView's default behaviour.
        if (mRemoteUsers != null) {
            if (mRemoteUsers.length != 0) {
                loadFeeduserMedia(mRemoteUsers[(int) mUsersAdapter.getItemId(position)].getFeeduser());
            }
        }
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // The row id is the index into mRemoteUsers given in handleRemoteFoundUsers; the position
        // differs once a user without an address or name was skipped.
        loadFeeduserMedia(mRemoteUsers[(int) mUsersAdapter.getItemId(position)].getFeeduser());
        return true;//Return true if you handled the click, false and the SearchView will proceed to
        //launch its suggestions action
    }

    /**
     * Shows each suggestion row's text column as a single-line list item.
     */
    private class UsersAdapter extends CursorAdapter {

        public UsersAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view;
            final int textIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            tv.setText(cursor.getString(textIndex));
        }

    }
}

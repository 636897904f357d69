/*
 * Shows a vertical list of news articles for one country code and category, with a row of category
 * tags, search, swipe-to-refresh and an options menu. The history variant uses its own layout and
 * reads already-read articles instead. Loading runs on a background CategoryLauncherThread:
 * launchCategory posts message 701, and the handler hands the request to that thread. The thread
 * fills localeFeedGroups from Settings and then rebuilds the RecyclerView adapter on the UI thread
 * through loadLocaleChannels. When no stored group has articles, doUpdate asks FeedUpdateService
 * to download the first feed of the category, and later messages arriving through msgHandler or
 * the EventBus reload the list or toggle the refresh indicator. Setting mAdapter to null is what
 * makes loadLocaleChannels build a new adapter instead of only redrawing the old one.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.HistoryActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.ArticleAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Retained across configuration changes through setRetainInstance, so rootView, mListLayout,
 * mAdapter, localeFeedGroups and the launcher thread survive and are reused when the view is
 * recreated.
 */
public class VertChannelsFragment extends Fragment {
    private static final String TAG = VertChannelsFragment.class.getName();
    /**
     * Defaults to news until arguments or saved state replace it; it is compared
     * case-insensitively against "home" throughout to choose the home grouping path.
     */
    private String mCategory = "news";
    /**
     * Country code used in every Settings query and feed request; starts as the lowercase local
     * code.
     */
    private String mCode = Config.LOCAL_CODE.toLowerCase();
    private String mName = null;
    /**
     * Its view tag holds the drawable id currently shown, which is how the click handler knows
     * whether the tag row is expanded.
     */
    ImageView imTagToogle;
    static int index = 0;
    /**
     * True when the category equals the localized history label; it switches the layout, the data
     * source and the grouping limits, and stops refresh from downloading.
     */
    private boolean isHistory = false;
    /**
     * Feed sources for the current code and category, each a map with url, name, category, hash
     * and seek, filled by launchFeedLecture.
     */
    List<HashMap<String, Object>> mFeedList = null;
    private Context mContext = null;
    LayoutInflater mInflater = null;
    ViewGroup mContainer = null;
    Settings mSettings = null;
    FeedReader mFeedReader = null;
    CountryFeed selectedSectionMenuFeed = null;
    String currentListCategory = null;
    public String getCategory() {
        return this.mCategory;
    }
    RecyclerView mListLayout;
    ArticleAdapter mAdapter;
    List<String> ChannelInDownload = Collections.synchronizedList(new ArrayList());
    boolean hideSeparator = false;
    boolean uploading = false;
    AtomicBoolean refreshArticlesList = new AtomicBoolean(false);
    AtomicBoolean SndrefreshArticlesList = new AtomicBoolean(false);
    List<HashMap<String, Object>> categoriesOnBoard = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded groups, the adapter and the background thread
        // across rotation, so this method runs once per instance.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        Log.d(VertChannelsFragment.TAG, "onCreate");


        if (this.getArguments() != null) {
            this.mCategory = this.getArguments().getString("feed_category");

           // A non-empty channel_category argument overrides feed_category; an absent key or an
           // empty string leaves feed_category in place.
           if(this.getArguments().containsKey("channel_category") && this.getArguments().getString("channel_category")!=null && !this.getArguments().getString("channel_category").equals("")){
                this.mCategory =this.getArguments().getString("channel_category");
            }

            // History is detected by comparing with the localized history label, which
            // launchHistory passes as feed_category.
            if (this.mCategory != null && this.mCategory.equals(this.getActivity().getString(R.string.history))) {
                this.isHistory = true;
            }
            this.mCode = this.getArguments().getString("feed_code");
            this.mName = this.getArguments().getString("feed_name");
        }

        if(savedInstanceState != null ){
           // Restores groups saved by onSaveInstanceState, so doInBackround can skip the Settings
           // read when they are non-empty.
           this.localeFeedGroups = (List<HashMap<String, Object>>)savedInstanceState.getSerializable("localeFeedGroups");
        }

        try {
            // Registration failures are swallowed, for example when the instance is already
            // registered; processEvent then receives Messages on the main thread.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }

        this.mSettings = Settings.getInstance(this.getActivity());
        this.mFeedReader = new FeedReader(this.getActivity());
        // sendTracker reads mCategory, mName and mCode, so it must run after the arguments have
        // been applied.
        this.sendTracker();
    }

    private View rootView;
    FrameLayout tagviewRoot;
    private TagView tagView;
    View headerView=null;
    View headerViewRoot=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(VertChannelsFragment.TAG, "onCreateView: PRE ");
        this.mInflater = inflater;
        this.mContainer = container;
        this.mContext = this.getActivity();

        // Saved values override the arguments; getString returns null for a missing key, so a
        // bundle lacking these keys clears both fields.
        if (savedInstanceState != null) {
            this.mCategory = savedInstanceState.getString("feed_category");
            this.mCode = savedInstanceState.getString("feed_code");
        }

        if (this.mCategory != null && this.mCategory.equals(this.getActivity().getString(R.string.history))) {
            this.isHistory = true;
        }


        // A retained instance keeps its rootView, so the layout is inflated and wired only on the
        // first call and later calls return the same view.
        if (this.rootView == null) {
            // Inflate the layout for this fragment
            if (!this.isHistory) {
                this.rootView = inflater.inflate(R.layout.fragment_feeds_layout, container, false);
            } else {
                this.rootView = inflater.inflate(R.layout.fragment_feeds_history_layout, container, false);
            }
           this.initViews();
        }


        // Only started once per retained instance (again after onDestroy ended it); a second
        // thread would compete for the same request list.
        if (mCategoryLauncherThread == null || !mCategoryLauncherThread.isAlive()) {
            this.mCategoryLauncherThread = new CategoryLauncherThread();
            this.mCategoryLauncherThread.start();
        }
            this.setHasOptionsMenu(true);
            // Builds the short tag list, matching the collapsed toggle state that initViews seeds.
            this.initTagGroup(false);
            // launchCategory posts 701, and the handler for 701 calls startUpdate on
            // mCategoryLauncherThread, so the thread must exist before this call.
            this.launchCategory();



        FragmentsController contoller = FragmentsController.getInstance();
        if (contoller != null) {
            // Clears the unviewed badge each time the view is created; setMenuVisibility does the
            // same whenever the page becomes visible.
            contoller.resetUnviewBadge();
        }
        Log.d(VertChannelsFragment.TAG, "onCreateView: POST ");
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        if (mCategoryLauncherThread != null) {
            // Interrupting ends the launcher loop: a pending mList.wait throws
            // InterruptedException, which exits run, and otherwise the Thread.interrupted check
            // stops the next iteration.
            mCategoryLauncherThread.interrupt();
        }
        super.onDestroy();
    }

    private void sendTracker() {
        // Sends one analytics event per instance, with the category, name and code as the event's
        // category, label and action.
        Tracker t = GoogleAnalytics.getInstance(this.getActivity()).newTracker(R.string.analitics_tracker);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(this.mCategory)
                .setLabel(this.mName)
                .setAction(this.mCode)
                .build());
    }

    /**
     * Rebuilds the tag row from Settings: max selects the full active-category list, otherwise the
     * short one. The toggle handler calls this again and flips the icon, so the icon state and the
     * list shown stay paired.
     */
    private void initTagGroup(boolean max) {
        // Returns when the layout has no tag views, leaving the row unbuilt.
        if (this.tagView == null || this.tagviewRoot == null) {
            return;
        }

        // History hides the row but still fills it.
        if(this.isHistory){
            this.tagviewRoot.setVisibility(View.GONE);
        }

        // All tags are removed first, so repeated calls never duplicate chips.
        this.tagView.removeAllTags();
        this.tagView.setOnTagClickListener(new OnTagClickListener(){
            @Override
            public void onTagClick(int position, Tag tag) {
                FragmentsController contoller = FragmentsController.getInstance();
                if (contoller != null) {
                    // Passes the tag's position, which indexes the short or the full list
                    // depending on the toggle state.
                    contoller.selectNewsFromTag(position);
                }
            }
        });

        this.imTagToogle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The view tag stores the drawable id. The fullscreen icon means collapsed, so a
                // click expands to the full list and switches to the exit icon; any other value
                // collapses again.
                if(((Integer)VertChannelsFragment.this.imTagToogle.getTag()) == R.drawable.ic_fullscreen_black_24dp){
                    VertChannelsFragment.this.initTagGroup(true);
                    VertChannelsFragment.this.imTagToogle.setTag(R.drawable.ic_fullscreen_exit_black_24dp);
                    VertChannelsFragment.this.imTagToogle.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp);
                    return;
                }

                VertChannelsFragment.this.initTagGroup(false);
                VertChannelsFragment.this.imTagToogle.setTag(R.drawable.ic_fullscreen_black_24dp);
                VertChannelsFragment.this.imTagToogle.setImageResource(R.drawable.ic_fullscreen_black_24dp);
            }
        });

        String[] tags = null;
        List<String> mCategoryList = new ArrayList<String>();

        if(max){
            mCategoryList = Settings.getInstance(mContext).getMaxCountryActiveCategoriesForMenu(mCode);
        }else {
            mCategoryList = Settings.getInstance(mContext).getMinCountryActiveCategoriesForMenu(mCode);
        }

        tags = mCategoryList.toArray(new String[0]);

        // The current category is turned into its localized label when Config maps it to a string
        // resource, so it can match the tag texts; any exception keeps the raw value.
        String myCat = mCategory;
        if (Config.CATEGORY_STRING_RESOURCES.containsKey(myCat.toLowerCase())) {
            try {
                myCat = this.mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(myCat).intValue());
            } catch (Exception e) {
            }
        }

        // Guards a null label, because the comparison below calls toLowerCase on it.
        if (myCat == null) {
            myCat = mCategory;
        }

        Tag tag;
        int prio_color = 0;
        for(int i=0;i<tags.length;i++) {
            tag = new Tag(tags[i]);
            // Every chip starts with accent text and border on white; the chip matching the
            // current category, compared case-insensitively, is inverted to white text on accent.
            prio_color = ResourcesCompat.getColor(this.getResources(), R.color.colorAccent, null);
            tag.tagTextColor = prio_color;
            tag.layoutColor = Color.WHITE;
            tag.layoutBorderColor = prio_color;
            tag.layoutBorderSize = 1.0f;
            tag.tagTextSize = 12.0f;
            if (myCat.toLowerCase().equals(tags[i].toLowerCase())) {
                tag.tagTextColor = Color.WHITE;
                tag.layoutColor = prio_color;
            }

            // The in_top tag gets text size 13 instead of 12.
            if (tags[i].equals(this.mContext.getString(R.string.in_top))
                    || tags[i].equals(this.mContext.getString(R.string.in_top))) {
                tag.tagTextSize = 13.0f;
            }
            this.tagView.addTag(tag);
        }
    }

    /**
     * Finds the views for the current rootView. The RecyclerView setup and the refresh listener
     * run only while mListLayout is null, so a retained instance never adds a second
     * MarginDecoration.
     */
    protected void initViews() {
        this.mSwipeRefreshLayout = this.rootView.findViewById(R.id.swipe_refresh_layout_main);
        // Configure the refreshing colors
        this.mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                R.color.colorAccentLight,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        this.tagviewRoot=this.rootView.findViewById(R.id.tagviewRoot);
        this.tagView = this.rootView.findViewById(R.id.tagview);
        this.imTagToogle = this.rootView.findViewById(R.id.imTagToogle);
        if(this.imTagToogle!=null){
            // Seeds the toggle state read by the click handler in initTagGroup; without it that
            // handler would unbox a null tag.
            this.imTagToogle.setTag(R.drawable.ic_fullscreen_black_24dp);
        }

        if (this.mListLayout == null) {
            this.mListLayout = this.rootView.findViewById(R.id.home_video_grid);

            this.mListLayout.addItemDecoration(new MarginDecoration(this.getActivity()));
            this.mListLayout.setHasFixedSize(false);

            // use cache
            this.mListLayout.setDrawingCacheEnabled(true);
            this.mListLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


            // A vertical LinearLayoutManager gives a single scrolling column of articles.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            this.mListLayout.setLayoutManager(layoutManager);


            this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The indicator is stopped at once, and launchFeedLecture shows it again when
                    // it queues a feed; doUpdate(false) runs on a new thread.
                    if (!VertChannelsFragment.this.isHistory) {
                        VertChannelsFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                        doUpdate(false);
                    } else {
                        // History has nothing to download, just stop the indicator
                        VertChannelsFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }

    }




    @Override
    @SuppressLint("NewApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // History gets no sections menu; the search item is then looked up in whatever menu
        // exists, and the null check skips search setup when it is absent.
        if (!this.isHistory) {
            inflater.inflate(R.menu.sections_channels
                    , menu);
        }
        // Associate searchable configuration with the SearchView

        MenuItem item = menu.findItem(R.id.menu_search_feeds);
        if(item!=null){
            try {
                SearchManager searchManager =
                        (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView =
                        (SearchView) item.getActionView();
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(this.getActivity().getComponentName()));
                SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                     // Submissions shorter than three characters are ignored; otherwise the query
                     // is kept in mSearch, and 503 reloads the list, passing mSearch to the
                     // Settings query.
                     if( query!=null && !query.equals("")  &&  query.length()>=3){
                         mSearch = query;
                         sendMessage(503);
                     }
                        return false;
                    }
                };
                searchView.setOnQueryTextListener(textChangeListener);


                // The search view collapses back to an icon; collapsing clears mSearch and
                // reloads, which restores the unfiltered list.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

                // OnActionExpandListener is used from API 14; older versions fall back to the
                // SearchView close listener for the same reset.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;  // Return true to expand action view
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            mSearch = null;
                            sendMessage(503);
                            return true;  // Return true to collapse action view
                        }
                    };
                    item.setOnActionExpandListener(expandListener);
                }else {
                    SearchView.OnCloseListener searchlistener = new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            mSearch = null;
                            sendMessage(503);
                            return false;
                        }

                    };
                    searchView.setOnCloseListener(searchlistener);
                }
            } catch (Exception | NoSuchMethodError e) {
            }
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles both toolbar items and the section popup, whose listener forwards its clicks
        // here. Returning false for the section and invite items leaves those events open to other
        // handlers.
        int itemId = item.getItemId();

        if (itemId == R.id.menu_search_feeds) {
            return true;
        }
        if (itemId == R.id.menu_section_feeds) {
            // The popup is anchored to the toolbar view whose id equals the menu item's id.
            this.submenu(this.getActivity().findViewById(item.getItemId()));
            return false;
        }
        if (itemId == R.id.menu_update_feed) {
            // Forces a download on a background thread through launchFeedLecture.
            this.doUpdate(true);
            return true;
        }
        if (itemId == R.id.menu_share_feed) {
            ViewUtilities.shareGeneric(this.getActivity(),
                    this.getString(R.string.share_title),
                    this.getString(R.string.share_message) + " -" + this.getString(R.string.app_name) + "- " + this.getString(R.string.play_store_link),
                    this.getString(R.string.share_intro));
            return true;
        }
        if (itemId == R.id.menu_settings_feed) {
            this.launchSettings();
            return true;
        }
        if (itemId == R.id.menu_history_feed) {
            this.launchHistory();
            return true;
        }
        if (itemId == R.id.menu_most_recent) {
            this.getMostRecent();
            return true;
        }
        if (itemId == R.id.menu_term_feed) {
            // Failures, such as a host activity that is not a BaseActivity, are ignored.
            try {
                ((BaseActivity) this.getActivity()).openTerms();
            } catch (Exception e) {
            }
            return true;
        }
        if (itemId == R.id.menu_privacy_feed) {
            try {
                ((BaseActivity) this.getActivity()).openPrivacy();
            } catch (Exception e) {
            }
            return true;
        }
        if (itemId == R.id.menu_invite_feed) {
            ((BaseActivity) this.getActivity()).sendInvitationActivity();
            return false;
        }
        if (itemId == R.id.menu_shuffle_feed) {
            // ShuffleActivity receives the same code and category keys that this fragment reads
            // from its own arguments.
            Bundle b = new Bundle();
            b.putString("feed_category", this.getFeedCategory());
            b.putString("feed_code", this.getFeedCode());

            Intent i = new Intent();
            i.setClass(this.getActivity(), ShuffleActivity.class);
            i.putExtras(b);
            this.startActivity(i);

            this.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }
        return false;
    }



    private void getMostRecent() {
        // Asks a running FeedUpdateService to update the current code; with no service instance
        // nothing happens and no message is shown.
        FeedUpdateService s = FeedUpdateService.getInstance();
        if(s!=null){
            s.doUpdate(mCode);
            Utils.showInfo(this.mContext, R.string.dico_most_recent);
        }
    }



    private void submenu(View v) {
        // Shows submenu_section_channels anchored to v, and its choices come back through
        // onOptionsItemSelected.
        ViewUtilities.showSectionMenu(this.getActivity(), v, R.menu.submenu_section_channels, this.subMenuItemListener);
    }

    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            VertChannelsFragment.this.onOptionsItemSelected(item);
            return true;
        }
    };

    private void launchSettings() {
    }

    private void launchHistory() {
        // Opens history for the local code with the localized history label as the category, the
        // same value onCreate uses to set isHistory.
        Bundle b = new Bundle();
        b.putString("feed_code", Config.LOCAL_CODE);
        b.putString("feed_category", this.getString(R.string.history));

        Intent i = new Intent();
        i.setClass(this.getActivity(), HistoryActivity.class);
        i.putExtras(b);
        this.startActivity(i);

        this.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    String getFeedCode() {
        return this.mCode;
    }

    String getFeedCategory() {
        return this.mCategory;
    }

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Posts to the UI thread so that background threads such as launchFeedLecture can call it. It
     * does nothing once the fragment is detached and only acts while the indicator is off.
     */
    private void showFeedLoadingProgressBar() {
        Activity a = this.getActivity();
        if (a != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if(!VertChannelsFragment.this.mSwipeRefreshLayout.isRefreshing()){
                    VertChannelsFragment.this.mSwipeRefreshLayout.setRefreshing(true);
                 }
                }
            });
        }
    }

    /**
     * Mirror of showFeedLoadingProgressBar: posted to the UI thread, skipped when detached, and
     * only acts while the indicator is on.
     */
    private void hideFeedLoadingProgressBar() {
        Activity a = this.getActivity();

        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                  if(VertChannelsFragment.this.mSwipeRefreshLayout.isRefreshing()){
                    VertChannelsFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                 }
                }
            });

        }
    }

    /**
     * Sends the id in the data bundle under MSG_ID, which msgHandler reads in preference to
     * msg.what. No category key is set, so the category filter never drops these messages.
     */
    public void sendMessage(int id) {
        Message msg = this.msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", id);
        msg.setData(b);
        this.msgHandler.sendMessage(msg);
    }



    /**
     * Reset to 0 each time launchFeedLecture starts a download.
     */
    AtomicInteger mReadFeedCount = new AtomicInteger(0);


    HashMap<String, List<HashMap<String, String>>> feedDb = new HashMap();
    List<HashMap<String, Object>> feedSectionViewOrder = new ArrayList();
    LinkedHashMap<String, LinearLayout> feedSectionViewList = new LinkedHashMap();
    HashMap<String, RelativeLayout> boardListView = new HashMap();
    int mLaunchCount = 0;

    ImageLoader mImageLoader = null;
    String mSearch = null;

    /**
     * Exposes the handler so other components can post message ids into this fragment.
     */
    public Handler getHandler(){
        return this.msgHandler;
    }

    CategoryLauncherThread mCategoryLauncherThread;
    /**
     * Does not load directly: message 701 reaches the handler, which queues the request on
     * mCategoryLauncherThread, so repeated calls before the thread wakes collapse into one load.
     */
    public void launchCategory() {

        Log.d(VertChannelsFragment.TAG, "launchCategory Code: " + mCode + " category: " + mCategory);
        this.sendMessage(701);
    }


    /**
     * Set once the fragment's menu has been shown, and never cleared by the code here; onResume
     * refreshes the adapter only after that.
     */
    boolean isVisible = false;

    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            this.isVisible = true;
            FragmentsController contoller = FragmentsController.getInstance();
            if (contoller != null) {
                contoller.resetUnviewBadge();
            }
        }
    }


    /**
     * Rereads the groups on a new thread, honouring mSearch, then rebuilds the list on the UI
     * thread. Unlike the launcher thread, it always queries Settings, even when localeFeedGroups
     * is already filled.
     */
    private synchronized void ReloadArticlesAfterDownload() {
        Log.d(VertChannelsFragment.TAG, "ReloadArticlesAfterDownload");
        Thread t = new Thread() {
            private void doInBackground() {
                // Each branch nulls mAdapter, so loadLocaleChannels builds a new adapter from the
                // new groups rather than redrawing the old one.
                if(VertChannelsFragment.this.isHistory) {
                    VertChannelsFragment.this.localeFeedGroups = VertChannelsFragment.this.mSettings.getVerticalChannelsReadFromCategory(VertChannelsFragment.this.mCode);
                    VertChannelsFragment.this.mAdapter = null;
                }else if(VertChannelsFragment.this.mCategory.equalsIgnoreCase("home")) {
                    VertChannelsFragment.this.localeFeedGroups = VertChannelsFragment.this.mSettings.getAllHomeFeedGroupWithRelated(
                            VertChannelsFragment.this.mCode, VertChannelsFragment.this.mSearch);
                    VertChannelsFragment.this.mAdapter = null;
                    VertChannelsFragment.this.mSearch = null;
                } else {
                    VertChannelsFragment.this.localeFeedGroups = VertChannelsFragment.this.mSettings.getVerticalChannelsFromCategory(
                            VertChannelsFragment.this.mCode, VertChannelsFragment.this.mCategory.toLowerCase(),
                            null, VertChannelsFragment.this.mSearch);
                    VertChannelsFragment.this.mAdapter = null;
                }
            }

            private void onPostExecute() {
                // Skips the UI update when the fragment was detached while the query ran.
                if (VertChannelsFragment.this.getActivity() != null) {
                    VertChannelsFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(VertChannelsFragment.TAG, "ReloadArticlesAfterDownload: Load in list");
                            VertChannelsFragment.this.loadLocaleChannels(false);
                        }
                    });
                }
            }

            @Override
            public void run() {
                this.doInBackground();
                this.onPostExecute();
            }
        };
        t.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The existing adapter is redrawn only after the page has been visible once, with Settings
        // fetched again for this activity.
        if (this.isVisible) {
            this.mSettings = Settings.getInstance(this.getActivity());
            if (this.mAdapter != null) {
                this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(VertChannelsFragment.TAG, "onHiddenChanged hidden:" + hidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Groups are stored only when non-empty, and the cast requires the list returned by
        // Settings to be Serializable. The keys written match those read in onCreate and
        // onCreateView.
        if(this.localeFeedGroups != null && !this.localeFeedGroups.isEmpty()){
            outState.putSerializable("localeFeedGroups", (Serializable) this.localeFeedGroups);
        }
        outState.putString("feed_code", mCode);
        outState.putString("feed_category", mCategory);
        outState.putString("feed_name", mName);
     }

    /**
     * Builds or refreshes the article list from localeFeedGroups. With an adapter present it only
     * calls notifyDataSetChanged, and with null or empty groups it does nothing. doUpdateIfEmpty
     * lets the launcher's load start a download when the category has no articles.
     */
    private void loadLocaleChannels(boolean doUpdateIfEmpty) {
        if (this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        } else if (this.localeFeedGroups != null) {
            if(this.localeFeedGroups.isEmpty()){
                return;
            }
            Log.d(VertChannelsFragment.TAG, " ***************** loadLocaleChannels ****************");
            List<HashMap<String, String>> articleList = new ArrayList();
            Map<String, List<HashMap<String, String>>> articlesByCategory = new LinkedHashMap();
            boolean emptyfound =false;

            for (HashMap<String, Object> map : this.localeFeedGroups) {

                List<HashMap<String, String>> feeds = (List<HashMap<String, String>>) map.get("feeds");
                // Home and history merge all groups and regroup the articles by their own category
                // key, in first-seen order because of the LinkedHashMap; other categories append
                // each group's feeds in order.
                if (mCategory.equalsIgnoreCase("home") || isHistory) {
                    for (int i = 0; i < feeds.size(); ++i) {
                        HashMap<String, String> article = feeds.get(i);
                        String cat = article.get("category");
                        if (articlesByCategory.containsKey(cat)) {
                            articlesByCategory.get(cat)
                                    .add(article);
                        } else {
                            List<HashMap<String, String>> list = new ArrayList<>();
                            list.add(article);
                            articlesByCategory.put(cat, list);
                        }
                    }
                }else {
                    articleList.addAll(feeds);

                    // emptyfound is overwritten for each group, so after the loop it tells whether
                    // the last group had no feeds.
                    if(feeds.isEmpty())emptyfound=true;
                    else emptyfound = false;
                }
            }
            int len;
            for (String cat : articlesByCategory.keySet()) {
                List<HashMap<String, String>> list = articlesByCategory.get(cat);
                // Home caps each category at 15 articles, while history keeps all of them; for
                // example, categories with 20 and 4 articles give 15 + 4 = 19 rows on home and 24
                // in history.
                len = Math.min(list.size(), 15);
                if(isHistory)len = list.size();
                for (int i = 0; i < len; ++i) {
                    HashMap<String, String> article = list.get(i);
                    if (i == 0) {
                        HashMap<String, String> sepEntry = new HashMap<>();
                        sepEntry.put("separator", Utils.capitalizeFirst(cat));
                    }
                    articleList.add(article);
                }
            }



            // A single category always ends with a footer row and uses the default item layout;
            // home and history use article_item, and history adds the footer only when there is at
            // least one article.
            if (!this.mCategory.equalsIgnoreCase("home") && !isHistory) {
                Log.d(VertChannelsFragment.TAG, "Load " + mCategory + ": articleList: " + articleList.size());
                HashMap<String, String> footer = new HashMap<>();
                footer.put("footer",Utils.capitalizeFirst("--"));
                articleList.add(footer);

                this.mAdapter = new ArticleAdapter(this.getActivity(), articleList, this.ArticleListener);
            } else {
                Log.d(VertChannelsFragment.TAG, "Load Home: articleList: " + articleList.size());
                if(isHistory && !articleList.isEmpty()){
                    HashMap<String, String> footer = new HashMap<>();
                    footer.put("footer",Utils.capitalizeFirst("--"));
                    articleList.add(footer);
                }
                this.mAdapter = new ArticleAdapter(this.getActivity(), articleList, this.ArticleListener, R.layout.article_item);
             }
            mListLayout.setAdapter(this.mAdapter);

            // A download starts only for a non-history category whose last group was empty, and
            // only when the caller asked for it.
            if(!isHistory && emptyfound && doUpdateIfEmpty){
                doUpdate(true);
            }
        }
    }

    /**
     * Opens a tapped article. A description longer than 90 characters opens FeedViewActivity;
     * shorter ones open the link in a custom tab from API 15 and fall back to FeedViewActivity on
     * older versions.
     */
    ArticleAdapter.ArticleClickListener ArticleListener = new ArticleAdapter.ArticleClickListener() {
        @Override
        public void onClick(Map<String, String> feed) {
            String desc = feed.get("description");
            String link = feed.get("link");
            String cat = feed.get("category");
            Intent myActivity = new Intent(getActivity(), FeedViewActivity.class);
            myActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            myActivity.putExtra("id", feed.get("id"));
            myActivity.putExtra("title", feed.get("title"));
            // The article's own category, when non-empty, replaces the fragment category, which
            // matters for home lists that mix categories.
            myActivity.putExtra("category", mCategory);
            if(cat!=null && !cat.equals("")){
                myActivity.putExtra("category", cat);
            }
            myActivity.putExtra("maintitle", feed.get("maintitle"));
            myActivity.putExtra("code", getFeedCode());


            myActivity.putExtra("pubdate", feed.get("pubdate"));
            myActivity.putExtra("link", feed.get("link"));
            myActivity.putExtra("logo", feed.get("logo"));
            myActivity.putExtra("image", feed.get("image"));
            myActivity.putExtra("favicon", feed.get("favicon"));
            myActivity.putExtra("description", feed.get("description"));
            myActivity.putExtra("subtitle", feed.get("subtitle"));
            myActivity.putExtra("encoding", feed.get("encoding"));
            myActivity.putExtra("seek", feed.get("seek"));
            myActivity.putExtra("DieOnDestroy", true);
            if(feed.containsKey("media")){
                myActivity.putExtra("media", feed.get("media"));
            }

            if (desc != null && desc.length() > 90) {
                VertChannelsFragment.this.startActivity(myActivity);
                VertChannelsFragment.this.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                try {
                    // Errors opening the tab are swallowed, and in that case nothing is opened.
                    CustomTabs.openTab(VertChannelsFragment.this.mContext,
                            link);
                } catch (Exception e) {}
            } else {
                VertChannelsFragment.this.startActivity(myActivity);
                VertChannelsFragment.this.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };





    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if(event!=null){
            this.handleMessage(event.getId(), event.getPayload());
        }
    }

    /**
     * Sets what to the id; if the payload also carries MSG_ID, that value takes precedence in
     * msgHandler.
     */
    protected void handleMessage(int m_id, Bundle b) {
        Message msg = this.msgHandler.obtainMessage();
        msg.what = m_id;
        msg.setData(b);
        this.msgHandler.sendMessage(msg);
    }


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment.
     */
    final Handler msgHandler = new Handler() {
        @SuppressLint(value={"NewApi"})
        public void handleMessage(Message msg) {
            // MSG_ID in the data bundle takes precedence over what, which lets sendMessage and
            // handleMessage feed one switch.
            int msg_id = msg.getData().getInt("MSG_ID", msg.what);
            String cat = msg.getData().getString("category");
            // Messages tagged with a different category, compared case-insensitively, are ignored;
            // untagged messages are always handled.
            if(VertChannelsFragment.this.mCategory!=null
                    && cat!=null
                    && !cat.toLowerCase().equals(VertChannelsFragment.this.mCategory.toLowerCase())){
                return;
            }
            switch (msg_id) {

                case 509: {
                    Log.d(VertChannelsFragment.TAG, "MSG_REFRESH_LIST_INITIAL");
                    VertChannelsFragment.this.launchCategory();
                    break;
                }
                case 503:
                case 514: {
                    Log.d(VertChannelsFragment.TAG, "MSG_REFRESH_LIST");
                    VertChannelsFragment.this.ReloadArticlesAfterDownload();
                    break;
                }

                case 504: {
                    VertChannelsFragment.this.ReloadArticlesAfterDownload();
                    break;
                }
                case 202:
                // Forwards the whole bundle to the service queue when the service is running;
                // otherwise the request is dropped.
                case 203: {
                    if (FeedUpdateService.getInstance() != null) {
                        FeedUpdateService.getInstance().queueFeed(msg.getData());
                    }
                    break;
                }
                case 515:
                case 516: {
                    VertChannelsFragment.this.hideFeedLoadingProgressBar();
                    break;
                }
                case 513: {
                    // 513 relaunches only in the history view.
                    if(VertChannelsFragment.this.isHistory) {
                        VertChannelsFragment.this.launchCategory();
                    }
                    break;
                }
                case 506: {
                    Log.d(VertChannelsFragment.TAG, "msgHandler: MSG_LOAD_LOCAL_GROUP");
                    // With an existing adapter this only redraws it.
                    VertChannelsFragment.this.loadLocaleChannels(false);

                    break;
                }
                case 518: {
                    VertChannelsFragment.this.showFeedLoadingProgressBar();
                    break;
                }
                case 508: {
                    Log.d(VertChannelsFragment.TAG, "msgHandler: MSG_LAUNCH_FEED_CATEGORY");
                    VertChannelsFragment.this.launchCategory();
                    break;
                }
                case 701: {
                    Log.d(VertChannelsFragment.TAG, "msgHandler: MSG_LAUNCH_CATEGORY: Code: "+ VertChannelsFragment.this.mCode +" category: "+VertChannelsFragment.this.mCategory);
                    // Hands the request to the launcher thread; this path needs onCreateView to
                    // have created the thread.
                    VertChannelsFragment.this.mCategoryLauncherThread.startUpdate();
                    break;
                }
            }

        }
    };

    /**
     * Runs launchFeedLecture on a new thread, because it queries Settings; each call starts its
     * own thread.
     */
    public void doUpdate(boolean force){
        Thread t = new Thread() {

            @Override
            public void run() {
                        VertChannelsFragment.this.launchFeedLecture(force);
            }
        };
        t.start();
    }



    List<HashMap<String, String>> mArticlesList = null;
    SimpleAdapter mListViewAdapter = null;
    ImageView imBuffer = null;
    View markerView = null;

    /**
     * Reads the feed sources for the current code and category and queues the first one with
     * FeedUpdateService as message 203, showing the refresh indicator. Returns the number of
     * sources, or 0 when Settings returns null.
     */
    public int launchFeedLecture(boolean update) {
        Log.d(VertChannelsFragment.TAG, "launchFeedLecture code: " + this.mCode + " category: " + this.mCategory);

        mArticlesList = new ArrayList();
        // Home reads the home board feeds, and other categories read the feed channels for the
        // lowercase category.
        if (this.mCategory.equalsIgnoreCase("home")) {
            this.mFeedList = this.mSettings.getVerticalHomeBoardFeed(this.mCode);
        } else {
            this.mFeedList = this.mSettings.getFeedChannels(this.mCode, this.mCategory.toLowerCase());
       }

        if (this.mFeedList != null) {
            int len = this.mFeedList.size();

            if (!this.mFeedList.isEmpty()) {
                this.refreshArticlesList.set(true);

                VertChannelsFragment.this.mReadFeedCount.set(0);
                VertChannelsFragment.this.uploading = false;
                // Only the first feed is queued here
                for (HashMap<String, Object> map : this.mFeedList) {
                    String url = (String) map.get("url");
                    String name = (String) map.get("name");
                    // Each map needs a category string and an Integer seek; otherwise the cast or
                    // the unboxing throws on this background thread.
                    String cat = ((String) map.get("category")).toLowerCase();
                    String hash = (String) map.get("hash");
                    int seek = ((Integer)map.get("seek"));
                    map.get("lastUpdate");
                    String code = this.mCode;




                        // uploading is set before the service check, so any non-empty feed list
                        // turns the indicator on below.
                        VertChannelsFragment.this.uploading = true;

                        // Records the feed's position for this code and category in Settings
                        // before the feed is queued.
                        this.mSettings.pushFeedPosition(code, name, cat);
                        Log.d(VertChannelsFragment.TAG, "launchFeedLecture" + " read " + name);
                        Message msg = this.msgHandler.obtainMessage();

                          Bundle b = new Bundle();
                        b.putInt("MSG_ID", 203);
                        b.putString("feed_name", name);
                        b.putString("feed_url", url);
                        b.putString("feed_category", cat);
                        b.putString("feed_code", code);
                        b.putString("hash", hash);
                        b.putInt("seek", seek);


                        if (FeedUpdateService.getInstance() != null) {
                            // Gives Settings this fragment's handler before queueing, and only
                            // while the service instance exists.
                            Settings.setMainHandler(this.msgHandler);
                            FeedUpdateService.getInstance().queueFeed(b);
                       }

                        break;

                }

                if (VertChannelsFragment.this.uploading) {
                    VertChannelsFragment.this.showFeedLoadingProgressBar();
                }
            } else {
                VertChannelsFragment.this.hideFeedLoadingProgressBar();
            }


            // uploading is false here only for an empty list, which the else branch already
            // handled; the repeat is harmless because hiding checks isRefreshing first.
            if (!VertChannelsFragment.this.uploading) {
                VertChannelsFragment.this.hideFeedLoadingProgressBar();
            }

            return len;
        }
        return 0;
    }

    /**
     * Groups of articles, each a map whose "feeds" entry is a list of article maps with keys such
     * as category, title, link and description. The background threads write it, and
     * loadLocaleChannels reads it on the UI thread.
     */
    List<HashMap<String, Object>> localeFeedGroups = null;

    /**
     * Worker that runs category loads for this fragment one at a time. Requests go into mList;
     * each wake-up removes one, runs doInBackround on this thread and posts postProcessing to the
     * UI thread. The queued string is not read, because the loads use the fragment's current
     * fields.
     */
    class CategoryLauncherThread extends Thread{
        /**
         * The loop waits on mPauseLock while this is true.
         */
        private boolean mPaused;
        private  LinkedList<String> requestsLinkedList = new LinkedList<>();
        List<String> mList = Collections.synchronizedList(requestsLinkedList);
        private Object mPauseLock = new Object();
        public CategoryLauncherThread() {}
        /**
         * Clears older requests before adding, so at most one load is pending; notifyAll wakes the
         * run loop if it is waiting on mList.
         */
        public void startUpdate(){
            synchronized (mList) {
                this.mList.clear();
                this.mList.add(mCategory);
                this.mList.notifyAll();
                return;
            }
        }

        @Override
        public void run() {
            try {

                    do {
                        synchronized (mPauseLock) {
                            while (mPaused) {
                                try {
                                    mPauseLock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        // Sleeps until startUpdate adds a request; an interrupt from onDestroy
                        // throws InterruptedException here and ends run.
                        if (this.mList.size() == 0) {
                            synchronized (this.mList) {
                                this.mList.wait();
                            }
                        }

                        if (this.mList.size() != 0) {
                            synchronized (this.mList) {
                                // Removing the request before loading lets a startUpdate that
                                // arrives during the load queue another pass.
                                mList.remove(0);
                            }
                            this.doInBackround();
                            this.postProcessing();
                        }
                    } while (!Thread.interrupted());
            } catch(InterruptedException e){}
        }

        /**
         * Runs on the UI thread: it sends 1001 through the current handler in Settings and loads
         * the list with doUpdateIfEmpty true. It casts mContext, which onCreateView sets to the
         * activity.
         */
        private void postProcessing() {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putInt("MSG_ID", 1001);
                    // Skipped once the fragment has been detached.
                    if (VertChannelsFragment.this.getActivity() != null) {
                        Settings.sendMessageToCurrenHandler(b);
                        VertChannelsFragment.this.loadLocaleChannels(true);
                    }
                }
            });



        }

        /**
         * History always rereads. Other categories read Settings only when localeFeedGroups is
         * null or empty, so groups restored from saved state or kept from an earlier load are
         * reused as they are.
         */
        private void doInBackround() {

            if (VertChannelsFragment.this.isHistory) {
                VertChannelsFragment.this.localeFeedGroups = VertChannelsFragment.this.mSettings.getVerticalChannelsReadFromCategory(VertChannelsFragment.this.mCode);
                // loadLocaleChannels builds a new adapter from the groups read again.
                VertChannelsFragment.this.mAdapter = null;
            }else {
                if(localeFeedGroups==null || localeFeedGroups.isEmpty()){
                    if(localeFeedGroups==null || localeFeedGroups!=null && localeFeedGroups.isEmpty()) {
                        if (mCategory.equalsIgnoreCase("home")) {
                            localeFeedGroups = VertChannelsFragment.this.mSettings.getAllHomeFeedGroupWithRelated(mCode);
                        } else {
                            if (!VertChannelsFragment.this.mCategory.equals(VertChannelsFragment.this.mName)) {
                            }

                            localeFeedGroups = VertChannelsFragment.this.mSettings.getVerticalChannelsFromCategory(
                                    VertChannelsFragment.this.mCode, VertChannelsFragment.this.mCategory.toLowerCase(), null);
                        }
                    }

                    List<HashMap<String, String>> feeds = null;


                    // For example, groups with 0, 3 and 5 feeds leave feeds at the second group's
                    // three articles; if every group is empty, feeds ends as the last group's
                    // empty list.
                    if (localeFeedGroups!=null && !localeFeedGroups.isEmpty()) {
                        // Find the first group that has articles
                        for (HashMap<String, Object> map : localeFeedGroups) {

                            feeds = (List<HashMap<String, String>>) map.get("feeds");
                            if (feeds != null && !feeds.isEmpty()) {
                                break;
                            }
                        }

                    }

                    // No groups, or no group with articles: force a download for the category.
                    if(feeds==null || feeds.isEmpty()){
                        VertChannelsFragment.this.doUpdate(true);
                    }
                }
            }
        }
    }

}

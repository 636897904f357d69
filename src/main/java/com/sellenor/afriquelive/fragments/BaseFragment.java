/*
 * Base fragment that inflates a layout once, finds a shared set of optional views and drives
 * subclasses through empty hooks. onCreate reads title, icon and a nested argument bundle, then
 * registers with the default EventBus. onCreateView sets up settings, the feed manager and the
 * views, then posts message 702 so that loadFragment runs in a later handler pass. Handler
 * messages route ids to loadFragment, updateFragment, reload and loadMostView, while EventBus
 * Messages events go to handleMessage. A loading box offers spinner and message states, and
 * getRoomKey derives a chat room id that two users share.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.Utils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment implements OnRemoteOperationListener {
    protected View mainView = null;

    // User data and codes passed in the fragment arguments
    protected Map<String, Object> mUserData;
    /**
     * Nested bundle from the "param2" argument. It is also the payload of the first load message,
     * so loadFragment gets null when no such bundle was given.
     */
    protected Bundle mBundle;
    protected String mCode;
    protected String mCatCode;
    /**
     * These defaults apply unless the arguments carry param1_int or param2_int, which onCreate
     * copies over the title and icon.
     */
    int mTitle = R.string.title_home;
    int mTitleIcon = R.drawable.ic_notifications_black_24dp;
    int mRootLayout = R.layout.fragment_home;

    /**
     * Static, so every BaseFragment instance shares it: each onCreateView overwrites it and the
     * onDestroy of any instance sets it to null.
     */
    static FragmentActivity mActivity;
    LayoutInflater mInflater;
    UserComment mUComment = null;

    private String mParam1;

    protected Settings mSettings;
    protected FeedManager mFeedMan;
    protected Context mContext;

    // Reusable View objects
    protected RecyclerView mListLayout;
    RecyclerView mCategoryAddView;
    LinearLayout mMostReadBlock;
    protected RecyclerView mMostReadList;
    protected RecyclerView mCategoryView;
    protected RecyclerView.Adapter mAdapter;
    protected TextView mSubtitle;
    protected TextView mSubTitleCategorie;
    protected TextView mSubTitleCategorieAdd;
    RelativeLayout mLoadingBox;

    ViewUtilities mVu;

    LinearLayoutManager mLayoutManager;

    public void setRootLayout(int root_layout) { this.mRootLayout = root_layout; }
    public int getRootLayout() { return this.mRootLayout; }

    public int getTitle() {
        return mTitle;
    }
    public void setTitle(int res) { this.mTitle = res; }

    public int getTitleIcon() {
        return this.mTitleIcon;
    }
    public void setTitleIcon(int res) { this.mTitleIcon = res; }

    @Override
    public void onDestroy() {
        mActivity = null;
        // Pairs with the register call in onCreate; without it the bus would keep a reference to
        // the destroyed fragment and keep delivering events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument is optional. Missing keys leave the defaults or fields untouched, and the
        // nested bundle supplies user data, code and catCode.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");

            if (getArguments().containsKey("param1_int"))
                mTitle = getArguments().getInt("param1_int");
            if (getArguments().containsKey("param2_int"))
                mTitleIcon = getArguments().getInt("param2_int");

            mBundle = getArguments().getBundle("param2");
            if (mBundle != null) {
                // A missing key leaves mUserData null; a value that is not a Map makes this cast
                // throw.
                mUserData = (Map<String, Object>) mBundle.getSerializable("user_data");
                if (mBundle.containsKey("code")) mCode = (String)mBundle.get("code");
                if (mBundle.containsKey("catCode")) mCatCode = (String)mBundle.get("catCode");
            }
        }

        //Event
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mActivity = getActivity();
        mContext = getActivity();
        // The view is inflated only once per instance, and later calls return the same mainView.
        // The null checks in initViews then keep the references already found.
        if (mainView == null)
            mainView = inflater.inflate(getRootLayout(), container, false);

        if (mSettings == null)
            mSettings = Settings.getInstance(mActivity);

        if (mFeedMan == null)
            mFeedMan = new FeedManager(mActivity);

        // View Utility
        if (mVu == null)
            mVu = new ViewUtilities();

        // Views are looked up before the load message is posted, because subclass loadFragment
        // code uses them. Posting through the handler means loading runs only after onCreateView
        // has returned.
        initViews();

        // Load the fragment content
        sendMessage(702, mBundle);

        return mainView;
    }

    protected int getFragmentLayout() { return R.layout.fragment_home; }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event != null)
            handleMessage(event.getId(), event.getPayload());
    }
    protected void handleMessage(int m_id, Bundle b) {}

    /**
     * Each lookup is skipped once its field is set. An id missing from the current layout leaves
     * the field null, which is why the loading box helpers check for null.
     */
    protected void initViews(){
        if (mListLayout == null)
            mListLayout = (RecyclerView) mainView.findViewById(R.id.list_main_view);
        if (mCategoryView == null)
            mCategoryView = (RecyclerView) mainView.findViewById(R.id.category_view);

        if (mCategoryAddView == null)
            mCategoryAddView = (RecyclerView) mainView.findViewById(R.id.category_add_view);
        if (mMostReadList == null)
            mMostReadList = (RecyclerView) mainView.findViewById(R.id.most_view_list);

        if (mMostReadBlock == null)
            mMostReadBlock = (LinearLayout) mainView.findViewById(R.id.most_view_block_header);
        if (mLoadingBox == null)
            mLoadingBox = (RelativeLayout) mainView.findViewById(R.id.loading_box);
        if (mSubtitle == null)
            mSubtitle = (TextView) mainView.findViewById(R.id.subtitle);
        if (mSubTitleCategorie == null)
            mSubTitleCategorie = (TextView) mainView.findViewById(R.id.subtitle_categorie);
        if (mSubTitleCategorieAdd == null)
            mSubTitleCategorieAdd = (TextView) mainView.findViewById(R.id.subtitle1);
    }

    /* --- Chat --- */
    String getRoomKey(String withUser) {
        String room = null;
        String user_key = mSettings.getUserKey();
        if (withUser != null && !withUser.equals("") && user_key != null && !user_key.equals("")) {
            // Integer addition is commutative, so both users get the same room whichever side
            // calls with the other's key. For example, hashes 5 and 7 give 12, and SHA-1 of "12"
            // becomes the room. The sum wraps on overflow, and Math.abs leaves Integer.MIN_VALUE
            // negative. Null or empty input returns null.
            int room_code = Math.abs(user_key.hashCode()+withUser.hashCode());
            room = Utils.getSHA1(room_code+"");
        }
        return room;
    }

    /**
     * refresh, loadFragment, updateFragment and reload are empty hooks; msgHandler calls the last
     * three, so a subclass overrides only what it needs.
     */
    public void refresh() {}

    protected void loadFragment(Bundle b) {}

    protected void updateFragment(Bundle b) {}

    public void reload() {}

    protected int dim2Px(int res) { return Utils.dim2Px(mContext, res); }

    /**
     * Spinner state: the progress bar is shown and the empty message is hidden.
     */
    protected void showLoadingBox() {
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            TextView tv = (TextView)mLoadingBox.findViewById(R.id.empty_message);
            if (tv != null)
                tv.setVisibility(View.GONE);
        }
    }

    /**
     * Hides only the container and leaves the children as they were, so the next show call decides
     * which child appears.
     */
    protected void hideLoadingBox() {
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.GONE);
        }
    }

    /**
     * Message state: the spinner is hidden and the given string resource is shown in the empty
     * message.
     */
    protected void showMsgBox(int resid) {
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            TextView tv = (TextView)mLoadingBox.findViewById(R.id.empty_message);
            if (tv != null) {
                tv.setText(resid);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike hideLoadingBox, this also resets both children to GONE.
     */
    protected void hideMsgBox() {
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            TextView tv = (TextView)mLoadingBox.findViewById(R.id.empty_message);
            if (tv != null)
                tv.setVisibility(View.GONE);
        }
    }

    /* ---- Handler messages ------*/
    //Sender
    public void sendMessage(int id, Bundle payload) {
        // The id travels in the data bundle under MSG_ID. The handler reads it back and falls back
        // to msg.what, which obtainMessage leaves at 0.
        Message msg = msgHandler.obtainMessage();
        Bundle local_b = new Bundle();

        local_b.putInt("MSG_ID", id);
        if (payload != null)
            local_b.putBundle("PAYLOAD", payload);

        msg.setData(local_b);
        msgHandler.sendMessage(msg);
    }

    //Received by Handler
    protected Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler constructor binds this handler to the looper of the thread
            // that built the fragment. Ids 702, 703, 705 and 706 dispatch to the hooks; any other
            // id is ignored.
            int msg_id = msg.getData().getInt("MSG_ID", msg.what);
            Bundle payload = msg.getData().getBundle("PAYLOAD");

            switch (msg_id) {
                case 702 :
                    loadFragment(payload);
                    break;
                case 703 :
                    updateFragment(payload);
                    break;
                case 705 :
                    reload();
                    break;
                case 706 :
                    loadMostView();
                    break;
                default:
                    break;
            }
        }
    };

    /* --- Most View --- */
    protected void loadMostView() {}

    /* --- Event callbacks ---*/
    @Override
    public void onGetProfile(Map<?, ?> data) {}
    /**
     * These listener callbacks, like onGetProfile above, are empty defaults for subclasses to
     * override.
     */
    @Override
    public void onGetPublicProfile(Map<?, ?> data) {}
    @Override
    public void onPullComments(Map<?, ?> data) {}
    @Override
    public void onPullTopics(Map<?, ?> data) {}
    @Override
    public void onFindUsersProfile(UsersRequest data) {}
    @Override
    public void onCommentsResponse(MessagesResponse data) {}
    @Override
    public void onGetMostView(MostViewData data) {}
}

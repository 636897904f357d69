/*
 * Shows the comment list for one code and topic and loads it through the feed manager after the
 * base class posts its load message. Loading requires the logged-in user's email; without it an
 * info message is shown and nothing is pulled. The remote listener hides the loading box, installs
 * or updates the adapter through loadData, and queues the same code and topic with the feed update
 * service when an instance exists. Avatar clicks open the profile screen for the tagged commenter,
 * or for the current user.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsFragment extends BaseFragment {
    FloatingActionButton mAddButton;
    /**
     * Separate from the base class field of the same name; here it holds the comments_list view
     * set in initViews.
     */
    RecyclerView mListLayout;
    RecyclerView.Adapter mCommentRAdapter;
    /**
     * Synchronized wrapper around the latest comments. The same list object is handed to the
     * adapter, and prependData inserts into it.
     */
    List<Map<String, String>> mCommentsList;
    LinearLayoutManager mLayoutManager;

    String mRoom = "radio_general";
    String mTopic = "";

    /**
     * Title and icon are set on the instance and also stored as param1_int and param2_int, so
     * BaseFragment.onCreate restores them when the system recreates the fragment from its
     * arguments.
     */
    public static CommentsFragment newInstance(int title, int titleIcon, Bundle param2) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        fragment.setTitle(title);       // Set Title
        fragment.setTitleIcon(titleIcon);   // Set Icon
        args.putInt("param1_int", title);
        args.putInt("param2_int", titleIcon);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CommentsFragment () {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields across configuration changes, so the base
        // onCreateView reuses the inflated mainView and the adapter survives.
        setRetainInstance(true);

        if (savedInstanceState != null && savedInstanceState.containsKey("param2")) {
            Bundle param2 = savedInstanceState.getBundle("param2");
            // A topic from saved state overrides the default empty topic. loadFragment still
            // replaces it with the payload value.
            if (param2.containsKey("topic")) mTopic = param2.getString("topic");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before calling super, because the base onCreateView inflates
        // getRootLayout().
        setRootLayout(R.layout.fragment_comments);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews(){
        super.initViews();

        mAddButton = (FloatingActionButton) mainView.findViewById(R.id.write_message);
        mListLayout = (RecyclerView) mainView.findViewById(R.id.comments_list);

        mListLayout.addItemDecoration(new MarginDecoration(mContext));
        mListLayout.setHasFixedSize(true);

        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(mLayoutManager);
    }

    /* --- Fragment loading  --- */
    @Override
    protected void loadFragment(Bundle b) {
        // Code and topic come from the payload posted by onCreateView, which is the base class's
        // nested argument bundle.
        mCode = b.getString("code");
        mTopic = b.getString("topic");

        // Only the presence of withButton matters, not its value. The click opens the message
        // dialog for the current mTopic.
        if (b.containsKey("withButton") && mAddButton != null) {
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity)getActivity()).openMessageDialog(mTopic, null);
                }
            });
        }

        String email = Settings.getInstance(getActivity()).getUserEmail();
        // A null email stands for no login: the user sees advice and no comments are requested.
        if (email == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.user_no_login_advise));
        }
        else {
            loadComments(mCode, mTopic, email);
        }
    }

    @Override
    protected void updateFragment(Bundle b) {
        // Unlike loadFragment, this keeps the current items and shows neither the loading box nor
        // the login advice; with no email it does nothing.
        mCode = b.getString("code");
        mTopic = b.getString("topic");

        String email = Settings.getInstance(getActivity()).getUserEmail();
        if (email != null) {
            reloadComments(mCode, mTopic, email);
        }
    }

    /* --- Remote callbacks --- */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onPullComments(Map<?, ?> data) {
            // The loading box is hidden first so that an empty or null response does not leave the
            // spinner running; in that case the list is left unchanged.
            hideLoadingBox();
            if (data == null || data.isEmpty())
                return;

            loadData(data);
            // Dispatch Topic to streams updater
            Bundle b = new Bundle();
            b.putString("code", mCode);
            b.putString("topic", mTopic);

            // The service is optional here; when no instance exists, the topic simply is not
            // queued.
            if (FeedUpdateService.getInstance() != null)
                FeedUpdateService.getInstance().queueTopic(b);
        }
    };

    /**
     * Opens the profile of the clicked comment's user, or the own profile.
     */
    View.OnClickListener mOtherAvatarlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter gets this listener twice. A UserComment tag means a commenter's avatar;
            // any other tag opens the current user's own profile.
            UserComment ucomm = null;
            if (view.getTag() instanceof UserComment) {
                ucomm = (UserComment)view.getTag();
                loadUserProfile(ucomm);
            }
            else {
                loadMyUserProfile();
            }
        }
    };

    /* --- User Profile --- */
    private void loadUserProfile(UserComment ucomm) {
        Intent i = new Intent(mContext, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void loadMyUserProfile() {
        // Builds a UserComment from the stored nickname and email and marks it with myProfile so
        // the profile screen can tell it apart.
        UserComment ucomm = new UserComment();
        ucomm.setName(mSettings.getUserNickname());
        ucomm.setFeeduser(mSettings.getUserEmail());

        Intent i = new Intent(mContext, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        bundle.putBoolean("myProfile", true);
        i.putExtras(bundle);
        startActivity(i);
    }

    /* --- General Comments --- */
    // Loading comments
    private void loadComments(String code, String topic, String email) {
        // Clears the existing items and shows the spinner before pulling. reloadComments pulls
        // without either step.
        if (mCommentRAdapter != null)
            ((CommentRecyclerAdapter)mCommentRAdapter).clear();

        showLoadingBox();
        mFeedMan.pullGeneralComments(code, topic, email, mRemoteOperationListener);
    }

    private void reloadComments(String code, String topic, String email) {
        mFeedMan.pullGeneralComments(code, topic, email, mRemoteOperationListener);
    }

    /**
     * Builds the comments adapter, or returns null when there is no data.
     */
    private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> data) {
        // Returns null for null or empty data. loadData always passes at least one entry, so its
        // adapter is never null there.
        if (data != null && !data.isEmpty())
            return new CommentRecyclerAdapter(mContext, data, mOtherAvatarlistener, mOtherAvatarlistener);
        return null;
    }

    public void prependData(Map<String, String> data){
        if (mCommentsList != null && data != null) {
            mCommentsList.add(0, data);
        }
        // Notifies only on the main thread. A call from another thread still inserts the item, but
        // it is displayed only after a later notify.
        if (mCommentRAdapter != null && Looper.myLooper() == Looper.getMainLooper())
            mCommentRAdapter.notifyDataSetChanged();
    }

    public void loadData(Map<?, ?> data) {
         // Responses without a COMMENTS key are ignored.
         if (data == null || !data.containsKey("COMMENTS"))
            return;

        // If COMMENTS is not a List, the cast throws and the whole update is dropped silently.
        try {
            List<Map<String, String>> comments = (List<Map<String, String>>) data.get("COMMENTS");
            // An empty or null comment list becomes one placeholder map, so the adapter is still
            // created and shows a single row.
            if (comments ==  null || comments.isEmpty()) {
                // No message
                comments = new ArrayList<>();
                Map<String, String> ch = new HashMap<>();
                ch.put("", "");
                comments.add(ch);
            }

            if (comments != null && !comments.isEmpty()) {
                // Create Synchronized list
                mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
                mCommentsList = Collections.synchronizedList(comments);

                // The first response creates the adapter and attaches it; later ones swap data
                // into the same adapter through setData.
                if (mCommentRAdapter == null) {
                    mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                    if (mListLayout != null)
                        mListLayout.setAdapter(mCommentRAdapter);
                }
                else
                    ((CommentRecyclerAdapter)mCommentRAdapter).setData(mCommentsList);

                // Off the main thread no notify is sent, but the list still scrolls back to the
                // top.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mCommentRAdapter.notifyDataSetChanged();
                }
                if (mListLayout != null)
                    mListLayout.scrollToPosition(0);
            }
        }catch (ClassCastException e) {}
    }

}

/*
 * Shows one user's media in a three-column grid. loadFragment reads the "code" and a serialized
 * UserComment from the bundle. The "myProfile" key then picks the own-uploads request or the
 * public-media request, both keyed by a room derived from the user's address. The reply arrives
 * through onPullComments, and its "MESSAGES" list becomes a MediaAdapter. An empty or missing list
 * sets a null adapter, which empties the grid.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.MediaAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.List;
import java.util.Map;

public class UploadsFragment extends  BaseFragment {
    RecyclerView.Adapter mAdapter;
    RecyclerView        mListLayout;

    public static UploadsFragment newInstance(int title, int res, Bundle paramBundle) {
        UploadsFragment fragment = new UploadsFragment();
        Bundle args = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(res);
        args.putInt("param1_int", title);
        args.putInt("param2_int", res);
        args.putBundle("param2", paramBundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.uploads_fragment);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();
        mListLayout = mainView.findViewById(R.id.id_list_linear);
        // MarginDecoration adds spacing between the grid cells.
        mListLayout.addItemDecoration(new MarginDecoration(mContext));
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mActivity ,3);
        mListLayout.setLayoutManager(layoutManager);
    }


    @Override
    protected void loadFragment(Bundle b) {
        // A null bundle leaves the grid untouched and sends no request.
        if(b != null) {
            mCode = b.getString("code");
            mUComment = (UserComment) b.getSerializable("UserComment");
            if (mUComment == null) {
                Utils.showInfo(mContext, mContext.getString(R.string.user_no_login_advise));
            } else {
                // Only the presence of the key matters; its value is never read.
                if (b.containsKey("myProfile")) {
                    loadMyUploads(mUComment.getFeeduser(), mCode);
                } else {
                    loadPublicUploads(mUComment.getFeeduser(), mCode);
                }
            }
        }
    }

    private void loadMyUploads(String email, String code) {
        showLoadingBox();
        // The room key is derived from the viewed user's address, which is also sent as the email.
        String roomCode = getRoomKey(email);
        mFeedMan.get_my_medias(code, email, null, roomCode, mRemoteOperationListener);
    }


    private void loadPublicUploads(String email, String code) {
        showLoadingBox();
        String roomCode = getRoomKey(email);
        mFeedMan.get_public_medias(code, email, null, roomCode, mRemoteOperationListener);
    }

    /**
     * Both media requests report through onPullComments, so that is the only callback overridden
     * here.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onPullComments(Map<?, ?> data) {
            hideLoadingBox();
            if (data != null && !data.isEmpty()) {
                loadData(data);
            }
        }
    };

    @SuppressWarnings("unchecked")
    private void loadData(Map<?, ?> data) {
        if (data == null || data.containsKey("MESSAGES")) {
            List<Map<String, String>> comments = (List<Map<String, String>>) data.get("MESSAGES");
            mAdapter = loadCommentOnRecyclerList(comments);
            // When the list is empty the adapter is null, and setting it clears any earlier grid.
            mListLayout.setAdapter(mAdapter);
        }
    }

    private MediaAdapter loadCommentOnRecyclerList(List<Map<String, String>> data) {

        // Stays null for a null or empty list, so callers get no adapter rather than an empty one.
        MediaAdapter adapter = null;

        if (data != null && (!data.isEmpty())) {
            adapter = new MediaAdapter(getActivity(), data,null, null);
        }

        return adapter;
    }
}

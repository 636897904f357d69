/*
 * Shows the topics for a code as tappable tags and hands the chosen topic to CommentsActivity.
 * loadFragment needs a signed-in email from Settings before it asks mFeedMan for topics. The reply
 * reaches onPullTopics, which fills the tag group with up to seven names plus a see-all tag.
 * Tapping see-all opens a dialog with every topic; tapping any other tag closes that dialog and
 * loads the topic. When no topic was saved for the code, the first tag is loaded automatically.
 */
package com.sellenor.afriquelive.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopicFragment extends BaseFragment {
    List<Map<String, ?>> mTopicList;
    String              mTopic = "news";
    String[]            tags = null;
    private Dialog mTopicsDialog;
    private TagGroup mTopicTagGroup;
    /**
     * Shared by the inline tag group and the dialog, so it tells the see-all entry apart only by
     * its localized text.
     */
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {

            if (tag.equals(mContext.getString(R.string.lang_pub_see_all_lang))) {
                showAllTopicsDialog(mTopicList);
            } else {
                // Closing the dialog first means a pick made inside it does not leave the list
                // open over the loaded topic.
                if (mTopicsDialog != null) {
                    mTopicsDialog.dismiss();
                }
                ((CommentsActivity)getActivity()).loadTopic(tag);
            }
        }
    };

    /**
     * Title and icon are set on the fragment and also kept in the arguments; the caller's bundle
     * is nested under "param2".
     */
    public static TopicFragment newInstance(int title, int res, Bundle paramBundle) {
        TopicFragment fragment = new TopicFragment();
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
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The instance outlives configuration changes, so fields such as mTopicList and
        // mTopicsDialog persist.
        setRetainInstance(true);
        // Only saved state is read here, not the arguments, and the topic is taken only when the
        // nested bundle has both "room" and "topic".
        if (icicle != null && icicle.containsKey("param2")) {

            Bundle paramBundle = icicle.getBundle("param2");
            if (paramBundle.containsKey("room") && paramBundle.containsKey("topic")) {
                mTopic = paramBundle.getString("topic");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.topic_fragment);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();
        mTopicTagGroup = mainView.findViewById(R.id.tag_group);
    }

	@Override
    protected void loadFragment(Bundle b) {
        // The code is kept because loadData uses it to look up the last topic saved for it.
        mCode = b.getString("code");
        String email = Settings.getInstance(getActivity()).getUserEmail();
        // Without a signed-in email no request is made and the user just sees a notice.
        if (email == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.user_no_login_advise));
        } else {
            loadTopics(mCode, email);
        }
    }

    private void loadTopics(String code, String email) {
        showLoadingBox();
        mFeedMan.pullTopics(code, email, mRemoteOperationListener);
    }

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onPullTopics(Map<?, ?> data) {
            hideLoadingBox();
            // Once the user has left the screen there is no activity to load a topic into.
            if (data != null && !data.isEmpty() && getActivity() != null) {
                if (mTopicTagGroup != null) {
                    mTopicTagGroup.setOnTagClickListener(mTagClickListener);
                }
                loadData(data);
            }
        }
    };

    @SuppressWarnings("unchecked")
    private void loadData(Map<?, ?> data) {
        if (data == null || data.containsKey("TOPICS")) {
                // mTopicList keeps the full list so the see-all dialog can show every entry, not
                // just the visible ones.
                mTopicList = (List<Map<String, ?>>) data.get("TOPICS");

                List<String> topList = new ArrayList<>();
                int i = 0;
                boolean add_more = false;
                // With 10 topics the loop adds 7 names, breaks when i reaches 7, and the see-all
                // tag makes 8 tags.
                int max = 7;
            // Show at most max topics, then a "see all" entry
            for(Map<String, ?> map : mTopicList) {
                topList.add((String)map.get("name"));
                i++;
                if (i >= max) {
                    add_more = true;
                    break;
                }
            }

            if (add_more) {
                topList.add(mContext.getString(R.string.lang_pub_see_all_lang));
            }

                tags = topList.toArray(new String[topList.size()]);

            if (tags != null && tags.length > 0) {
                mTopicTagGroup.setTags(tags);
                mTopicTagGroup.setOnTagClickListener(mTagClickListener);

            }
            // If no topic was saved for this code, the first tag is loaded; it is always a real
            // name, because the see-all tag comes last.
            String last_topic = Settings.getInstance(getActivity()).getLastTopic(mCode);
            if ((last_topic == null || last_topic.equals("")) && tags.length > 0) {
                ((CommentsActivity) getActivity()).loadTopic(tags[0]);
            }
        }
    }

    private void showAllTopicsDialog(List<Map<String, ?>> topics){

        // The AlertDialog built below replaces this one, so mTopicsDialog always points at the
        // dialog being shown, which the click listener dismisses.
        mTopicsDialog = new Dialog(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View rootView = inflater.inflate(R.layout.topic_all_fragment, null);

        Rect r = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        // The minimum width is 80% of the visible window, e.g. 864 px on a 1080 px wide frame.
        int width = (int)(r.width() * 0.8f);
        rootView.setMinimumWidth(width);

        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity(),R.style.MyAlertDialogStyle);
        builder.setView(rootView);
        int i = 0;
        String[] tags = new String[topics.size()];
        TagGroup tagGroup = (TagGroup) rootView.findViewById(R.id.tag_group);
        // The dialog lists every topic name and no see-all tag, so its taps always load a topic.
        for (Map<String, ?> map: topics) {
            tags[i]  = (String)map.get("name");
            i++;
        }
        tagGroup.setTags(tags);
        tagGroup.setOnTagClickListener(mTagClickListener);
        mTopicsDialog = builder.create();
        mTopicsDialog.setCancelable(true);
        mTopicsDialog.show();
    }


}

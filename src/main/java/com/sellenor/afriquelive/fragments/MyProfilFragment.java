/*
 * Shows the signed-in user's own profile. loadFragment reads a code and a UserComment from the
 * server bundle. loadProfile then shows a loading box and calls mFeedMan.get_profile with that
 * code and the email from mSettings. The reply reaches mRemoteOperationListener, which hides the
 * box and passes the map to loadProfileData. That method fills the text views, loads a bordered
 * thumbnail and a blurred header image, and makes the avatar open a full-screen preview that
 * rotates in 45-degree steps. initViews must bind the views before a reply arrives, and reload
 * works only after a loadFragment that set both mCode and mUComment.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.uiutils.BlurTransformation;
import com.sellenor.afriquelive.utils.BitmapBorderTransformation;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MyProfilFragment extends BaseFragment
{
    ImageView mAvatarImageView;
    TextView mCountry;
    TextView mCity;
    TextView mProfileText;
    TextView mName;
    /**
     * A new dialog is built on every avatar tap, and only the latest one is kept here.
     */
    Dialog mPreviewDialog;
    /**
     * Passed to get_profile, so a profile reply ends up in loadProfileData on this fragment; only
     * onGetProfile is overridden.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl()
    {
        @Override
        public void onGetProfile(Map<?, ?> data)
        {
            hideLoadingBox();
            loadProfileData(data);
        }
    };
    /**
     * Absolute rotation angle in degrees for the preview image, shared by every preview dialog of
     * this fragment and reset to 0 when the preview image finishes loading or fails.
     */
    private float mRotation = 0;

    /**
     * Sets the title and icon on the instance and also stores both ids as "param1_int" and
     * "param2_int", with the extra bundle as "param2", so they travel in the fragment arguments.
     */
    public static MyProfilFragment newInstance(int p1, int p2, Bundle bundle)
    {
        MyProfilFragment fragment = new MyProfilFragment();
        Bundle args = new Bundle();
        fragment.setTitle(p1);
        fragment.setTitleIcon(p2);
        args.putInt("param1_int", p1);
        args.putInt("param2_int", p2);
        args.putBundle("param2", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRootLayout(R.layout.profil);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * loadProfileData uses these fields without null checks, so each of these ids must exist in
     * the profil layout.
     */
    @Override
    protected void initViews()
    {
        mAvatarImageView = (ImageView) mainView.findViewById(R.id.avatarImage);
        mCountry = (TextView) mainView.findViewById(R.id.country);
        mCity = (TextView) mainView.findViewById(R.id.city);
        mProfileText = (TextView) mainView.findViewById(R.id.profile);
        mName = (TextView) mainView.findViewById(R.id.name);
    }

    private void loadProfileData(Map<?, ?> data)
    {
        // A null or empty reply leaves the views exactly as they were.
        if(data == null || data.isEmpty()) return;

        String orig_url = (String) data.get("AVATAR");
        String name = (String) data.get("NICKNAME");
        String country = (String) data.get("USER_COUNTRY");
        String city = (String) data.get("USER_CITY");
        String state = (String) data.get("USER_STATE");
        String user_desc = (String) data.get("USER_DESC");

        // USER_COUNTRY is treated as a region code, so new Locale("", "FR") gives
        // getDisplayCountry() "France" under an English default locale; a missing value shows
        // "...".
        if(country == null) country = "...";
        else {
            Locale locale = new Locale("", country);
            country = locale.getDisplayCountry();
            if(country == null) country = "...";
        }

        // A missing name becomes "", so the name view shows an empty bold string.
        if(name == null || name.equals("")) name = "";

        if(city == null || city.equals("")) city = "...";

        if(state == null || state.equals("")) state = "";

        // A non-empty state gets a trailing slash so it can prefix the city: state "Dakar" and
        // city "Pikine" display as "Dakar/Pikine", an empty state shows just the city, and a
        // missing city shows "...".
        if(!state.equals("")) state += "/";

        if(user_desc == null || user_desc.equals("")) user_desc = "...";

        // replace acts on every "444" in the whole URL, so a file name x444.jpg becomes
        // x10444.jpg. Because of the fixed prefix, avatar_url is never empty, even when AVATAR is
        // missing.
        String avatar_url = ("https://media-host.example/img/profs/" + orig_url).replace("444", "10444");
        // A final copy lets the click listener capture the value.
        final String adapted_avatar_url = avatar_url;
        // Registered again on every reply, replacing the earlier listener, so a tap always
        // previews the latest URL.
        mAvatarImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAvatar(adapted_avatar_url);
            }
        });

        mName.setText(Html.fromHtml("<strong>" + name + "</strong>"));
        mCity.setText(Html.fromHtml("<strong>" + state +city + "</strong>"));
        mCountry.setText(Html.fromHtml("<strong>" + country + "</strong>"));
        // The description is parsed as HTML, so markup in USER_DESC is rendered rather than shown
        // as text.
        mProfileText.setText(Html.fromHtml(user_desc));

        // The prefix keeps avatar_url non-empty, so in practice only getActivity() decides this; a
        // detached fragment skips image loading.
        if(avatar_url != null && !avatar_url.equals("") && getActivity() != null)
        {
            try
            {
                Picasso mPicasso = Picasso.with(getActivity());
                // The host must be a ProfileActivity; any exception in this block, including from
                // this cast, falls into the empty catch, and then neither image is loaded.
                final ImageView headerIV = ((ProfileActivity) getActivity()).getHeaderBgImageView();

                // Checking orig_url stops the header from loading a URL that was built without an
                // avatar name.
                if(headerIV != null && orig_url != null && !orig_url.equals(""))
                {
                    // Blurs the avatar (radius argument 30) into the activity's header image; on
                    // failure the header gets default_article instead.
                    mPicasso.load(avatar_url).transform(new BlurTransformation(mContext, 30)).into(headerIV,
                    new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {

                        }

                        @Override
                        public void onError()
                        {
                            headerIV.setImageResource(R.drawable.default_article);
                        }
                    });
                }

                // The thumbnail is resized to tn_imagew by tn_imageh, center-cropped and given a
                // white border, and default_avatar is shown while loading and again if loading
                // fails.
                mPicasso.load(avatar_url).resize(dim2Px(R.dimen.tn_imagew),
                dim2Px(R.dimen.tn_imageh)).centerCrop().placeholder(R.drawable.default_avatar).
                transform(new BitmapBorderTransformation(10, 26, Color.parseColor("#ffffff"))).into(mAvatarImageView,
                new Callback()
                {
                    @Override
                    public void onError()
                    {
                        mAvatarImageView.setImageResource(R.drawable.default_avatar);
                    }

                    @Override
                    public void onSuccess()
                    {

                    }
                });
            }
            catch(Exception e)
            {
            }
        }
    }

    @Override
    protected void loadFragment(Bundle bServer)
    {
        mCode = bServer.getString("code");
        mUComment = (UserComment) bServer.getSerializable("UserComment");

        // The UserComment is only checked for presence; the request itself uses mCode and the
        // settings email. bServer is not null-checked, so it must be non-null.
        if(mUComment == null)
            Utils.showInfo(mContext, mContext.getString(R.string.error_something_happened));
        else
            loadProfile(mCode, mSettings.getUserEmail());
    }

    @Override
    public void reload()
    {
        reloadProfile();
    }

    /**
     * Depends on state left by an earlier loadFragment; without it only the error message is
     * shown.
     */
    public void reloadProfile()
    {
        if(mUComment != null && mCode != null)
            loadProfile(mCode, mSettings.getUserEmail());
        else
            Utils.showInfo(mContext, mContext.getString(R.string.error_something_happened));
    }

    private void loadProfile(String code, String email)
    {
        showLoadingBox();
        // The reply goes to mRemoteOperationListener.onGetProfile, which hides the loading box
        // shown just before.
        mFeedMan.get_profile(code, email, mRemoteOperationListener);
    }

    protected void showAvatar(String url)
    {
        if(url != null && !url.equals(""))
        {
            previewImageFromUrl(url);
        }
    }

    /**
     * name is never changed, so the dialog title is always set to an empty string.
     */
    private void previewImageFromUrl(String url)
    {
        String name = "";
        if(url == null || url.equals("")) return;

        // The translucent no-title theme makes the dialog a full-screen overlay, and setCancelable
        // lets the back key dismiss it.
        mPreviewDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mPreviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPreviewDialog.setContentView(R.layout.dialog_image_preview_show);
        mPreviewDialog.setCancelable(true);

        LinearLayout layout = (LinearLayout) mPreviewDialog.findViewById(R.id.main_layout);
        // An empty listener still makes the layout clickable, so taps on its background are
        // consumed with no effect.
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        TextView title = (TextView) mPreviewDialog.findViewById(R.id.title);
        final PhotoView photoView = (PhotoView) mPreviewDialog.findViewById(R.id.photo_view);
        // The attacher adds zoom and rotation to photoView, and the rotate buttons drive it
        // through mRotation.
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        ImageView rotate_left = (ImageView) mPreviewDialog.findViewById(R.id.rotate_left);
        ImageView rotate_right = (ImageView) mPreviewDialog.findViewById(R.id.rotate_right);

        rotate_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // setRotationTo takes an absolute angle, so a running total is kept: two left taps
                // give -90, and a right tap after that gives -45.
                mRotation -= 45;
                mAttacher.setRotationTo(mRotation);
            }
        });

        rotate_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mRotation += 45;
                mAttacher.setRotationTo(mRotation);
            }
        });

        if(photoView != null)
        {
            ImageHandler.getSharedInstance(mContext).load(url.replace("https:", "http:")).into(photoView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    mRotation = 0;
                    mAttacher.update();
                }

                @Override
                public void onError()
                {
                    mRotation = 0;
                }
            });
        }

        if(title != null)
        {
            title.setText(name);
        }

        // Shown at once; the image appears when the load callback fires.
        mPreviewDialog.show();
    }
}

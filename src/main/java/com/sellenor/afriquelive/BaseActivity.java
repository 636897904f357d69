/*
 * Base activity that the app's screens extend, sharing one radio player and a set of dialogs for
 * profile editing, settings, weekly alarms, invitations and posting comments with attachments.
 * Player state reaches the UI as numeric codes: EventBus events go through processEvent and
 * handleMessage into msgHandler, which switches the play button icon, the loading spinner and the
 * VU meter animation. The player, the bound flag and the service intent and connection are static,
 * so every screen sees the player that any one of them bound or fetched. onCreate must run before
 * any other method because it creates mSettings, mFeedMan and imageLoader, which nearly every
 * method reads. Subclasses supply getMsgHandler, which receives player callbacks and the ids sent
 * with sendPrivateMessage.
 */
package com.sellenor.afriquelive;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.DeepLinkManager;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.services.UpdateService;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.CirclePicassoTransform;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.squareup.picasso.Picasso;
import com.thefinestartist.finestwebview.FinestWebView;

import in.arjsna.filechooser.FileChooseHelperActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The listener callbacks near the end are mostly empty bodies that subclasses can override; only
 * onConnectionError does anything here, showing an info message.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        OnCategoryClickListener,
        OnProfileUpdateListener,
        DeepLinkManager.DeepLinkListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Set to this in onCreate; the anonymous listeners, the alarm code and msgHandler use it in
     * place of BaseActivity.this.
     */
    protected Context mContext;
    protected Animation animDown;
    protected Animation animUp;
    protected LinearLayout mSliderMenu;
    protected EditText mCommentEdit = null;
    /**
     * Assigned when editProfile inflates its dialog; the submit listener reads the typed nickname
     * from it.
     */
    protected EditText mNicknameEdit = null;
    /**
     * The avatar view of the open profile dialog; the image chosen through request 9990 in
     * onActivityResult is drawn into it.
     */
    protected ImageView mAvatar = null;
    protected String mAvatarUrl;
    protected FeedManager mFeedMan;
    protected Settings mSettings;
    /**
     * PostCommentAsync prepends the pending comment to this fragment before the upload and loads
     * the server's comment list into it afterwards.
     */
    protected CommentsFragment mCommentsFragment;
    RelativeLayout mLoadingBox;
    protected Dialog mMessageDialog;
    protected Dialog alarmDialog;
    /**
     * Returned by isMyProfile; nothing in this class sets it, so it stays false unless a subclass
     * does.
     */
    protected boolean mProfile;
    protected String mRegCode;
    protected String mCountryCode;
    /**
     * Sent to the server with profile updates and comments, and passed to ProfileActivity under
     * the key "code".
     */
    protected String mCode;
    protected String mFeeduser;
    protected String mAvatarSelectedFile = null;
    protected ProgressBar loadingRadio;
    protected AlertDialog mProfileDialog;
    protected AlertDialog mSettingsDialog;
    protected ImageLoader imageLoader = null;
    protected ImageView imageViewVumeter;
    protected AnimationDrawable mVuMeterAnimation;
    protected FancyButton buttonPlay;
    protected ImageView imageViewLogo;
    protected TextView textViewWoD;
    protected TextView textViewTitle;
    protected TextView textViewBr;
    protected TextView mProfileName;
    protected ImageView mHeaderBG;
    protected ImageView mAvatarImageView;
    protected String currentStationUrl;
    protected String currentStation = null;
    /**
     * Static, so every screen shares one player reference; set by onServiceConnected or from
     * FragmentsController in onResume, and cleared on service disconnect and in exitClean.
     */
    public static PlaybackService mPlayer;
    ImageView ivStationLogo = null;
    /**
     * Guards startVUMeterAnimation against restarting a running animation; it only becomes true
     * inside the posted runnable, after the animation has started.
     */
    protected boolean mVumeterRunning = false;

    protected static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * True only between onServiceConnected and an unbind or a disconnect; bindToPlaybackService
     * checks it so a screen that finds the service already connected does not bind it again.
     */
    static AtomicBoolean isBound = new AtomicBoolean(false);
    /**
     * Kept static together with the connection so that unbindPlaybackService, called from any
     * screen, can unbind and stop the service that another screen bound.
     */
    protected static Intent mPlaybackServiceIntent;

    protected static ServiceConnection mPlaybackServiceConnection;

    /**
     * Shows the last stored user notification, with its body rendered from HTML; only the OK
     * button clears it from settings, so closing the dialog with back leaves it stored.
     */
    private Runnable showUserNotificationBox = new Runnable() {
        @Override
        public void run() {
            String title = mSettings.getLastUserNotificationTitle();
            String msg = mSettings.getLastUserNotificationMsg();
            new AlertDialog.Builder(BaseActivity.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(msg))
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mSettings.resetLastUserNotification();
                        }
                    })
                    .show();
        }
    };

    /**
     * Fills the reward text by passing the threshold and then the reward amount, in that order,
     * into the body_reward format string. The invite button starts the invitation flow and the
     * resume button only closes the dialog.
     */
    private Runnable showRewardInvitationBox = new Runnable() {
        @Override
        public void run() {
            new AlertDialog.Builder(BaseActivity.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.title_reward)
                    .setMessage(String.format(getString(R.string.body_reward), mSettings.getUserRewardThreshold(), mSettings.getUserReward()))
                    .setNegativeButton(R.string.button_invite, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startInvitationActivity();
                        }
                    })
                    .setPositiveButton(R.string.button_resume, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();

            // Cleared as soon as the dialog is shown, before the user picks a button, so the
            // reward prompt is not posted again whichever choice is made.
            mSettings.setRewardDialogFlag(0);
        }
    };

    /**
     * The OK button opens a VIEW intent on Config.APP_LINK_PREFIX followed by this package name;
     * the other button just closes the dialog.
     */
    private Runnable showUpdate = new Runnable() {
        @Override
        public void run() {
            new AlertDialog.Builder(BaseActivity.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.update_avail_title)
                    .setMessage(String.format(getString(R.string.update_available_message), getString(R.string.app_name)))
                    .setNegativeButton(R.string.update_available_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.APP_LINK_PREFIX + "com.sellenor.afriquelive"));
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton(R.string.update_available_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: settings, feed manager and image loader are created here before
        // anything else in the class can read them, so subclasses must call super.onCreate before
        // touching these fields.
        super.onCreate(savedInstanceState);

        mSettings = Settings.getInstance(this);
        mFeedMan = new FeedManager(this);
        imageLoader = new ImageLoader(this, R.drawable.stub);
        mContext = this;
        MobileAds.initialize(this, getString(R.string.admob_app_id_2));

        //AUTO status bar color
        ViewUtilities.updateStatusBarColor(this);
    }

    @Override
    protected void onResume() {
        // EventBus throws when the same subscriber registers twice; catching it keeps a second
        // onResume without a matching onPause from crashing the screen.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }

        // The controller singleton, when it exists, supplies the current player, so a screen
        // resumed after another one bound the service still gets it; this screen's handler is then
        // attached so player callbacks reach it.
        if (FragmentsController.getInstance() != null) {
            mPlayer = FragmentsController.getInstance().getPlayer();
        }
        if (mPlayer != null) {
            mPlayer.setHandler(getMsgHandler());
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Detaches this screen's handler so the shared player stops posting to an activity that is
        // being destroyed.
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.unsetHandler(getMsgHandler());
        }
    }

    @Override
    public void onCategoryClick(Categorie categorie) {

    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so bus events reach a screen only while it is
        // in the foreground.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * showPlayBar and hidePlayBar do nothing until this runs, because both return early while
     * mSliderMenu is still null.
     */
    protected void init() {
        animDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        mSliderMenu = (LinearLayout) findViewById(R.id.slider_menu);
        mLoadingBox = (RelativeLayout) findViewById(R.id.loading_box);
    }

    /**
     * Looks the box up again on every call, so it works even when init was never run, and hides
     * the empty text so only the progress indicator is visible.
     */
    protected void showLoadingBox() {
        mLoadingBox = (RelativeLayout) findViewById(R.id.loading_box);
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progressBar1 = (ProgressBar) mLoadingBox.findViewById(R.id.shimmer_view);
            if (progressBar1 != null) {
                progressBar1.setVisibility(View.VISIBLE);
            }
            TextView emptyText = (TextView) mLoadingBox.findViewById(R.id.empty_text);
            if (emptyText != null) {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses whatever box was last found by init or showLoadingBox; if neither found one, nothing
     * happens.
     */
    protected void hideLoadingBox() {
        if (mLoadingBox != null) {
            mLoadingBox.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the URL as plain text through the system chooser, with a fixed subject taken from
     * resources.
     */
    protected void share(String url) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    public String getFeeduser() {
        return mFeeduser;
    }


    /**
     * Builds the profile dialog from the stored values and sends the edited profile to the server
     * on submit. The minimum width is 80 percent of the visible frame: a frame 1080 px wide gives
     * int(1080 * 0.8) = 864 px.
     */
    @SuppressLint("NewApi")
    void editProfile() {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = vi.inflate(R.layout.dialog_profile, null);
        Rect dialogDisplayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle);
        rootView.setMinimumWidth((int) (dialogDisplayRectangle.width() * 0.8f));
        TextView dialogTitle = (TextView) rootView.findViewById(R.id.dialog_header);
        dialogTitle.setText(getString(R.string.profile_edit));

        //Get country list
        Locale[] locale = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        HashMap<String, String> codes = new HashMap<String, String>();
        for (Locale loc : locale) {
            String country = loc.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
                codes.put(country, loc.getCountry());
            }
        }
        String dev_locale = getResources().getConfiguration().locale.getDisplayCountry();
        // Sorted ignoring case, then the spinner is preselected on the device locale's country,
        // looked up by its display name in the same list.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        final Spinner citizenship = (Spinner) rootView.findViewById(R.id.profile_citizenship);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, countries);
        citizenship.setAdapter(adapter);
        citizenship.setSelection(countries.indexOf(dev_locale));

        final EditText mCityEdit = (EditText) rootView.findViewById(R.id.profile_city);
        final EditText mStateEdit = (EditText) rootView.findViewById(R.id.profile_state);
        final EditText mUserDesc = (EditText) rootView.findViewById(R.id.profile_desc);
        mNicknameEdit = (EditText) rootView.findViewById(R.id.profile_name);
        mNicknameEdit.setText(mSettings.getUserNickname());
        mCityEdit.setText(mSettings.getUserCity());
        mStateEdit.setText(mSettings.getUserState());
        mUserDesc.setText(mSettings.getUserDesc());
        mAvatar = (ImageView) rootView.findViewById(R.id.avatar_image);
        mAvatar.setImageResource(R.drawable.avatar_default);
        String avatar_url = mSettings.getMyAvatarUrl();
        if (mAvatar != null) {
            // The URL is stored as the view's tag before loading; loadImage draws the default
            // avatar first and swaps in the remote one when it arrives.
            mAvatar.setTag(avatar_url);
            loadImage(mAvatar, avatar_url, R.drawable.avatar_default, null);
            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Let the user pick a single image as avatar
                    Intent addPhotosIntent = new Intent(getApplicationContext(), FileChooseHelperActivity.class);
                    // The picker returns under request 9990, where onActivityResult stores the
                    // chosen file and draws it into mAvatar.
                    addPhotosIntent.putExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 501);
                    addPhotosIntent.putExtra("number_of_files", 1);
                    startActivityForResult(addPhotosIntent, 9990);
                }
            });
        }

        final Button submitButton = (Button) rootView.findViewById(R.id.profile_ok);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank city, state and description fields do not overwrite the stored values, and
                // postAvatar reads city, state and country back from settings, so a blank field
                // sends the earlier value; the nickname is sent as typed and is not saved locally
                // here.
                String nickname = mNicknameEdit.getText().toString();
                String city = mCityEdit.getText().toString();
                String state = mStateEdit.getText().toString();
                String desc = mUserDesc.getText().toString();
                String country = citizenship.getSelectedItem().toString();
                // Turns the chosen display name back into a country code using the map built
                // above, so the stored country is a code rather than a display name.
                String country_code = codes.get(country);
                if (!city.equals("")) mSettings.setUserCity(city);//Save locally
                if (!state.equals("")) mSettings.setUserState(state);//Save locally
                if (!country_code.equals(""))
                    mSettings.setUserCountry(country_code);//Save locally
                if (!desc.equals("")) mSettings.setUserDesc(desc);//Save locally
                // This activity is passed as the callback target of the upload, and the dialog is
                // dismissed at once without waiting for the reply.
                mFeedMan.postAvatar(mCode, mSettings.getUserEmail(), nickname, mSettings.getMyAvatarName(), desc, mSettings.getUserCity(), mSettings.getUserState(), mSettings.getUserCountry(), BaseActivity.this);
                mProfileDialog.dismiss();
            }
        });

        final Button cancelButton = (Button) rootView.findViewById(R.id.profile_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProfileDialog.dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FullHeightDialog);
        builder.setView(rootView);
        mProfileDialog = builder.create();
        mProfileDialog.setCancelable(true);
        mProfileDialog.show();
    }


    public void setAvatarUrl(String avatar) {
        mAvatarUrl = avatar;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * Routes resource titles through the CharSequence overload so both paths also update the
     * custom toolbar text.
     */
    public void setTitle(int titleId) {
        setTitle(getText(titleId));
    }

    /**
     * Also copies the title into a toolbar_title view when the current layout has one; layouts
     * without it keep only the framework title.
     */
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        if (tv != null) tv.setText(title);
    }

    /**
     * The play bar is shown only when a player exists and is playing; a missing or stopped player
     * hides it.
     */
    public void showPlayControls() {
        if (getPlayer() == null) hidePlayBar();
        else {
            if (getPlayer().isPlaying()) showPlayBar();
            else hidePlayBar();
        }
    }

    /**
     * Skips the call when the bar is already visible so the slide-up animation is not replayed;
     * the work is posted to the view so it runs on the UI thread whatever thread calls it.
     */
    protected void showPlayBar() {
        if (mSliderMenu != null && mSliderMenu.getVisibility() != View.VISIBLE)
            mSliderMenu.post(new Runnable() {
                @Override
                public void run() {
                    mSliderMenu.startAnimation(animUp);
                    mSliderMenu.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Unlike showPlayBar there is no visibility check, so each call replays the slide-down
     * animation.
     */
    protected void hidePlayBar() {
        if (mSliderMenu != null) mSliderMenu.post(new Runnable() {
            @Override
            public void run() {
                mSliderMenu.startAnimation(animDown);
                mSliderMenu.setVisibility(View.GONE);
            }
        });
    }

    //Player
    protected void initPlayerControls() {
        imageViewVumeter = (ImageView) findViewById(R.id.imageViewVumeter);
        imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        try {
            buttonPlay = (FancyButton) findViewById(R.id.btn_create_play);
        } catch (Exception e) {
        }
        loadingRadio = (ProgressBar) findViewById(R.id.loadingRadio);
        if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
        imageViewVumeter = (ImageView) findViewById(R.id.imageViewVumeter);
        textViewBr = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        setStationTitle(getPlayer().getCurrentTitle());
        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle playback
                    sendPrivateMessage(90, null);
                }
            });
        }
        if (getPlayer() != null) {
            // Matches the icon to the player's current state, so a screen opened while a stream is
            // playing shows the stop icon at once.
            if (getPlayer().isPlaying()) updatePlayButton(R.drawable.ic_stop_white);
            else updatePlayButton(R.drawable.ic_play_white);
        }
    }

    /**
     * Packs the id under MSG_ID and the optional payload under PAYLOAD, then sends it to the
     * subclass's handler from getMsgHandler, not to msgHandler.
     */
    public void sendPrivateMessage(int msg_id, String playload) {
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        if (playload != null) b.putString("PAYLOAD", playload);
        Message msg = getMsgHandler().obtainMessage();
        msg.setData(b);
        getMsgHandler().sendMessage(msg);
    }

    /**
     * Does nothing for a null or empty URL. Otherwise the notification gets the logo too, and the
     * activity's logo view uses the loader's cached drawable when it has one or starts an
     * asynchronous load with the URL set as the view's tag.
     */
    public void setStationLogo(final String logo_url) {
        if (logo_url != null && !logo_url.equals("")) {
            if (PlayerNotification.getInstance() != null)
                PlayerNotification.getInstance().setStationLogo(logo_url);
            ivStationLogo = (ImageView) findViewById(R.id.ivStationLogo);
            if (ivStationLogo != null) {
                ivStationLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable logo_drawable = imageLoader.getDrawableFromUrl(logo_url);
                        if (logo_drawable != null) {
                            ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logo_url));
                        } else {
                            ivStationLogo.setTag(logo_url);
                            imageLoader.DisplayImage(logo_url, BaseActivity.this, ivStationLogo);
                        }
                    }
                });
            }
        }
    }

    /**
     * A null or empty title leaves both views unchanged. Each view first gets the plain text and
     * then the span built by Utils.formatTitle; a null span keeps the plain text, and any
     * exception leaves whatever was already set.
     */
    protected void setStationTitle(String title) {
        if (title != null && !title.equals("")) {
            textViewTitle = (TextView) findViewById(R.id.textViewWoD);
            if (textViewTitle != null) {
                try {
                    textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
                    Spannable WordtoSpan = Utils.formatTitle(textViewTitle.getText());
                    if (WordtoSpan != null) {
                        textViewTitle.setText(WordtoSpan);
                    }
                } catch (Exception e) {

                }
            }
            if (textViewBr != null) {
                try {
                    textViewBr.setText(title, TextView.BufferType.SPANNABLE);
                    Spannable WordtoSpan = Utils.formatTitle(textViewBr.getText());
                    if (WordtoSpan != null) {
                        textViewBr.setText(WordtoSpan);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Stopping the services runs in an AsyncTask; the activity is finished only in onPostExecute,
     * after that work is done.
     */
    public void endApplication() {
        new exitClean().execute();
    }

    public boolean isMyProfile() {
        return mProfile;
    }

    public PlaybackService getPlayer() {
        return mPlayer;
    }

    /**
     * A new, unconfigured request is built on every call.
     */
    public AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Starts the notification service only when no instance exists yet, then attaches its handler
     * to the player only if both the instance and the player exist at the moment of the call.
     */
    protected void startPlayNotificationService() {
        if (PlayerNotification.getInstance() == null) {    // If the service is not started
            // Start the service
            Intent serviceIntent = new Intent(this, PlayerNotification.class);
            serviceIntent.setAction("com.sellenor.afriquelive.action.startforeground");
            try {
                startService(serviceIntent);
            } catch (Exception e) {
            }
        }

        //Attach the notification handler to the player
        if (PlayerNotification.getInstance() != null && mPlayer != null) {
            mPlayer.setHandler(PlayerNotification.getInstance().getHandler());
        }
    }


    /**
     * Starts the update service once now and then schedules repeats through Utils with the rate
     * stored in settings.
     */
    protected void startFeedUpdateService() {

        Intent i = new Intent(this, FeedUpdateService.class);
        startService(i);
        long time = Settings.getInstance(this).getFeedUpdateRate();
        Utils.startFeedUpdateService(this, time);
    }

    /**
     * Stopping first means repeated calls replace the purge schedule instead of adding a second
     * one.
     */
    protected void startPurgeService() {
        Utils.stopPurgeService(this);
        Utils.startPurgeService(this);
    }


    /**
     * Handler that subclasses supply; it is attached to the player in onResume and
     * onServiceConnected and receives the ids sent by sendPrivateMessage.
     */
    abstract protected Handler getMsgHandler();

    protected void startDeepLinkManager() {
        // This activity is both the context and the listener, so the deep link results arrive in
        // the DeepLinkListener callbacks of this class.
        new DeepLinkManager(this, this).checkForInvites(true);
    }

    /**
     * Each step has its own try so an unbind failure, for example when nothing is bound, does not
     * skip stopping the service; isBound is cleared in every case.
     */
    protected void unbindPlaybackService() {
        try {
            if (mPlaybackServiceConnection != null) unbindService(mPlaybackServiceConnection);
        } catch (Exception e) {
        }

        try {
            if (mPlaybackServiceIntent != null) stopService(mPlaybackServiceIntent);
        } catch (Exception e) {
        }

        isBound.set(false);
    }


    /**
     * The service is started before binding and the bind uses flags 0, so the bind itself does not
     * create the service; the started service keeps running after every screen unbinds.
     */
    protected void bindToPlaybackService() {

        if (!isBound.get()) {
            mPlaybackServiceIntent = new Intent(this, PlaybackService.class);
            mPlaybackServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        // Once connected, the player gets this screen's handler and the
                        // notification's handler, and only then are the controls initialised,
                        // because initPlayerControls reads the player; any exception in this block
                        // is swallowed.
                        mPlayer = ((PlaybackService.ListenBinder) service).getService();
                        isBound.set(true);
                        if (mPlayer != null) {
                            mPlayer.setHandler(getMsgHandler());
                            mPlayer.setHandler(PlayerNotification.getInstance().getHandler());
                        }
                        BaseActivity.this.initPlayerControls();
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the static player makes showPlayControls hide the bar and lets the
                    // next bindToPlaybackService call bind again.
                    isBound.set(false);
                    mPlayer = null;
                }
            };
            startService(mPlaybackServiceIntent);
            bindService(mPlaybackServiceIntent, mPlaybackServiceConnection, 0);
        }
    }

    /**
     * Builds an invitation intent from string resources; the result comes back under request 9900,
     * where onActivityResult forwards the sent invitation ids. A failure to start the activity is
     * swallowed, but the fade transition is still applied.
     */
    private void startInvitationActivity() {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        try {
            startActivityForResult(intent, 9900);
        } catch (Exception e) {

        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * When rewards are enabled the reward dialog is shown first and its invite button starts the
     * invitation; otherwise the invitation starts directly.
     */
    public void sendInvitationActivity() {
        if (mSettings.isUserRewardEnabled()) {
            Handler mHandler = new Handler();
            mHandler.post(showRewardInvitationBox);
        } else {
            startInvitationActivity();
        }
    }

    /**
     * Loads the bundled terms page from the app assets into a WebView placed inside a dialog; any
     * failure, such as a WebView that cannot be created, is swallowed and no dialog appears.
     */
    public void openTerms() {
        String url = "file:///android_asset/www/terms-conditions.html";
        try {
            WebView webView = new WebView(this);
            webView.loadUrl(url);
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.nav_terms).toUpperCase())
                    .customView(webView, true)
                    .positiveText(R.string.dialog_close)
                    .build()
                    .show();
        } catch (Exception e) {

        }
    }

    /**
     * Opens the bundled privacy page in a FinestWebView screen with the app colours, a fixed title
     * and no URL bar.
     */
    public void openPrivacy() {
        String url = "file:///android_asset/www/privacy-policy.html";
        new FinestWebView.Builder(this)
                .titleDefault(getString(R.string.nav_privacy).toUpperCase())
                .toolbarColorRes(R.color.colorPrimary)
                .statusBarColorRes(R.color.color_accent_dark)
                .titleColorRes(R.color.finestWhite)
                .iconDefaultColorRes(R.color.finestWhite)
                .iconDisabledColorRes(R.color.finestWhite)
                .updateTitleFromHtml(false)
                .showUrl(false)
                .disableIconMenu(true)
                .titleFont("Bold.ttf")
                .show(url);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The comment author is passed as a Serializable together with mCode, so ProfileActivity can
     * show another user's profile.
     */
    public void loadUserProfile(UserComment ucomm) {
        Intent i = new Intent(this, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Builds a UserComment from the stored nickname and email and sets myProfile to true, so the
     * same ProfileActivity shows the user's own profile.
     */
    public void loadMyUserProfile() {
        UserComment ucomm = new UserComment();
        ucomm.setName(mSettings.getUserNickname());
        ucomm.setFeeduser(mSettings.getUserEmail());
        Intent i = new Intent(this, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        bundle.putBoolean("myProfile", true);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Draws alt_res at once and, for a non-empty URL, loads a circle-cropped remote image over it.
     * A name without "http" anywhere in it is prefixed with a fixed avatar base address, so
     * "me.png" becomes that base plus "me.png".
     */
    protected void loadImage(ImageView iv, String url, int alt_res, ImageView background) {
        if (iv != null) {
            iv.setImageResource(alt_res);
            String avatar_url = url;
            if (avatar_url != null && !avatar_url.equals("")) {
                if (!avatar_url.contains("http")) {
                    avatar_url = "https://avatars.example/img/profs/" + avatar_url;
                }
                // use_loader is false, so a new Picasso instance with an OkHttp3 downloader is
                // built on every call.
                boolean use_loader = false;
                Picasso mPicasso = null;
                try {
                    if (!use_loader)
                        mPicasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader(new OkHttpClient())).build();
                    // Invalidating first drops any cached copy for this URL, so an avatar replaced
                    // on the server under the same name is fetched again.
                    mPicasso.invalidate(avatar_url);
                    mPicasso.load(avatar_url)
                            .transform(new CirclePicassoTransform())
                            .placeholder(alt_res)
                            .into(iv, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    // A failed load shows the default avatar, not the alt_res
                                    // passed in.
                                    iv.setImageResource(R.drawable.avatar_default);
                                }
                            });
                } catch (NoClassDefFoundError e) {

                }
            }
        }

    }


    /**
     * Builds the settings dialog. Each checkbox saves its new value right away and then re-reads
     * the stored value, so the box always shows what settings actually kept.
     */
    @SuppressLint("NewApi")
    protected void showSettings() {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = vi.inflate(R.layout.dialog_settings, null);
        Rect dialogDisplayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle);
        rootView.setMinimumWidth((int) (dialogDisplayRectangle.width() * 0.8f));
        TextView dialogTitle = (TextView) rootView.findViewById(R.id.dialog_header);
        dialogTitle.setText(getString(R.string.settings_header));

        final CheckBox notifCB = (CheckBox) rootView.findViewById(R.id.cb_notifications);
        if (notifCB != null) {
            notifCB.setChecked(mSettings.isNotificationEnabled());
            notifCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNotificationEnabled(isChecked);
                    notifCB.setChecked(mSettings.isNotificationEnabled());
                }
            });
        }
        final CheckBox notifNewsBeepCB = (CheckBox) rootView.findViewById(R.id.cb_notifications_news_beep);
        if (notifNewsBeepCB != null) {
            notifNewsBeepCB.setChecked(mSettings.isNewsNotificationBeep());
            notifNewsBeepCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationBeep(isChecked);
                    notifNewsBeepCB.setChecked(mSettings.isNewsNotificationBeep());
                }
            });
        }

        final CheckBox notifNewsVibrateCB = (CheckBox) rootView.findViewById(R.id.cb_notifications_news_vibrate);
        if (notifNewsVibrateCB != null) {
            notifNewsVibrateCB.setChecked(mSettings.isNewsNotificationVibrate());
            notifNewsVibrateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationVibrate(isChecked);
                    notifNewsVibrateCB.setChecked(mSettings.isNewsNotificationVibrate());
                }
            });
        }

        final CheckBox notifNewsLightCB = (CheckBox) rootView.findViewById(R.id.cb_notifications_news_light);
        if (notifNewsLightCB != null) {
            notifNewsLightCB.setChecked(mSettings.isNewsNotificationLight());
            notifNewsLightCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationLight(isChecked);
                    notifNewsLightCB.setChecked(mSettings.isNewsNotificationLight());
                }
            });
        }

        final CheckBox notifNewsActiveCB = (CheckBox) rootView.findViewById(R.id.cb_notifications_news_active);
        if (notifNewsActiveCB != null) {
            notifNewsActiveCB.setChecked(mSettings.isNewsNotificationActive());
            notifNewsActiveCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationActive(isChecked);
                    notifNewsActiveCB.setChecked(mSettings.isNewsNotificationActive());
                }
            });
        }


        final EditText auto_update_min = (EditText) rootView.findViewById(R.id.feed_auto_update_min);
        if (auto_update_min != null) {
            // Shows the current feed update rate as text; both save paths below parse it back as
            // an int.
            auto_update_min.setText("" + Settings.getInstance(this).getFeedUpdateRate());
        }
        final Button submitButton = (Button) rootView.findViewById(R.id.settings_ok);
        // Pressing Done on the keyboard saves the rate the same way as the OK button, but also
        // saves it as the user's own rate, which the OK button does not.
        auto_update_min.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String val = auto_update_min.getText().toString();
                    if (val != null && !val.equals("")) {
                        try {
                            int int_val = Integer.parseInt(val);
                            // Only values above 5 are saved, and any value below 30 shows a
                            // warning even when it was not saved: 3 is ignored with a warning, 20
                            // is saved with a warning, 45 is saved silently. Non-numeric text is
                            // ignored.
                            if (int_val > 5) {    //AVOID UPDATE FLOODING
                                Settings.getInstance(BaseActivity.this).saveFeedUpdateRate(Integer.parseInt(val));
                                Settings.getInstance(BaseActivity.this).saveUserFeedUpdateRate(Integer.parseInt(val));

                            }
                            if (int_val < 30)
                                Utils.showInfo(mContext, int_val + "min " + mContext.getString(R.string.update_feed_warning));
                        } catch (NumberFormatException e) {
                        }
                    }
                    mSettingsDialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parse and limits as the Done key path, but only saveFeedUpdateRate is
                // called; the dialog closes whatever was typed.
                String val = auto_update_min.getText().toString();
                if (val != null && !val.equals("")) {
                    try {
                        int int_val = Integer.parseInt(val);
                        if (int_val > 5) {    //AVOID UPDATE FLOODING
                            Settings.getInstance(BaseActivity.this).saveFeedUpdateRate(Integer.parseInt(val));
                        }
                        if (int_val < 30)
                            Utils.showInfo(mContext, int_val + "min " + mContext.getString(R.string.update_feed_warning));
                    } catch (NumberFormatException e) {
                    }
                }
                mSettingsDialog.dismiss();
            }
        });

        final Button cancelButton = (Button) rootView.findViewById(R.id.settings_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingsDialog.dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FullHeightDialog);
        builder.setView(rootView);
        mSettingsDialog = builder.create();
        mSettingsDialog.setCancelable(true);
        mSettingsDialog.show();
    }

    /**
     * Shows the update dialog only when the stored newest version is greater than the installed
     * one and settings allow it; posting to the main looper lets this be called from any thread.
     */
    public void showUpdateAvailableDialog() {
        int app_version = Utils.getAppVersion(getApplicationContext());
        if (mSettings.getNewAppVersion() > app_version && mSettings.shouldShowUpdateDialog()) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(showUpdate);
        }
    }

    /**
     * Posted to the main looper so it can be called from a worker thread; the dialog itself clears
     * the flag that shouldShowRewardDialog checks.
     */
    public void showRewardInvitationBox() {
        if (mSettings.shouldShowRewardDialog()) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(showRewardInvitationBox);

        }
    }

    /**
     * Shows the stored notification only when settings report one; it stays stored until the user
     * presses OK in the dialog.
     */
    public void showUserNotificationBox() {
        if (mSettings.hasUserNotification()) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(showUserNotificationBox);

        }
    }


    /**
     * The icon change is posted to the button so callers on other threads still have it applied on
     * the UI thread; nothing happens until initPlayerControls has found the button.
     */
    public void updatePlayButton(final int res) {
        if (buttonPlay != null) buttonPlay.post(new Runnable() {
            @Override
            public void run() {
                buttonPlay.setIconResource(res);
            }
        });
    }

    /**
     * Loads the logo through the shared ImageHandler into the logo view found by
     * initPlayerControls.
     */
    private void setPlayLogo(final String logoUrl) {
        ImageHandler.getSharedInstance(BaseActivity.this).load(logoUrl).into(imageViewLogo);

    }

    /**
     * The drawable is set as the view's background and started inside the posted runnable; the
     * running flag is set there too, so two calls before it runs can both post a start.
     */
    public void startVUMeterAnimation() {
        if (imageViewVumeter != null && !mVumeterRunning) imageViewVumeter.post(new Runnable() {
            @Override
            public void run() {
                imageViewVumeter.setVisibility(View.VISIBLE);
                imageViewVumeter.setBackgroundResource(R.drawable.vumeter);
                mVuMeterAnimation = (AnimationDrawable) imageViewVumeter.getBackground();
                mVuMeterAnimation.start();
                mVumeterRunning = true;
                if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stopping also resets the button to the play icon, so each state code that stops the meter
     * shows the play icon even without its own call.
     */
    public void stopVUMeterAnimation() {
        if (imageViewVumeter != null) imageViewVumeter.post(new Runnable() {
            @Override
            public void run() {
                imageViewVumeter.setVisibility(View.GONE);
                mVumeterRunning = false;
                if (mVuMeterAnimation != null) mVuMeterAnimation.stop();
                updatePlayButton(R.drawable.ic_play_white);
            }
        });
    }

    /**
     * Renders the metadata text as HTML; a null or empty text clears the view.
     */
    private void updateMetaText(String text) {
        if (textViewBr != null) textViewBr.post(new Runnable() {
            @Override
            public void run() {
                textViewBr.setText(Html.fromHtml((text != null && !text.equals("")) ? "" + text : ""));
            }
        });

    }

    /**
     * Day checkboxes come from a bit mask: Monday is 64, then halving down to Sunday as 1, so a
     * stored value of 65 ticks Monday and Sunday. With edit the station comes from settings,
     * otherwise from the map's "name" and "url" entries; station_br stays null on both paths.
     */
    public void showAlarmDialog(HashMap<String, String> aStation, String currentCode, String currentStationLogo, boolean edit) {
        String alarmStationUrl = null;
        String alarmStationName = null;
        String alarmStationBr = null;

        alarmDialog = new Dialog(this, R.style.Theme_Dialog);
        alarmDialog.setContentView(R.layout.dialog_alarm);
        alarmDialog.setTitle(getString(R.string.app_name));
        alarmDialog.setCancelable(true);

        final int alarmDays = mSettings.getAlarmDays();
        final int alarmHour = mSettings.getAlarmHour();
        final int alarmMin = mSettings.getAlarmMin();

        TextView alarmTitle = (TextView) alarmDialog.findViewById(R.id.alarm_title);
        if (alarmTitle != null) {
            if (edit) alarmTitle.setText(R.string.alarm_edit);
            else alarmTitle.setText(R.string.alarm_set);
        }

        CheckBox cbEnable = (CheckBox) alarmDialog.findViewById(R.id.alarm_enable);
        if (mSettings.isAlarmEnabled()) {
            cbEnable.setChecked(true);
        }
        CheckBox cbWifiOnly = (CheckBox) alarmDialog.findViewById(R.id.wifi_only);
        if (mSettings.isAlarmWifiOnly()) {
            cbWifiOnly.setChecked(true);
        }
        CheckBox cbMo = (CheckBox) alarmDialog.findViewById(R.id.alarm_mo);
        // Each weekday bit only ticks its box; unset bits leave the layout's default state.
        if ((alarmDays & 64) == 64) cbMo.setChecked(true);
        CheckBox cbTu = (CheckBox) alarmDialog.findViewById(R.id.alarm_tu);
        if ((alarmDays & 32) == 32) cbTu.setChecked(true);
        CheckBox cbWe = (CheckBox) alarmDialog.findViewById(R.id.alarm_we);
        if ((alarmDays & 16) == 16) cbWe.setChecked(true);
        CheckBox cbTh = (CheckBox) alarmDialog.findViewById(R.id.alarm_th);
        if ((alarmDays & 8) == 8) cbTh.setChecked(true);
        CheckBox cbFr = (CheckBox) alarmDialog.findViewById(R.id.alarm_fr);
        if ((alarmDays & 4) == 4) cbFr.setChecked(true);
        CheckBox cbSa = (CheckBox) alarmDialog.findViewById(R.id.alarm_sa);
        if ((alarmDays & 2) == 2) cbSa.setChecked(true);
        CheckBox cbSu = (CheckBox) alarmDialog.findViewById(R.id.alarm_su);
        if ((alarmDays & 1) == 1) cbSu.setChecked(true);

        TimePicker tp = (TimePicker) alarmDialog.findViewById(R.id.alarmDatePicker1);
        // The picker uses 24-hour mode, so the stored hour is set directly without an AM/PM split.
        tp.setIs24HourView(true);
        tp.setCurrentHour(alarmHour);
        tp.setCurrentMinute(alarmMin);

        TextView stationNameTitle = (TextView) alarmDialog.findViewById(R.id.alarmTitle);
        if (stationNameTitle != null) {
            if (aStation != null) {
                String stationName = aStation.get("name");
                stationNameTitle.setText(stationName);
            } else stationNameTitle.setText(mSettings.getAlarmStationName());
            // Both paths replace the title set just above. Without edit, a missing name or URL
            // returns before the buttons are wired and before show, so no dialog appears.
            if (edit) {
                stationNameTitle.setText(mSettings.getAlarmStationName());
                alarmStationUrl = mSettings.getAlarmStationUrl();
                alarmStationName = mSettings.getAlarmStationName();
            } else {
                String stationName = aStation.get("name");
                String stationUrl = aStation.get("url");
                if (stationName == null || stationUrl == null) return;
                stationNameTitle.setText(stationName);
                alarmStationUrl = stationUrl;
                alarmStationName = stationName;
            }
        }

        final String station_name = alarmStationName;
        final String station_url = alarmStationUrl;
        final String station_br = alarmStationBr;
        final String station_code = currentCode;
        final String station_logo = currentStationLogo;

        Button buttonCancel = (Button) alarmDialog.findViewById(R.id.btn_cancel);
        Button buttonSave = (Button) alarmDialog.findViewById(R.id.btn_save);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmDialog.dismiss();
            }
        });

        // Saving rewrites every weekday alarm from scratch: existing ones are cancelled first,
        // then one repeating alarm is set per checked day, each with the day constant as its
        // PendingIntent request code so days never overwrite each other. FLAG_CANCEL_CURRENT gives
        // a new PendingIntent, as one kept from before would keep its old station extras.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first; its views stay readable afterwards through
                // findViewById on the same dialog object.
                alarmDialog.dismiss();
                // Starts from the stored mask and then sets or clears one bit per weekday; the
                // mask is saved at the end even when the station check fails, and then it keeps
                // its stored value.
                int alarmDays = mSettings.getAlarmDays();
                CheckBox cbEnable = (CheckBox) alarmDialog.findViewById(R.id.alarm_enable);
                boolean alarmEnable = cbEnable.isChecked();
                CheckBox cbWifiOnly = (CheckBox) alarmDialog.findViewById(R.id.wifi_only);
                boolean wifiOnly = cbWifiOnly.isChecked();
                CheckBox cbMo = (CheckBox) alarmDialog.findViewById(R.id.alarm_mo);
                CheckBox cbTu = (CheckBox) alarmDialog.findViewById(R.id.alarm_tu);
                CheckBox cbWe = (CheckBox) alarmDialog.findViewById(R.id.alarm_we);
                CheckBox cbTh = (CheckBox) alarmDialog.findViewById(R.id.alarm_th);
                CheckBox cbFr = (CheckBox) alarmDialog.findViewById(R.id.alarm_fr);
                CheckBox cbSa = (CheckBox) alarmDialog.findViewById(R.id.alarm_sa);
                CheckBox cbSu = (CheckBox) alarmDialog.findViewById(R.id.alarm_su);

                TimePicker tp = (TimePicker) alarmDialog.findViewById(R.id.alarmDatePicker1);
                int hour, min;
                hour = tp.getCurrentHour();
                min = tp.getCurrentMinute();

                // Alarms are scheduled only when the enable box is ticked and both the station
                // name and URL are non-empty.
                if (station_name != null && station_url != null && alarmEnable && !station_name.equals("") && !station_url.equals("")) {

                    // Existing alarms are cancelled first with the same per-day request codes, so
                    // unticked days do not keep firing from an earlier save.
                    deleteAllPendingAlarm(station_name, station_url, station_br, station_code, station_logo);

                    mSettings.saveAlarmStationName(station_name);
                    mSettings.saveAlarmStationUrl(station_url);
                    mSettings.saveAlarmStationCountry(station_code);
                    mSettings.saveAlarmWifiOnly(wifiOnly);
                    mSettings.saveAlarmStationLogoUrl(station_logo);
                    mSettings.saveAlarmHour(hour);
                    mSettings.saveAlarmMin(min);
                    mSettings.saveAlarmEnabled(true);

                    if (cbMo.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // Setting DAY_OF_WEEK can land on a moment already past in the current
                        // week; that moment is moved to the next week, and it repeats weekly.
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        // Example: on Wednesday at 10:00 with Monday 07:00 chosen, the set lands
                        // on this week's Monday, which is already past, so one week is added and
                        // the first alarm fires next Monday at 07:00.
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);

                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", station_name);
                        intent.putExtra("stationUrl", station_url);
                        intent.putExtra("stationBr", station_br);
                        intent.putExtra("stationLogo", station_logo);
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("alarmDay", Calendar.MONDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.MONDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // The interval is INTERVAL_DAY * 7 = 604,800,000 ms, so each day's alarm
                        // repeats once a week at the same time of day.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);
                        // Ticked days set their bit and unticked days clear it, so the saved mask
                        // matches the boxes exactly when the save goes through.
                        alarmDays |= 64;
                    } else {
                        alarmDays &= ~64;
                    }

                    if (cbTu.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", station_name);
                        intent.putExtra("stationUrl", station_url);
                        intent.putExtra("stationBr", station_br);
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("stationLogo", station_logo);
                        intent.putExtra("alarmDay", Calendar.TUESDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.TUESDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);
                        alarmDays |= 32;
                    } else {
                        alarmDays &= ~32;
                    }


                    if (cbWe.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", station_name);
                        intent.putExtra("stationUrl", station_url);
                        intent.putExtra("stationBr", station_br);
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("stationLogo", station_logo);
                        intent.putExtra("alarmDay", Calendar.WEDNESDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.WEDNESDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);
                        alarmDays |= 16;
                    } else {
                        alarmDays &= ~16;
                    }

                    if (cbTh.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", station_name);
                        intent.putExtra("stationUrl", station_url);
                        intent.putExtra("stationBr", station_br);
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("stationLogo", station_logo);
                        intent.putExtra("alarmDay", Calendar.THURSDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.THURSDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);
                        alarmDays |= 8;
                    } else {
                        alarmDays &= ~8;
                    }

                    if (cbFr.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        Intent intent = new Intent(mContext, AlarmReceiver.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("stationName", station_name);
                        intent.putExtra("stationUrl", station_url);
                        intent.putExtra("stationBr", station_br);
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("stationLogo", station_logo);
                        intent.putExtra("alarmDay", Calendar.FRIDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.FRIDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);

                        alarmDays |= 4;
                    } else {
                        alarmDays &= ~4;
                    }

                    if (cbSa.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        // Saturday reads the station fields back from settings, which were saved
                        // just above, so they match the other days; only stationBr comes from
                        // whatever was stored in settings before.
                        intent.putExtra("stationName", mSettings.getAlarmStationName());
                        intent.putExtra("stationUrl", mSettings.getAlarmStationUrl());
                        intent.putExtra("stationBr", mSettings.getAlarmStationBr());
                        intent.putExtra("stationLogo", mSettings.getAlarmStationLogoUrl());
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("alarmDay", Calendar.SATURDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.SATURDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);
                        alarmDays |= 2;
                    } else {
                        alarmDays &= ~2;
                    }

                    if (cbSu.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", station_name);
                        intent.putExtra("stationUrl", station_url);
                        intent.putExtra("stationBr", station_br);
                        intent.putExtra("stationCountry", station_code);
                        intent.putExtra("stationLogo", station_logo);
                        intent.putExtra("alarmDay", Calendar.SUNDAY);
                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, Calendar.SUNDAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, peIntent);
                        alarmDays |= 1;
                    } else {
                        alarmDays &= ~1;
                    }

                    // The confirmation appears only when scheduling ran, not when the alarm was
                    // disabled or the station was missing.
                    Utils.showInfo(mContext, "Alarm saved");
                }
                mSettings.saveAlarmDays(alarmDays);
                // Turning the alarm off cancels all seven day alarms, clears the stored station
                // fields and replaces the day mask saved just above with 0xfc, which under the bit
                // layout above ticks Monday through Friday.
                if (!alarmEnable) {
                    deleteAllPendingAlarm(station_name, station_url, station_br, station_code, station_logo);
                    mSettings.saveAlarmEnabled(false);
                    mSettings.saveAlarmStationName("");
                    mSettings.saveAlarmStationUrl("");
                    mSettings.saveAlarmStationBr("");
                    mSettings.saveAlarmStationCountry("");
                    mSettings.saveAlarmStationLogoUrl("");
                    mSettings.saveAlarmDays(0xfc);
                }
            }
        });
        alarmDialog.show();
    }

    /**
     * An empty bundle counts as none, so subscribers get a message built from the id alone.
     */
    public void postEvent(int msg_id, Bundle b) {
        if (b != null && !b.isEmpty()) EventBus.getDefault().post(new Messages(msg_id, b));
        else EventBus.getDefault().post(new Messages(msg_id));
    }

    public void postEvent(int msg_id) {
        postEvent(msg_id, null);
    }

    /**
     * EventBus delivers on the main thread; the message is then queued to msgHandler rather than
     * handled directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event != null) handleMessage(event.getId(), event.getPayload());
    }

    /**
     * EventBus events go through the handler on the main thread. The id goes into what; the handler
     * reads the bundle's MSG_ID when it has one, else what.
     */
    protected void handleMessage(int m_id, Bundle b) {
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    // Updates the player controls from the playback state codes
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // A MSG_ID in the bundle wins over what: a message with what 101 and MSG_ID 100 runs
            // case 100. An empty bundle falls back to what.
            int msg_id = m.getData().getInt("MSG_ID", m.what);
            switch (msg_id) {
                case 100:
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    updatePlayButton(R.drawable.ic_stop_white);
                    startVUMeterAnimation();
                    break;
                case 101:
                    updatePlayButton(R.drawable.ic_play_white);
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    if (imageViewVumeter != null)
                        imageViewVumeter.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                // There is no break, so after the error message this case also runs the reset of
                // 102 and 103.
                case 200:
                    if (mContext != null) Utils.showInfo(mContext, R.string.playing_error);
                case 102:
                case 103:
                    updatePlayButton(R.drawable.ic_play_white);
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 104:
                    updatePlayButton(R.drawable.ic_play_white);
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 106:
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    updatePlayButton(R.drawable.ic_stop_white);
                    break;
                case 109:
                    if (loadingRadio != null) loadingRadio.setVisibility(View.VISIBLE);
                    updatePlayButton(R.drawable.ic_stop_white);
                    break;
                case 110:
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    // Acts only while the VU meter is not running: a playing player gets the stop
                    // icon and the meter, a stopped one gets the play icon, and with no player
                    // only the spinner is hidden.
                    if (!mVumeterRunning) {
                        if (getPlayer() != null)
                            if (getPlayer().isPlaying()) {
                                updatePlayButton(R.drawable.ic_stop_white);
                                startVUMeterAnimation();
                            } else
                                updatePlayButton(R.drawable.ic_play_white);
                    }
                    break;
                case 111:
                    updatePlayButton(R.drawable.ic_play_white);
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    break;
                case 112:
                    updatePlayButton(R.drawable.ic_play_white);
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 210:
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    // Reads the stream metadata from the player; the title goes to textViewBr, and
                    // a stream URL ending in .jpg or .png is loaded as the play logo.
                    String streamTile = getPlayer().getMetaStreamTitle();
                    if (streamTile != null) updateMetaText(streamTile);
                    String StreamUrl = getPlayer().getMetaStreamUrl();
                    if (StreamUrl != null && !StreamUrl.equals(""))
                        if (StreamUrl.endsWith(".jpg") || StreamUrl.endsWith(".png")) {
                            setPlayLogo(StreamUrl);
                        }
                    break;
                // Any unlisted id is handled as a stop: play icon, spinner hidden, meter stopped.
                default:
                    updatePlayButton(R.drawable.ic_play_white);
                    if (loadingRadio != null) loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
            }
        }
    };

    /**
     * Cancels one alarm per weekday. Matching uses the request code and the target component, not
     * the extras, so the station values only have to give the same receiver and each day constant
     * finds the alarm set with it.
     */
    private void deleteAllPendingAlarm(String mName, String alarmStationUrl, String alarmStationBr, String station_code, String station_logo) {
        final Intent intent = new Intent(this, AlarmReceiver.class);

        intent.putExtra("stationName", mName);
        intent.putExtra("stationUrl", alarmStationUrl);
        intent.putExtra("stationBr", alarmStationBr);
        intent.putExtra("stationCountry", station_code);
        intent.putExtra("stationLogo", station_logo);

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The same intent is reused for every day; its alarmDay extra is overwritten before
            // each cancel, and each day has its own try so one failure does not stop the rest.
            intent.putExtra("alarmDay", Calendar.MONDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.MONDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", Calendar.TUESDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.TUESDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", Calendar.WEDNESDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.WEDNESDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", Calendar.THURSDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.THURSDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", Calendar.FRIDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.FRIDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", Calendar.SATURDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.SATURDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", Calendar.SUNDAY);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    BaseActivity.this, Calendar.SUNDAY, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Starts the update service; it runs independently of this activity.
     */
    protected void startUpdateService() {
        Intent i = new Intent(this, UpdateService.class);
        startService(i);
    }

    protected void startUploadService() {
        Intent i = new Intent(this, UploadService.class);
        startService(i);
    }

    /**
     * Attachment state for the message dialog, filled by handleAttachmentPath, cleared by
     * resetAttachment and read by the send button when posting.
     */
    protected String mAttachedFilePath = "";
    protected String mAttachedFileType = "";
    protected String mAttachedFileName = "";
    protected String mAttachedVideoThumbFileName = "";
    TextView attachFilenameTextView = null;
    LinearLayout attachmentLayout = null;
    ImageView mAttachmentImageFileThumb;


    /**
     * The chosen file returns under request 9994 and goes to handleAttachmentPath without a
     * thumbnail.
     */
    protected void attachFile() {
        // Let the user pick a single image to attach
        Intent addPhotosIntent = new Intent(getApplicationContext(), FileChooseHelperActivity.class);
        addPhotosIntent.putExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 501);
        addPhotosIntent.putExtra("number_of_files", 1);
        startActivityForResult(addPhotosIntent, 9994);

    }

    /**
     * Returns under request 9995, where onActivityResult builds a video thumbnail before handling
     * the path.
     */
    protected void attachVideoFile() {
        Intent addPhotosIntent = new Intent(getApplicationContext(), FileChooseHelperActivity.class);
        addPhotosIntent.putExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 502);
        addPhotosIntent.putExtra("number_of_files", 1);
        startActivityForResult(addPhotosIntent, 9995);
    }

    /**
     * Runs in the background: stops the bound player and the service instance, unbinds, stops the
     * notification and clears the static player; the activity finishes only after that, on the UI
     * thread.
     */
    private class exitClean extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... urls) {
            if (getPlayer() != null) getPlayer().stopSelf();
            if (PlaybackService.getInstance() != null) PlaybackService.getInstance().stop();
            BaseActivity.this.unbindPlaybackService();
            if (PlayerNotification.getInstance() != null) PlayerNotification.getInstance().stopMe();
            mPlayer = null;
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            BaseActivity.this.finish();
        }
    }

    /**
     * Uses no MIME value, so showMessageDialog builds no video thumbnail.
     */
    public void openMessageDialog(String topic, String intent) {
        openMessageDialog(topic, intent, null);
    }

    /**
     * A user without a nickname gets the profile dialog instead, and the message dialog is not
     * opened afterwards; the user has to call this again once a nickname is saved.
     */
    public void openMessageDialog(String topic, String intent, String mine) {
        String nickname = mSettings.getUserNickname();
        if (nickname == null || nickname.equals("")) {
            editProfile();
        } else {
            showMessageDialog(topic, intent, mine);
        }
    }

    /**
     * Clears all four attachment fields and rebinds the attachment views from the given root,
     * hiding the attachment row; a null root only clears the fields.
     */
    protected void resetAttachment(View root) {
        mAttachedFileName = "";
        mAttachedFileType = "";
        mAttachedFilePath = "";
        mAttachedVideoThumbFileName = "";
        if (root != null) {
            attachFilenameTextView = (TextView) root.findViewById(R.id.attachmentName);
            attachmentLayout = (LinearLayout) root.findViewById(R.id.attachmentLayout);
            if (attachFilenameTextView != null)
                attachFilenameTextView.setText("");
            if (attachmentLayout != null)
                attachmentLayout.setVisibility(View.GONE);
            mAttachmentImageFileThumb = (ImageView) root.findViewById(R.id.attach_img_thumb);
        }
    }

    protected void showMessageDialog(String mTag, String mT) {
        showMessageDialog(mTag, mT, null);
    }

    /**
     * mT is treated as an attachment path: a non-empty one is attached at once, and a non-null
     * mime makes it a video whose thumbnail is built from that path. The dialog field is assigned
     * twice; the cancel listener reads it at click time, so it dismisses the final dialog.
     */
    protected void showMessageDialog(String mTag, String mT, String mime) {
        mMessageDialog = new Dialog(this);
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDialogRootView = vi.inflate(R.layout.dialog_message, null);

        //Feed Theme
        TextView theme = (TextView) mDialogRootView.findViewById(R.id.message_posting_theme);
        theme.setText(getString(R.string.message_sending_to) + ": " + mTag);

        final EditText text = (EditText) mDialogRootView.findViewById(R.id.message_posting_text);

        View bt_cancel = mDialogRootView.findViewById(R.id.message_posting_cancel);
        if (bt_cancel != null) bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageDialog.dismiss();
            }
        });

        resetAttachment(mDialogRootView);
        Bitmap thumb = null;
        if (mime != null) {
            thumb = ThumbnailUtils.createVideoThumbnail(mT, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (mT != null && !mT.equals(""))
            handleAttachmentPath(mT, thumb);

        final EditText edt = (EditText) mDialogRootView.findViewById(R.id.message_posting_text);
        View bt_send = mDialogRootView.findViewById(R.id.message_posting_ok);
        if (bt_send != null) bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = edt.getText().toString();
                // An empty box blocks sending. mMessageEdit is the same view, so text of only
                // spaces passes here, trims to empty and is then posted only when a file is
                // attached.
                if (comment != null && comment.equals("")) return;
                String message = mMessageEdit.getText().toString().trim();
                if (!message.equals("") || (mAttachedFilePath != null && !mAttachedFilePath.equals(""))) {
                    postComment(message, mTag, mAttachedFileName, mAttachedFilePath, mAttachedFileType, mAttachedVideoThumbFileName);
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(edt.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    mMessageDialog.dismiss();
                }
            }
        });


        // Same 80 percent minimum width as the profile dialog, taken from the current visible
        // frame.
        Rect dialogDisplayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle);
        mDialogRootView.setMinimumWidth((int) (dialogDisplayRectangle.width() * 0.8f));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FullHeightDialog);
        builder.setView(mDialogRootView);

        //Add attachment
        mAddAttachment = mDialogRootView.findViewById(R.id.post_add_photos);
        if (mAddAttachment != null) mAddAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachFile();
            }
        });

        mAddAttachmentVideo = mDialogRootView.findViewById(R.id.post_add_videos);
        if (mAddAttachmentVideo != null) mAddAttachmentVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachVideoFile();
            }
        });


        // Assigned after the listeners are set, but before the dialog is shown, so it is in place
        // before any click can reach the send button.
        mMessageEdit = (EditText) mDialogRootView.findViewById(R.id.message_posting_text);

        mMessageDialog = builder.create();
        mMessageDialog.setCancelable(true);
        mMessageDialog.show();
    }

    /**
     * Returns when the comment is null or both the comment and the filename are empty. Media
     * entries are added only when name, path and type are all non-empty, and nothing is posted
     * when the stored email or nickname is empty.
     */
    protected void postComment(final String comment, final String channel, final String filename, final String filepath, final String type, final String video_thumb) {
        if (comment == null || (comment.equals("") && (filename == null || filename.equals(""))))
            return;
        HashMap<String, String> media = new HashMap<String, String>();
        String s = StringHelper.escapeSQL(comment);

        if (filename != null && !filename.equals("") && filepath != null && !filepath.equals("") && type != null && !type.equals("")) {
            media.put("media_filename", filename);
            media.put("media_filepath", filepath);
            media.put("media_filetype", type);
            media.put("media_videothumb", video_thumb);
        }
        String user_email = mSettings.getUserEmail();
        String nickname = mSettings.getUserNickname();
        if (user_email != null && !user_email.equals("") && nickname != null && !nickname.equals("")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The constructor order is email, name, channel, article, comment, so mCode is
                // stored as mPChannel and the channel argument as mPArticle. The thread pool lets
                // several posts run at once on API 11 and later.
                new PostCommentAsync(user_email, nickname, mCode, channel, s, media).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new PostCommentAsync(user_email, nickname, mCode, channel, s, media).execute();
            }
        }
    }


    /**
     * Posts one comment in the background: before the request a placeholder row is put into the
     * comments fragment, and afterwards the server reply either reloads the list or shows the
     * server's message.
     */
    private class PostCommentAsync extends AsyncTask<String, Integer, Integer> {
        HashMap<String, Object> mResp;
        String mPEmail;
        String mPName;
        String mPChannel;
        String mPArticle;
        String mPComment;
        Map<String, String> mPMedia;

        public PostCommentAsync(String email, String name, String channel, String article, String comment, Map<String, String> media) {
            mPEmail = email;
            mPName = name;
            mPChannel = channel;
            mPArticle = article;
            mPComment = comment;
            mPMedia = media;
        }

        /**
         * Hides the keyboard and builds a local placeholder row marked "loading", stamped with the
         * device's local time in yyyy-MM-dd HH:mm:ss form and carrying a fixed channel value.
         */
        @Override
        protected void onPreExecute() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageEdit.getWindowToken(), 0);

            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(dt);

            Map<String, String> data = new HashMap<String, String>();
            data.put("comment", mPComment);
            data.put("name", mPName);
            data.put("channel", "radio_general");
            data.put("code", mPChannel);
            data.put("article", mPArticle);
            data.put("loading", "loading");
            data.put("created", currentTime);
            data.put("avatar", mSettings.getMyAvatarUrl());
            Utils.showProgessDialog(BaseActivity.this, "", getString(R.string.sending), true);

            // The progress dialog is already shown on the line above; the placeholder row is
            // prepended only when a nickname is stored.
            if (mSettings.getUserNickname() == null || mSettings.getUserNickname().equals(""))
                Utils.showProgessDialog(BaseActivity.this, "", getString(R.string.sending), true);
            else {
                mCommentsFragment.prependData(data);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            Utils.hideProgessDialog();
            mMessageEdit.setText("");
            // An OK reply that carries COMMENTS reloads the fragment from it. Any other reply with
            // a MSG clears the stored nickname and shows the message, so the next
            // openMessageDialog asks for the profile again.
            if (mResp != null && !mResp.isEmpty())
                if (mResp.containsKey("RESP")) {
                    String rsp = (String) mResp.get("RESP");
                    if (rsp != null && rsp.equals("OK")) {
                        if (mResp.containsKey("COMMENTS")) {
                            if (mCommentsFragment != null) mCommentsFragment.loadData(mResp);
                        }
                    } else {
                        if (mResp.containsKey("MSG")) {
                            try {
                                mSettings.setUserNickname("");
                                String msg = (String) mResp.get("MSG");
                                if (msg != null) Utils.showInfo(BaseActivity.this, msg);
                            } catch (ClassCastException e) {
                            }
                        }
                    }
                }
            // The attachment is cleared once the post finishes, whatever the outcome.
            resetAttachment(mDialogRootView);    //Reset attachment
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The network call runs on the worker thread; its reply map is kept in mResp for
            // onPostExecute.
            mResp = mFeedMan.postGeneralComment(mPChannel, mPEmail, mPName, mPArticle, mPComment, mPMedia, null);
            return null;
        }
    }

    /**
     * Requests a token for the given code and the stored email on a new background thread; this
     * activity is passed as the listener, so the reply arrives in onGetToken.
     */
    protected void getToken(final String code) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                String email = mSettings.getUserEmail();
                mFeedMan.get_token(code, email, BaseActivity.this);
            }
        };
        thread.start();
    }

    protected View mAddAttachment = null;
    private View mAddAttachmentVideo = null;
    protected View mDialogRootView;

    protected EditText mMessageEdit = null;

    protected void postInvitations(final List<String> idsList) {
        mFeedMan.postInvitations(idsList);
    }

    /**
     * Dispatches on the request codes used in this class: 9900 for invitations, 9990 for the
     * avatar picker, 9994 for image attachments and 9995 for video attachments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9900) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                List<String> idsList = new ArrayList<String>();
                int inv = 0;
                for (String id : ids) {
                    idsList.add(id);
                    inv++;
                }
                postInvitations(idsList);
            }
        }
        if (requestCode == 9990) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> paths = data.getStringArrayListExtra("selected_files");
                // Only the first selected path is used; the file is stored as the last chosen
                // avatar and its bitmap replaces the cached image under the current avatar URL.
                mAvatarSelectedFile = paths.get(0);
                if (mAvatarSelectedFile != null && !mAvatarSelectedFile.equals("")) {
                    mSettings.setLastSelectedAvatar(mAvatarSelectedFile);
                    final Bitmap b = imageLoader.getLocalUrlBitmap(mAvatarSelectedFile);
                    if (b != null) {
                        imageLoader.updateCacheBitmap(mSettings.getMyAvatarUrl(), b);
                        new AsyncTask<String, String, String>() {
                            @Override
                            protected void onPostExecute(String result) {
                                // Runs on the UI thread after the background save and draws the
                                // file center-cropped to 150 by 150 into the profile dialog's
                                // avatar.
                                File f = new File(mAvatarSelectedFile);
                                Picasso.with(mContext)
                                        .load(f)
                                        .resize(150, 150)
                                        .centerCrop()
                                        .into(mAvatar);
                                super.onPostExecute(result);
                            }

                            @Override
                            protected String doInBackground(String... params) {
                                if (mSettings != null) {
                                    String filename = mSettings.getMyAvatarUrl();

                                    // Saves a compressed copy named after the avatar URL's hash,
                                    // and a second copy under the avatar name only when the first
                                    // save returned a non-null result.
                                    if (imageLoader.saveCompressBitmap(b, String.valueOf(filename.hashCode())) != null)
                                        imageLoader.saveCompressBitmap(b, mSettings.getMyAvatarName());
                                }
                                return null;
                            }
                        }.execute();
                    }
                }
            }
        } else if (requestCode == 9994) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> paths = data.getStringArrayListExtra("selected_files");
                // An empty selection is ignored; otherwise the first path is attached without a
                // thumbnail.
                if (paths.isEmpty()) return;
                handleAttachmentPath(paths.get(0), null);
            }
        } else if (requestCode == 9995) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> paths = data.getStringArrayListExtra("selected_files");
                if (paths.isEmpty()) return;
                String file = paths.get(0);
                Bitmap thumb = null;
                if (file != null) {
                    // A thumbnail is made from the video file and passed on, so
                    // handleAttachmentPath saves it and shows it in place of the file.
                    thumb = ThumbnailUtils.createVideoThumbnail(file, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                handleAttachmentPath(paths.get(0), thumb);
            }
        }

    }

    /**
     * Records the path and, when the attachment views exist, shows the file name and a preview.
     * For "/sdcard/DCIM/a.jpg" the name shown is "a.jpg", and a video thumbnail is saved as
     * "a.jpg.png"; without a thumbnail the file itself is loaded into the preview.
     */
    private void handleAttachmentPath(String path, Bitmap thumb) {
        mAttachedFilePath = path;
        if (attachFilenameTextView != null) {
            attachFilenameTextView.setText("");
            attachFilenameTextView.setVisibility(View.GONE);
            if (attachmentLayout != null) attachmentLayout.setVisibility(View.GONE);
        }
        if (attachFilenameTextView != null) {
            mAttachedFileName = path;
            String[] fn_tok = mAttachedFileName.split("/");
            String filename = mAttachedFileName;
            if (fn_tok.length > 0) {
                filename = fn_tok[fn_tok.length - 1];
                attachFilenameTextView.setText(filename);
            } else attachFilenameTextView.setText(mAttachedFileName);

            attachFilenameTextView.setVisibility(View.VISIBLE);
            if (mAttachmentImageFileThumb != null)
                if (thumb != null) {
                    mAttachedVideoThumbFileName = Utils.saveBitmap(thumb, filename + ".png", this);
                    mAttachmentImageFileThumb.setImageBitmap(thumb);
                } else {
                    File f = new File(mAttachedFileName);
                    Picasso.with(mContext)
                            .load(f)
                            .into(mAttachmentImageFileThumb);
                }

            if (attachmentLayout != null) attachmentLayout.setVisibility(View.VISIBLE);
        }

        // The type comes from substrings of the path: ".jpg" or ".jpeg" gives image/jpg, ".png" is
        // checked after them and wins when both appear, then ".mp4" and ".mp3". Other files keep
        // whatever type was set before.
        if (mAttachedFilePath.contains(".jpg") || mAttachedFilePath.contains(".jpeg") || mAttachedFilePath.contains(".png")) {
            if (mAttachedFilePath.contains(".jpg") || mAttachedFilePath.contains(".jpeg")) {
                mAttachedFileType = "image/jpg";
            }
            if (mAttachedFilePath.contains(".png")) {
                mAttachedFileType = "image/png";
            }
        } else if (mAttachedFilePath.contains(".mp4")) {
            mAttachedFileType = "video/mp4";
        } else if (mAttachedFilePath.contains(".mp3")) {
            mAttachedFileType = "audio/mp3";
        }
    }

    /**
     * Empty here; a subclass overrides it to react to the result of a profile upload.
     */
    @Override
    public void onProfileUpdate(boolean found) {

    }

    /**
     * Empty here; a subclass overrides it to react to the reply that getToken requests.
     */
    @Override
    public void onGetToken(boolean found) {

    }

    /**
     * Reports any connection failure with one fixed message, whatever errorMessage contains.
     */
    @Override
    public void onConnectionError(String errorMessage) {
        Utils.showInfo(this, "Google Play Services Error");
    }
}

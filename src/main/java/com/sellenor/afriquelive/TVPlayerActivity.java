/*
 * Plays a TV station's stream full screen and schedules one interstitial ad. onCreate takes the
 * station map from the saved state or, on first launch, from the launching intent's "media" extra.
 * It derives the name, logo and stream URL, stops the radio playback service, and configures a
 * GiraffePlayer. The lifecycle callbacks then start, stop, release and forward configuration and
 * back events to that player. A Timer fires once after a minute, moves to the main thread through
 * the handler, requests an interstitial through loadAdsInt and cancels itself.
 */
package com.sellenor.afriquelive;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;

import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tcking.github.com.giraffeplayer.GiraffePlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class TVPlayerActivity extends AppCompatActivity {
    GiraffePlayer player;
    Timer timer;
    TimerTask timerTask;
    final Handler handler = new Handler();

    /**
     * Static, so the station map is shared by every instance of this activity rather than held per
     * screen.
     */
    private static HashMap<String, String> mTvSation = null;
    private String mStationName;
    private String mCode;
    private static String mLogoUrl = null;
    private String mStationUrl;
    private static final String TAG = TVPlayerActivity.class.getName();
    private static InterstitialAd interstitialAd = null;
    AtomicBoolean mFirst = new AtomicBoolean(true);

    GiraffePlayer.OnInfoListener mOnInfoListener = new GiraffePlayer.OnInfoListener() {

        @Override
        public void onInfo(int what, int extra) {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (!mFirst.get()) {
                        loadAdsInt();
                        mFirst.set(false);
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle icicle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.activity_tv_player);

        // A saved state takes precedence over the intent, so a recreated activity reads the map it
        // stored rather than the launch extras.
        if (icicle != null) {
            if (icicle.containsKey("media"))
                mTvSation = (HashMap<String, String>) icicle.getSerializable("media");
        } else {
            Bundle b = getIntent().getExtras();
            if (b.containsKey("media"))
                mTvSation = (HashMap<String, String>) b.getSerializable("media");
        }

        if (mTvSation != null) {
            mStationName = mTvSation.get("name");
            mCode = mTvSation.get("country");
            mLogoUrl = mTvSation.get("image");

            if(mLogoUrl != null && !mLogoUrl.contains("http://") && !mLogoUrl.contains("https://")){
                mLogoUrl = "http://media-host.example/img/radio_icon/"+mLogoUrl;
            }


            this.mStationUrl = mTvSation.get("url");
        }
        // With no stream URL the method returns before the player is created, so player stays null
        // and startTimer never runs; that is why every lifecycle method below checks player for
        // null.
        if (mStationUrl == null || mStationUrl.equals("")){
            Utils.showInfo(this, R.string.did_not_find_any_result);
            return;
        }

        // Stop the radio playback service before playing the TV stream
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().sendStopSignal();
        }

        //create player
        player = new GiraffePlayer(this);
        //set title
        player.setTitle(mStationName);
        //only display fullscreen
        player.setFullScreenOnly(true);
        player.onInfo(mOnInfoListener);

        player.setScaleType("fillParent");
        // Repeats the earlier setTitle but replaces a null or empty name with an empty string.
        player.setTitle(TextUtils.isEmpty(mStationName) ? "" : mStationName);

        player.setShowNavIcon(true);

        startTimer();
    }


    /**
     * Each call builds a new interstitial, stores it in the static field and shows it as soon as
     * it reports loaded; when the ANNONCES_ACTIVATED flag is false no request is made, and load
     * failures are ignored.
     */
    public void loadAdsInt() {
        if (getResources().getBoolean(R.bool.ANNONCES_ACTIVATED)) {
            String ID = getString(R.string.admob_int_id);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ID);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }
            });
            AdRequest adRequest_int = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                    .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
                    .build();

            interstitialAd.loadAd(adRequest_int);
        }
    }

    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // The first run comes after 60000 ms (one minute) and the period is 1200000 ms (twenty
        // minutes), but the task cancels the timer on its first run, so only one ad request comes
        // from it.
        timer.schedule(timerTask, 60000, 1200000);
    }

    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds the task that shows an interstitial once and then stops the timer
     */
    public void initializeTimerTask() {
        // Timer tasks run on the timer's own thread, so the work is posted to the handler created
        // with the activity; inside it stoptimertask cancels the timer and clears the field.
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        loadAdsInt();
                        stoptimertask();
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and calling play with the URL again in onResume means each return to the
        // foreground starts the stream anew.
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.play(mStationUrl);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.onDestroy();
        }
        // Cancelling here keeps a pending ad task from firing after the activity is destroyed.
        stoptimertask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance to consume back; the activity handles it only when the
        // player declines or was never created.
        if (player == null || !player.onBackPressed()) {
            super.onBackPressed();
        }
    }
}

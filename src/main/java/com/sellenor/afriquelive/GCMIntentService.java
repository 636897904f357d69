/*
 * Receives push-message broadcasts and acts on their extras, chiefly the TYPE string: it adds or
 * deletes radio stations, changes the feed update rate and stored app version, toggles flags and
 * rewards, refreshes a category, and shows station, user and news notifications. onReceive hands
 * every intent to processChatMessage, which applies rate settings first, then picks one branch and
 * usually returns. Intents that match no branch fall through to a chat-room path for the currently
 * selected country. Work that loads images or touches storage runs on an AsyncTask or a plain
 * Thread. Shared state lives in the Settings singleton and in the FeedUpdateService,
 * FragmentsController and PlayerActivity instances when they exist. Every notification is posted
 * with id 0, so each one replaces whatever notification this code showed before.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.Html;
import android.util.Log;

import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All work starts in onReceive. The static helpers take the Context as a parameter because their
 * AsyncTasks and Threads keep running after onReceive has returned.
 */
public class GCMIntentService extends WakefulBroadcastReceiver {

    private Context mContext = null;
    private Settings mSetting = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the latest context on the instance, then passes the whole intent on for dispatch.
        mContext = context;
        processChatMessage(context, intent, true);
    }

    /**
     * Deletes one station row for the given country code on an AsyncTask. DEL_STATION calls this
     * with the ROOM extra as the station name. If either argument is null, nothing runs.
     */
    private static void deleteStation(final Context context, final String code,
                                      final String station) {
        if (code != null && station != null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // The DAO is created inside doInBackground, so the delete stays off the main
                    // thread.
                    MyStationDao stationDao = new MyStationDao(context);
                    stationDao.deleteStation(code, station);
                    return null;
                }

            }.execute(new Void[]{});
        }
    }

    /**
     * Fetches the country's media and the station logo in the background. Then, on the main
     * thread, it merges the fetched radios and feeds into local storage, reloads the local list
     * and posts a station notification for the first radio whose name equals station. The
     * notification needs that radio to have a "url" key and needs a non-null message.
     */
    @SuppressLint("NewApi")
    private static void updateStation(final Context context, final String code,
                                      final String station, final String message, final String issuer,
                                      final String img_url) {

        final FeedManager fm = new FeedManager(context);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            // These fields carry results from doInBackground to onPostExecute. media is reused
            // later for the locally reloaded map.
            HashMap<String, Object> media = null;
            Bitmap mBitmap = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Both the country media and the logo bitmap load here, so onPostExecute only
                // reads results that are already in memory.
                media = fm.getCountryMedia(code);
                DeepImageLoader mImageLoader = new DeepImageLoader(context);
                String logo = img_url;
                if (img_url != null && !img_url.contains("http://")
                        && !img_url.contains("https://")) {
                    logo = "http://media-host.example/img/radio_icon/" + img_url;
                }
                mBitmap = mImageLoader.getBitmap(logo);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A null or empty result skips the database update and the notification together.
                if (media != null && (!media.isEmpty())) {
                    MyStationDao stationDao = new MyStationDao(context);
                    MyChannelsDao channelDao = new MyChannelsDao(context);
                    ArrayList<HashMap<String, String>> remStations = (ArrayList<HashMap<String, String>>) media
                            .get("radios");
                    ArrayList<HashMap<String, String>> remChannel = (ArrayList<HashMap<String, String>>) media
                            .get("feeds");
                    // Channels are replaced only when the fetched map has a "feeds" list. Radios
                    // are always passed on, even if "radios" is missing.
                    if (remChannel != null) {
                        channelDao.updateFromServer(code, remChannel);
                    }

                    stationDao.updateFromServer(code, remStations, 50);

                    // The list is read back from local storage after the server merge, so the name
                    // lookup sees the merged stations and not the raw server list.
                    media = fm.getProviderMediaLocal(code);
                    if (media != null) {
                        ArrayList<HashMap<String, String>> mRadios = (ArrayList<HashMap<String, String>>) media
                                .get("radios");
                        if (mRadios != null) {
                            for (HashMap<String, String> aradio : mRadios) {
                                if (aradio.containsKey("name")) {
                                    String name = aradio.get("name");
                                    // station can be null here, and equals then simply returns
                                    // false. Only the first radio whose name matches is checked,
                                    // because the loop breaks after it whether or not it has a
                                    // url.
                                    if (name.equals(station)) {
                                        if (aradio.containsKey("url")) {
                                            if (message != null
                                                    && station != null) {
                                                // The matching radio's whole map is passed as media;
                                                // that is what makes generateNotification build a
                                                // player intent. mBitmap may be null if the logo
                                                // failed to load.
                                                generateNotification(context,
                                                        message, code, station,
                                                        null, aradio, mBitmap);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // From Honeycomb on, the thread-pool executor lets this task run at the same time as other
        // AsyncTasks instead of waiting behind them on the serial executor. doInBackground ignores
        // the three null parameters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{
                    null, null, null});
        } else {
            task.execute(new Void[]{null, null, null});
        }
    }

    /**
     * Creates and registers a channel on O and later, with vibration, sound and lights turned off.
     * It returns null on older versions. Importance starts at LOW. If the news-beep setting is on,
     * alert is forced to 1, and only an alert above 1 raises importance to DEFAULT. So alert 2
     * with beep off gives DEFAULT, while alert 2 with beep on gives LOW.
     */
    private static NotificationChannel getNotificationChannel(Context context, String id, String name, int alert) {
        NotificationChannel mChannel = null;
        int importance = NotificationManager.IMPORTANCE_LOW;
        if (Settings.getInstance(context).isNewsNotificationBeep()) {
            alert = 1;
        }
        if (alert > 1) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        try {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                mChannel.enableLights(false);

                // Registering an id that already exists does not reset the settings the system has
                // stored for that channel.
                notifManager.createNotificationChannel(mChannel);

            }
        } catch (Exception ex) {
        } catch (NoSuchMethodError ex) {

        }
        // Any Exception or NoSuchMethodError above is swallowed and leaves mChannel null, so
        // callers must not depend on the return value.
        return mChannel;
    }

    /**
     * Stores the headline through pushSingleFeedData and builds a notification that opens
     * FeedViewActivity. It then skips the service's pending local notification, asks the main
     * handler to reload the category, and posts the notification only if news notifications are
     * active and silent is false. Finally it raises the unviewed count and restarts the update
     * service. If the store call throws, the method returns before any of this. It runs on
     * notifyNewsEvent's worker thread.
     */
    @SuppressLint("NewApi")
    private static void generateNewsNotification(Context context, String code, String category, String add_cat,
                                                 String source, String news_title, String desc, String pubdate, String url, String encoding, Bitmap bmp,
                                                 String image_url, String beep, String alert, final boolean withIntAds, final boolean silent) {
        String message = news_title;
        String title = context.getString(R.string.app_name);
        int icon = R.drawable.ic_gcm;
        String favIcon = "";


        // The cached favicon URL for the source is passed to the viewer as the "favicon" extra.
        favIcon = Utils.getCachedFaviconUrl(source);
        long ret = 0;
        Date odate = new Date();
        // The current time in milliseconds, as a decimal string, is stored with the feed row.
        String timestamp = "" + odate.getTime();
        // The article is filed under the last selected country. The only caller has already
        // checked that this equals the push CODE, ignoring case.
        String lastSelectedCode = Settings.getInstance(context).getLastSelectedCode();
        String country_name = Utils.getCountryNameFromCode(context, lastSelectedCode);
        int alert_code = 0;
        // A missing or non-numeric ALERT leaves alert_code at 0. That gives a low-importance
        // channel, and the channel id ends in "0".
        try{
            if(alert != null)
                alert_code = Integer.parseInt(alert);
        }catch (Exception ex){}
        if (country_name == null) {
            country_name = Utils.getCountryNameFromCode(context, lastSelectedCode);
        }
        try {
            // ret is whatever pushSingleFeedData returns. It is logged and sent to the viewer as
            // the "id" extra in string form.
            ret = Settings.getInstance(context).pushSingleFeedData(lastSelectedCode,
                    category, add_cat, source, url, news_title, desc, image_url, pubdate, timestamp, encoding, 1, alert_code);
            Log.d("GCMIntentService", "generateNewsNotification ret: " + ret);
        }catch (Exception ex){
            return;
        }
        // One channel per category and alert level on O and later, so headlines share their
        // category's channel.
        String channel_id = category + alert_code;
        // Fetched before the builder work; it is used only at the final notify call.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ((source != null) && (!source.equals(""))) {
            String sourceMessage = source + ": " + message;
        }
        // Both "logo" and "image" carry image_url, which is the resolved logo URL from
        // notifyNewsEvent, not the raw IMG extra.
        final Intent notificationIntent = new Intent(context, FeedViewActivity.class);

        notificationIntent.putExtra("title", news_title);
        notificationIntent.putExtra("category", category);
        notificationIntent.putExtra("maintitle", source);
        notificationIntent.putExtra("code", lastSelectedCode);
        notificationIntent.putExtra("country_name", country_name);
        notificationIntent.putExtra("pubdate", pubdate);
        notificationIntent.putExtra("link", url);
        notificationIntent.putExtra("logo", image_url);
        notificationIntent.putExtra("image", image_url);
        notificationIntent.putExtra("favicon", favIcon);
        notificationIntent.putExtra("description", desc);
        notificationIntent.putExtra("subtitle", "");
        notificationIntent.putExtra("encoding", encoding);
        // The stored row's return value travels as a String, for example "42", not as a long.
        notificationIntent.putExtra("id", "" + ret);
        notificationIntent.putExtra("DieOnDestroy", true);
        notificationIntent.putExtra("fromNotification", true);
        notificationIntent.putExtra("withIntAds", withIntAds);

        if (bmp != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
        }
        // setFlags replaces any earlier flags. CLEAR_TOP with SINGLE_TOP reuses a FeedViewActivity
        // already on top of the task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with CANCEL_CURRENT means each new headline cancels the previous pending
        // intent for FeedViewActivity instead of changing its extras. ONE_SHOT lets the intent be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_ONE_SHOT);

        String mTitle = title;

        Notification n = null;


        channel_id = category + alert_code;
        // The channel is named after the category, and its id adds the alert level. For example,
        // category "sports" with alert 2 gives the id "sports2".
        NotificationChannel mChannel = getNotificationChannel(context, channel_id, category, alert_code);

        // Descriptions longer than 100 characters are cut to their first 99; a 150-character
        // description keeps characters 0 to 98. This must happen before desc goes into the
        // builders below.
        if (desc.length() > 100) {
            desc = desc.substring(0, 99);
        }
        mTitle.replace("&;", "&").replace("amp;;", "");

        // Three builders are chosen by API level. Above Jelly Bean with a bitmap, the support
        // builder makes a big-picture notification. Above Jelly Bean without a bitmap, the
        // framework builder makes a text notification. At Jelly Bean and below, the legacy
        // constructor is used.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
            if (bmp != null) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context).setAutoCancel(true)
                        .setContentTitle(Html.fromHtml(news_title))
                        .setSmallIcon(icon).setContentText(Html.fromHtml(desc));

                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(bmp);
                bigPicStyle.setBigContentTitle(Html.fromHtml(news_title));
                bigPicStyle.setSummaryText(Html.fromHtml(desc));

                // Channel ids exist only from O on, so the id is set only there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    mBuilder.setChannelId(channel_id);
                }

                mBuilder.setStyle(bigPicStyle);

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true).build();
                // A push without BEEP leaves the sound to the news-beep setting.
                if("1".equals(beep) || Settings.getInstance(context).isNewsNotificationBeep()){
                    // On O and later, the channel's settings (sound, vibration and lights all off)
                    // take the place of these builder calls. They only take effect on older
                    // versions.
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(uri);

                }
                if(Settings.getInstance(context).isNewsNotificationVibrate()){
                    // The first value is a delay: wait 500 ms, then vibrate for 1000 ms, once.
                    long[] v = {500, 1000};
                    mBuilder.setVibrate(v);
                }

                if(Settings.getInstance(context).isNewsNotificationLight())
                    mBuilder.setLights(Color.BLUE, 500, 500);
                n = mBuilder.build();
            }else{
                Notification.Builder mBuilder = new Notification.Builder(context)
                        .setContentTitle(Html.fromHtml(news_title))
                        .setContentText(Html.fromHtml(desc))
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    mBuilder.setChannelId(channel_id);
                }

                // Same rules as the big-picture branch: sound when BEEP is "1" or the beep setting
                // is on; vibration and lights each follow their own setting.
                if("1".equals(beep) || Settings.getInstance(context).isNewsNotificationBeep()){
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(uri);

                }
                if(Settings.getInstance(context).isNewsNotificationVibrate()){
                    long[] v = {500, 1000};
                    mBuilder.setVibrate(v);
                }

                if(Settings.getInstance(context).isNewsNotificationLight())
                    mBuilder.setLights(Color.BLUE, 500, 500);

                n = mBuilder.build();
            }

        } else {
            // Legacy path: the notification auto-cancels and sets a green LED that is on for 300
            // ms and off for 1000 ms. defaults is reset to 0 first, so only the flags the settings
            // choose below apply.
            n = new Notification(icon, title, System.currentTimeMillis());
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledARGB = Color.GREEN;
            n.ledOnMS = 300;
            n.ledOffMS = 1000;
            n.defaults = 0;
            if("1".equals(beep) || Settings.getInstance(context).isNewsNotificationBeep()){
                n.defaults |= Notification.DEFAULT_SOUND;
            }
            if(Settings.getInstance(context).isNewsNotificationVibrate()){
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if(Settings.getInstance(context).isNewsNotificationLight()){
                // When set, DEFAULT_LIGHTS makes the system use its default light instead of the
                // green LED values above.
                n.defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                n.defaults &= ~Notification.DEFAULT_LIGHTS;
            }
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        // These run before the active and silent checks. So the list reloads and the service is
        // rescheduled even when nothing is shown.
        skipLocalPendingNotification(context);
        reloadArticles(category);

        try{
            // Two gates must both pass: the news-notification setting must be on, and the push
            // must not be silent. Any IllegalArgumentException from notify is swallowed.
            if(Settings.getInstance(context).isNewsNotificationActive()){
                try{
                    if(!silent){
                        notificationManager.notify(0, n);
                    }
                }catch (IllegalArgumentException ex){}
            }
        }catch (IllegalArgumentException ex){}


        // If the fragments controller exists, the badge updates at once. Otherwise the count is
        // kept in Settings. Silent pushes raise the count too.
        if (FragmentsController.getInstance() != null) {
            FragmentsController.getInstance().addAndUpdateUnviewBadge(1);
        } else {
            Settings.getInstance(context).updateUnviewCount(1);
        }
        // Runs last, after the badge update, so a failure to start the service cannot block the
        // notification or the count.
        startUpdateService(context);
    }

    /**
     * Saves the last title and message in Settings, then shows a notification that opens the
     * launcher activity. Unlike news, sound is always set and nothing checks whether notifications
     * are active. Afterwards, the running update service, if any, gets event 1002. It runs on
     * notifyUserNotification's worker thread.
     */
    @SuppressLint("NewApi")
    private static void generateUserNotification(Context context, String news_title, String desc,
                                                 String url, Bitmap bmp, String image_url, Bundle b) {
        String title = context.getString(R.string.app_name);
        int icon = R.drawable.ic_gcm;

        Settings.getInstance(context).saveLastUserNotificationTitle(news_title);
        Settings.getInstance(context).saveLastUserNotificationMsg(desc);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent notificationIntent = new Intent();

        // The target is whatever class StarterActivity.getLauncherClass returns.
        notificationIntent.setClass(context, StarterActivity.getLauncherClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra("title", news_title);
        notificationIntent.putExtra("link", url);
        notificationIntent.putExtra("image", image_url);
        notificationIntent.putExtra("description", desc);

        if (bmp != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
        }
        // This replaces the flags added above with the same pair.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // UPDATE_CURRENT keeps an existing matching pending intent and swaps in these extras. The
        // news path cancels the old one instead.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_ONE_SHOT);

        String mTitle = title;

        Notification n = null;


        // One channel for these messages, under the app's name, not one per message title.
        String channel_id = title;
        // The channel id is the app name, so all user messages share one channel. Its visible name
        // is the full message text. With alert 0, importance stays LOW whatever the beep setting
        // is.
        NotificationChannel mChannel = getNotificationChannel(context, channel_id, desc, 0);

        // The cut happens after the channel is created, so the channel name keeps the full
        // description while the notification shows at most 99 characters.
        if (desc.length() > 100) {
            desc = desc.substring(0, 99);
        }
        mTitle.replace("&;", "&").replace("amp;;", "");

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
            if (bmp != null) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context).setAutoCancel(true)
                        .setContentTitle(Html.fromHtml(news_title))
                        .setSmallIcon(icon).setContentText(Html.fromHtml(desc));

                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(bmp);
                bigPicStyle.setBigContentTitle(Html.fromHtml(news_title));
                bigPicStyle.setSummaryText(Html.fromHtml(desc));


                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    mBuilder.setChannelId(channel_id);
                }

                mBuilder.setStyle(bigPicStyle);

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true).build();
                // The default notification sound is set here with no beep check; on O and later
                // the silent channel still takes its place.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(uri);

                if(Settings.getInstance(context).isNewsNotificationVibrate()){
                    long[] v = {500, 1000};
                    mBuilder.setVibrate(v);
                }

                if(Settings.getInstance(context).isNewsNotificationLight())
                    mBuilder.setLights(Color.BLUE, 500, 500);
                n = mBuilder.build();
            }else{
                Notification.Builder mBuilder = new Notification.Builder(context)
                        .setContentTitle(Html.fromHtml(news_title))
                        .setContentText(Html.fromHtml(desc))
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    mBuilder.setChannelId(channel_id);
                }
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(uri);

                if(Settings.getInstance(context).isNewsNotificationVibrate()){
                    long[] v = {500, 1000};
                    mBuilder.setVibrate(v);
                }

                if(Settings.getInstance(context).isNewsNotificationLight())
                    mBuilder.setLights(Color.BLUE, 500, 500);

                n = mBuilder.build();
            }

        } else {
            n = new Notification(icon, title, System.currentTimeMillis());
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledARGB = Color.GREEN;
            n.ledOnMS = 300;
            n.ledOffMS = 1000;
            // A new Notification starts with defaults at 0, so DEFAULT_SOUND is always on here.
            // Vibration and lights follow their settings.
            n.defaults |= Notification.DEFAULT_SOUND;
            if(Settings.getInstance(context).isNewsNotificationVibrate()){
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if(Settings.getInstance(context).isNewsNotificationLight()){
                n.defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                n.defaults &= ~Notification.DEFAULT_LIGHTS;
            }
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        try{
            // Posted with id 0, so it replaces any news or station notification this code posted
            // before. An IllegalArgumentException is swallowed.
            notificationManager.notify(0, n);
        }catch (IllegalArgumentException ex){}

        if (FeedUpdateService.getInstance() != null) {
            FeedUpdateService.getInstance().postEvent(1002);
        }

    }

    /**
     * Starts FeedUpdateService and then schedules it at the stored feed update rate. Both calls
     * share one try block: if startService throws (on O and later it can throw
     * IllegalStateException while the app is in the background), the scheduling is skipped as
     * well.
     */
    private static void startUpdateService(Context context) {

        try {
            Intent i = new Intent(context, FeedUpdateService.class);
            context.startService(i);

            long time = Settings.getInstance(context).getFeedUpdateRate();

            Utils.startFeedUpdateService(context, time);
        } catch (Exception ex) {
        }
    }


    /**
     * Tells a running service to skip its next notification. If news notifications are active, it
     * then reschedules the service at the stored rate. It is package-private, so other classes in
     * this package can call it.
     */
    static void skipLocalPendingNotification(Context ctx) {
        if (FeedUpdateService.getInstance() != null) {
            FeedUpdateService.getInstance().skipNotification();
        }

        // The rate is read before the active check but is used only when that check passes.
        final long time = Settings.getInstance(ctx).getFeedUpdateRate();

        if(Settings.getInstance(ctx).isNewsNotificationActive()){
            Utils.startFeedUpdateService(ctx, time);
        }
    }

    /**
     * Sends MSG_ID 503 with the category to the main handler stored in Settings. If no handler is
     * registered, it does nothing.
     */
    static void reloadArticles(String cat) {
        Handler currentHandler = Settings.getMainHandler();
        if (currentHandler != null) {
            // obtainMessage ties the Message to this handler. The data travels in a Bundle, not in
            // the what field.
            Message msg = currentHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 503);
            b.putString("category", cat);
            msg.setData(b);
            currentHandler.sendMessage(msg);
        }
    }

    /**
     * Shows a message only if TITLE and MSG are both non-empty. With no USER extra, everyone gets
     * it. With USER, it must exactly match the stored user email (case-sensitive), and an empty
     * stored email never matches. The image loads on a new Thread, and the notification is then
     * built on that same Thread.
     */
    @SuppressLint("NewApi")
    private static void notifyUserNotification(final Context context, final Bundle b) {
        final String title = b.getString("TITLE");
        final String desc = b.getString("MSG");
        final String url = b.getString("LINK");
        final String image = b.getString("IMG");
        String user = b.getString("USER");

        // A targeted notification is only shown to the matching user
        if ((title != null && (!title.equals("")))
                && (desc != null && (!desc.equals("")))
                && (user == null
                || (Settings.getInstance(context).getUserEmail() != null
                && !Settings.getInstance(context).getUserEmail().equals("")
                && Settings.getInstance(context).getUserEmail().equals(user)))) {
            Thread thread = new Thread() {
                public void run() {
                    DeepImageLoader mImageLoader = new DeepImageLoader(context);
                    // The loader is told to keep images within 500 by 500 before decoding.
                    mImageLoader.setMax_height(500);
                    mImageLoader.setMax_width(500);
                    String logo = image;
                    // The same prefix rule as for station logos. A missing IMG leaves logo null,
                    // and that null is passed on as image_url.
                    if (image != null && !image.contains("http://")
                            && !image.contains("https://")) {
                        logo = "http://media-host.example/img/radio_icon/" + image;
                    }
                    Bitmap mBitmap = mImageLoader.getBitmap(logo);
                    if (mBitmap != null) {
                        // The same bitmap is cached twice, under Utils.getSHA1 of the link and
                        // under Utils.getSHA1 of the title.
                        mImageLoader.addCacheBitmap(mBitmap,
                                Utils.getSHA1(url));
                        mImageLoader.addCacheBitmap(mBitmap,
                                Utils.getSHA1(title));
                    }
                    generateUserNotification(context, title, desc, url,
                            mBitmap, logo, b);
                }
            };
            thread.start();
        }
    }

    /**
     * Requires non-empty CODE, CATEGORY, SOURCE, TITLE, ARTICLE, LINK, TIME and IMG. ADD_CATEGORY,
     * ENCODING, BEEP and ALERT are optional. If any required value is missing, the push is dropped
     * with no notification and no stored row. Otherwise a worker thread loads the image and builds
     * the news notification.
     */
    @SuppressLint("NewApi")
    private static void notifyNewsEvent(final Context context, final Bundle b, final boolean silent) {
        final String code = b.getString("CODE");
        final String cat = b.getString("CATEGORY");
        final String add_cat = b.getString("ADD_CATEGORY");
        final String source = b.getString("SOURCE");
        final String title = b.getString("TITLE");
        final String desc = b.getString("ARTICLE");
        final String url = b.getString("LINK");
        final String pudDate = b.getString("TIME");
        final String encoding = b.getString("ENCODING");
        final String image = b.getString("IMG");
        final String beep = b.getString("BEEP");
        final String alert = b.getString("ALERT");
        boolean withIntAds = false;
        // WITH_INT turns on only when its value is exactly "1". A key whose value is not a String
        // throws inside the try, and the exception is caught, leaving the flag false.
        try{
            if(b.containsKey("WITH_INT"))
                withIntAds = b.getString("WITH_INT").equals("1");
        }catch(Exception ex){}
        // A final copy is needed because the anonymous Thread can only capture final values.
        final boolean showIntAds = withIntAds;

        if ((code != null && (!code.equals("")))
                && (code != null && (!code.equals("")))
                && (cat != null && (!cat.equals("")))
                && (source != null && (!source.equals("")))
                && (title != null && (!title.equals("")))
                && (desc != null && (!desc.equals("")))
                && (url != null && (!url.equals("")))
                && (pudDate != null && (!pudDate.equals("")))
                &&  (image != null && (!image.equals("")))
                ) {
            // The image download and all of generateNewsNotification, including the database
            // store, run on this thread, not on the receiver's main thread.
            Thread thread = new Thread() {
                public void run() {
                    DeepImageLoader mImageLoader = new DeepImageLoader(context);
                    mImageLoader.setMax_height(500);
                    mImageLoader.setMax_width(500);
                    String logo = image;
                    if (image != null && !image.contains("http://")
                            && !image.contains("https://")) {
                        logo = "http://media-host.example/img/radio_icon/" + image;
                    }
                    // A null bitmap is allowed. generateNewsNotification then uses the text-only
                    // builder.
                    Bitmap mBitmap = mImageLoader.getBitmap(logo);
                    if (mBitmap != null) {
                        mImageLoader.addCacheBitmap(mBitmap,
                                Utils.getSHA1(url));
                        mImageLoader.addCacheBitmap(mBitmap,
                                Utils.getSHA1(title));
                    }

                    generateNewsNotification(context, code, cat, add_cat, source, title, desc, pudDate, url, encoding,
                            mBitmap, logo, beep, alert, showIntAds, silent);
                }
            };
            thread.start();
        }
    }

    /**
     * Dispatches one push. UPDATE_CYCLE and RESET_UPDATE_CYCLE are applied first, whatever the
     * type is. Types in the first block need a non-empty TYPE and a non-null CODE. The reward
     * types need only TYPE. Anything not handled reaches the chat-room path at the end.
     */
    static void processChatMessage(Context context, Intent intent, boolean notify) {
        // getting the extras from the Intent
        Bundle b = intent.getExtras();
        if (b != null) {
            final String room = b.getString("ROOM");
            final String message = b.getString("MSG");
            final String code = b.getString("CODE");
            String cat = b.getString("CAT");
            final String who = b.getString("WHO");
            final String type = b.getString("TYPE");
            final String update_cycle = b.getString("UPDATE_CYCLE");
            final String reset_cycle = b.getString("RESET_UPDATE_CYCLE");
            final String new_app_ver = b.getString("NEW_RELEASE");

            // A new rate is saved only if it is strictly between 30 and the user's own rate. With
            // a user rate of 120, "60" is saved, while "30", "150" and "abc" are ignored.
            if (update_cycle != null && (!update_cycle.equals(""))) {
                try {
                    int int_val = Integer.parseInt(update_cycle);
                    if (int_val > 30
                            && int_val < Settings.getInstance(context)
                            .getUserFeedUpdateRate())
                        Settings.getInstance(context).saveFeedUpdateRate(
                                int_val);
                } catch (NumberFormatException ex) {

                }
            }
            // This runs after UPDATE_CYCLE, so when both are present the user's own rate wins.
            if (reset_cycle != null && reset_cycle.equals("1")) {
                Settings.getInstance(context).saveFeedUpdateRate(
                        Settings.getInstance(context).getUserFeedUpdateRate());
            }

            // CODE must be present even for types that do not use it, such as USER_NOTIFICATION.
            if (type != null && (!type.equals("")) && code != null) {
                List<String> codeList = Settings.getInstance(context)
                        .getSelectedCountryList();
                Log.d("GCMIntentService", "codeList: " + codeList.toString());

                // NEW_STATION counts only for countries in the selected list. For any other
                // country it matches no branch here and falls through to the chat-room path below.
                if (type.equals("NEW_STATION") && codeList.contains(code)) {
                    String img = b.getString("IMG");
                    updateStation(context, code, room, message, who, img);
                    return;
                } else if (type.equals("DEL_STATION")) {
                    deleteStation(context, code, room);
                    return;
                }else if (type != null && (!type.equals("")) && code != null
                        && type.equals("USER_NOTIFICATION")) {
                    notifyUserNotification(context, b);
                    return;
                }
                else if (type.equals("UPDATE_APP") && new_app_ver != null
                        && (!new_app_ver.equals(""))) {
                    // The version is saved only if it is greater than the installed one: with
                    // installed 40, "41" is saved and "40" is not. Event 1004 is posted to a
                    // running service in every case, including an unparsable value.
                    int app_ver = Utils.getAppVersion(context);

                    try {
                        int int_new_app_ver = Integer.parseInt(new_app_ver);
                        if (int_new_app_ver > app_ver) {
                            Settings.getInstance(context).saveNewAppVersion(
                                    int_new_app_ver);
                        }
                    } catch (NumberFormatException ex) {
                    }
                    if (FeedUpdateService.getInstance() != null) {
                        FeedUpdateService.getInstance().postEvent(1004);
                    }

                    return;
                }

                else if (type.equals("HIDE_FEED_NOTIFICATION")) {
                    // These two types only flip the stored update-notification flag.
                    Settings.getInstance(context).setShowUpdateNotification(false);
                    return;
                } else if (type.equals("SHOW_FEED_NOTIFICATION")) {
                    Settings.getInstance(context).setShowUpdateNotification(true);
                    return;
                } else if (type.equals("UPDATE_MEDIA")) {
                    // Queues the code only when it equals the last selected country and the update
                    // service is running. Otherwise nothing happens.
                    String lastCountry = Settings.getInstance(context)
                            .getLastSelectedCode();
                    if (code != null) {
                        if (code.equals(lastCountry)) {
                            if (FeedUpdateService.getInstance() != null) {
                                FeedUpdateService.getInstance()
                                        .queueStationCode(code);
                            }
                        }
                        return;
                    } else {
                        FeedUpdateService.getInstance().queueStationCode(
                                lastCountry);
                    }
                    return;
                } else if (cat != null && type.equals("UPDATE_CAT")) {
                    updateCategory(code, cat, context);
                    return;
                } else if (type.equals("NEW_EVENT") || type.equals("NEWS_EVENT")) {
                    // News for a country other than the last selected one, compared ignoring case,
                    // is dropped.
                    String lastCountry = Settings.getInstance(context)
                            .getLastSelectedCode();
                    Log.d("GCMIntentService", "lastCountry: " + lastCountry);
                    if (lastCountry != null
                            && lastCountry.equalsIgnoreCase(code)) {
                        notifyNewsEvent(context, b, false);
                    }
                    return;
                }
                else if(type.equals("SILENT_NEWS_EVENT")){
                    // Same check as NEWS_EVENT, but with silent set: the article is stored and
                    // counted, but not shown.
                    String lastCountry = Settings.getInstance(context).getLastSelectedCode();
                    Log.d("GCMIntentService", "lastCountry: " + lastCountry);
                    if (lastCountry != null && lastCountry.equalsIgnoreCase(code)) {
                        notifyNewsEvent(context, b, true);
                    }
                    return;
                }
            }
            // The reward types do not need CODE. ENABLE sets the enabled and dialog flags before
            // parsing, so those flags stay set even if both values are bad.
            if (type != null) {
                if (type.equals("ENABLE_USER_REWARD")) {
                    Settings.getInstance(context).setUserRewardEnabled(1);
                    Settings.getInstance(context).setRewardDialogFlag(1);
                    try {
                        final String reward_threshold = b
                                .getString("USER_REWARD_THRESHOLD");
                        final String reward = b.getString("REWARD");

                        try {

                            // The threshold and the reward each sit in their own try. A missing or
                            // non-numeric value, or any exception from writing through
                            // CountryActivity.mSettings, skips only that one value.
                            if (reward_threshold != null
                                    && (!reward_threshold.equals(""))) {
                                int val = Integer.parseInt(reward_threshold);
                                CountryActivity.mSettings
                                        .setUserRewardThreshold(val);
                            }
                        } catch (Exception ex) {
                        }
                        try {

                            if (reward != null && (!reward.equals(""))) {
                                int val = Integer.parseInt(reward);
                                CountryActivity.mSettings.setUserReward(val);
                            }
                        } catch (Exception ex) {
                        }

                        // Event 1003 goes only to a running service.
                        if (FeedUpdateService.getInstance() != null) {
                            FeedUpdateService.getInstance().postEvent(1003);
                        }
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                } else if (type.equals("DISABLE_USER_REWARD")) {
                    Settings.getInstance(context).setUserRewardEnabled(0);
                    return;
                }
            }

            // Reached by a null TYPE, an unknown TYPE, or a type whose branch conditions failed.
            Log.d("GCMIntentService", "Received message: " + intent.getExtras().toString());

            String countryCode = Settings.getInstance(context)
                    .getLastSelectedCode();

            // This path uses exact, case-sensitive equality with the last selected country; the
            // news branches ignore case.
            if (countryCode != null && code != null
                    && countryCode.equals(code)) {
                // The room is recorded and event 1000 is posted before the notification check, so
                // both happen even when notifications are disabled.
                Settings.getInstance(context).addToRoomWithMessage(room);

                if (FeedUpdateService.getInstance() != null) {
                    FeedUpdateService.getInstance().postEvent(1000);
                }

                if (message != null && room != null) {
                    // No media or bitmap is passed on this path.
                    if (Settings.getInstance(context).isNotificationEnabled()) {
                        generateNotification(context, message, code, room, who,
                                null, null);
                    }
                }
            }
        }

    }

    /**
     * Looks up the stored feed channels for the code and the lowercased category. For each one, it
     * queues a MSG_ID 203 request on the running update service, or nothing if the service is not
     * running. The bundle keeps cat as received: "Sports" is looked up as "sports" but sent on as
     * "Sports".
     */
    private static void updateCategory(String code, String cat, Context context) {
        List<HashMap<String, Object>> mFeedList = Settings.getInstance(context)
                .getFeedChannels(code, cat.toLowerCase());

        if (context != null && mFeedList != null) {
            if (!mFeedList.isEmpty()) {

                for (HashMap<String, Object> entry : mFeedList) {
                    String url = (String) entry.get("url");
                    String name = (String) entry.get("name");
                    String hash = (String) entry.get("hash");
                    // The "seek" value is unboxed from the stored map into an int.
                    int seek = (Integer)entry.get("seek");
                    Bundle b = new Bundle();
                    int msg_id = 203;
                    b.putInt("MSG_ID", msg_id);
                    b.putString("feed_name", name);
                    b.putString("feed_url", url);
                    b.putString("feed_category", cat);
                    b.putString("feed_code", code);
                    b.putString("hash", hash);
                    b.putInt("seek", seek);

                    if (FeedUpdateService.getInstance() != null) {
                        FeedUpdateService.getInstance().queueFeed(b);
                    }
                }
            }
        }

    }

    /**
     * Posts a station notification that opens PlayerActivity with the radio map. It does nothing
     * when media is null or empty. It is also skipped while a PlayerActivity instance exists, is
     * not paused, and is already on the same room.
     */
    @SuppressLint("NewApi")
    private static void generateNotification(Context context, String message,
                                             String code, String room, String who,
                                             HashMap<String, String> media, Bitmap bmp) {

        if (media != null && (!media.isEmpty())) {
            if (PlayerActivity.instance != null
                    && !PlayerActivity.instance.isPaused()
                    && PlayerActivity.instance.getRoom() != null
                    && PlayerActivity.instance.getRoom().equals(room)) {
                Log.i("GCMIntentService", "Skip running: ");
            } else {

                String title = context.getString(R.string.app_name);
                int icon = R.drawable.notification_msg;
                if (media != null && (!media.isEmpty())) {
                    icon = R.drawable.ic_insert_photo_white_48dp;
                }

                long when = System.currentTimeMillis();
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification;
                // A sender name is put in front of the text, so who "host" and message "hi" give
                // "host: hi".
                if (who != null && (!who.equals(""))) {
                    message = who + ": " + message;
                }
                final Intent notificationIntent;
                if (media != null && (!media.isEmpty())) {
                    notificationIntent = new Intent(context,
                            PlayerActivity.class);
                    notificationIntent.putExtra("media", media);
                } else {
                    notificationIntent = new Intent(context,
                            CountryActivity.class);
                }
                // The station name, the country, and a flag marking a chat-message open are sent
                // with either target activity.
                notificationIntent.putExtra("stationName", room);
                notificationIntent.putExtra("stationCountry", code);
                notificationIntent.putExtra("onChatMessage", true);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // CANCEL_CURRENT with request code 0 replaces any earlier pending intent for the
                // same target activity.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                if (bmp != null) {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title).setContentText(message)
                            .setSmallIcon(icon).setContentIntent(pendingIntent).setAutoCancel(true)
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title).setContentText(message)
                            .setSmallIcon(icon).setContentIntent(pendingIntent).setAutoCancel(true)
                            .build();
                }
                // Id 0 is shared with the news and user notifications, so this replaces whichever
                // of them is showing.
                notificationManager.notify(0, notification);
            }
        }
    }

}

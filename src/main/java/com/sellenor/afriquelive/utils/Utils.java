package com.sellenor.afriquelive.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.widget.Toast;

import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PurgeService;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.units.Hour;
import org.ocpsoft.prettytime.units.Minute;
import org.ocpsoft.prettytime.units.Month;
import org.ocpsoft.prettytime.units.Week;
import org.ocpsoft.prettytime.units.Year;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class Utils {

    // A channel or list is read again from the server once its copy is older than this
    private static final long CHANNEL_UPDATE_INTERVAL = 30 * 60 * 1000L;
    /**
     * Channel id and notification tag. On Android 8+ a new id creates a new channel and leaves the
     * user's settings on the old one.
     */
    private static final String FEED_NOTIFICATION_CHANNEL = "feeds";

    /**
     * One dialog for the whole app. Its Activity stays referenced until hideProgessDialog runs.
     */
    private static ProgressDialog sProgressDialog;

    // ---- connectivity

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // There is no active network info in airplane mode or with no network at all.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkTypeWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only TYPE_WIFI counts. Ethernet or other types return false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---- app version

    /**
     * The versionName of the installed app, "" when it cannot be read.
     */
    public static String getReleaseVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The versionCode of the installed app, 0 when it cannot be read.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- hashes and strings

    /**
     * Hex SHA-1 of the UTF-8 text.
     */
    public static String getRealSHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two lower-case hex digits, so the 20-byte digest gives 40
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex SHA-1 used as a cache key or tag; null for a null text.
     */
    public static String getSHA1(String text) {
        if (text == null)
            return null;
        return getRealSHA1(text);
    }

    /**
     * "nEWS" -> "News": first letter upper case, the rest lower case.
     */
    public static String capitalizeFirst(String text) {
        if (text == null || text.length() == 0)
            return text;
        // Case changes follow the device's default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * "news feed" -> "News feed": only the first letter changes.
     */
    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.length() == 0)
            return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static boolean isURL(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * The title with the part before the first " - " (the station) in bold.
     */
    public static Spannable formatTitle(CharSequence title) {
        if (title == null)
            return null;
        SpannableString span = new SpannableString(title);
        // "Station - Title" bolds "Station". end > 0 leaves a title starting with " - " without
        // bold.
        int end = title.toString().indexOf(" - ");
        if (end > 0) {
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String getTotalDuration(int seconds) {
        // For example, 3725 gives "1:02:05" and 125 gives "2:05".
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * True when the podcast language is unknown, is the device language or is spoken in the
     * country of the given code.
     */
    public static boolean isLanguagesSupported(String code, String language) {
        if (language == null || language.trim().equals(""))
            return true;
        // "fr-FR" and "en_us" both become the bare language "fr" and "en".
        String lang = language.trim().toLowerCase(Locale.US).split("[-_]")[0];
        // a language given by its name ("French")
        if (lang.length() > 3) {
            // Matches English language names, e.g. "french" becomes "fr". The first match wins. An
            // unmatched name stays as it is and then matches no locale below.
            for (String iso : Locale.getISOLanguages()) {
                if (new Locale(iso).getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(lang)) {
                    lang = iso;
                    break;
                }
            }
        }
        if (lang.equals(Locale.getDefault().getLanguage()))
            return true;
        if (code == null)
            return false;
        // Compares the country code case-insensitively against the locales this device knows. For
        // example, "fr" with "CM" needs a fr_CM locale.
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getLanguage().equals(lang) && l.getCountry().equalsIgnoreCase(code))
                return true;
        }
        return false;
    }

    public static String getCountryNameFromCode(Context context, String code) {
        if (code == null || code.equals(""))
            return null;
        // The name is in the device language. An empty display name falls back to the code itself.
        String name = new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry();
        return (name == null || name.equals("")) ? code : name;
    }

    // ---- dates

    /**
     * True when the last update is unknown or older than the update interval.
     */
    public static boolean shouldUpdateChannel(Date lastUpdate) {
        if (lastUpdate == null)
            return true;
        // With the clock set back, the difference is negative and no update happens.
        return System.currentTimeMillis() - lastUpdate.getTime() > CHANNEL_UPDATE_INTERVAL;
    }

    /**
     * An RSS/Atom date as a short relative time ("5 H"); text that cannot be parsed comes back
     * unchanged.
     */
    public static String formatDate(String pubdate) {
        Date date = DateParser.parseDate(pubdate);
        if (date == null)
            return pubdate;
        Locale locale = Locale.getDefault();
        // A new PrettyTime on each call. The custom formats replace those five units only; other
        // units keep PrettyTime's own wording.
        PrettyTime p = new PrettyTime(locale);
        p.registerUnit(p.getUnit(Minute.class), new CustomMinuteTimeFormat(locale));
        p.registerUnit(p.getUnit(Hour.class), new CustomHourTimeFormat(locale));
        p.registerUnit(p.getUnit(Week.class), new CustomWeekTimeFormat(locale));
        p.registerUnit(p.getUnit(Month.class), new CustomMonthTimeFormat(locale));
        p.registerUnit(p.getUnit(Year.class), new CustomYearTimeFormat(locale));
        return p.format(date);
    }

    // ---- urls

    /**
     * The host of a URL ("www.site.com"), or null.
     */
    public static String getNameFromUrl(String url) {
        if (url == null)
            return null;
        try {
            return new URI(url.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The default favicon address of the site of a URL, used as the key of the favicon cache.
     */
    public static String getFaviconUrl(String url) {
        if (url == null)
            return null;
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null)
                return null;
            // A protocol-relative "//cdn.site.com/x.png" has no scheme and gets http.
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            return scheme + "://" + uri.getHost() + "/favicon.ico";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The favicon found earlier for the site of a URL, else its default address, else "".
     */
    public static String getCachedFaviconUrl(String url) {
        String key = getFaviconUrl(url);
        if (key == null)
            return "";
        // The cached address may differ from /favicon.ico. The default address is only the lookup
        // key.
        String cached = ImageLoader.getFavIconUrlFromCache(key);
        return cached != null ? cached : key;
    }

    /**
     * The lower-cased extension of the file a URL or path names, without its query; null if none.
     */
    public static String getExtension(String url) {
        String file = getFileFromImgUrl(url);
        if (file == null)
            return null;
        int dot = file.lastIndexOf('.');
        // No dot or a trailing dot gives null. "a.tar.gz" gives "gz".
        if (dot < 0 || dot == file.length() - 1)
            return null;
        return file.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The file name ending an image URL ("cat-show.jpg"), without query or fragment; null if none.
     */
    public static String getFileFromImgUrl(String url) {
        if (url == null)
            return null;
        String path = url;
        // The query is cut before the fragment, so "a/b.jpg?x=1#f" gives "b.jpg". A path ending in
        // "/" gives null.
        int cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);
        String file = path.substring(path.lastIndexOf('/') + 1);
        return file.equals("") ? null : file;
    }

    /**
     * Removes the resizing and tracking query image hosts add after an image file name
     * ("a.jpg?w=150&resize=..."), so the full picture is asked for and hashed once.
     */
    public static String removeBMIShit(String url) {
        if (url == null)
            return null;
        int q = url.indexOf('?');
        // Only a path ending in an image extension loses its query: "a.jpg?w=150" becomes "a.jpg",
        // but "img.php?id=3" is kept. q > 0 leaves a URL starting with '?' unchanged.
        if (q > 0 && url.substring(0, q).matches("(?i).*\\.(png|jpe?g|gif|webp)$"))
            return url.substring(0, q);
        return url;
    }

    /**
     * True when the image URL contains one of the blacklisted parts.
     */
    public static boolean inImageBlackList(Set<String> blackList, String url) {
        if (blackList == null || url == null)
            return false;
        for (String part : blackList) {
            // An empty part would match every URL, so it is skipped.
            if (part != null && !part.equals("") && url.contains(part))
                return true;
        }
        return false;
    }

    // ---- dialogs and toasts

    public static void showInfo(final Context context, final String message) {
        if (context == null)
            return;
        // Posted to the main looper so background threads and services can call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showInfo(Context context, int resId) {
        if (context == null)
            return;
        showInfo(context, context.getString(resId));
    }

    public static void showProgessDialog(Context context, String message, boolean cancelable) {
        showProgessDialog(context, "", message, cancelable);
    }

    /**
     * Shows the one progress dialog of the app, replacing one still open.
     */
    public static void showProgessDialog(Context context, String title, String message, boolean cancelable) {
        // Hiding first ensures a second call never leaves the earlier dialog open with no
        // reference to dismiss it.
        hideProgessDialog();
        try {
            sProgressDialog = ProgressDialog.show(context, title, message, true, cancelable);
        } catch (Exception e) {
            sProgressDialog = null;
        }
    }

    public static void hideProgessDialog() {
        if (sProgressDialog != null) {
            try {
                // Dismiss can fail once the window is gone. The reference is cleared either way.
                sProgressDialog.dismiss();
            } catch (Exception e) {
            }
            sProgressDialog = null;
        }
    }

    public static void share(Context context, String subject, String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sharingIntent, context.getString(R.string.share_via));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // ---- notifications

    /**
     * Posts a new article of a feed; tapping it opens the article in FeedViewActivity.
     */
    public static void sendStatusBarNotification(Context context, String code, String country_name,
                                                 String category, String name, int pos,
                                                 HashMap<String, String> entry, Bitmap bmp) {
        Intent intent = new Intent(context, FeedViewActivity.class);
        // Entry keys go in first, so the fixed extras below overwrite an entry key of the same
        // name.
        for (String key : entry.keySet()) {
            intent.putExtra(key, entry.get(key));
        }
        intent.putExtra("code", code);
        intent.putExtra("country_name", country_name);
        intent.putExtra("category", category);
        intent.putExtra("name", name);
        intent.putExtra("position", pos);
        intent.putExtra("DieOnDestroy", true);
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again only updates its name. The importance set the
            // first time stays.
            nm.createNotificationChannel(new NotificationChannel(FEED_NOTIFICATION_CHANNEL,
                    category != null ? category : name, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, FEED_NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        String title = entry.get("title") != null ? entry.get("title") : "";
        String text = name != null ? name : "";
        // Html.fromHtml turns entities and markup in feed titles into plain text.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(Html.fromHtml(title))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (bmp != null) {
            builder.setLargeIcon(bmp);
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bmp)
                    .setBigContentTitle(Html.fromHtml(title)).setSummaryText(text));
        }
        Settings settings = Settings.getInstance(context);
        if (settings.isNewsNotificationBeep())
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (settings.isNewsNotificationVibrate())
            builder.setVibrate(new long[]{500, 1000});
        // The id comes from code plus category, so a newer article of the same country and
        // category replaces the earlier notification.
        nm.notify(FEED_NOTIFICATION_CHANNEL, (code + category).hashCode(), builder.build());
    }

    // ---- services

    /**
     * Schedules FeedUpdateService every rate minutes (the rate saved in the settings), replacing
     * the previous schedule; a rate of 0 or less only cancels it.
     */
    public static void startFeedUpdateService(Context context, long minutes) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and intent as the earlier call, so cancel finds the alarm set before.
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent(context, FeedUpdateService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        if (minutes <= 0)
            return;
        // For example, 15 minutes gives 900000 ms. The first run comes one interval after the
        // call, not at once. ELAPSED_REALTIME does not wake the device.
        long interval = minutes * 60 * 1000L;
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, pi);
    }

    private static PendingIntent getPurgeIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, PurgeService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs PurgeService once a day.
     */
    public static void startPurgeService(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact, with the first run a day after the call. Calling again replaces the schedule
        // because the PendingIntent is the same.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, getPurgeIntent(context));
    }

    public static void stopPurgeService(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPurgeIntent(context));
    }

    // ---- files, images and device

    /**
     * The app's own storage folder: on external storage when there is one, else internal.
     */
    public static File getStorageDir(Context context) {
        // Null when external storage is not mounted.
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return dir;
    }

    /**
     * Saves the bitmap as PNG in the storage folder and returns the file's path, null on failure.
     */
    public static String saveBitmap(Bitmap bmp, String filename, Context context) {
        File dir = getStorageDir(context);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, filename);
        try {
            // An existing file of the same name is overwritten. PNG is lossless, so the quality
            // 100 has no effect.
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes the files of the folder that are older than the given number of days.
     */
    public static void deleteOldImages(long days, File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // For example, 7 days is 604800000 ms before now. Subfolders and their contents are kept.
        long limit = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit)
                f.delete();
        }
    }

    /**
     * The file path of a content Uri, or the Uri's own path when the media store has none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null)
            return null;
        String path = null;
        Cursor cursor = null;
        try {
            // The DATA column may be missing for non-media providers. Failures fall through to the
            // Uri's own path.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path != null ? path : uri.getPath();
    }

    /**
     * The first account name of the device that is an email address, or null.
     */
    public static String getEmailAdress(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Accounts come in AccountManager order. Only names that look like email addresses
                // count.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                    return account.name;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Available memory in MB.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Bytes to MB by integer division, rounded down.
        return info.availMem / (1024 * 1024);
    }

    public static int dim2Px(Context context, int res) {
        return context.getResources().getDimensionPixelSize(res);
    }
}

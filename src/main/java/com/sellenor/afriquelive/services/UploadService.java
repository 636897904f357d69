/*
 * Runs a background queue that posts comments through FeedAgent and shows their progress in one
 * status-bar notification. Callers reach the running instance through getUploadService and hand
 * comment maps to enqueueComment. The CommentsLoader thread started from onCreate waits on the
 * shared list, uploads the head entry, and removes it only when the reply has a "RESP" key. The
 * worker and the progress listener post event codes through sendPrivateMessage to mHandler, which
 * redraws the notification on the main thread. mMediaFilename and mCurrentComment are written by
 * the worker and read by the handler.
 */
package com.sellenor.afriquelive.services;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.net.CountingFileRequestBody;
import com.sellenor.afriquelive.net.FeedAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * Service globale de mise en ligne de commentaires
 */

public class UploadService extends Service {
    private static final String LOG_TAG = UploadService.class.getName();
    /**
     * Set in onCreate and cleared in onDestroy, so getUploadService returns null before the
     * service exists or after it is destroyed.
     */
    private static UploadService _singleton = null;
    public static String NAMESPACE = "com.grassfieldsoft.hiphopandsoul";
    private static int MAX_PROGRESS = 100;
    /**
     * Used as the id of every notify call, so each new state replaces the previous notification
     * instead of adding another.
     */
    private final int EVENT_NOTIFICATION = 1000;
    private final int EVENT_CHECK_WORK = 2000;
    private final int EVENT_UPLOAD_STARTED = 3000;
    private final int EVENT_UPLOAD_FINISHED = 3001;
    private final int EVENT_UPLOAD_FAILED = 3002;
    private final int EVENT_UPLOAD_PROGRESS = 3003;
    private final int EVENT_WORKER_DONE = 3004;
    private final int EVENT_UPLOAD_ABORTED = 3005;
    /**
     * The head entry being uploaded; the worker peeks rather than polls, so a failed entry stays
     * queued for the next attempt.
     */
    private HashMap<String, String> mCurrentComment = null;
    /**
     * Both the queue and the monitor: enqueueComment calls notifyAll on it and the worker waits on
     * it when idle, aborted or offline.
     */
    private LinkedList<Map<String, String>> mCommentList = new LinkedList<Map<String, String>>();
    private FeedAgent mFeedAgent;
    /**
     * A Thread object can be started only once, so work() starts it at most once over the
     * service's life.
     */
    CommentsLoader commentUploaderThread = new CommentsLoader();
    /**
     * Built once and reused by every notification, so setters applied in one event carry over to
     * later ones unless reset.
     */
    private NotificationCompat.Builder mBuilder=null;
    public static UploadService getUploadService() {
        return _singleton;
    }

    /***
     * Nom du fichier du commentaire en cours de mise en ligne
     */
    private String mMediaFilename;


    private NotificationManager mNfMgr;

    @Override
    public void onCreate() {
        super.onCreate();
        _singleton = this;
        Log.d(LOG_TAG, "UploadService started.");
        mNfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mFeedAgent = new FeedAgent(this);
        // Starts the worker at creation so it is already waiting when the first comment arrives.
        work();
    }


    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel getNotificationChannel(String id,String name) {
        // Stays null below Android O, and any Exception or NoSuchMethodError is swallowed, so
        // callers must not rely on the returned channel.
        NotificationChannel mChannel=null;
        CharSequence channelName = name;
        try {
            NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               // Low importance with vibration, sound and lights off keeps the repeated progress
               // updates silent.
               mChannel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_LOW);
                mChannel.enableVibration(false);
                mChannel.setSound(null,null);
                mChannel.enableLights(false);
                notifManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
        } catch (NoSuchMethodError nsme) {
        }
        return mChannel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder exposes no methods; bound clients still reach the service through
        // getUploadService.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the service it is not recreated, and the in-memory queue
        // is lost with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        _singleton = null;
    }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    /**
     * Read and reset together by the worker after each attempt; when it was true, the queue is
     * cleared.
     */
    private AtomicBoolean mAbortUpload = new AtomicBoolean(false);

    /**
     * Time of the last progress notification; 0 until the first one, which makes the first
     * computed elapsed time huge.
     */
    long startTime;

    /**
     * Created with the no-arg constructor while the service is being instantiated on the main
     * thread, so messages from the worker are handled on the main thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message m) {

            switch (m.what) {

                case EVENT_UPLOAD_STARTED:
                    String text = getResources()
                            .getString(R.string.pending_notif)
                            .replace("%s", mMediaFilename);
                    mNfMgr.notify(EVENT_NOTIFICATION,getNotificationBuilder(text)
                            .setContentText(text).setContentInfo("")
                            .setProgress(0, 0, false).setOngoing(true)
                            .setSmallIcon(R.drawable.stat_sys_upload)
                            .build());
                    break;
                // The worker removes the entry before sending FINISHED, so an empty list here
                // means the last queued comment was handled.
                case EVENT_UPLOAD_FINISHED:
                case EVENT_WORKER_DONE:

                    if (mCommentList.size() == 0) {
                        Log.d(LOG_TAG, "Worker thread finished, all videos uploaded");
                        String text2 = getResources()
                                .getString(R.string.done_uploading_notif);
                        mNfMgr.notify(EVENT_NOTIFICATION, getNotificationBuilder(text2)
                                .setContentText(text2).setProgress(0, 0, false).setOngoing(false)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.stat_notify_upload_done).build());

                    }

                    break;
                // When the reply lacked "RESP" the entry is still queued and will be retried after
                // the worker's 20-second pause.
                case EVENT_UPLOAD_FAILED:
                    String text2 = getResources().getString(R.string.failed_uploading_notif);
                    mNfMgr.notify(EVENT_NOTIFICATION,getNotificationBuilder(text2).setContentText(text2)
                            .setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
                            .setSmallIcon(R.drawable.stat_notify_upload).build());
                    break;
                case EVENT_UPLOAD_ABORTED:
                 text2 = getResources().getString(R.string.canceled_on_network_loss_notif);
                    mNfMgr.notify(EVENT_NOTIFICATION, getNotificationBuilder(text2).setContentText(text2)
                            .setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
                            .setSmallIcon(R.drawable.stat_notify_upload).build());
                    break;
                case EVENT_UPLOAD_PROGRESS:
                    updateProgress(m.arg1);
                    break;

                // Restarts the worker through work(), which does nothing once the thread has left
                // the NEW state.
                case 10005050:
                    UploadService.this.work();

                    break;


            }
        }
    };
    long elapsedTime=0;

    /**
     * Throttles redraws: each call below the 900 ms threshold only refreshes elapsedTime, and the
     * first call after it is exceeded posts the update. Example: after an update at T, calls at
     * T+400 and T+1000 set elapsedTime to 400 and 1000, and the next call redraws.
     */
    private void updateProgress(final int newValue) {

           if (elapsedTime>900) {
                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           if (mMediaFilename != null) { // Utile dans le cas où la notif vient encore d'un autre worker thread

                               String text = getResources()
                                       .getString(R.string.pending_notif)
                                       .replace("%s", mMediaFilename);

                               mNfMgr.notify(
                                       EVENT_NOTIFICATION,
                                       getNotificationBuilder(text)
                                               .setContentText(text)
                                               .setProgress(MAX_PROGRESS, newValue, false).build());

                               // Resetting both values restarts the throttle window from this
                               // redraw.
                               startTime = System.currentTimeMillis();
                               elapsedTime=0;
                           }
                       }
                   });
               Log.d("Andrognito",newValue+" Progress");
           }else{
               elapsedTime=new Date().getTime()-startTime;
           }
    }

    /**
     * obtainMessage takes a pooled Message already targeted at mHandler, so sendToTarget delivers
     * it there.
     */
    protected android.os.Message getMessage(int call) {
        final android.os.Message msg = mHandler.obtainMessage(call, null);
        return msg;
    }

    /**
     * arg1 carries the upload percentage for EVENT_UPLOAD_PROGRESS; every other event passes 0.
     */
    public void sendPrivateMessage(int msg_id, int arg1, int arg2) {
        final android.os.Message m = getMessage(msg_id);
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.sendToTarget();
    }
    /**
     * Callers pass the notification text as channel_id, so each distinct text registers its own
     * channel.
     */
    private NotificationCompat.Builder getNotificationBuilder(String channel_id){
        getNotificationChannel(channel_id,"Uplaod");
        // The channel id is applied only when the builder is first created, so later notifications
        // keep the first call's channel.
        if (mBuilder==null) {
            mBuilder=new NotificationCompat.Builder(this);
            Intent intent = new Intent(this, FragmentsController.class);
            // Tapping the notification opens FragmentsController.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            mBuilder.setAutoCancel(false)
                    .setContentTitle(getResources()
                            .getString(R.string.upload_title)).setOngoing(true)
                    .setSmallIcon(R.drawable.stat_sys_upload)
                    .setGroup(UploadService.NAMESPACE)
                    .setContentIntent(pIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(channel_id);
            }
        }
        return mBuilder;
    }
    /***
     * Lance opportunistement le worker s'il n'est pas déjà en cours
     */
    private void work() {

        if (commentUploaderThread.getState() == Thread.State.NEW) {
            commentUploaderThread.start();
        }
    }

    /***
     * Ajoute un commentaire dans la queue et lance les uploads
     */

    public synchronized HashMap<String, Object> enqueueComment(
            HashMap<String, String> client_req) {
        HashMap<String, Object> resp = null;
        // A null or empty request is not queued and the caller gets null instead of the pending
        // response.
        if (client_req != null && !client_req.isEmpty()) {
            synchronized (mCommentList) {
                mCommentList.add(client_req);
                // Wakes the worker whether it is waiting on an empty queue, after an abort or
                // after losing the network.
                mCommentList.notifyAll();
                work();
            }

            resp = new HashMap<String, Object>();
            resp.put("RESP", "OK_PENDING");
        }
        return resp;
    }

    private boolean isInternetAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwinfo = mgr.getActiveNetworkInfo();
        // Reports false when there is no active network at all.
        return (nwinfo != null && nwinfo.isConnected());
    }

    class CommentsLoader extends Thread {


        public void run() {

            try {
                while (true) {

                    synchronized (mCommentList) {
                        // A single check rather than a loop; the size test below skips the pass if
                        // the worker wakes with nothing queued.
                        if (mCommentList.size() == 0) {
                            mCommentList.wait();
                        }
                    }

                    if (mCommentList.size() != 0) {

                        synchronized (mCommentList) {

                            // Peek leaves the entry in place until the reply is known, so a failed
                            // upload can be retried.
                            mCurrentComment = (HashMap<String, String>) mCommentList.peek();
                            mMediaFilename = mCurrentComment
                                    .get("media_filename");
                            String filename=mMediaFilename;
                            // An entry without media_filename breaks out of the loop, which ends
                            // run and the worker thread.
                            if (mMediaFilename==null){
                                break;
                            }else{
                                mMediaFilename.split("/");
                                mMediaFilename=filename;
                            }
                        }


                        sendPrivateMessage(EVENT_UPLOAD_STARTED, 0, 0);

                        HashMap<String, Object> ret;
                        ret = mFeedAgent.postComment(
                                mCurrentComment, mCommentProgresslistener);

                        // The entry is removed only when the reply has "RESP"; a null reply or one
                        // without it sends FAILED and sleeps 20 seconds before the same head entry
                        // is tried again.
                        if (ret != null && ret.containsKey("RESP")) {
                            // notify room
                            if (mCurrentComment.containsKey("article")) {
                                String room = mCurrentComment.get("article");
                                // PlayerActivity is told only while it is not paused;
                                // CommentsActivity and FeedViewActivity whenever an instance
                                // exists.
                                if (PlayerActivity.getInstance() != null && !PlayerActivity.getInstance().isPaused()) {
                                    Bundle b = new Bundle();
                                    b.putString("ROOM", room);
                                    PlayerActivity.getInstance().notifyRoom(mCurrentComment.get("article"), b);
                                }
                                if (CommentsActivity.getInstance() != null) {
                                    Bundle b = new Bundle();
                                    b.putString("ROOM", room);
                                    CommentsActivity.getInstance().notifyRoom(mCurrentComment.get("article"), b);
                                }
                                if (FeedViewActivity.getInstance() != null) {
                                    Bundle b = new Bundle();
                                    b.putString("ROOM", room);
                                    FeedViewActivity.getInstance().notifyRoom(mCurrentComment.get("article"), b);
                                }
                            }
                            synchronized (mCommentList) {
                                mCommentList.remove();
                            }
                            String rsp = (String) ret.get("RESP");
                            // Any "RESP" other than "OK" counts as failure, but the entry is
                            // already removed, so it is not retried.
                            if (rsp != null && rsp.equals("OK")) {
                                sendPrivateMessage(EVENT_UPLOAD_FINISHED, 0,
                                        0);
                            } else {
                                sendPrivateMessage(EVENT_UPLOAD_FAILED, 0,
                                        0);
                            }
                        } else {
                            sendPrivateMessage(EVENT_UPLOAD_FAILED, 0, 0);
                            Thread.sleep(20000);
                        }
                        if (mAbortUpload.getAndSet(false)) {
                            // Un abort a été demandé, on attend
                            // gentillement
                            synchronized (mCommentList) {
                                mCommentList.clear();
                                // After clearing the queue the worker blocks until the next
                                // enqueueComment, and only then posts the aborted notification.
                                mCommentList.wait();
                                sendPrivateMessage(
                                        EVENT_UPLOAD_ABORTED, 0, 0);
                            }
                        }


                        // On doit savoir si on a du réseau au cas où une erreur
                        // est survenue.
                        if (!UploadService.this.isInternetAvailable()) {
                            // Offline, the worker blocks until the next enqueueComment instead of
                            // retrying in a busy loop.
                            synchronized (mCommentList) {
                                mCommentList.wait();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }
    /**
     * Forwards each progress value reported during postComment as arg1 of EVENT_UPLOAD_PROGRESS,
     * so the handler throttles and draws it.
     */
    CountingFileRequestBody.ProgressListener mCommentProgresslistener = new CountingFileRequestBody.ProgressListener() {

        @Override
        public void transferred(int progress) {
            UploadService.this.sendPrivateMessage(EVENT_UPLOAD_PROGRESS,

                    progress, 0);
        }
    };
}

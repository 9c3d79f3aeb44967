/*
 * Runs as a started service that handles share requests one at a time on a background thread,
 * uploading an exported video to YouTube and optionally posting the resulting link to VK or
 * Facebook. Each request intent is queued to a worker Looper. onHandleIntent clears the work
 * directory, holds a foreground notification, and then either just notifies about the local file
 * or calls doUpload. doUpload blocks on a resumable upload. On success it records the watch URL in
 * the ShareData and posts the follow-up step to the main thread; caught API and I/O failures
 * become notifications posted there too.
 */
package com.lansatro.rigid.share.yt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKWallPostResult;
import com.lansatro.director.R;
import com.lansatro.rigid.VideoPlayerActivity;
import com.lansatro.rigid.export.FramesGeneratorService;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

/**
 * Started-only service; all state it shares between the worker and main threads lives in
 * mShareData and in the ShareData object built per request.
 */
public class YtShareService extends Service {

    public static final String TAG = "YtShareService";

    /**
     * Target of the notification shown when the upload is rejected because the account has no
     * channel.
     */
    public static final Uri CREATE_CHANNEL_URI = Uri.parse("https://accounts.google.com/Logout?" +
        "continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3D" +
        "http%253A%252F%252Fm.youtube.com%252Fcreate_channel");

    /**
     * Joined with the returned video id to form the shared link, so an id of "abc123" yields a URL
     * ending in "?v=abc123".
     */
    private static final String PREFIX = "https://www.youtube.com/watch?v=";

    /**
     * A multiplier, not a byte count: the uploader's chunk size is this times
     * MediaHttpUploader.MINIMUM_CHUNK_SIZE, so 4 × 256 KiB = 1 MiB per request.
     */
    public static final int CHUNK_SIZE = 4;

    /**
     * Keys read from the "share_data" bundle extra; the token is an OAuth access token handed
     * straight to the YouTube client.
     */
    public static final String SHARE_YT_AUTH_TOKEN = "com.lansatro.rigid.share.yt.token";
    public static final String SHARE_TITLE = "com.lansatro.rigid.share.yt.title";
    public static final String SHARE_DESCRIPTION = "com.lansatro.rigid.share.yt.description";
    /**
     * Plain intent extras, read from the intent itself rather than from the share bundle.
     */
    public static final String EXTRA_FILE_PATH = "com.lansatro.rigid.share.yt.filepath";
    public static final String EXTRA_WORK_DIR = "com.lansatro.rigid.share.yt.workdir";
    /**
     * Selects the path: "sdcard" only notifies about the local file, while "youtube", "vkontakte"
     * and "facebook" all upload first and differ only in the follow-up step.
     */
    public static final String SHARE_DESTINATION = "com.lansatro.rigid.share.yt.destination";
    /** System property with the YouTube Data API root URL; unset, the library's own is used. */
    public static final String ROOT_URL_PROPERTY = "com.lansatro.rigid.share.yt.root_url";

    /**
     * Both are bound to the worker HandlerThread created in onCreate; mLooper is kept so onDestroy
     * can stop that thread.
     */
    private Handler mHandler;
    private Looper mLooper;
    /**
     * Share bundle of the request being handled, replaced at the start of each onHandleIntent;
     * socialShareFb reads its title and description from here.
     */
    private Bundle mShareData = new Bundle();

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A single worker thread serialises requests, so a second intent waits in the queue until
        // the previous upload has finished.
        final HandlerThread workerThread = new HandlerThread(TAG);
        workerThread.start();
        // Created on the main thread, where onCreate runs, so runnables posted to it run there,
        // including every notification and social-network step.
        final Handler mainHandler = new Handler();

        mLooper = workerThread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj, mainHandler);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Hands the intent to the worker so onStartCommand returns at once. START_NOT_STICKY means
        // a request lost when the process is killed is not redelivered.
        final Message msg = mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the worker looper; messages still queued behind the current one are dropped.
        mLooper.quit();
    }

    /**
     * Precondition: the intent carries a "share_data" bundle, otherwise the getString call below
     * fails on null.
     */
    private void onHandleIntent(Intent intent, Handler mainHandler) {
        mShareData = intent.getBundleExtra("share_data");
        final String filepath = intent.getStringExtra(EXTRA_FILE_PATH);
        final String workDir = intent.getStringExtra(EXTRA_WORK_DIR);
        
        final String destination = mShareData.getString(SHARE_DESTINATION);
        Analytics.event("share", "share_service", destination);

        Log.d(TAG, "Sharing file " + filepath);

        // The signup and success notifications use 100501, so stopForeground(true) in the finally
        // block does not remove them whichever runs first.
        startForeground(FramesGeneratorService.ONGOING_NOTIF_ID, new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon_gray_small)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.video_uploading))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
            .build());

        try {
            // The work directory is emptied and removed before anything else, even on the paths
            // that return early. delete() only succeeds once the directory is empty, and its
            // result is ignored.
            final File work = new File(workDir);
            if(work.exists() && work.isDirectory()) {
                try {
                    FileUtils.cleanDirectory(work);
                }catch (IOException e) {
                    Log.e(TAG, "Failed to clean work directory.", e);
                }catch (IllegalArgumentException e) {
                    Log.e(TAG, "Failed to clean work directory.", e);
                }
                work.delete();
            }
            final File src = new File(filepath);
            // A missing source file ends the request silently: no notification is posted, though
            // the finally block still drops the foreground state.
            if(!src.exists()) {
                return;
            }
            // Saving to storage needs no network, so the user is just told the video is ready and
            // the file is kept.
            if("sdcard".equals(destination)) {
                showLocalFileNotification(getString(R.string.video_ready), src);
                return;
            }

            final String token = mShareData.getString(SHARE_YT_AUTH_TOKEN);
            final String title = mShareData.getString(SHARE_TITLE);
            final String descr = mShareData.getString(SHARE_DESCRIPTION);

            // doUpload catches its own failures and reports them by notification. The source file
            // is deleted only after a successful upload: the error notification points at it.
            final ShareData data = new ShareData(destination, title, descr, src, token);
            doUpload(mainHandler, data);
            // doUpload sets url on this same worker thread before posting any runnable, so the
            // value is already known here; it stays null after every caught failure.
            if (data.url != null) {
                src.delete();
            }
        }finally {
            // Runs on every exit path, including the early returns above.
            stopForeground(true);
        }
    }

    private void doUpload(final Handler mainHandler, final ShareData data) {
        Log.d(TAG, "Uploading " + data.src.getAbsolutePath());

        try {
            // Built per upload from the token in the request; no client or credential is kept
            // between requests.
            final GoogleCredential cred = new GoogleCredential().setAccessToken(data.ytToken);
            final YouTube youtube = new YouTube.Builder(new NetHttpTransport(),
                new JacksonFactory(), cred)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(getPackageName())
                .build();
            // Published as public with the given title and description; the part string asks the
            // API to return snippet, statistics and status of the inserted video.
            final Video video = new Video();
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus("public");
            video.setStatus(status);
            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(data.title);
            snippet.setDescription(data.descr);
            video.setSnippet(snippet);

            InputStreamContent mediaContent = new InputStreamContent(
                "video/*", new FileInputStream(data.src));
            YouTube.Videos.Insert videoInsert = youtube.videos()
                .insert("snippet,statistics,status", video, mediaContent);

            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Disabling direct upload selects the resumable protocol, which sends the file in
            // chunks of the size set below instead of in one request.
            uploader.setDirectUploadEnabled(false);
            uploader.setDisableGZipContent(true);
            // Four times the library minimum.
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE * CHUNK_SIZE);

            // Only logs state changes; the ongoing notification shows no progress.
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                    Log.d(TAG, "State=" + mediaHttpUploader.getUploadState());
                }
            });

            Log.d(TAG, "Inserting video...");

            // Blocks the worker thread until the whole file is uploaded or an exception is thrown.
            final Video res = videoInsert.execute();
            Log.d(TAG, "Upload finished, video id " + res.getId());

            data.url = PREFIX + res.getId();

            // Follow-up work runs on the main thread. A destination other than the three named
            // ones gets no notification, yet url is already set, so the source file is still
            // deleted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if("youtube".equals(data.destination)) {
                        Analytics.event("share", "share_service", "youtube_success");
                        showSuccessNotification(data.title, data.url);
                    }else if ("vkontakte".equals(data.destination)) {
                        socialShareVk(data);
                    }else if ("facebook".equals(data.destination)) {
                        socialShareFb(data);
                    }
                }
            });

        } catch (GooglePlayServicesAvailabilityIOException e) {
            // Caught before UserRecoverableAuthIOException, which it extends; swapping the two
            // clauses would not compile.
            Log.e(TAG, "Error sharing video", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(getString(R.string.gms_unavailable), data);
                }
            });

        }catch (UserRecoverableAuthIOException e) {
            // The user is told YouTube authorisation failed; the exception's recovery intent is
            // not used here.
            Log.e(TAG, "Error sharing video", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(getString(R.string.yt_auth_error), data);
                }
            });

        }catch (GoogleJsonResponseException e) {
            // Stays true unless an error entry carries the signup reason; in that case only the
            // signup notification is shown and the token is not cleared.
            boolean generic = true;
            // A "youtubeSignupRequired" reason means the account has no channel. It gets its own
            // notification instead of the generic error. An error body that is not JSON has no
            // details.
            for (GoogleJsonError.ErrorInfo ei : e.getDetails() == null || e.getDetails().getErrors() == null
                    ? Collections.<GoogleJsonError.ErrorInfo>emptyList() : e.getDetails().getErrors()) {
                if("youtubeSignupRequired".equals(ei.getReason())) {
                    generic = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showYtSignupNotification();
                        }
                    });
                    break;
                }
            }
            if(generic) {
                // A 401 means the access token was rejected. Clearing it from the Google auth
                // cache makes the next token request fetch a fresh one, and
                // GoogleAuthUtil.clearToken must not run on the main thread, which holds here
                // because this is still the worker.
                if(e.getStatusCode() == 401) {
                    clearToken(data.ytToken);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorNotification(getString(R.string.connection_failure), data);
                    }
                });
                Log.e(TAG, "Error sharing video", e);
            }
        } catch (IOException e) {
            // Any other I/O failure, such as a network loss mid-upload, gets the generic
            // connection message. This clause must stay last because the ones above are its
            // subclasses.
            Log.e(TAG, "Error sharing video", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(getString(R.string.connection_failure), data);
                }
            });
        }
    }

    /**
     * Posted under id 100501, so it replaces an earlier success or signup notification rather than
     * stacking beside it.
     */
    private void showYtSignupNotification() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, CREATE_CHANNEL_URI);
        final NotificationManager nm = (NotificationManager) getSystemService(
            Service.NOTIFICATION_SERVICE);
        // A random request code keeps this PendingIntent distinct from earlier ones, since with
        // flags 0 an equal intent and request code would return the existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
            new Random().nextInt(), intent, 0);
        nm.notify(100501, new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon_gray_small)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.no_channel))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
            .build());
    }

    /**
     * Prefixes the reason with the upload-error text, giving "<upload_error>: Cannot connect to
     * VK" for example. It reuses the local-file notification, so tapping it plays the file that
     * was not shared.
     */
    private void showErrorNotification(String error, ShareData data) {
        final String message = getString(R.string.upload_error) + ": " + error;
        showLocalFileNotification(message, data.src);
    }

    /**
     * Shares id 100501 with the signup notification. Tapping it opens link with whatever handles
     * ACTION_VIEW, and title is formatted into the upload_finished string.
     */
    private void showSuccessNotification(String title, String link) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        final NotificationManager nm = (NotificationManager) getSystemService(
            Service.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
            new Random().nextInt(), intent, 0);
        nm.notify(100501, new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon_gray_small)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.upload_finished, title))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
            .build());
    }

    /**
     * Always posted under NOTIF_COMPLETED, so a newer local-file or error notification replaces
     * the previous one.
     */
    private void showLocalFileNotification(String message, File src) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context
            .NOTIFICATION_SERVICE);

        final Intent notificationIntent = new Intent(this, VideoPlayerActivity.class);

        // The player receives the absolute path and is asked to show its controller.
        notificationIntent.putExtra("play_video", src.getAbsolutePath());
        notificationIntent.putExtra("controller", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
            new Random().nextInt(), notificationIntent, 0);

        Notification mNotification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon_gray_small)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
            .build();

        mNotificationManager.notify(FramesGeneratorService.NOTIF_COMPLETED, mNotification);
    }

    /**
     * Needs an already opened active Facebook session; without one it only logs, and the user gets
     * no notification.
     */
    private void socialShareFb(final ShareData data) {
        Session session = Session.getActiveSession();
        boolean valid = session != null && session.isOpened();
        if(!valid) {
            Log.e(TAG, "session invalid");
            return;
        }

        // Prepared now but run only after the status update succeeds, to get the user id for the
        // profile link in the success notification.
        final Request userInfoRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override public void onCompleted(GraphUser user, Response response) {
                // The result is ignored if the active session changed while the request was in
                // flight.
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        final String link = "http://facebook.com/" + user.getId();
                        Analytics.event("share", "share_service", "fb_success");
                        showSuccessNotification(data.title, link);
                    }
                    else {
                        showErrorNotification("Cannot connect to Facebook", data);
                    }
                }
            }
        });

        // The text comes from mShareData, not data: title "Trip" and description "Fun" give "Trip.
        // Fun", while an empty title gives just "Fun".
        final String title = mShareData.getString(SHARE_TITLE);
        final String descr = mShareData.getString(SHARE_DESCRIPTION);
        String message = (!TextUtils.isEmpty(title) ? title + ". " : "") + descr;

        final Request sreq = Request.newStatusUpdateRequest(Session.getActiveSession(), message, null, null, new Request.Callback() {
            @Override public void onCompleted(Response response) {
                if (response.getError() == null) {
                    userInfoRequest.executeAsync();
                    Log.e(TAG, "SUCCESS UPLOAD FB");
                }else {
                    showErrorNotification("Cannot connect to Facebook", data);
                    Log.e(TAG, "FAIL UPLOAD FB");
                }
            }
        });

        // The link, description and name go into the request's own parameter bundle before it
        // executes, so they travel with the status update.
        Bundle postParams = sreq.getParameters();
        postParams.putString("link", data.url);
        postParams.putString("description", data.descr);
        postParams.putString("name", data.title);

        sreq.executeAsync();
    }

    private void socialShareVk(final ShareData data) {
        // Every listener callback is empty, so nothing reacts to token or captcha events; only the
        // result of wakeUpSession decides below.
        VKSdk.initialize(new VKSdkListener() {
            @Override
            public void onCaptchaError(VKError captchaError) {

            }

            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {

            }

            @Override
            public void onAccessDenied(VKError authorizationError) {

            }

            @Override
            public void onReceiveNewToken(VKAccessToken newToken) {

            }

            @Override
            public void onAcceptUserToken(VKAccessToken token) {

            }

            @Override
            public void onRenewAccessToken(VKAccessToken token) {

            }
        }, "VK_APP_ID");

        // True when a stored VK session could be restored. No interactive login happens here, so
        // without one the share ends in an error notification.
        if(VKSdk.wakeUpSession()) {
            Log.d(TAG, "got vk token");
            doPostVk(data);
        }else {
            showErrorNotification("VK authorization problem", data);
        }
    }

    /**
     * Posts the link as an attachment on the user's own wall, with the description as the message
     * text.
     */
    private void doPostVk(final ShareData data) {
        VKApiLink link = new VKApiLink();
        link.title = data.title;
        link.url = data.url;
        VKAttachments att = new VKAttachments();
        att.add(link);
        // owner_id is the numeric user id of the restored token; parseLong throws if it is not a
        // number.
        final Long userId = Long.parseLong(VKSdk.getAccessToken().userId);
        VKRequest postReq =
            VKApi.wall().post(VKParameters.from("owner_id", userId, "message", data.descr, "attachments", att));
        postReq.setModelClass(VKWallPostResult.class);
        postReq.executeWithListener(new VKRequest.VKRequestListener() {
            public void onComplete(VKResponse response) {
                // The notification opens the VK home page, not the created post, and the response
                // body is not read.
                showSuccessNotification(data.title, "https://vk.com");
                Analytics.event("share", "share_service", "vk_success");
                Log.e(TAG, "SUCCESS VK");
            }

            public void onError(VKError error) {
                showErrorNotification("Cannot connect to VK", data);
                Analytics.event("share", "share_service", "vk_error");
                Log.e(TAG, "FAIL VK");
            }
        });
    }

    /**
     * Removes the rejected token from the Google auth cache. Failures are only logged, since the
     * user is already told about the upload error.
     */
    private void clearToken(String token) {
        try {
            GoogleAuthUtil.clearToken(this, token);
        }catch (GoogleAuthException e) {
            Log.e(TAG, "Failed to clean token after authentication failure.", e);
        }catch (IOException e) {
            Log.e(TAG, "Failed to clean token after authentication failure.", e);
        }
    }

    /**
     * Per-request values carried from onHandleIntent into doUpload and the main-thread follow-ups.
     * Every field but url is fixed at construction.
     */
    private static class ShareData {
        public final File src;
        public final String destination;
        public final String title;
        public final String descr;
        /**
         * Null until the YouTube upload succeeds, then the watch URL. It is read by the posted
         * runnables and by onHandleIntent to decide whether to delete src.
         */
        public String url;
        public final String ytToken;

        private ShareData(String destination, String title, String descr, File src, String ytToken) {
            this.destination = destination;
            this.title = title;
            this.descr = descr;
            this.src = src;
            this.ytToken = ytToken;
        }
    }
}

/*
 * Runs YtShareService against a local YouTubeServer and checks each outcome: the upload, the
 * follow-up post, and the notification. setUp writes a seeded random video and points the service
 * at the server through a system property. share starts the service with the share extras and
 * waits until it leaves the foreground. It then returns the success notification, id 100501. The
 * Facebook and VK tests open a session first and count the SDK's recorded posts before and after.
 * The failure test takes the server down, and then answers with an HTML 503 page.
 */
package com.lansatro.rigid.share.yt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.google.api.services.youtube.standin.YouTubeServer;
import com.sun.net.httpserver.HttpServer;
import com.lansatro.rigid.RigidApp;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKAttachments;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class YtShareServiceTest {

    private Application mApp;
    /**
     * Records each upload by id, with its bytes, metadata and done flag.
     */
    private YouTubeServer mServer;
    private File mVideo;
    /**
     * The exact bytes written to the video file, compared with what the server received.
     */
    private byte[] mBytes;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = YouTubeServer.start();
        // The service reads this property for the root URL of its API calls.
        System.setProperty(YtShareService.ROOT_URL_PROPERTY, mServer.rootUrl());
        // bigger than one upload chunk, so the upload resumes
        mBytes = new byte[5 * 1024 * 1024 + 123];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(mBytes);
        mVideo = new File(RigidApp.VIDEO_UTIL, "share.mp4");
        try (FileOutputStream out = new FileOutputStream(mVideo)) {
            out.write(mBytes);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(YtShareService.ROOT_URL_PROPERTY);
        // The failure test stops this server itself before tearDown runs.
        mServer.stop();
        // the Facebook session is static; other tests start logged out
        Session.setActiveSession(null);
    }

    /** What FramesGeneratorService's pending intent starts once ffmpeg is done. */
    private Notification share(String destination) throws Exception {
        Bundle data = new Bundle();
        data.putString(YtShareService.SHARE_DESTINATION, destination);
        data.putString(YtShareService.SHARE_YT_AUTH_TOKEN, "token-of-the-user");
        data.putString(YtShareService.SHARE_TITLE, "Knight");
        data.putString(YtShareService.SHARE_DESCRIPTION, "He walks");
        // The extras mirror what the service reads: the file path, the work dir, and a
        // "share_data" bundle with the destination, token, title and description.
        Intent i = new Intent(mApp, YtShareService.class);
        i.putExtra(YtShareService.EXTRA_FILE_PATH, mVideo.getAbsolutePath());
        i.putExtra(YtShareService.EXTRA_WORK_DIR, new File(RigidApp.VIDEO_UTIL, "frames").getAbsolutePath());
        i.putExtra("share_data", data);

        // The service is created and then started with flags 0 and start id 1.
        ServiceController<YtShareService> c = Robolectric.buildService(YtShareService.class, i).create().startCommand(0, 1);
        // the upload runs on the service's worker, the main thread goes on meanwhile; the end of
        // the upload drops the foreground state
        for (int n = 0; n < 600 && !shadowOf(c.get()).isForegroundStopped(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the service never left the foreground within the wait.
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        // The extra idles run anything the end of the upload posted before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // 100501 is the success notification; failures use 100502.
        return shadowOf(nm).getNotification(100501);
    }

    private YouTubeServer.Upload onlyUpload() {
        Map<String, YouTubeServer.Upload> ups = mServer.uploads();
        // Exactly one upload must exist. It must have finished with the same bytes and carry the
        // title and public privacy in its metadata.
        assertEquals(1, ups.size());
        YouTubeServer.Upload up = ups.values().iterator().next();
        assertTrue(up.done);
        assertArrayEquals(mBytes, up.bytes.toByteArray());
        assertTrue(up.metadata.contains("\"title\":\"Knight\""));
        assertTrue(up.metadata.contains("\"privacyStatus\":\"public\""));
        return up;
    }

    @Test
    public void youtubeUploadKeepsTheVideoAndLinksToIt() throws Exception {
        Notification n = share("youtube");

        onlyUpload();
        // The upload's id is its key in the server map, and it forms the watch link.
        String id = mServer.uploads().keySet().iterator().next();
        assertNotNull(n);
        assertEquals("\"Knight\" is shared", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://www.youtube.com/watch?v=" + id, open.getDataString());
        // On success the service deletes the video file.
        assertFalse("the uploaded file is removed", mVideo.exists());
    }

    @Test
    public void facebookPostCarriesTheYoutubeLink() throws Exception {
        Session session = new Session(mApp);
        Session.setActiveSession(session);
        // Opens a publish session, then idles so the open completes before the share starts.
        session.openForPublish(new Session.OpenRequest(null));
        shadowOf(Looper.getMainLooper()).idle();
        // The post count before the share, so the share's post is the one at index before.
        int before = Request.getPostsForTest().size();

        Notification n = share("facebook");

        onlyUpload();
        String id = mServer.uploads().keySet().iterator().next();
        assertEquals(before + 1, Request.getPostsForTest().size());
        Bundle post = Request.getPostsForTest().get(before);
        assertEquals("https://www.youtube.com/watch?v=" + id, post.getString("link"));
        // The message joins the title and description as "title. description".
        assertEquals("Knight. He walks", post.getString("message"));
        assertNotNull(n);
        assertEquals("http://facebook.com/me", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void vkPostGoesToTheUsersWall() throws Exception {
        // signed in as ShareFragment.processVk does it
        VKSdk.initialize(new VKSdkListener() {
            public void onCaptchaError(VKError e) {}
            public void onTokenExpired(VKAccessToken t) {}
            public void onAccessDenied(VKError e) {}
            public void onReceiveNewToken(VKAccessToken t) {}
            public void onAcceptUserToken(VKAccessToken t) {}
            public void onRenewAccessToken(VKAccessToken t) {}
        }, "YOUR_VK_APP_ID");
        VKSdk.authorize("wall");
        shadowOf(Looper.getMainLooper()).idle();
        int before = VKRequest.getPostsForTest().size();

        Notification n = share("vkontakte");

        onlyUpload();
        String id = mServer.uploads().keySet().iterator().next();
        assertEquals(before + 1, VKRequest.getPostsForTest().size());
        VKRequest post = VKRequest.getPostsForTest().get(before);
        // The post goes to the signed-in user's wall, with owner_id being the token's user id as a
        // long.
        assertEquals(Long.parseLong(VKSdk.getAccessToken().userId), post.getMethodParameters().get("owner_id"));
        VKAttachments att = (VKAttachments) post.getMethodParameters().get("attachments");
        // The watch link is the first attachment.
        assertEquals("https://www.youtube.com/watch?v=" + id, att.get(0).url);
        assertNotNull(n);
        assertEquals("https://vk.com", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void failedUploadsEndInAnErrorNotificationWithTheVideoKept() throws Exception {
        // With the server stopped, the upload cannot connect.
        mServer.stop();
        share("youtube");
        assertErrorNotificationWithTheVideo();

        // a server error whose body is no JSON
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", ex -> {
            byte[] page = "<html>Service Unavailable</html>".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(503, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        down.start();
        System.setProperty(YtShareService.ROOT_URL_PROPERTY, "http://127.0.0.1:" + down.getAddress().getPort() + "/");
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier error notification was cancelled just above, so the check below sees only
        // this run's notification.
        share("youtube");
        down.stop(0);
        assertErrorNotificationWithTheVideo();
    }

    /**
     * Both failure paths must show the same text, and the notification's intent must carry the
     * video path under "play_video". The video file must remain on disk.
     */
    private void assertErrorNotificationWithTheVideo() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100502);
        assertNotNull(n);
        assertEquals("Upload failed: connection failure", shadowOf(n).getContentText());
        assertEquals(mVideo.getAbsolutePath(), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("play_video"));
        assertTrue("the video stays for the notification", mVideo.exists());
    }
}

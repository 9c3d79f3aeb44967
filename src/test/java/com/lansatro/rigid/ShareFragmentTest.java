/*
 * Tests the editor's share dialog end to end. A static helper builds a scene, records a second of
 * the knight's pin being dragged and opens the dialog; each test then presses one dialog button
 * and checks what follows. The save button writes to the saved-scenes folder and announces it by
 * broadcast, and the dialog still works after being closed and reopened. The video, YouTube,
 * Facebook and VK buttons each end in an intent that starts FramesGeneratorService with share
 * data. An account with no channel gets a prompt, and the preview button starts the preview. setUp
 * starts a local YouTube server and points YtShareService at it; tearDown undoes that and drops
 * the static Facebook session. Work done on background threads is awaited by polling the main
 * looper.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.google.api.services.youtube.standin.YouTubeServer;
import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.export.FramesGeneratorService;
import com.lansatro.rigid.export.VideoExportTest;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.share.yt.YtShareService;
import com.lansatro.rigid.util.SaveUtils;
import com.lansatro.rigid.view.CharTouchHandler;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    /**
     * A new server for each test. A test can change what it reports, such as channelLinked, before
     * opening the dialog.
     */
    private YouTubeServer mServer;

    @Before
    public void setUp() throws Exception {
        Manifest.getInstance().loadAll();
        // The counter is static, so a drag from an earlier test would otherwise still be counted.
        CharTouchHandler.sTotalMovedDistance = 0;
        mServer = YouTubeServer.start();
        // Sends YtShareService requests to the local server through the system property named by
        // ROOT_URL_PROPERTY; tearDown clears it again.
        System.setProperty(YtShareService.ROOT_URL_PROPERTY, mServer.rootUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(YtShareService.ROOT_URL_PROPERTY);
        mServer.stop();
        // the Facebook session is static; other tests start logged out
        Session.setActiveSession(null);
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything due in that span, including
     * delayed posts and animation frames.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the background part of an AsyncTask has posted its result. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Makes at most 200 passes, each sleeping 20 ms, so about 4 s of real time: the background
        // thread needs real time, while idle() only runs what it has already posted. If done is
        // still false after the last pass, the final assert fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The paths of the saves the editor announces from now on. */
    static List<String> listenForSaves(EditActivity edit) {
        // The receiver adds each announced save path to the list as broadcasts arrive. Callers
        // poll the list with idleUntil, because the save runs off the main thread.
        final List<String> saved = new ArrayList<String>();
        LocalBroadcastManager.getInstance(edit.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra("com.lansatro.rigid.export.save"));
            }
        }, new IntentFilter(LandingActivity.ACTION_ON_SAVED));
        return saved;
    }

    /** A new scene with the knight, a second of record, paused; then the share dialog opened. */
    static EditActivity recordAndOpenShareDialog() {
        // The extras start the editor on the mg characters pack with the paper background.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        i.putExtra("pack_name", "mg");
        i.putExtra("subpack_name", "characters");
        i.putExtra("bg_name", "paper");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
        // These idles let the editor finish loading, and then place the added knight, before
        // recording starts.
        idle(400);
        edit.addItem(Manifest.getInstance().findItemByFullName("mg:knight"), null);
        idle(600);
        edit.findViewById(R.id.start_record2).performClick();
        idle(50);
        // a second of dragging the knight's pin
        Char knight = edit.mScene.characters.iterator().next();
        // Takes the knight's first bound handle. Its x and y are in texture coordinates, so
        // scenePos maps them to view coordinates and the touch lands on the pin.
        Vertex pin = knight.boundHandles.iterator().next();
        float[] at = {(float) pin.x, (float) pin.y};
        knight.scenePos.mapPoints(at);
        View view = edit.findViewById(R.id.mesh_view);
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, at, down);
        // Ten moves, 100 ms apart, each 4 px further right: the pin travels 40 px over about a
        // second of record. This is why the save test expects a length of at least 1000 ms.
        for (int k = 0; k < 10; k++) {
            idle(100);
            at[0] += 4;
            touch(view, MotionEvent.ACTION_MOVE, at, down);
        }
        touch(view, MotionEvent.ACTION_UP, at, down);
        // Pauses the record before opening the post-production dialog, which is shown in a
        // fragment tagged share.
        edit.findViewById(R.id.playpause).performClick();
        edit.findViewById(R.id.post_prod_open).performClick();
        idle(10);
        return edit;
    }

    /**
     * Every event reuses the ACTION_DOWN time as its down time, which ties the moves and the up to
     * one gesture. Each event is recycled after dispatch, since obtain takes it from a shared
     * pool.
     */
    private static void touch(View v, int action, float[] at, long downTime) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    static Dialog shareDialog(EditActivity edit) {
        // Looks the dialog up by the fragment tag share and fails the test if it is not showing.
        DialogFragment share = (DialogFragment) edit.getFragmentManager().findFragmentByTag("share");
        assertTrue(share.getDialog().isShowing());
        return share.getDialog();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveButtonWritesTheSceneToSavedScenesAndTellsTheLanding() throws Exception {
        EditActivity edit = recordAndOpenShareDialog();
        final List<String> saved = listenForSaves(edit);

        shareDialog(edit).findViewById(R.id.post_prod_save).performClick();
        idleUntil(() -> !saved.isEmpty());

        // permanentSavePath puts the scene's file name in RigidApp.SAVED_DIR, which the next
        // asserts confirm.
        String path = SaveUtils.permanentSavePath(edit.mScene.filename);
        assertEquals(path, saved.get(0));
        assertEquals(new File(RigidApp.SAVED_DIR), new File(path).getParentFile());
        SaveUtils.SaveMeta meta = SaveUtils.getSaveMeta(path);
        assertEquals("mg", meta.packName);
        // The saved length equals the record's end, and the one-second drag makes it at least 1000
        // ms.
        assertEquals(edit.mScene.record.end, meta.length);
        assertTrue(meta.length >= 1000);
        assertNotNull(meta.thumb);
    }

    @Test
    public void closeThenReopenKeepsTheDialogWorking() throws Exception {
        EditActivity edit = recordAndOpenShareDialog();
        shareDialog(edit).findViewById(R.id.post_prod_close).performClick();
        idle(10);
        // Closing removes the fragment entirely, so reopening must build a new dialog that still
        // saves.
        assertNull(edit.getFragmentManager().findFragmentByTag("share"));

        edit.findViewById(R.id.post_prod_open).performClick();
        idle(10);
        final List<String> saved = listenForSaves(edit);
        shareDialog(edit).findViewById(R.id.post_prod_save).performClick();
        // the broadcast comes after the save task has finished, dialog dismissed
        idleUntil(() -> !saved.isEmpty());
        assertTrue(new File(saved.get(0)).exists());
    }

    @Test
    public void videoButtonAsksANameAndMakesAnMp4InMovies() throws Exception {
        EditActivity edit = recordAndOpenShareDialog();
        shareDialog(edit).findViewById(R.id.post_prod_video).performClick();
        AlertDialog name = latestAlert();
        EditText field = (EditText) name.findViewById(R.id.export_filename);
        // An empty name disables OK. Space and slash are removed as they are typed, so "knight
        // /walk" becomes "knightwalk".
        field.setText("");
        assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.setText("knight /walk");
        assertEquals("knightwalk", field.getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        Intent export = exportIntent(edit);
        // The export writes into the Movies folder under the chosen name. Its share data marks the
        // destination as sdcard, and a scene save named in EXTRA_SAVED exists before the export
        // runs.
        assertTrue(export.getStringExtra(FramesGeneratorService.EXTRA_OUT_PATH).endsWith("Movies/knightwalk.mp4"));
        assertEquals("sdcard", export.getBundleExtra("share_data").getString(YtShareService.SHARE_DESTINATION));
        assertTrue(new File(export.getStringExtra(FramesGeneratorService.EXTRA_SAVED)).exists());
        // the first exports tell that making a video takes a while
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_can_be_long),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());

        // runExport runs the export for the intent in this process and returns the intent that is
        // then used to start YtShareService.
        Intent ready = VideoExportTest.runExport(edit.getApplication(), export);
        File movie = new File(export.getStringExtra(FramesGeneratorService.EXTRA_OUT_PATH));
        VideoExportTest.assertMp4(movie);
        // The probe result is also the failure message; it must match "video:" followed by digits.
        assertTrue(VideoExportTest.probe(movie), VideoExportTest.probe(movie).matches("video:\\d+"));
        // the share service offers the file in a notification
        Robolectric.buildService(YtShareService.class, ready).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) edit.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted from background work, so the test polls for it.
        idleUntil(() -> shadowOf(nm).getNotification(100502) != null);
        Notification n = shadowOf(nm).getNotification(100502);
        assertEquals("The video is ready", shadowOf(n).getContentText());
        // The notification's tap intent carries the movie path as play_video, the extra
        // VideoPlayerActivity plays from.
        assertEquals(movie.getAbsolutePath(), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("play_video"));
    }

    /**
     * Waits for the next started service. A lambda cannot assign a local variable, so the result
     * goes into a one-slot array, and the left-hand null check stops a later poll from taking a
     * second intent.
     */
    static Intent exportIntent(EditActivity edit) throws InterruptedException {
        final Intent[] started = new Intent[1];
        idleUntil(() -> started[0] != null
                || (started[0] = shadowOf(edit.getApplication()).getNextStartedService()) != null);
        assertEquals(FramesGeneratorService.class.getName(), started[0].getComponent().getClassName());
        assertEquals("com.lansatro.rigid.converting", started[0].getAction());
        return started[0];
    }

    /**
     * Adds a Google-type account to the shadow AccountManager, so the sign-in step has an account
     * to use.
     */
    private static void signInWithTheDevicesGoogleAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("knight@example.com", "com.google"));
    }

    /** The upload form that follows the sign-in and channel check. */
    private static AlertDialog uploadForm(EditActivity edit) throws InterruptedException {
        // The upload form is recognised by its yt_title field, since other alert dialogs can
        // appear before it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.yt_title) != null);
        return latestAlert();
    }

    @Test
    public void youtubeSignsInChecksTheChannelAndExportsForUpload() throws Exception {
        signInWithTheDevicesGoogleAccount();
        EditActivity edit = recordAndOpenShareDialog();

        shareDialog(edit).findViewById(R.id.post_prod_yt).performClick();
        AlertDialog form = uploadForm(edit);
        // For YouTube the form starts with a default title and with the include-link box checked.
        assertEquals("My cartoon", ((EditText) form.findViewById(R.id.yt_title)).getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.yt_include_link)).isChecked());
        ((EditText) form.findViewById(R.id.yt_description)).setText("A knight");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        Bundle data = exportIntent(edit).getBundleExtra("share_data");
        assertEquals("youtube", data.getString(YtShareService.SHARE_DESTINATION));
        assertEquals("My cartoon", data.getString(YtShareService.SHARE_TITLE));
        // With the link box checked, a space, a newline and a fixed line with a link are added
        // after the typed description.
        assertTrue(data.getString(YtShareService.SHARE_DESCRIPTION).startsWith("A knight \nMade with Cartoon Director: "));
        assertNotNull(data.getString(YtShareService.SHARE_YT_AUTH_TOKEN));
    }

    @Test
    public void accountWithoutChannelIsToldToMakeOne() throws Exception {
        signInWithTheDevicesGoogleAccount();
        // The local server now reports that the account has no channel.
        mServer.channelLinked = false;
        EditActivity edit = recordAndOpenShareDialog();

        shareDialog(edit).findViewById(R.id.post_prod_yt).performClick();
        String title = RuntimeEnvironment.getApplication().getString(R.string.youtube_no_channel);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(shadowOf(latestAlert()).getTitle().toString()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent create = shadowOf(edit).getNextStartedActivity();
        // The create-channel URI ends with the account name appended.
        assertEquals(ShareFragment.CREATE_CHANNEL_TARGETED_URI + "knight@example.com", create.getDataString());
    }

    @Test
    public void facebookLogsInThenExportsForUploadAndPost() throws Exception {
        signInWithTheDevicesGoogleAccount();
        EditActivity edit = recordAndOpenShareDialog();

        shareDialog(edit).findViewById(R.id.fbPostButton).performClick();
        AlertDialog form = uploadForm(edit);
        // a Facebook post has no default title or link
        assertFalse(((CheckBox) form.findViewById(R.id.yt_include_link)).isChecked());
        // With the title still empty, OK stays disabled until a title is typed.
        assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) form.findViewById(R.id.yt_title)).setText("Knight");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        Bundle data = exportIntent(edit).getBundleExtra("share_data");
        assertEquals("facebook", data.getString(YtShareService.SHARE_DESTINATION));
        // The description is an empty string, not null, because the form left it blank.
        assertEquals("", data.getString(YtShareService.SHARE_DESCRIPTION));
        assertTrue(Session.getActiveSession().isOpened());
    }

    @Test
    public void vkLogsInAfterTheFormThenExportsForUploadAndPost() throws Exception {
        signInWithTheDevicesGoogleAccount();
        EditActivity edit = recordAndOpenShareDialog();

        shareDialog(edit).findViewById(R.id.post_prod_vk).performClick();
        uploadForm(edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        Bundle data = exportIntent(edit).getBundleExtra("share_data");
        assertEquals("vkontakte", data.getString(YtShareService.SHARE_DESTINATION));
        // A session can be woken up, so the VK login went through after the form was confirmed.
        assertTrue(com.vk.sdk.VKSdk.wakeUpSession());
    }

    @Test
    public void previewButtonOpensThePreviewOfTheScene() throws Exception {
        EditActivity edit = recordAndOpenShareDialog();
        shareDialog(edit).findViewById(R.id.preview_button).performClick();
        idle(10);

        Intent preview = shadowOf(edit).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Starting the preview also removes the share fragment.
        assertNull(edit.getFragmentManager().findFragmentByTag("share"));
    }
}

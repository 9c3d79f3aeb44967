/*
 * Robolectric tests that drive the background-and-song chooser through its views and check the
 * intent it starts for the editor. Each test builds activities, picks entries in the background
 * grid and the song list with the pick helpers, and presses ready through clickReady; results from
 * other screens come back through receiveResult. Covered: reaching the chooser from a landing
 * page, no song by default, the voice flag when a microphone exists, a song file from the picker,
 * and custom backgrounds made from the gallery, drawn, edited and deleted.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.cropper.bg.BgCropActivity;
import com.lansatro.rigid.util.filepicker.ExFilePickerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BgSongChooserActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so the manifest content is loaded before any activity is built.
        com.lansatro.rigid.content.Manifest.getInstance().loadAll();
    }

    /** Taps the landing page of mg's characters and returns the intent it starts. */
    private static Intent tapCharactersPage() {
        // Idling the main looper runs work posted during setup before the started activities are
        // read.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(landing);
        // Draining the started-activity queue drops everything launched so far, including the
        // first-launch tutorial, so the next read shows only what a page click starts.
        while (shadow.getNextStartedActivity() != null) {
            // the tutorial of the first launch
        }
        ViewPager pager = (ViewPager) landing.findViewById(R.id.container);
        for (int p = 0; p < pager.getChildCount(); p++) {
            // Each page of the pager is clicked through its first child. getNextStartedActivity
            // also removes the intent it returns, so each read covers one click.
            View page = ((ViewGroup) pager.getChildAt(p)).getChildAt(0);
            page.performClick();
            Intent started = shadow.getNextStartedActivity();
            if (started != null && "characters".equals(started.getStringExtra("subpack"))
                    && "mg".equals(started.getStringExtra("pack"))) {
                return started;
            }
        }
        // Null when no page starts the mg characters chooser; the caller asserts on it.
        return null;
    }

    /**
     * Builds each row through the adapter with no recycled view and matches the text of its
     * music_name field. Because a missing text throws AssertionError, callers can also use this as
     * a check.
     */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.music_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void pick(ListView list, String text) {
        int row = rowOf(list, text);
        // The row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Entries are matched by equals against the background name.
     */
    private static void pick(GridView grid, String bg) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (bg.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("no background " + bg);
    }

    /**
     * Presses ready and returns the intent it started, or null when nothing was started.
     */
    private static Intent clickReady(Activity chooser) {
        chooser.findViewById(R.id.song_bg_ready).performClick();
        return shadowOf(chooser).getNextStartedActivity();
    }

    @Test
    public void aPackPageLeadsThroughBackgroundAndSongToTheEditor() {
        // The chooser intent comes from a real landing-page click, so its pack and subpack extras
        // are whatever that page sets.
        Intent chooserIntent = tapCharactersPage();
        assertNotNull(chooserIntent);
        assertEquals(BgSongChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());

        Activity chooser = Robolectric.buildActivity(BgSongChooserActivity.class, chooserIntent).setup().get();
        pick((GridView) chooser.findViewById(R.id.bg_grid), "paper");
        pick((ListView) chooser.findViewById(android.R.id.list), "Happy");

        Intent edit = clickReady(chooser);
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("mg", edit.getStringExtra("pack_name"));
        assertEquals("characters", edit.getStringExtra("subpack_name"));
        assertEquals("paper", edit.getStringExtra("bg_name"));
        // A built-in song is sent as its name with a leading colon, while a song from storage is
        // sent as its absolute path.
        assertEquals(":happy", edit.getStringExtra("song_name"));
        // There is no voice extra, since no microphone feature has been declared yet.
        assertFalse(edit.hasExtra("voice"));

        // the editor comes back cancelled: the chooser closes too
        shadowOf(chooser).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void noSoundByDefaultAndVoiceWhenThereIsAMic() {
        // Started with only the pack and with nothing picked, so the intent shows the defaults.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BgSongChooserActivity.class);
        i.putExtra("pack", "mg");
        Activity chooser = Robolectric.buildActivity(BgSongChooserActivity.class, i).setup().get();
        Intent edit = clickReady(chooser);
        assertFalse(edit.hasExtra("song_name"));
        assertFalse(edit.hasExtra("voice"));

        // A second chooser is built from the same intent after the microphone feature is declared.
        // The voice flag is then true while the song stays unset.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        chooser = Robolectric.buildActivity(BgSongChooserActivity.class, i).setup().get();
        edit = clickReady(chooser);
        assertTrue(edit.getBooleanExtra("voice", false));
        assertFalse(edit.hasExtra("song_name"));
    }

    @Test
    public void aSongFilePickedFromStorageGoesToTheEditor() throws Exception {
        // An empty file is enough, since it only has to appear in the picker.
        File tune = new File(Environment.getExternalStorageDirectory(), "tune.ogg");
        new FileOutputStream(tune).close();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BgSongChooserActivity.class);
        i.putExtra("pack", "mg");
        Activity chooser = Robolectric.buildActivity(BgSongChooserActivity.class, i).setup().get();
        pick((ListView) chooser.findViewById(android.R.id.list), "Pick a file…");
        Intent pickIntent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ExFilePickerActivity.class.getName(), pickIntent.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pickIntent).setup().get();
        GridView files = (GridView) picker.findViewById(R.id.gridview);
        // The loop keeps the last entry equal to the file; entries are compared with File objects.
        int row = -1;
        for (int k = 0; k < files.getAdapter().getCount(); k++) {
            if (tune.equals(files.getAdapter().getItem(k))) {
                row = k;
            }
        }
        // Clicked with a null view. The picker then finishes with RESULT_OK and a result intent,
        // which is handed back to the chooser.
        files.performItemClick(null, row, row);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();

        shadowOf(chooser).receiveResult(pickIntent, Activity.RESULT_OK, result);
        ListView songs = (ListView) chooser.findViewById(android.R.id.list);
        // The picked file is listed by its name without the extension; rowOf fails the test if
        // that row is missing.
        rowOf(songs, "tune");
        Intent edit = clickReady(chooser);
        assertEquals(tune.getAbsolutePath(), edit.getStringExtra("song_name"));
    }

    /**
     * Writes a 64 by 64 solid PNG under both the background name and its thumb_ name in the custom
     * backgrounds directory, the pair that deletion later removes.
     */
    private static void writeCustomBg(String name) throws Exception {
        Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366CC);
        for (String file : new String[] {name + ".png", "thumb_" + name + ".png"}) {
            FileOutputStream out = new FileOutputStream(new File(RigidApp.CUSTOM_BGS, file));
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
    }

    @Test
    public void customBackgroundsAreListedMadeAndDeleted() throws Exception {
        writeCustomBg("1700000000000");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BgSongChooserActivity.class);
        i.putExtra("pack", "mg");
        Activity chooser = Robolectric.buildActivity(BgSongChooserActivity.class, i).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.bg_grid);
        // Grid order: first the substitute entry that opens the creation dialog, then custom
        // backgrounds as "@:" plus the file name, then built-in ones such as paper.
        assertEquals(BackgroundChooserFragment.CUSTOM_SUBST, grid.getAdapter().getItem(0));
        assertEquals("@:1700000000000", grid.getAdapter().getItem(1));
        assertEquals("paper", grid.getAdapter().getItem(2));
        // With nothing picked, ready sends the custom background at index 1.
        assertEquals("@:1700000000000", clickReady(chooser).getStringExtra("bg_name"));

        // a gallery left without a picture keeps the choice
        pick(grid, "paper");
        pick(grid, BackgroundChooserFragment.CUSTOM_SUBST);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.method_bg_pick).performClick();
        // The started gallery intent is answered with RESULT_CANCELED and no data.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("paper", clickReady(chooser).getStringExtra("bg_name"));

        // from the gallery through the cropper
        pick(grid, BackgroundChooserFragment.CUSTOM_SUBST);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.method_bg_pick).performClick();
        Intent gallery = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A picked image does not become a background directly; its uri is handed on to the
        // cropper as the intent data.
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(chooser).getNextStartedActivity();
        assertEquals(BgCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo, crop.getData());
        // A second background is written before the cropper result is delivered. Its modification
        // time, one minute ahead, makes it the newest, so the refreshed grid lists it at index 1
        // and selects it.
        writeCustomBg("1800000000000");
        new File(RigidApp.CUSTOM_BGS, "1800000000000.png").setLastModified(System.currentTimeMillis() + 60000);
        shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("@:1800000000000", grid.getAdapter().getItem(1));
        assertEquals("@:1800000000000", clickReady(chooser).getStringExtra("bg_name"));

        // drawn in the painter
        pick(grid, BackgroundChooserFragment.CUSTOM_SUBST);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.method_bg_draw).performClick();
        Intent paint = shadowOf(chooser).getNextStartedActivity();
        assertEquals("ru.prinoto.stickman.editor2.raster.FingerPaint", paint.getComponent().getClassName());
        assertTrue(paint.getBooleanExtra("draw_bg", false));
        assertEquals(RigidApp.CUSTOM_BGS, paint.getStringExtra("save_dir"));

        // a long press on a custom one: draw over a copy of it
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.method_bg_draw).performClick();
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        assertEquals("ru.prinoto.stickman.editor2.raster.FingerPaint", edit.getComponent().getClassName());
        // Drawing over a custom background hands the painter a copy in the util directory, checked
        // here by its byte length against the source PNG.
        File copy = new File(RigidApp.UTIL_DIR, "~temp.jpg");
        assertEquals(copy.getAbsolutePath(), edit.getStringExtra("edit_bg"));
        assertEquals(new File(RigidApp.CUSTOM_BGS, "1700000000000.png").length(), copy.length());

        // or delete it
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.method_bg_del).performClick();
        assertFalse(new File(RigidApp.CUSTOM_BGS, "1700000000000.png").exists());
        assertFalse(new File(RigidApp.CUSTOM_BGS, "thumb_1700000000000.png").exists());
        // Both files of the background are gone, leaving three grid entries.
        assertEquals(3, grid.getAdapter().getCount());
    }
}

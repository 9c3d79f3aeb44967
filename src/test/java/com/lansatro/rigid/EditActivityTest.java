/*
 * Drives EditActivity under Robolectric through whole user flows. These include opening a new or
 * saved scene, casting the knight from the side panel by tap or drag, recording, touching the
 * scene view, scrubbing the timeline, switching modes, music, voice and save on close. Most tests
 * build the activity from newScene's intent and advance the paused main looper with idle so that
 * delayed UI steps run. They find panel cells with itemCell and feed synthetic MotionEvents
 * through touch and touch2. castKnightAndRecord bundles the usual start of tapping the knight and
 * pressing record. Two pieces of static state are shared between tests, and setUp resets both
 * before each one.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lansatro.director.R;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.SceneHelper;
import com.lansatro.rigid.scene.Utils;
import com.lansatro.rigid.util.SaveUtils;
import com.lansatro.rigid.view.CharTouchHandler;
import com.lansatro.rigid.view.SceneView;
import com.un4seen.bass.BASS;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Each test sees a freshly loaded Manifest. The static CharTouchHandler.sTotalMovedDistance
     * would otherwise carry over between tests in one JVM. The drag test asserts that it grows
     * past 10, and the hint test sets it itself, so both depend on it starting at 0.
     */
    @Before
    public void setUp() {
        Manifest.getInstance().loadAll();
        CharTouchHandler.sTotalMovedDistance = 0;
    }

    /**
     * Builds the intent for a fresh scene in pack "mg", opened on its "characters" subpack, with
     * the "paper" background. A song extra is added only when song is non-null, so null gives a
     * scene without music. The music test passes ":happy" and expects forest.ogg from
     * RigidApp.MUSIC.
     */
    private static Intent newScene(String song) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        i.putExtra("pack_name", "mg");
        i.putExtra("subpack_name", "characters");
        i.putExtra("bg_name", "paper");
        if (song != null) {
            i.putExtra("song_name", song);
        }
        return i;
    }

    /**
     * Under Robolectric's paused looper, posted and delayed messages run only when the clock is
     * moved. idleFor advances the main looper by ms and runs everything that falls due, so a wait
     * of 400 or 600 ms lets the editor's delayed UI changes take place.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The chooser's cell for an item, as laid out in the side panel. */
    private static View itemCell(View root, String fullName) {
        // Depth-first search: a view whose tag is a Manifest.Item with this full name is the cell.
        // Otherwise each child is searched in order and the first hit is returned. The result is
        // null when nothing matches, which tests use to assert that an item is absent from the
        // panel.
        if (root.getTag() instanceof Manifest.Item
                && fullName.equals(((Manifest.Item) root.getTag()).getFullName())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = itemCell(g.getChildAt(i), fullName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View v, int action, float[] at, long downTime) {
        // A single-pointer event at (at[0], at[1]). Every event of one gesture must carry the same
        // downTime for the view to treat them as one gesture. The event comes from MotionEvent's
        // pool, so it is recycled after dispatch.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** An event of two fingers, both at the same point. */
    private static void touch2(View v, int action, float[] at, long downTime) {
        // The two pointers get ids 0 and 1 but the same coordinates, so the fingers are zero
        // apart. The two-finger test relies on exactly this case.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int k = 0; k < 2; k++) {
            props[k].id = k;
            coords[k].x = at[0];
            coords[k].y = at[1];
        }
        // The arguments after the coordinates set metaState 0, buttonState 0, x and y precision 1,
        // and deviceId, edgeFlags, source and flags all 0.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void draw(View v) {
        // Renders one frame into an off-screen bitmap the size of the view, so the view's draw
        // code runs as it would on screen. The view must already be laid out with a nonzero size,
        // since createBitmap rejects a width or height of 0.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The side panel's list, laid out tall enough to hold a cell for every item. */
    private static View wholePanel(EditActivity edit) {
        // An exact 300 by 20000 measure and layout gives the list room to create a cell for every
        // row, so itemCell can reach items far down. Tests call it again after each change, so the
        // cells reflect the adapter's current rows.
        View list = edit.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 20000);
        return list;
    }

    /** Opens a new scene, taps the knight in the side panel and starts the record. */
    private EditActivity castKnightAndRecord(String song) {
        return castKnightAndRecordIn(Robolectric.buildActivity(EditActivity.class, newScene(song)).setup());
    }

    /**
     * idle(400) lets the side panel appear before the knight's cell is searched; without it
     * itemCell would find nothing. idle(600) lets the record button show, as the first test
     * asserts. The final 50 ms lets recording start before the caller acts.
     */
    private static EditActivity castKnightAndRecordIn(ActivityController<EditActivity> editor) {
        EditActivity edit = editor.get();
        idle(400);
        itemCell(edit.findViewById(R.id.fragment_cont), "mg:knight").performClick();
        idle(600);
        edit.findViewById(R.id.start_record2).performClick();
        idle(50);
        return edit;
    }

    @Test
    public void newSceneShowsBackgroundAndChooserAndTappedItemJoinsTheCast() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, newScene(null)).setup().get();
        Scene scene = edit.mScene;
        // A new scene starts with its background bitmap loaded, the record in INITIAL state and
        // the hints layout shown.
        assertNotNull(scene.bkg.bmp);
        assertEquals(RecordState.State.INITIAL, scene.record.state.current());
        assertTrue(edit.findViewById(R.id.hints_lay).isShown());

        idle(400);
        assertTrue(edit.findViewById(R.id.side_frag_container).isShown());
        View knight = itemCell(edit.findViewById(R.id.fragment_cont), "mg:knight");
        knight.performClick();
        // One tap adds exactly one character, identified by its full name "mg:knight", and the
        // hints layout goes away.
        assertEquals(1, scene.characters.size());
        assertEquals("mg:knight", scene.characters.iterator().next().fullname);
        assertFalse(edit.findViewById(R.id.hints_lay).isShown());

        idle(600);
        View record = edit.findViewById(R.id.start_record2);
        assertTrue(record.isShown());
        // ask_ready is hidden after the first tap. A second tap on the knight's cell, followed by
        // 600 ms, brings it up.
        assertFalse(edit.findViewById(R.id.ask_ready).isShown());
        itemCell(edit.findViewById(R.id.fragment_cont), "mg:knight").performClick();
        idle(600);
        assertTrue(edit.findViewById(R.id.ask_ready).isShown());

        // Pressing record moves the record to PLAYING, shows the timeline (vert_seek) and
        // play/pause button, and hides the side panel.
        record.performClick();
        idle(300);
        assertEquals(RecordState.State.PLAYING, scene.record.state.current());
        assertTrue(edit.findViewById(R.id.vert_seek).isShown());
        assertTrue(edit.findViewById(R.id.playpause).isShown());
        assertFalse(edit.findViewById(R.id.side_frag_container).isShown());
    }

    @Test
    public void anItemDeletedInMyItemsHasLeftThePanelOnTheWayBack() throws Exception {
        // saveStaticItem stores the item drawn by CustomItemsActivityTest and returns its full
        // name. loadAll must run again so the catalogue holds the new item before the editor
        // opens.
        String made = ObjectsPack.saveStaticItem(CustomItemsActivityTest.drawnZip().getPath());
        Manifest.getInstance().loadAll();
        Intent i = newScene(null);
        i.removeExtra("subpack_name"); // every section open
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
        idle(400);
        assertNotNull(itemCell(wholePanel(edit), made));
        itemCell(wholePanel(edit), ":").performClick(); // the My items tile
        // Robolectric only records the started intent, so the test builds CustomItemsActivity
        // itself from that intent.
        Intent myItems = shadowOf(edit).getNextStartedActivity();

        CustomItemsActivity items = Robolectric.buildActivity(CustomItemsActivity.class, myItems).setup().get();
        GridView grid = (GridView) items.findViewById(R.id.items_grid);
        int at = 0;
        // Walks the grid's adapter to the saved item's position. The loop stops only on a match,
        // so the item must be present.
        while (!made.equals(((Manifest.Item) grid.getAdapter().getItem(at)).getFullName())) {
            at++;
        }
        // Clicking the cell opens a dialog whose method_item_del entry deletes the item.
        grid.performItemClick(null, at, at);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.method_item_del).performClick();
        items.onBackPressed();
        // Back gives My items its result code, and receiveResult hands it to the editor as
        // onActivityResult would. After that the deleted item has no cell, while the built-in
        // knight keeps one.
        shadowOf(edit).receiveResult(myItems, shadowOf(items).getResultCode(), null);
        idle(100);
        assertNull(itemCell(wholePanel(edit), made));
        assertNotNull(itemCell(wholePanel(edit), "mg:knight"));
    }

    @Test
    public void theEditorCharMakerOpensListsThePacksItemsAlsoAfterARefresh() throws Exception {
        Manifest.getInstance().loadAll();
        // CharMaker given EXTRA_STATIC with the drawn zip starts another activity at once. The
        // test opens the editor from that intent, whose EXTRA_DEMO_ITEM names an item that must
        // get a cell.
        Intent make = new Intent(RuntimeEnvironment.getApplication(), CharMaker.class)
                .putExtra(CharMaker.EXTRA_STATIC, CustomItemsActivityTest.drawnZip().getPath());
        CharMaker maker = Robolectric.buildActivity(CharMaker.class, make).setup().get();
        Intent open = shadowOf(maker).getNextStartedActivity();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, open).setup().get();
        idle(400);
        assertNotNull(itemCell(wholePanel(edit), "mg:knight"));
        assertNotNull(itemCell(wholePanel(edit), open.getStringExtra(EditActivity.EXTRA_DEMO_ITEM)));

        // a face saved meanwhile refreshes the panel
        LocalBroadcastManager.getInstance(edit).sendBroadcast(
                new Intent(EditActivity.ITEMS_BROADCAST).putExtra(EditActivity.EXTRA_NAME, "mg:knight"));
        // After an ITEMS_BROADCAST naming the knight, the panel must still hold both the knight
        // and mg:spaceman.
        idle(100);
        assertNotNull(itemCell(wholePanel(edit), "mg:knight"));
        assertNotNull(itemCell(wholePanel(edit), "mg:spaceman"));
    }

    @Test
    public void myItemsStartCollapsedUnderTheirOwnHeader() throws Exception {
        String made = ObjectsPack.saveStaticItem(CustomItemsActivityTest.drawnZip().getPath());
        Manifest.getInstance().loadAll();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, newScene(null)).setup().get();
        idle(400);
        // opened on the characters: the other sections, My items too, are collapsed
        assertNotNull(itemCell(wholePanel(edit), "mg:knight"));
        assertNull(itemCell(wholePanel(edit), made));
        // The list's first child is the ListView of section rows, and its last row is clicked as
        // the My items header. Expanding that section gives the saved item a cell.
        ListView rows = (ListView) ((ViewGroup) edit.findViewById(R.id.list)).getChildAt(0);
        int last = rows.getAdapter().getCount() - 1;
        rows.performItemClick(null, last, rows.getAdapter().getItemId(last));
        assertNotNull(itemCell(wholePanel(edit), made));
    }

    @Test
    public void twoFingersOnOnePointLeaveTheKnightWholeAndTheirCaptureEnds() {
        EditActivity edit = castKnightAndRecord(null);
        SceneView view = (SceneView) edit.findViewById(R.id.mesh_view);
        Char knight = edit.mScene.characters.iterator().next();
        // A one-element array lets the anonymous callback count removals, since a captured local
        // must be effectively final.
        final int[] removed = {0};
        view.setHandlersCallback(new SceneView.CaptureCallback() {
            @Override
            public void onHandlerAdded(CharTouchHandler handler, int cnt) {
            }

            @Override
            public void onHandlerRemoved(CharTouchHandler handler, int cnt) {
                removed[0]++;
            }
        });
        // The centre of the knight's screen bounds is used so that both fingers land on its body.
        float[] body = {knight.screenBounds().centerX(), knight.screenBounds().centerY()};
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, body, down);
        // ACTION_POINTER_DOWN with index 1 shifted into the action adds the second finger at the
        // first finger's point. After a move at zero spread, every one of the nine values of the
        // knight's position matrix must still be a number.
        touch2(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), body, down);
        idle(20);
        touch2(view, MotionEvent.ACTION_MOVE, body, down);
        float[] pos = new float[9];
        knight.pos.getValues(pos);
        for (float v : pos) {
            assertFalse(Float.isNaN(v));
        }
        touch2(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), body, down);
        touch(view, MotionEvent.ACTION_UP, body, down);
        // Lifting both fingers must end the capture with at least one onHandlerRemoved call.
        assertTrue(removed[0] > 0);
    }

    @Test
    public void theEditorClosedRightAfterAPauseLeavesNothingThatThrows() {
        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, newScene(null)).setup();
        EditActivity edit = castKnightAndRecordIn(editor);
        // The editor is paused, closed with back and destroyed straight away. The final idle(400)
        // runs any messages still queued, and the test passes if none of them throws.
        idle(300);
        edit.findViewById(R.id.playpause).performClick();
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        editor.pause().stop().destroy();
        idle(400);
    }

    @Test
    public void anItemDraggedFromThePanelJoinsTheCastWhereItIsDropped() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, newScene(null)).setup().get();
        idle(400);
        // The long click must be handled (return true). The drop is then built by hand and
        // dispatched straight to the scene view: ACTION_DROP at (700, 400), with ClipData whose
        // label is the item's full name.
        assertTrue(itemCell(edit.findViewById(R.id.fragment_cont), "mg:knight").performLongClick());
        DragEvent drop = DragEvent.obtain(DragEvent.ACTION_DROP, 700, 400, 0, 0, 0, null, null,
                ClipData.newPlainText("mg:knight", ""), null, null, false);
        edit.findViewById(R.id.mesh_view).dispatchDragEvent(drop);
        assertEquals(1, edit.mScene.characters.size());
        RectF at = edit.mScene.characters.iterator().next().screenBounds();
        // The new character's bounds are centred on the drop point to within 2 px.
        assertEquals(700, at.centerX(), 2);
        assertEquals(400, at.centerY(), 2);
        idle(600);
        assertTrue(edit.findViewById(R.id.start_record2).isShown());
    }

    @Test
    public void aRecordedPinMoveIsPlayedBackAfterScrubbingToTheStart() {
        EditActivity edit = castKnightAndRecord(null);
        Scene scene = edit.mScene;
        SceneView view = (SceneView) edit.findViewById(R.id.mesh_view);
        Char knight = scene.characters.iterator().next();
        // The pin's x and y are in character coordinates; scenePos maps them to view coordinates
        // for the touch.
        Vertex pin = knight.boundHandles.iterator().next();
        double startX = pin.x;

        float[] at = {(float) pin.x, (float) pin.y};
        knight.scenePos.mapPoints(at);
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, at, down);
        // Ten moves of 4 px, each 100 ms apart, drag the dot 40 px over about a second of
        // recording. The pin's x must grow by more than 10, and so must the static moved-distance
        // counter.
        for (int k = 0; k < 10; k++) {
            idle(100);
            at[0] += 4;
            touch(view, MotionEvent.ACTION_MOVE, at, down);
        }
        touch(view, MotionEvent.ACTION_UP, at, down);
        double movedX = pin.x;
        assertTrue(movedX > startX + 10);
        assertTrue(CharTouchHandler.sTotalMovedDistance > 10);

        // After the pause, the record's end is at least 1000 ms, matching the ten 100 ms steps of
        // the drag.
        edit.findViewById(R.id.playpause).performClick();
        assertEquals(RecordState.State.PAUSED, scene.record.state.current());
        assertTrue(scene.record.end >= 1000);

        // scrub the timeline down to its start
        View timeline = edit.findViewById(R.id.vert_seek);
        // A touch at the timeline's full height, its bottom edge, scrubs to time 0. There the pin
        // must be back at startX to within 0.5.
        float[] bottom = {timeline.getWidth() / 2f, timeline.getHeight()};
        long scrub = SystemClock.uptimeMillis();
        touch(timeline, MotionEvent.ACTION_DOWN, bottom, scrub);
        touch(timeline, MotionEvent.ACTION_UP, bottom, scrub);
        assertEquals(0, scene.record.curTime);
        assertEquals(startX, pin.x, 0.5);

        // Playing on for 1500 ms and drawing a frame passes the 1000 ms mark where the drag ended,
        // so the pin must be back at movedX.
        edit.findViewById(R.id.playpause).performClick();
        assertEquals(RecordState.State.PLAYING, scene.record.state.current());
        idle(1500);
        draw(view);
        assertTrue(scene.record.curTime >= 1000);
        assertEquals(movedX, pin.x, 0.5);
    }

    @Test
    public void flipAndHideModesFromTheSecondaryMenu() {
        EditActivity edit = castKnightAndRecord(null);
        Scene scene = edit.mScene;
        SceneView view = (SceneView) edit.findViewById(R.id.mesh_view);
        Char knight = scene.characters.iterator().next();
        // The touch target is a point 20 px above the bottom of the knight's screen bounds.
        float[] body = {knight.screenBounds().centerX(), knight.screenBounds().bottom - 20};

        // open_more shows the secondary controls. Choosing flip sets FLIP mode and hides them
        // again.
        edit.findViewById(R.id.open_more).performClick();
        assertTrue(edit.findViewById(R.id.secondary_controls).isShown());
        edit.findViewById(R.id.flip).performClick();
        assertEquals(SceneView.EditMode.FLIP, view.getMode());
        assertFalse(edit.findViewById(R.id.secondary_controls).isShown());
        float[] before = new float[9];
        knight.pos.getValues(before);
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, body, t);
        touch(view, MotionEvent.ACTION_UP, body, t);
        float[] after = new float[9];
        knight.pos.getValues(after);
        // Index 0 of a Matrix's values is MSCALE_X, and a tap in FLIP mode must reverse its sign.
        assertEquals(-Math.signum(before[0]), Math.signum(after[0]), 0);
        edit.onBackPressed();
        assertEquals(SceneView.EditMode.DEFAULT, view.getMode());

        edit.findViewById(R.id.open_more).performClick();
        edit.findViewById(R.id.delete).performClick();
        // In DELETE mode a tap leaves the knight in the cast with visible set to false. The mode
        // then drops back to DEFAULT after that one use.
        assertEquals(SceneView.EditMode.DELETE, view.getMode());
        t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, body, t);
        touch(view, MotionEvent.ACTION_UP, body, t);
        assertFalse(knight.visible);
        assertEquals(SceneView.EditMode.DEFAULT, view.getMode());

        edit.findViewById(R.id.open_more).performClick();
        edit.findViewById(R.id.bkg_lock).performClick();
        assertTrue(view.lockBackground);
    }

    /** Plays on for a while, drawing frames as the screen does. */
    private static void playFor(View view, long ms) {
        // Advances in 100 ms steps and draws after each one, so 10500 ms gives 105 frames.
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            draw(view);
        }
    }

    @Test
    public void theTimelineHintShowsOnceAfterTenSecondsOfDragging() {
        EditActivity edit = castKnightAndRecord(null);
        // Setting the counter to 3500 stands in for the dragging without any touches. After 10.5 s
        // of playback the record must be paused with fs_hint shown.
        CharTouchHandler.sTotalMovedDistance = 3500;
        playFor(edit.findViewById(R.id.mesh_view), 10500);
        assertEquals(RecordState.State.PAUSED, edit.mScene.record.state.current());
        assertTrue(edit.findViewById(R.id.fs_hint).isShown());
        // An ACTION_UP on the hint dismisses it.
        edit.findViewById(R.id.fs_hint).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(edit.findViewById(R.id.fs_hint).isShown());

        // a second scene plays on without it
        EditActivity again = castKnightAndRecord(null);
        CharTouchHandler.sTotalMovedDistance = 3500;
        playFor(again.findViewById(R.id.mesh_view), 10500);
        assertEquals(RecordState.State.PLAYING, again.mScene.record.state.current());
        assertFalse(again.findViewById(R.id.fs_hint).isShown());
    }

    @Test
    public void aBuiltInSongPlaysWithTheRecordAndCanBeSwitchedOff() {
        String song = new File(RigidApp.MUSIC, "forest.ogg").getAbsolutePath();
        // ShadowMediaPlayer needs media info registered for a data source before it can be
        // prepared. This entry gives forest.ogg a duration of 3000 ms and a preparation delay of
        // 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(3000, 0));
        EditActivity edit = castKnightAndRecord(":happy");
        // ":happy" puts the audio data in MUSIC mode with forest.ogg's path. No toast and a BASS
        // error code of BASS_OK show that playback started without a reported failure.
        assertEquals(AudioManager.MODE.MUSIC, edit.mScene.mAudioData.mMode);
        assertEquals(song, edit.mScene.mAudioData.mMusicPath);
        assertTrue(new File(song).length() > 0);
        assertTrue(edit.findViewById(R.id.audio_playback_on).isShown());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(BASS.BASS_OK, BASS.BASS_ErrorGetCode());

        // Switching playback off swaps the audio_playback_on button for audio_playback_off.
        edit.findViewById(R.id.audio_playback_on).performClick();
        assertTrue(edit.findViewById(R.id.audio_playback_off).isShown());
        assertFalse(edit.findViewById(R.id.audio_playback_on).isShown());
    }

    @Test
    public void aVoiceSceneRecordsTheMicAndPlaysItBack() throws Exception {
        Intent i = newScene(null);
        // With the "voice" extra, mic_button_stop is shown from the start.
        i.putExtra("voice", true);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
        idle(400);
        assertTrue(edit.findViewById(R.id.mic_button_stop).isShown());
        itemCell(edit.findViewById(R.id.fragment_cont), "mg:knight").performClick();
        idle(600);
        edit.findViewById(R.id.start_record2).performClick();
        int headerEnd = 44;
        // Thread.sleep lets real time pass for work that the paused looper does not drive. idle
        // then runs what the main looper queued over those 600 ms.
        Thread.sleep(600);
        idle(600);
        edit.findViewById(R.id.playpause).performClick();
        // The record buffer's position must have moved past headerEnd by the time the record is
        // paused.
        assertTrue(edit.mScene.mAudioData.mRecBuf.position() > headerEnd);

        // the mic is switched off, then the record plays back with the voice
        edit.findViewById(R.id.mic_button_stop).performClick();
        assertTrue(edit.findViewById(R.id.mic_button_start).isShown());
        // Playback with the voice must raise no toast and leave BASS_OK. The last click pauses
        // again.
        edit.findViewById(R.id.playpause).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(BASS.BASS_OK, BASS.BASS_ErrorGetCode());
        edit.findViewById(R.id.playpause).performClick();
    }

    @Test
    public void backSavesTheSceneWhenSaveOnCloseIsSet() throws Exception {
        // commit writes synchronously, so the editor reads save_on_close as true when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("save_on_close", true).commit();
        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, newScene(null)).setup();
        EditActivity edit = castKnightAndRecordIn(editor);
        // A second of playback followed by a pause gives the record a length of at least 1000 ms.
        playFor(edit.findViewById(R.id.mesh_view), 1000);
        edit.findViewById(R.id.playpause).performClick();
        // the save runs only after the editor is gone
        List<Runnable> held = new ArrayList<>();
        // Held AsyncTask runnables are collected instead of run until the editor is destroyed.
        // Passing null then ends the override before they run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // The scene's file name is read while the editor still exists.
        String name = edit.mScene.filename;
        editor.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable r : held) {
            r.run();
        }
        File save = new File(RigidApp.SAVED_DIR, name);
        // Polls for up to about 5 s, in 100 tries of 50 ms, until the file exists. A further 200
        // ms passes before the file is read, since its existence alone does not show that writing
        // has ended.
        for (int k = 0; k < 100 && !save.exists(); k++) {
            Thread.sleep(50);
            idle(50);
        }
        Thread.sleep(200);
        idle(50);
        // The saved meta must name pack "mg" and hold a length of at least 1000.
        SaveUtils.SaveMeta meta = SaveUtils.getSaveMeta(save.getPath());
        assertEquals("mg", meta.packName);
        assertTrue(meta.length >= 1000);
    }

    @Test
    public void aSavedSceneOpensWithItsCharactersAndRecord() throws Exception {
        // Builds a scene by hand with the paper background and the knight. The knight is added to
        // the record and its pose is stored at 2000 ms. The scene is zipped at 1280 by 720 under
        // the permanent save name "opened.zip".
        Scene scene = new Scene();
        Utils.setBackground(scene, "paper", true);
        Char c = SceneHelper.loadCharacter(scene, Manifest.getInstance().findItemByFullName("mg:knight"),
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
        scene.record.addChar(c);
        scene.record.updateCurrent(2000);
        scene.record.updateCharPos(c);
        SaveUtils.zipSave(scene, null, SaveUtils.permanentSavePath("opened.zip"), 1280, 720, "mg");

        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        // EXTRA_SAVE_FILE takes the bare file name, not a path.
        i.putExtra(EditActivity.EXTRA_SAVE_FILE, "opened.zip");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, i).setup().get();
        // the load has ended once its result has shown the timeline
        for (int k = 0; k < 100 && !edit.findViewById(R.id.vert_seek).isShown(); k++) {
            Thread.sleep(50);
            idle(50);
        }
        idle(600);
        assertEquals(1, edit.mScene.characters.size());
        assertEquals("mg:knight", edit.mScene.characters.iterator().next().fullname);
        // The opened record ends at 2000 ms, sits PAUSED, and leaves the editor open.
        assertEquals(2000, edit.mScene.record.end);
        assertEquals(RecordState.State.PAUSED, edit.mScene.record.state.current());
        assertTrue(edit.findViewById(R.id.vert_seek).isShown());
        assertFalse(edit.isFinishing());

        // a save that can't be read closes the editor
        i.putExtra(EditActivity.EXTRA_SAVE_FILE, "missing.zip");
        EditActivity bad = Robolectric.buildActivity(EditActivity.class, i).setup().get();
        // Polls for up to about 5 s until the editor for the missing file is finishing.
        for (int k = 0; k < 100 && !bad.isFinishing(); k++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(bad.isFinishing());
    }
}

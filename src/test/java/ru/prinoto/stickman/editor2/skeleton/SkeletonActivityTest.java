package ru.prinoto.stickman.editor2.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.prinoto.stickman.editor2.BonePainter;
import ru.prinoto.stickman.editor2.R;

@RunWith(RobolectricTestRunner.class)
public class SkeletonActivityTest {

    private long mTime = SystemClock.uptimeMillis();

    /**
     * Each next point is a move 20 ms after the last, and the up repeats the last point. A single
     * point gives a tap.
     */
    private void drag(View v, float... xy) {
        // each gesture a second after the last, so none makes a double tap
        mTime += 1000;
        long t = mTime;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int n = xy.length;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * n, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
    }

    /** Attach the free bone, select it, draw its picture in BonePainter: the bone gets the picture. */
    @Test
    public void boneGetsItsPictureFromThePainter() {
        Intent start = new Intent().setClassName("com.lansatro.director", SkeletonActivity.class.getName());
        // The component must resolve in the manifest before the activity is built.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0));
        SkeletonActivity skel = Robolectric.buildActivity(SkeletonActivity.class, start).setup().get();
        EditView editor = (EditView) skel.findViewById(R.id.edit_view);
        assertEquals(1, editor.mEditUnit.mFreeEdges.size());
        // no bone is selected yet: Draw does nothing
        skel.findViewById(R.id.edit_draw).performClick();
        assertNull(shadowOf(skel).getNextStartedActivity());
        // The failed Draw leaves nothing to undo.
        assertFalse(editor.mEditUnit.mUndoManager.isUndoAvailable());

        // the free bone lies from (50,50) to (150,50); it is taken by its body, 45 below its
        // middle, and its start is dropped on the base point in the middle of the 1280x720 screen
        drag(editor, 100, 95, 300, 200, 690, 405);
        assertEquals(0, editor.mEditUnit.mFreeEdges.size());
        // Taps the bone's end: start (640, 360) plus its length of 100. This selects the bone.
        drag(editor, 740, 360);
        EditEdge bone = editor.getActiveEdge();
        assertNotNull(bone);

        skel.findViewById(R.id.edit_draw).performClick();
        Intent paintIntent = shadowOf(skel).getNextStartedActivity();
        assertEquals(BonePainter.class.getName(), paintIntent.getComponent().getClassName());
        // The bone's length, from (50, 50) to (150, 50).
        assertEquals(100, paintIntent.getIntExtra(BonePainter.EXTRA_EDGE_LENGTH, 0));

        BonePainter painter = Robolectric.buildActivity(BonePainter.class, paintIntent).setup().get();
        assertEquals(100, painter.mDrawingSurface.mEdgeLength);
        painter.findViewById(R.id.tool_freehand).performClick();
        // the last move, under the sampling distance, is not sampled: the line still ends where
        // the finger lifts
        drag(painter.mDrawingSurface, 600, 300, 640, 340, 680, 380, 720, 420, 727, 427);
        painter.findViewById(R.id.sf_apply).performClick();

        assertTrue(painter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
        Intent result = shadowOf(painter).getResultIntent();
        Bitmap picture = BitmapFactory.decodeFile(result.getStringExtra("bm"));
        assertNotNull(picture);
        // the stroke's box, 127 wide, with its 15 px stroke width either side
        assertEquals(157, picture.getWidth());

        shadowOf(skel).receiveResult(paintIntent, Activity.RESULT_OK, result);
        assertNotNull(bone.mBitmap);
    }

    /**
     * A chain of three bones: moving the first carries the bones attached below it; a reordered
     * bone keeps its drawing order through an undo.
     */
    @Test
    public void bonesMoveWithTheirParentsAndKeepTheirOrder() {
        SkeletonActivity skel = Robolectric.buildActivity(SkeletonActivity.class).setup().get();
        EditView editor = (EditView) skel.findViewById(R.id.edit_view);
        // each new free bone lies from (50,50) to (150,50); its start is dropped on the chain's end
        drag(editor, 50, 50, 640, 360);
        skel.findViewById(R.id.add_edge).performClick();
        // Each bone is 100 long, so the chain's ends are at x 740, 840 and 940.
        drag(editor, 50, 50, 740, 360);
        skel.findViewById(R.id.add_edge).performClick();
        drag(editor, 50, 50, 840, 360);
        assertEquals(3, editor.mEditUnit.mEdges.size());

        // Moves the first bone's end 100 down. The two bones hung from it shift by the same 100,
        // so the last end goes from (940, 360) to (940, 460).
        drag(editor, 740, 360, 740, 460);
        EditPoint last = editor.mEditUnit.mEdges.get(2).mEnd;
        assertEquals(940, last.x, 0.01);
        assertEquals(460, last.y, 0.01);

        // Tapping the last bone's end selects it.
        drag(editor, 940, 460);
        assertTrue(skel.findViewById(R.id.move_down).isEnabled());
        skel.findViewById(R.id.move_down).performClick();
        // After move_down, the bone ending at x 940 sits at index 1.
        assertEquals(940, editor.mEditUnit.mEdges.get(1).mEnd.x, 0.01);
        skel.findViewById(R.id.add_edge).performClick();
        // The undo removes only the added free bone; the reorder stays.
        skel.findViewById(R.id.skel_undo).performClick();
        assertEquals(0, editor.mEditUnit.mFreeEdges.size());
        assertEquals(940, editor.mEditUnit.mEdges.get(1).mEnd.x, 0.01);
    }

    /** Make-character crops the drawing through the face mask and starts CharMaker in this app. */
    @Test
    public void makeCharacterGoesToCharMaker() {
        BonePainter painter = Robolectric.buildActivity(BonePainter.class).setup().get();
        painter.findViewById(R.id.tool_bezier).performClick();
        View surface = painter.mDrawingSurface;
        // Three corners of a triangle. The fourth tap repeats the first.
        drag(surface, 600, 200);
        drag(surface, 700, 200);
        drag(surface, 650, 300);
        drag(surface, 600, 200);
        painter.findViewById(R.id.makechar).performClick();

        Intent make = shadowOf(painter).getNextStartedActivity();
        assertEquals("com.lansatro.director", make.getComponent().getPackageName());
        assertEquals("com.lansatro.rigid.CharMaker", make.getComponent().getClassName());
        File src = new File(make.getStringExtra("src"));
        Bitmap face = BitmapFactory.decodeFile(src.getAbsolutePath());
        // the face_mask size
        assertEquals(200, face.getWidth());
        assertEquals(250, face.getHeight());
        // Make-character starts exactly one activity.
        assertNull(shadowOf(painter).getNextStartedActivity());
    }
}

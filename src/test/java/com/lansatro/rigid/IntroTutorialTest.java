/*
 * Drives IntroTutorial under Robolectric through its steps: dragging a pinned dot, double-tapping
 * it to unpin it, touching the body with two fingers, and tapping the closing hint. After pass
 * advances the paused main looper, the hint is checked against each step's string resource. Left
 * alone for 20 s, the tutorial stays on its drag step. Skip ends the tutorial at once. touch
 * builds one MotionEvent from any number of points and sends it to the scene view.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.view.SceneView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroTutorialTest {

    private IntroTutorial mTutorial;
    private SceneView mView;
    private TextView mHint;

    @Before
    public void startAsTheLandingScreenDoes() {
        // The Manifest is loaded before the tutorial is built, and the tutorial must cast
        // mg:knight.
        Manifest.getInstance().loadAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroTutorial.class);
        mTutorial = Robolectric.buildActivity(IntroTutorial.class, intent).setup().get();
        mView = (SceneView) mTutorial.findViewById(R.id.mesh_view);
        mHint = (TextView) mTutorial.findViewById(R.id.top_hint);
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The hint strings hold HTML, so the expected text is fromHtml's plain text compared with the
     * view's text.
     */
    private void assertHint(int resId) {
        assertEquals(View.VISIBLE, mHint.getVisibility());
        assertEquals(Html.fromHtml(mTutorial.getString(resId)).toString(), mHint.getText().toString());
    }

    private float[] toView(Char knight, double x, double y) {
        float[] p = {(float) x, (float) y};
        knight.scenePos.mapPoints(p);
        return p;
    }

    /** A point on the character's body at least catch radius away from every dot. */
    private float[] bodyPoint(Char knight, float[] avoid) {
        // Scans character coordinates from 0 to 396 in steps of 4, up to 10000 candidates. A point
        // qualifies when it is inside the body and at least one catch radius from avoid, the first
        // finger. It must also be more than 1.2 radii from every handle, so the touch catches no
        // dot. If no point qualifies, the test fails.
        float radius = ScrProps.scale(40f);
        for (float y = 0; y < 400; y += 4) {
            for (float x = 0; x < 400; x += 4) {
                float[] p = toView(knight, x, y);
                if (!knight.inside(p) || (avoid != null && Math.hypot(p[0] - avoid[0], p[1] - avoid[1]) < radius)) {
                    continue;
                }
                boolean far = true;
                for (Vertex v : knight.handles) {
                    float[] h = toView(knight, v.x, v.y);
                    far &= Math.hypot(p[0] - h[0], p[1] - h[1]) > radius * 1.2f;
                }
                if (far) {
                    return p;
                }
            }
        }
        throw new AssertionError("no free body point");
    }

    private void touch(long down, long time, int action, float[]... points) {
        // Pointer ids equal the point's index, and each pointer is a finger with pressure and size
        // 1.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent ev = MotionEvent.obtain(down, time, action, points.length, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        mView.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void tap(float[] p) {
        // Down and up share one down time, 50 ms apart.
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, p);
        pass(50);
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p);
    }

    @Test
    public void movePinUnpinAndPinchLeadToTheEnd() {
        Char knight = mTutorial.mScene.characters.iterator().next();
        assertEquals("mg:knight", knight.fullname);
        assertHint(R.string.tut_intro_intro);

        // 1: drag a dot
        pass(2500);
        assertHint(R.string.tut_intro_move_dots);
        Vertex pin = knight.boundHandles.iterator().next();
        float[] dot = toView(knight, pin.x, pin.y);
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, dot);
        pass(16);
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, new float[]{dot[0] + 20, dot[1] + 10});
        pass(16);
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, new float[]{dot[0] + 20, dot[1] + 10});

        // 2: double-tap a dot to unpin it
        pass(3500);
        // Two taps on the pin 100 ms apart unpin it. The bound set loses exactly that pin.
        assertHint(R.string.tut_intro_unpin);
        int pins = knight.boundHandles.size();
        dot = toView(knight, pin.x, pin.y);
        tap(dot);
        pass(100);
        tap(dot);
        assertEquals(pins - 1, knight.boundHandles.size());
        assertFalse(knight.boundHandles.contains(pin));

        // 3: two fingers on the body
        pass(5000);
        assertHint(R.string.tut_intro_pinch);
        // center_hint must be dismissed by a click before the pinch. The second finger, on its own
        // free body point, then moves 30 px on each axis.
        View pinch = mTutorial.findViewById(R.id.center_hint);
        assertEquals(View.VISIBLE, pinch.getVisibility());
        pinch.performClick();
        assertEquals(View.GONE, pinch.getVisibility());
        float[] first = bodyPoint(knight, null);
        float[] second = bodyPoint(knight, first);
        t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, first);
        touch(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second);
        pass(16);
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, first, new float[]{second[0] + 30, second[1] + 30});
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, new float[]{second[0] + 30, second[1] + 30});
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, first);

        // 4: the closing hint covers the screen; a tap ends the tutorial
        pass(6000);
        // The closing hint is as wide as the scene view, and only a click on it finishes the
        // tutorial.
        assertHint(R.string.tut_intro_finish);
        assertEquals(mView.getWidth(), mHint.getWidth());
        assertFalse(mTutorial.isFinishing());
        mHint.performClick();
        assertTrue(mTutorial.isFinishing());
    }

    @Test
    public void stepsWaitForTheirGesture() {
        // With no gesture at all, 20 s leaves the tutorial on the drag step with center_hint and
        // next_tut gone.
        pass(20000);
        assertHint(R.string.tut_intro_move_dots);
        assertEquals(View.GONE, mTutorial.findViewById(R.id.center_hint).getVisibility());
        assertEquals(View.GONE, mTutorial.findViewById(R.id.next_tut).getVisibility());
    }

    @Test
    public void skipFinishesAtOnce() {
        mTutorial.findViewById(R.id.skip_tut).performClick();
        assertTrue(mTutorial.isFinishing());
    }
}

/*
 * Drives the raster painter through one background drawing: it opens the colour wheel, picks
 * green, paints a stroke, erases across it and saves. Touches go to the views through
 * dispatchTouchEvent, the main looper is idled where clicks post work, and the checks read the
 * preferences, the activity result and the two saved images.
 */
package ru.prinoto.stickman.editor2.raster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lansatro.rigid.RigidApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ru.prinoto.stickman.editor2.R;

@RunWith(RobolectricTestRunner.class)
public class FingerPaintTest {

    /**
     * Each event gets its own time as both down time and event time, so callers pass rising times
     * to keep the moves of one gesture in order.
     */
    private static void touch(View v, int action, float x, float y, long time) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A background: colour picked on the wheel, one stroke, saved as bg and thumb in save_dir. */
    @Test
    public void drawnBackgroundIsSavedWithThePickedColour() throws Exception {
        // as BackgroundChooserFragment starts it
        Intent i = new Intent().setClassName("com.lansatro.director", FingerPaint.class.getName())
                .putExtra("draw_bg", true).putExtra("save_dir", RigidApp.CUSTOM_BGS);
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        paint.findViewById(R.id.raster_bg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) paint.getFragmentManager().findFragmentByTag("picker");
        View wheel = picker.getView().findViewById(R.id.picker);
        assertTrue(wheel.getWidth() > 0);
        // hue 120 (green) lies down-left of the wheel's centre
        float r = wheel.getWidth() / 2f - 20;
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(120)),
                wheel.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(120)), t);
        picker.getView().findViewById(R.id.picker_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The custom colour is looked up as the decimal text of its ARGB int, so pure green is the
        // string "-16711936".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(paint)
                .getStringSet("custom_colors", null).contains("" + 0xFF00FF00));

        View canvas = ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        // the work area is 780x438 from (250, 140) on a 1280x720 screen
        touch(canvas, MotionEvent.ACTION_DOWN, 400, 300, t);
        // Ten moves of 20 px, 10 ms apart, carry the stroke from screen x 400 to 600 along y 300,
        // which is bitmap x 150 to 350 at y 160 once the work area's (250, 140) origin is taken
        // off.
        for (int k = 1; k <= 10; k++) {
            touch(canvas, MotionEvent.ACTION_MOVE, 400 + 20 * k, 300, t + 10 * k);
        }
        touch(canvas, MotionEvent.ACTION_UP, 600, 300, t + 200);
        // the eraser across the stroke at x 550
        paint.findViewById(R.id.raster_erase).performClick();
        // The eraser runs from y 250 to 350 at screen x 550, bitmap x 300, crossing the stroke at
        // its y.
        touch(canvas, MotionEvent.ACTION_DOWN, 550, 250, t + 300);
        for (int k = 1; k <= 10; k++) {
            touch(canvas, MotionEvent.ACTION_MOVE, 550, 250 + 10 * k, t + 300 + 10 * k);
        }
        touch(canvas, MotionEvent.ACTION_UP, 550, 350, t + 500);
        paint.findViewById(R.id.do_create_item).performClick();

        assertTrue(paint.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        File[] saved = new File(RigidApp.CUSTOM_BGS).listFiles();
        // Exactly two files are expected, the background and its thumb_ copy; listFiles gives no
        // order, so the next line picks whichever is not the thumbnail.
        assertEquals(2, saved.length);
        File bg = saved[0].getName().startsWith("thumb_") ? saved[1] : saved[0];
        assertTrue(new File(RigidApp.CUSTOM_BGS, "thumb_" + bg.getName()).exists());
        Bitmap bm;
        try (InputStream in = new FileInputStream(bg)) {
            bm = BitmapFactory.decodeStream(in);
        }
        assertEquals(780, bm.getWidth());
        int corner = bm.getPixel(10, 10);
        assertTrue(Color.green(corner) > 200 && Color.red(corner) < 60);
        // Bitmap (250, 160) is screen (500, 300), on the painted stroke and clear of the erased
        // line; the colour checks use ranges, not exact values.
        int stroke = bm.getPixel(250, 160);
        assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 60);
        // erased, it shows the background colour as on screen
        int erased = bm.getPixel(300, 160);
        assertTrue(Color.green(erased) > 200 && Color.red(erased) < 60);
    }
}

package ru.prinoto.stickman.editor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lansatro.rigid.CharMaker;
import com.lansatro.rigid.CustomItemsActivity;
import com.lansatro.rigid.EditActivity;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.content.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class VectorCropActivityTest {

    private long mTime = SystemClock.uptimeMillis();

    /**
     * A tap is a drag of one point: a down and an up at the same place, with no move.
     */
    private void tap(View v, float x, float y) {
        drag(v, x, y);
    }

    /** Down at the first point, a move to each next one, up at the last. */
    private void drag(View v, float... xy) {
        // a second apart, so no two gestures make a double tap
        mTime += 1000;
        int n = xy.length;
        // i steps over x indexes; the extra pass at i == n sends the up at the last point again.
        // drag(v, 300, 300, 350, 300) gives a down at (300, 300), a move to (350, 300) 50 ms
        // later, and an up there at 100 ms.
        for (int i = 0; i <= n; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int k = i == n ? n - 2 : i;
            MotionEvent e = MotionEvent.obtain(mTime, mTime + 25 * i, action, xy[k], xy[k + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * A 640x480 opaque blue PNG, so pixels inside a cut can be checked against 0xFF0000FF.
     */
    private static Uri photo() throws Exception {
        Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF0000FF);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Cut: pick a photo, outline a square, apply, set the border, create: CharMaker gets the item zip. */
    @Test
    public void photoCutBecomesACustomItem() throws Exception {
        Manifest.getInstance().loadAll();
        CustomItemsActivity items = Robolectric.buildActivity(CustomItemsActivity.class).setup().get();
        items.findViewById(com.lansatro.director.R.id.custom_cut).performClick();
        Intent cut = shadowOf(items).getNextStartedActivity();
        assertEquals(VectorCropActivity.class.getName(), cut.getComponent().getClassName());

        VectorCropActivity crop = Robolectric.buildActivity(VectorCropActivity.class, cut).setup().get();
        crop.findViewById(R.id.pick_albums).performClick();
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        // Runs the work posted to the main looper before the surface is checked.
        shadowOf(Looper.getMainLooper()).idle();

        View surface = crop.findViewById(R.id.surface);
        assertTrue(surface.isShown());
        assertTrue(crop.findViewById(R.id.demo_bezier).isShown());
        // the demo plays: its frame changes
        Drawable demo = ((ImageView) crop.findViewById(R.id.demo_show)).getDrawable();
        Drawable firstFrame = ((AnimationDrawable) demo).getCurrent();
        // 600 ms must cover at least one frame, or getCurrent returns the same frame object and
        // the check fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(firstFrame != ((AnimationDrawable) demo).getCurrent());
        crop.findViewById(R.id.got_it).performClick();
        // A 200 px square. The fifth tap repeats the first point, so the outline ends where it
        // began.
        tap(surface, 100, 100);
        tap(surface, 300, 100);
        tap(surface, 300, 300);
        tap(surface, 100, 300);
        tap(surface, 100, 100);
        crop.findViewById(R.id.apply).performClick();

        Intent setupIntent = shadowOf(crop).getNextStartedActivity();
        assertEquals(CroppedSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        assertTrue(crop.findViewById(R.id.cut_methods).isShown());
        // A static field, so the next check holds only for a cut made by this apply.
        Bitmap cutOut = VectorCropActivity.sResult;
        assertNotNull(cutOut);
        // the photo inside the outline, nothing outside the box corners' curve
        assertEquals(0xFF0000FF, cutOut.getPixel(cutOut.getWidth() / 2, cutOut.getHeight() / 2));

        // the screen is turned before the border is set
        ActivityController<CroppedSetupActivity> turned =
                Robolectric.buildActivity(CroppedSetupActivity.class, setupIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity, and get() afterwards returns the new instance. The
        // border is set on that instance, so setup is taken only after this.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        CroppedSetupActivity setup = turned.get();
        ((SeekBar) setup.findViewById(R.id.seek_border_width)).setProgress(10);
        setup.findViewById(R.id.select_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the palette's first colour, red
        ((ViewGroup) setup.findViewById(R.id.palette_grip)).getChildAt(0).performClick();

        // a save that cannot open its file keeps the screen open
        File zipFile = new File(Environment.getExternalStorageDirectory(), "static_item.zip");
        zipFile.delete();
        // A directory at the zip's path makes the file fail to open. mkdirs fails if the path is
        // taken, which is why the delete comes first.
        assertTrue(zipFile.mkdirs());
        setup.findViewById(R.id.do_create_item).performClick();
        assertEquals(null, shadowOf(setup).getNextStartedActivity());
        // The directory is empty, so it deletes; the second create can then write the zip.
        assertTrue(zipFile.delete());
        setup.findViewById(R.id.do_create_item).performClick();

        Intent make = shadowOf(setup).getNextStartedActivity();
        // This is the app id, not CharMaker's Java package.
        assertEquals("com.lansatro.director", make.getComponent().getPackageName());
        assertEquals(CharMaker.class.getName(), make.getComponent().getClassName());
        String zipPath = make.getStringExtra("static");
        try (ZipFile zip = new ZipFile(zipPath)) {
            Bitmap src = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("src.png")));
            // 10 px of border on each side. A 200 px square plus the 15 px stroke either side
            // gives a cut 230 wide, so src is 250.
            assertEquals(cutOut.getWidth() + 20, src.getWidth());
            assertEquals(cutOut.getHeight() + 20, src.getHeight());
            // the outline lies 15 px (the stroke width) inside the cut and is shifted by the
            // border width: the red border is 5 px either side of y 25
            assertEquals(0xFFFF0000, src.getPixel(src.getWidth() / 2, 22));
            assertEquals(0xFF0000FF, src.getPixel(src.getWidth() / 2, src.getHeight() / 2));
            // Fully transparent: the corner is outside both the outline and the border.
            assertEquals(0, src.getPixel(0, 0));
        }

        CharMaker maker = Robolectric.buildActivity(CharMaker.class, make).setup().get();
        Intent edit = shadowOf(maker).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // the blank maker does not stay behind the editor
        assertTrue(maker.isFinishing());
        // The first two characters of demo_item are not part of the item's file name.
        String name = edit.getStringExtra("demo_item").substring(2);
        assertTrue(new File(RigidApp.CUSTOM_ITEMS_DIR, name + ".zip").exists());
    }

    /**
     * Apply with fewer than three points does not cut. Then a point is dragged and a new one set
     * with a slight slip: the cut spans the outline as drawn.
     */
    @Test
    public void applyNeedsThreePointsAndCutsTheOutlineAsDrawn() throws Exception {
        VectorCropActivity crop = Robolectric.buildActivity(VectorCropActivity.class).setup().get();
        crop.findViewById(R.id.pick_albums).performClick();
        Intent pick = shadowOf(crop).getNextStartedActivity();
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        View surface = crop.findViewById(R.id.surface);
        tap(surface, 100, 100);
        tap(surface, 300, 100);
        crop.findViewById(R.id.apply).performClick();
        // With two points, apply starts nothing and leaves no cut.
        assertEquals(null, shadowOf(crop).getNextStartedActivity());
        assertEquals(null, VectorCropActivity.sResult);

        tap(surface, 300, 300);
        // Drags the third point from x 300 to 350.
        drag(surface, 300, 300, 350, 300);
        // The width below cannot tell whether this point lands at x 100 or 105, since (100, 100)
        // already sets the left edge.
        drag(surface, 100, 300, 105, 300);
        tap(surface, 100, 100);
        crop.findViewById(R.id.apply).performClick();
        // the outline spans x 100 to 350, with the 15 px stroke either side
        assertEquals(280, VectorCropActivity.sResult.getWidth());
    }
}

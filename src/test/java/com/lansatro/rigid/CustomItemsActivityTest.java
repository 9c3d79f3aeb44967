/*
 * Robolectric tests of the custom items screen and the raster painter it opens. One test draws a
 * stroke with synthetic touch events, saves it as an item zip, feeds the painter's result back to
 * the item grid and deletes the new item. Another checks that an empty drawing returns no item. A
 * third saves a prepared zip as an item, then checks the templates list and that editing a custom
 * item goes to purchase until everything is unlocked.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lansatro.director.R;
import com.lansatro.rigid.billing.PurchaseActivity;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.cropper.faces.DefaultFaces;
import com.lansatro.rigid.util.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.editor2.raster.FingerPaint;

@RunWith(RobolectricTestRunner.class)
public class CustomItemsActivityTest {

    /**
     * Builds an event whose down time and event time are both the given time, dispatches it to the
     * view and recycles it.
     */
    private static void touch(View v, int action, float x, float y, long time) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Draw opens FingerPaint; a stroke saved there comes back as a new custom item, which delete removes. */
    @Test
    public void drawnItemIsListedAndDeleted() throws Exception {
        Manifest.getInstance().loadAll();
        CustomItemsActivity items = Robolectric.buildActivity(CustomItemsActivity.class).setup().get();
        GridView grid = (GridView) items.findViewById(R.id.items_grid);
        // The count before drawing, compared after the item is added and again after it is
        // deleted.
        int before = grid.getAdapter().getCount();

        items.findViewById(R.id.custom_draw).performClick();
        Intent draw = shadowOf(items).getNextStartedActivity();
        assertEquals(FingerPaint.class.getName(), draw.getComponent().getClassName());

        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, draw).setup().get();
        // Idling the main looper runs work posted during setup before the canvas view is read from
        // the frame.
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        // the item square is 630 px wide from x 400, y 45 on a 1280x720 screen
        long t = SystemClock.uptimeMillis();
        // The stroke runs from (500, 200) to (900, 500) in ten moves of (40, 30), 10 ms apart. It
        // stays inside the item square, whose far corner is (1030, 675).
        touch(canvas, MotionEvent.ACTION_DOWN, 500, 200, t);
        for (int i = 1; i <= 10; i++) {
            touch(canvas, MotionEvent.ACTION_MOVE, 500 + 40 * i, 200 + 30 * i, t + 10 * i);
        }
        touch(canvas, MotionEvent.ACTION_UP, 900, 500, t + 200);
        paint.findViewById(R.id.do_create_item).performClick();

        assertTrue(paint.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        Intent result = shadowOf(paint).getResultIntent();
        // The result carries the saved zip's path; its src.png is the item image at the square's
        // full width.
        try (ZipFile zip = new ZipFile(result.getStringExtra("path"))) {
            InputStream in = zip.getInputStream(zip.getEntry("src.png"));
            Bitmap src = BitmapFactory.decodeStream(in);
            assertEquals(630, src.getWidth());
            // the stroke passes (700, 350) on screen: (300, 305) in the item; the corner stays clear
            assertEquals(0xFFFF0000, src.getPixel(300, 305));
            // 0 means a fully transparent pixel, far from the stroke.
            assertEquals(0, src.getPixel(5, 5));
        }

        // The painter's result intent is delivered to the items screen as the answer to the draw
        // intent.
        shadowOf(items).receiveResult(draw, Activity.RESULT_OK, result);
        assertEquals(before + 1, grid.getAdapter().getCount());
        // the new item is the one whose name (the save time) is the largest
        Manifest.Item made = null;
        int last = -1;
        long newest = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Manifest.Item item = (Manifest.Item) grid.getAdapter().getItem(i);
            // Drops the first two characters of the full name and parses the rest as a number, so
            // the largest value marks the item just made.
            long name = Long.parseLong(item.getFullName().substring(2));
            if (name > newest) {
                newest = name;
                made = item;
                last = i;
            }
        }
        assertNotNull(made);
        File file = new File(made.getFullPath());
        assertTrue(file.exists());

        // Tapping the item opens its action dialog; delete removes both the item file and its grid
        // entry.
        grid.performItemClick(null, last, last);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.method_item_del).performClick();
        assertFalse(file.exists());
        assertEquals(before, grid.getAdapter().getCount());
    }

    /** With nothing drawn, create says so and returns no item. */
    @Test
    public void emptyDrawingIsNotSaved() {
        // Built directly, not through the items screen, with draw_bg false.
        Intent draw = new Intent().setClassName("com.lansatro.director", FingerPaint.class.getName())
                .putExtra("draw_bg", false);
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, draw).setup().get();
        // Nothing was touched, so create finishes with RESULT_CANCELED.
        paint.findViewById(R.id.do_create_item).performClick();
        assertTrue(paint.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paint).getResultCode());
    }

    /** A drawn item's zip, as FingerPaint hands it on. */
    static File drawnZip() throws java.io.IOException {
        // Writes drawn.zip in the util directory with a single src.png entry holding a blank 40 by
        // 40 image; try-with-resources closes the zip stream.
        File drawn = new File(RigidApp.UTIL_DIR, "drawn.zip");
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(drawn))) {
            zos.putNextEntry(new java.util.zip.ZipEntry("src.png"));
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zos);
        }
        return drawn;
    }

    /** Templates open the face screen for the chosen template; editing an item is for the paid version. */
    @Test
    public void templatesOpenTheFaceScreenAndEditIsPaid() throws Exception {
        // Saving the item before the manifest loads gives the grid at least one custom item for
        // the edit checks.
        ObjectsPack.saveStaticItem(drawnZip().getPath());
        Manifest.getInstance().loadAll();
        CustomItemsActivity items = Robolectric.buildActivity(CustomItemsActivity.class).setup().get();

        items.findViewById(R.id.custom_template).performClick();
        assertTrue(items.findViewById(R.id.templates_fragment).isShown());
        ListView templates = (ListView) items.findViewById(R.id.templates_fragment).findViewById(R.id.list);
        // Measuring and laying out the list creates its row views, so getChildAt(0) has a row to
        // click.
        templates.measure(400, 2000);
        templates.layout(0, 0, 400, 2000);
        assertEquals(2, templates.getCount());
        templates.getChildAt(0).performClick();
        Intent face = shadowOf(items).getNextStartedActivity();
        assertEquals(DefaultFaces.class.getName(), face.getComponent().getClassName());
        assertTrue(face.getStringExtra("item").startsWith("mg:"));
        items.findViewById(R.id.back).performClick();

        GridView grid = (GridView) items.findViewById(R.id.items_grid);
        int item = 0;
        // Walks to the first custom entry in the grid.
        while (!((Manifest.Item) grid.getAdapter().getItem(item)).isCustom()) {
            item++;
        }
        grid.performItemClick(null, item, item);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.method_item_draw).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(items).getNextStartedActivity().getComponent().getClassName());

        // After everything is unlocked, the same action opens the painter with the item's file
        // path as edit_item.
        DbUtils.unlock(items, "everything");
        grid.performItemClick(null, item, item);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.method_item_draw).performClick();
        Intent edit = shadowOf(items).getNextStartedActivity();
        assertEquals(FingerPaint.class.getName(), edit.getComponent().getClassName());
        assertTrue(new File(edit.getStringExtra("edit_item")).isFile());
    }
}

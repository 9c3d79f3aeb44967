/*
 * Checks the preview that the share dialog's preview button starts. The preview must hold its own
 * copy of the recorded scene and draw the knight. It plays the record through as frames are drawn,
 * then shows the replay control, and a replay click hides the preview controls. The static
 * dragged-distance counter in CharTouchHandler is zeroed before each test, because the recording
 * helper from ShareFragmentTest drags a pin and a static value would carry over from earlier
 * tests.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.view.CharTouchHandler;
import com.lansatro.rigid.view.SceneView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * The exact ARGB value expected under the knight's body. It is compared with a pixel read back
     * from a drawn frame, so any change in how the knight is rendered changes the result.
     */
    private static final int KNIGHT = 0xFF5B6C8F;

    @Before
    public void setUp() {
        Manifest.getInstance().loadAll();
        CharTouchHandler.sTotalMovedDistance = 0;
    }

    /**
     * Draws the whole view into an ARGB_8888 bitmap the size of the view and returns the pixel
     * under a fixed texture point of the first character. Because the view really draws, each call
     * also renders a frame.
     */
    private static int pixelOfKnightsBody(SceneView view) {
        Char knight = view.scene.characters.iterator().next();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // the middle of the knight's body in its texture
        float[] body = {60, 170};
        // mapPoints rewrites the array in place, turning the texture point into view coordinates
        // through the knight's scene matrix. The int casts then truncate those coordinates to a
        // pixel index.
        knight.scenePos.mapPoints(body);
        return shot.getPixel((int) body[0], (int) body[1]);
    }

    @Test
    public void previewPlaysTheSceneThenOffersReplay() {
        EditActivity edit = ShareFragmentTest.recordAndOpenShareDialog();
        ShareFragmentTest.shareDialog(edit).findViewById(R.id.preview_button).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        SceneView view = (SceneView) preview.findViewById(R.id.scene_view);
        // Not the same object: the preview must build its own scene from the intent, not share the
        // editor's.
        assertNotSame(edit.mScene, view.scene);
        assertEquals(1, view.scene.characters.size());
        assertEquals(KNIGHT, pixelOfKnightsBody(view));
        assertFalse(preview.findViewById(R.id.replay).isShown());

        // playback moves on as the view is drawn
        for (long t = 0; t < view.scene.record.end + 500; t += 100) {
            ShareFragmentTest.idle(100);
            pixelOfKnightsBody(view);
        }
        // Once the record is over, the replay control appears and the knight is still drawn in the
        // same place and colour.
        assertTrue(preview.findViewById(R.id.replay).isShown());
        assertEquals(KNIGHT, pixelOfKnightsBody(view));

        preview.findViewById(R.id.replay).performClick();
        assertFalse(preview.findViewById(R.id.preview_controls).isShown());
    }
}

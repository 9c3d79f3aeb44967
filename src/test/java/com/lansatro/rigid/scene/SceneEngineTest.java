/*
 * Exercises scene loading, drawing, saving and replay on Robolectric, using the knight item from
 * the loaded manifest. Characters come from manifest items through SceneHelper.loadCharacter.
 * Their pose is set with updatePos and reshape.update, and scene.record captures them at a chosen
 * time. Later tests save to a zip and load it back, or rewind a track with CharRewinder, then
 * compare poses and vertexes. The last test feeds malformed save and item zips and checks that the
 * errors carry the expected messages.
 */
package com.lansatro.rigid.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.mesh.Face;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.record.CharRewinder;
import com.lansatro.rigid.record.Player;
import com.lansatro.rigid.util.LoadUtils;
import com.lansatro.rigid.util.SaveUtils;
import com.lansatro.rigid.view.SceneDrawer;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneEngineTest {
    /**
     * ARGB colour expected at the knight's body pixel once the scene is drawn.
     */
    private static final int KNIGHT = 0xFF5B6C8F;

    private Context mCtx;

    @Before
    public void setUp() {
        mCtx = RuntimeEnvironment.getApplication();
        // Runs before each test so that findItemByFullName can resolve "mg:knight".
        Manifest.getInstance().loadAll();
    }

    private Char loadKnight(Scene scene) {
        Manifest.Item item = Manifest.getInstance().findItemByFullName("mg:knight");
        // Loading also adds the character to the scene, as the first test asserts.
        return SceneHelper.loadCharacter(scene, item, mCtx.getResources().getDisplayMetrics());
    }

    @Test
    public void characterLoadsWithMeshPinsAndSprites() {
        Scene scene = new Scene();
        Char c = loadKnight(scene);

        assertTrue(c.dynamic());
        assertTrue(scene.characters.contains(c));
        assertEquals(28, c.mesh.vertexes.size());
        // Five of the handles are bound pins and exactly one is not.
        assertEquals(5, c.boundHandles.size());
        assertEquals(1, c.handles.size() - c.boundHandles.size());
        for (Face f : c.mesh.faces) {
            assertNotNull(f.tx);
        }
        // 240 texture pixels stand at 360 dp
        assertEquals(360, c.screenBounds().height(), 1);
    }

    @Test
    public void pinsWithABlankLineBetweenEntriesLoad() throws Exception {
        Manifest.Item knight = Manifest.getInstance().findItemByFullName("mg:knight");
        // Copies the knight's zip into the custom items folder, changing only pins.txt. This lets
        // the same item be loaded as the custom item "gapped".
        File copy = new File(RigidApp.CUSTOM_ITEMS_DIR, "gapped.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(knight.getFullPath()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // A fresh entry carries only the name. A copied ZipEntry would keep the source
                // sizes, and the pins data changes length.
                out.putNextEntry(new ZipEntry(e.getName()));
                // Reads up to the end of the current entry only.
                byte[] data = ByteStreams.toByteArray(in);
                if (e.getName().equals("pins.txt")) {
                    // Trimming first stops the doubling from adding blank lines at the ends. For
                    // example, "a\nb\n" becomes "a\n\nb".
                    data = new String(data, "UTF-8").trim().replace("\n", "\n\n").getBytes("UTF-8");
                }
                out.write(data);
            }
        }
        Char c = SceneHelper.loadCharacter(new Scene(), new Manifest.Item(Manifest.Item.TYPE.CUSTOM, "@", "gapped", "gapped"),
                mCtx.getResources().getDisplayMetrics());
        // The blank lines must not change the pin counts from the plain knight.
        assertEquals(5, c.boundHandles.size());
        assertEquals(1, c.handles.size() - c.boundHandles.size());
    }

    @Test
    public void drawSceneShowsBackgroundAndCharacter() throws Exception {
        Scene scene = new Scene();
        Utils.setBackground(scene, "paper", true);
        Char c = loadKnight(scene);
        Matrix place = new Matrix();
        place.setTranslate(400, 100);
        c.updatePos(place, scene.pos);
        Bitmap out = Bitmap.createBitmap(scene.bkg.viewSize.width(), scene.bkg.viewSize.height(),
                Bitmap.Config.ARGB_8888);

        // A factor of 1 draws the character without downscaling, so its texture pixel colour
        // reaches the output.
        new SceneDrawer(scene, new SceneDrawer.Downscaled() {
            @Override
            public float downscale(Char ch) {
                return 1;
            }
        }).drawScene(new Canvas(out), false, null);

        // the middle of the knight's body in its texture
        float[] body = {60, 170};
        // Maps the texture point through the character's scene placement to the output pixel it
        // lands on.
        c.scenePos.mapPoints(body);
        assertEquals(KNIGHT, out.getPixel((int) body[0], (int) body[1]));

        // a corner of the view shows the background's own pixel
        float[] corner = {out.getWidth() - 2, 2};
        Matrix inv = new Matrix();
        // Inverting the view transform maps an output pixel back into the background bitmap.
        assertTrue(scene.bkg.viewTrans.invert(inv));
        inv.mapPoints(corner);
        int bg = scene.bkg.bmp.getPixel((int) corner[0], (int) corner[1]);
        int shown = out.getPixel(out.getWidth() - 2, 2);
        // Red and blue are compared within 8 levels.
        assertEquals(Color.red(bg), Color.red(shown), 8);
        assertEquals(Color.blue(bg), Color.blue(shown), 8);
    }

    @Test
    public void recordedSceneSurvivesSaveAndLoad() throws Exception {
        Scene scene = new Scene();
        Utils.setBackground(scene, "paper", true);
        Char c = loadKnight(scene);
        scene.record.addChar(c);

        // Records at time 1000, which becomes the saved length and record.end below.
        scene.record.updateCurrent(1000);
        Vertex pin = c.boundHandles.iterator().next();
        // Drags one pin by 15, reshapes, then records that pin. The position change below is
        // recorded the same way.
        pin.x += 15;
        c.reshape.update();
        scene.record.boundCharHandle(c, pin);
        Matrix move = new Matrix();
        move.setTranslate(30, 10);
        c.updatePos(move, scene.pos);
        scene.record.updateCharPos(c);

        File save = new File(RigidApp.SAVED_DIR, "test.zip");
        // Saves with a 1280 by 720 size and the pack name "mg", which the metadata reports back.
        SaveUtils.zipSave(scene, null, save.getPath(), 1280, 720, "mg");

        SaveUtils.SaveMeta meta = SaveUtils.getSaveMeta(save.getPath());
        assertEquals("", meta.name);
        assertEquals(1000, meta.length);
        assertEquals("mg", meta.packName);

        Scene loaded = new Scene();
        LoadUtils.loadScene(save.getPath(), loaded, mCtx);
        assertEquals(1000, loaded.record.end);
        assertEquals(1, loaded.characters.size());
        Char l = loaded.characters.iterator().next();
        assertEquals("mg:knight", l.fullname);

        // Replaying the loaded track to 1000 must rebuild the original position matrix and every
        // vertex. Vertexes are matched by index.
        new CharRewinder(loaded.record.tracks.get(l), loaded).rewindTo(1000);
        float[] expected = new float[9];
        float[] actual = new float[9];
        c.pos.getValues(expected);
        l.pos.getValues(actual);
        assertArrayEquals(expected, actual, 1e-3f);
        for (Vertex v : c.mesh.vertexes) {
            Vertex lv = l.mesh.vertexByIdx(v.index);
            assertEquals(v.x, lv.x, 1e-2);
            assertEquals(v.y, lv.y, 1e-2);
        }
    }

    /**
     * Records a 1.5 scale at time 1000 only. Replay must flag a shape change when it reaches that
     * time, not before.
     */
    @Test
    public void replayFlagsAShapeChangeWhenAScaleIsAppliedOnly() {
        Scene scene = new Scene();
        Char c = loadKnight(scene);
        scene.record.addChar(c);
        scene.record.updateCurrent(1000);
        Matrix grow = new Matrix();
        grow.setScale(1.5f, 1.5f);
        c.updatePos(grow, scene.pos);
        scene.record.updateCharPos(c);

        CharRewinder r = new CharRewinder(scene.record.tracks.get(c), scene);
        r.rewindTo(0);
        // Cleared after rewinding to 0, so only the later rewinds can set it again.
        c.shapeChanged = false;
        r.rewindTo(500);
        assertFalse("the scale is not applied yet", c.shapeChanged);
        r.rewindTo(1000);
        assertTrue(c.shapeChanged);
    }

    @Test
    public void playbackRewindsFramesThatComeFasterThanItsStep() {
        Scene scene = new Scene();
        // A no-op callback is passed, so only the Update result returned by updateTo is checked.
        Player player = new Player(scene, scene.record, new Runnable() {
            @Override
            public void run() {
            }
        });
        player.init(0);
        // After init(0), a frame at 6 is reported SKIPPED while one at 12 is not.
        assertEquals(Player.Update.SKIPPED, player.updateTo(6));
        assertNotEquals(Player.Update.SKIPPED, player.updateTo(12));
        player.pause();
    }

    @Test
    public void malformedInputFailsAsTheCodeSays() throws Exception {
        // a record.json with a string where a number belongs
        File save = new File(RigidApp.SAVED_DIR, "bad.zip");
        // The width is the string "wide", where loading needs a number.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(save));
        zos.putNextEntry(new ZipEntry(SaveUtils.RECORD_FILE));
        zos.write("{\"width\":\"wide\",\"height\":720,\"end\":0}".getBytes("UTF-8"));
        zos.close();
        try {
            LoadUtils.loadScene(save.getPath(), new Scene(), mCtx);
            fail("a wrong token type must not load");
        } catch (RuntimeException e) {
            // The loader's error message must start with "Unexpected JSON token".
            assertTrue(e.getMessage().startsWith("Unexpected JSON token"));
        }

        // an item whose mesh files miss weights.txt
        File item = new File(RigidApp.CUSTOM_ITEMS_DIR, "broken.zip");
        // A custom item holding a 4 by 4 PNG, three vertexes and one triangle, but no weights.txt.
        zos = new ZipOutputStream(new FileOutputStream(item));
        zos.putNextEntry(new ZipEntry("src.png"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zos);
        zos.putNextEntry(new ZipEntry("node.txt"));
        zos.write("3\n1 0 0\n2 4 0\n3 0 4\n".getBytes("UTF-8"));
        zos.putNextEntry(new ZipEntry("ele.txt"));
        zos.write("1\n1 1 2 3\n".getBytes("UTF-8"));
        zos.close();
        try {
            SceneHelper.loadCharacter(new Scene(),
                    new Manifest.Item(Manifest.Item.TYPE.CUSTOM, "@", "broken", "broken"),
                    mCtx.getResources().getDisplayMetrics());
            fail("a partial mesh must not load");
        } catch (RuntimeException e) {
            // The error names which mesh parts were present, and the test looks for
            // "weights=true".
            assertTrue(e.getMessage().contains("weights=true"));
        }

        // a new scene with no pack is saved so that it opens again with the default pack
        Scene scene = new Scene();
        Utils.setBackground(scene, "paper", true);
        File noPack = new File(RigidApp.SAVED_DIR, "nopack.zip");
        // Saves with a null pack name. The metadata must not come back as the text "null".
        SaveUtils.zipSave(scene, null, noPack.getPath(), 1280, 720, null);
        assertFalse("null".equals(SaveUtils.getSaveMeta(noPack.getPath()).packName));
    }
}

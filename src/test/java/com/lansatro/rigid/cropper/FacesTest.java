package com.lansatro.rigid.cropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.cropper.camera.CameraCropActivity;
import com.lansatro.rigid.cropper.faces.DefaultFaces;
import com.lansatro.rigid.cropper.pictures.FaceCropActivity;
import com.lansatro.rigid.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {
    private static final String ITEM = "mg:spaceman";

    @Before
    public void loadCatalogue() {
        Manifest.getInstance().loadAll();
    }

    private static List<Manifest.Item> customs() {
        return new ArrayList<Manifest.Item>(Manifest.getInstance().getPack(Manifest.CUSTOM_PACK_SUBST));
    }

    /** The one custom item made since before: a copy of the item, optionally with its face hole filled. */
    private static Manifest.Item madeItem(List<Manifest.Item> before, boolean faceFilled) throws Exception {
        List<Manifest.Item> now = customs();
        now.removeAll(before);
        assertEquals(1, now.size());
        Manifest.Item made = now.get(0);
        assertTrue(made.getFullName().startsWith("@:template"));
        ZipFile zip = new ZipFile(made.getFullPath());
        assertNotNull(zip.getEntry("node.txt"));
        assertNotNull(zip.getEntry("face_mask.png"));
        zip.close();
        Bitmap src = ZipUtils.getBitmap(made.getFullPath(), "src.png");
        // same size as the template, and the middle of the head is no longer see-through
        assertEquals(120, src.getWidth());
        assertEquals(240, src.getHeight());
        if (faceFilled) {
            assertEquals(255, Color.alpha(src.getPixel(60, 36)));
        }
        return made;
    }

    private static Intent startedFor(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void presetFaceAndColourMakeACustomItem() throws Exception {
        List<Manifest.Item> before = customs();
        // as the item panel starts it for a faceable item when the last method was picking
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultFaces.class)
                .putExtra("item", ITEM);
        DefaultFaces faces = Robolectric.buildActivity(DefaultFaces.class, intent).setup().get();
        ListView faceList = (ListView) faces.findViewById(R.id.list_faces);
        ListView colorList = (ListView) faces.findViewById(R.id.list_colors);
        // camera, gallery, then the faces from assets
        assertEquals(2 + RuntimeEnvironment.getApplication().getAssets().list("faces").length,
                faceList.getAdapter().getCount());

        faceList.performItemClick(null, 2, 0);
        colorList.performItemClick(null, 6, 0);
        faces.findViewById(R.id.face_ready).performClick();
        Intent crop = startedFor(faces, FaceCropActivity.class);
        assertEquals(ITEM, crop.getStringExtra("item"));
        assertEquals(Color.parseColor("#5b3c28"), crop.getIntExtra(FaceCropActivity.COLOR_EXTRA, 0));

        FaceCropActivity cropper = Robolectric.buildActivity(FaceCropActivity.class, crop).setup().get();
        cropper.findViewById(R.id.crop_face_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        madeItem(before, true);
        assertTrue(cropper.isFinishing());
        // the saved face closes the chooser too
        assertTrue(faces.isFinishing());
    }

    @Test
    public void chooserEntriesOpenTheCameraAndTheGallery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultFaces.class)
                .putExtra("item", ITEM);
        DefaultFaces faces = Robolectric.buildActivity(DefaultFaces.class, intent).setup().get();
        ListView faceList = (ListView) faces.findViewById(R.id.list_faces);
        faceList.performItemClick(null, 0, 0);
        assertEquals(ITEM, startedFor(faces, CameraCropActivity.class).getStringExtra("item"));
        faceList.performItemClick(null, 1, 0);
        Intent gallery = startedFor(faces, FaceCropActivity.class);
        assertEquals(ITEM, gallery.getStringExtra("item"));
        assertTrue(!gallery.hasExtra(FaceCropActivity.FACE_EXTRA));
    }

    @Test
    public void faceFromTheGalleryMakesACustomItemTheCatalogueLists() throws Exception {
        List<Manifest.Item> before = customs();
        File photo = new File(RigidApp.UTIL_DIR, "photo.png");
        Bitmap bm = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(200, 150, 120));
        FileOutputStream out = new FileOutputStream(photo);
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // as a long press on a faceable item starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceCropActivity.class)
                .putExtra("item", ITEM);
        FaceCropActivity cropper = Robolectric.buildActivity(FaceCropActivity.class, intent).setup().get();
        assertEquals(android.view.View.GONE, cropper.findViewById(R.id.crop_face_apply).getVisibility());
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        cropper.findViewById(R.id.crop_face_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Manifest.Item made = madeItem(before, true);
        assertTrue(cropper.isFinishing());
        // listed again after a fresh load
        Manifest.getInstance().loadAll();
        assertNotNull(Manifest.getInstance().findItemByFullName(made.getFullName()));
    }

    @Test
    public void cancelledGalleryPickCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceCropActivity.class)
                .putExtra("item", ITEM);
        FaceCropActivity cropper = Robolectric.buildActivity(FaceCropActivity.class, intent).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cropper.isFinishing());
    }

    @Test
    public void cameraShotMakesACustomItem() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        List<Manifest.Item> before = customs();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraCropActivity.class)
                .putExtra("item", ITEM);
        CameraCropActivity activity = Robolectric.buildActivity(CameraCropActivity.class, intent).setup().get();
        assertTrue(!activity.isFinishing());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.button_ex).getVisibility());
        assertEquals("face_method_camera", activity.getSharedPreferences("face_method", 0)
                .getString("face_method", null));

        activity.findViewById(R.id.button_capture).performClick();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 120);
        shadowOf(camera).invokePreviewCallback(frame);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        // Robolectric's YuvImage makes no JPEG, so the frame itself never reaches the face
        madeItem(before, false);
        activity.findViewById(R.id.pick_img).performClick();
        assertEquals(ITEM, startedFor(activity, DefaultFaces.class).getStringExtra("item"));
    }
}

package com.lansatro.rigid.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.SceneHelper;
import com.lansatro.rigid.scene.Utils;
import com.lansatro.rigid.share.yt.YtShareService;
import com.lansatro.rigid.util.SaveUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.vp.ProcessingService1;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {

    /**
     * The ffmpeg stage as the app runs it; only its process end (a ":remote" process of its own on
     * a device) counts down here instead of ending the test's JVM.
     */
    public static class StageService extends ProcessingService {
        static CountDownLatch sExited;

        @Override
        protected void exitProcess() {
            sExited.countDown();
        }
    }

    /**
     * Runs an export intent (as EditActivity.saveAndCall starts it) through the app's services:
     * the frames, the processing control service and the ffmpeg stage. Answers the intent that the
     * finished stage sends to YtShareService.
     */
    public static Intent runExport(Application app, Intent export) throws Exception {
        Robolectric.buildIntentService(FramesGeneratorService.class, export).create().handleIntent();
        assertTrue("the temporary save is used up",
                !new File(export.getStringExtra(FramesGeneratorService.EXTRA_SAVED)).exists());

        Intent control = shadowOf(app).getNextStartedService();
        assertEquals(ProcessingControlService.class.getName(), control.getComponent().getClassName());
        Robolectric.buildService(ProcessingControlService.class, control).create().startCommand(0, 1);

        Intent stage = shadowOf(app).getNextStartedService();
        assertEquals(ProcessingService.class.getName(), stage.getComponent().getClassName());
        StageService.sExited = new CountDownLatch(1);
        Robolectric.buildService(StageService.class, stage).create().startCommand(0, 1);
        assertTrue("the ffmpeg stage ended", StageService.sExited.await(120, TimeUnit.SECONDS));

        Intent done = shadowOf(app).getNextStartedService();
        assertEquals(YtShareService.class.getName(), done.getComponent().getClassName());
        return done;
    }

    /** What ffprobe tells of a file's streams: "type:frames" per stream, e.g. "video:25 audio:". */
    public static String probe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,nb_read_frames", "-of", "compact=p=0:nk=1:s=\\:", f.getAbsolutePath())
                .redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes()).trim().replace('\n', ' ');
        p.waitFor();
        return s;
    }

    public static void assertMp4(File f) throws Exception {
        assertTrue(f.length() > 1000);
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(f)) {
            assertEquals(8, in.read(head));
        }
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
    }

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Manifest.getInstance().loadAll();
    }

    /** The knight in view for a second of record. */
    private Scene knightScene() throws Exception {
        Scene scene = new Scene();
        Utils.setBackground(scene, "paper", true);
        Manifest.Item item = Manifest.getInstance().findItemByFullName("mg:knight");
        Char c = SceneHelper.loadCharacter(scene, item, mApp.getResources().getDisplayMetrics());
        Matrix move = new Matrix();
        move.setTranslate(300, 50);
        c.updatePos(move, scene.pos);
        scene.record.addChar(c);
        scene.record.updateCurrent(1000);
        c.updatePos(move, scene.pos);
        scene.record.updateCharPos(c);
        return scene;
    }

    /** The export without a file name, as the YouTube, Facebook and VK shares start it. */
    private File exportForUpload(Scene scene) throws Exception {
        String save = RigidApp.VIDEO_UTIL + File.separator + UUID.randomUUID() + ".zip";
        SaveUtils.zipSave(scene, AudioManager.getInstance(), save, 1280, 720, "mg");
        Intent export = new Intent(mApp, FramesGeneratorService.class);
        export.setAction("com.lansatro.rigid.converting");
        Bundle share = new Bundle();
        share.putString(YtShareService.SHARE_DESTINATION, "youtube");
        export.putExtra("share_data", share);
        export.putExtra(FramesGeneratorService.EXTRA_SAVED, save);

        Intent upload = runExport(mApp, export);
        assertEquals("youtube", upload.getBundleExtra("share_data").getString(YtShareService.SHARE_DESTINATION));
        File video = new File(upload.getStringExtra(YtShareService.EXTRA_FILE_PATH));
        assertEquals(new File(RigidApp.VIDEO_UTIL), video.getParentFile());
        assertMp4(video);
        return video;
    }

    @Test
    public void voiceSceneIsExportedWithItsSound() throws Exception {
        Scene scene = knightScene();
        scene.mAudioData.setModeVoice(true, 2000);

        File video = exportForUpload(scene);

        assertEquals("video:25 audio:", probe(video).replaceAll("audio:\\d+", "audio:"));
    }

    @Test
    public void musicSceneIsExportedWithItsSong() throws Exception {
        Scene scene = knightScene();
        scene.mAudioData.setModeMusic(AudioManager.ensureEmbeddedSong(":happy"));

        File video = exportForUpload(scene);

        assertTrue(probe(video), probe(video).matches("video:25 audio:\\d+"));
    }

    @Test
    public void queuedJobsStartEachOtherWhenTheyFinish() throws Exception {
        ProcessingControlService control = Robolectric.buildService(ProcessingControlService.class).create().get();
        File first = new File(RigidApp.VIDEO_UTIL, "queued1.mp4");
        for (int i = 1; i <= 2; i++) {
            Intent job = new Intent(ProcessingControlService.START_ACTION).putExtra("notif_id", 100500)
                    .putExtra("commands", new String[] {"-f lavfi -i color=c=red:s=32x32:d=1 -y " + first});
            control.onStartCommand(job, 0, i);
        }
        Intent stage = shadowOf(mApp).getNextStartedService();
        assertEquals(ProcessingService.class.getName(), stage.getComponent().getClassName());
        assertNull("the second job waits", shadowOf(mApp).getNextStartedService());

        StageService.sExited = new CountDownLatch(1);
        Robolectric.buildService(StageService.class, stage).create().startCommand(0, 1);
        assertTrue("the ffmpeg stage ended", StageService.sExited.await(120, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertMp4(first);
        Intent next = shadowOf(mApp).getNextStartedService();
        assertEquals(ProcessingService1.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra(ProcessingControlService.START_ID_EXTRA, 0));
    }
}

/*
 * Tests the video player in three launch modes: the tutorial with subtitles, an exported video
 * given by path, and a launch with no file, which must finish. Before each test the Choreographer
 * is paused with a fixed frame delay, so frame callbacks run only as looper time moves on. playTo
 * seeks the shadow video view and then idles, so the per-frame subtitle update sees the new
 * position. The replay control appears on completion, and in the tutorial a click hides it and
 * starts the video again.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.lansatro.director.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Before
    public void frameEvery16ms() {
        // The subtitles follow the video once per frame; frames must take time for idling to end.
        ShadowChoreographer.setPaused(true);
        // With 16 ms per frame, the 100 ms idle in playTo lets about six frames run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Robolectric's video view plays nothing: the test moves its position as playback would. */
    private static void playTo(VideoView view, int ms) {
        view.seekTo(ms);
        // Idling for 100 ms gives the frame callbacks time to read the new position and update the
        // subtitle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void helpVideoPlaysTheTutorialWithItsSubtitles() {
        // the app put the clip and its subtitles where the player looks
        File video = new File(RigidApp.TUTORIAL_DIR, "tutorial.mp4");
        // The test only checks that the clip is non-empty and that tutorial_ru.srt exists where
        // the player looks.
        assertTrue(video.length() > 0);
        assertTrue(new File(RigidApp.TUTORIAL_DIR, "tutorial_ru.srt").isFile());

        // as the share dialog's help button starts it
        Intent help = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("tutorial", true);
        // Only create() is called here, so the duration can be set on the shadow before start and
        // resume run.
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, help).create();
        VideoPlayerActivity activity = controller.get();
        VideoView view = (VideoView) activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(view);
        // 3000 ms matches the last playTo before completion.
        shadow.setDuration(3000);
        controller.start().resume().visible();

        assertEquals(Uri.fromFile(video).toString(), shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        TextView subtitle = (TextView) activity.findViewById(R.id.subt_text);
        View subtitleLay = activity.findViewById(R.id.subt_lay);

        // The positions 500 and 2500 fall inside the two cues and 1700 falls between them, so
        // these assertions depend on the subtitle file's timings.
        playTo(view, 500);
        assertEquals(View.VISIBLE, subtitleLay.getVisibility());
        assertEquals("Pick a pack and a background", subtitle.getText().toString());
        // between the cues the subtitle hides, then the second one shows
        playTo(view, 1700);
        assertEquals(View.INVISIBLE, subtitleLay.getVisibility());
        playTo(view, 2500);
        assertEquals(View.VISIBLE, subtitleLay.getVisibility());
        assertEquals("Move the dots to animate", subtitle.getText().toString());

        View replay = activity.findViewById(R.id.video_replay);
        assertEquals(View.GONE, replay.getVisibility());
        playTo(view, 3000);
        // The shadow never finishes on its own, so the completion listener is called directly.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        // Replay puts the view back into the START state.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void exportedVideoPlaysWithoutSubtitles() throws Exception {
        File video = new File(RigidApp.VIDEO_UTIL, "cartoon.mp4");
        // An empty file is enough, since the shadow view never decodes it.
        video.createNewFile();
        // as the "video ready" notification starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("play_video", video.getAbsolutePath())
                .putExtra("controller", true);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent)
                .setup().get();
        VideoView view = (VideoView) activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(view);

        assertEquals(Uri.fromFile(video).toString(), shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        playTo(view, 500);
        // An exported video has no subtitles, so the subtitle layout stays invisible even during
        // playback.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.subt_lay).getVisibility());
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_replay).getVisibility());
    }

    @Test
    public void noFileToPlayClosesThePlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent)
                .setup().get();
        // With neither the tutorial nor the play_video extra there is nothing to play, and the
        // activity finishes during setup.
        assertTrue(activity.isFinishing());
    }
}

package com.lansatro.rigid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lansatro.director.R;
import com.lansatro.rigid.ads.Ad;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.billing.PurchaseActivity;
import com.lansatro.rigid.record.Player;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.util.DbUtils;
import com.lansatro.rigid.view.SceneView;

/**
 * Plays the scene the share dialog handed over with RigidApp.putScene, once from the start, with
 * its music or voice. The controls with replay show when playback ends or stops.
 */
public class PreviewActivity extends Activity {
    private static final String TAG = "lansatro.PreviewActivity";

    private Scene mScene;
    private SceneView mSceneView;
    private View mControls;
    private AudioManager mAudioManager = AudioManager.getInstance();
    private Ad.AdBlock mAdBlock;
    private boolean mPlaying = false;
    /**
     * The record end when the preview opened; Player.pause moves record.end to the current time
     * when playback ran past it.
     */
    private long mLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mScene = RigidApp.getScene();
        // Nothing to show when the process was restarted since the share dialog put the scene.
        if (mScene == null) {
            finish();
            return;
        }
        // Read once here because a pause can move record.end to the current time. Every replay
        // then stops at the length the preview opened with.
        mLength = mScene.record.end;

        setContentView(R.layout.preview);
        mSceneView = (SceneView) findViewById(R.id.scene_view);
        mSceneView.bind(mScene);
        // The preview takes no touches and no background panning.
        mSceneView.mDemo = true;
        mSceneView.setMode(SceneView.EditMode.NO);
        mSceneView.player.addListener(new Player.Listener() {
            @Override
            public void onCurTimeUpdate(long cur) {
                // stopPlayback clears mPlaying first, so time updates after the end stop playback
                // only once per run.
                if (mPlaying && cur >= mLength) {
                    stopPlayback();
                }
            }

            @Override
            public void onSceneMoved(Matrix prev) {
            }
        });

        mControls = findViewById(R.id.preview_controls);
        findViewById(R.id.replay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
        findViewById(R.id.preview_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PreviewActivity.this, PurchaseActivity.class));
            }
        });

        ViewGroup adGroup = (ViewGroup) findViewById(R.id.preview_ad);
        // Any purchase turns the ads off, as in the editor.
        if (DbUtils.isUnlocked(this, "")) {
            adGroup.setVisibility(View.GONE);
            findViewById(R.id.preview_buy).setVisibility(View.GONE);
        } else {
            mAdBlock = Ad.bind(getLayoutInflater(), R.layout.ad_fragment_300_250, adGroup,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT), null);
        }
    }

    /**
     * The player is driven directly and the record state is left as it is (normally PAUSED):
     * moving it to PLAYING would start the view's length check, which shows the editor's
     * timeline hint through an EditActivity that does not exist here.
     */
    private void startPlayback() {
        mControls.setVisibility(View.GONE);
        mPlaying = true;
        // Starts the player's clock at the current uptime, so playback counts from this call;
        // invalidate asks the view for its first frame.
        mSceneView.player.init(SystemClock.uptimeMillis());
        mSceneView.invalidate();
        mAudioManager.setData(mScene.mAudioData);
        // Audio starts at time 0 to match the player's restart.
        mAudioManager.startAtTime(0, /*recording*/false);
    }

    private void stopPlayback() {
        mPlaying = false;
        mSceneView.player.pause();
        mAudioManager.stopAll();
        mControls.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ad.resume(mAdBlock, null);
        // Each return to the screen replays from the start; onPause stops playback and shows the
        // controls.
        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ad.pause(mAdBlock);
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScene != null) {
            // Runs on every destroy, including a recreate; the next startPlayback sets the data
            // again.
            mAudioManager.freeData(mScene.mAudioData);
        }
        // The scene is cleared only when the screen really closes. A recreate, such as a rotation,
        // still finds it through getScene.
        if (isFinishing()) {
            RigidApp.putScene(null);
        }
    }
}

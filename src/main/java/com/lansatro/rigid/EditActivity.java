/*
 * Runs the scene editor screen: a SceneView bound to one Scene, a ControlLayout holding the
 * timeline and buttons, and a side item-chooser fragment. User actions become RecordState actions
 * on the scene's record (CAST, FINISH_CAST, PLAY, PAUSE). A StateListener registered in reset
 * reacts to those transitions by stopping or resuming audio and updating the controls, so most UI
 * changes follow from state changes rather than from direct calls. onCreate either loads a saved
 * scene asynchronously or builds a new one from intent extras for background and audio. Saving
 * zips the scene on an AsyncTask and then fires the caller's intent, with a progress dialog shown
 * only while the activity is visible.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.ads.InterstitialAd;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.record.Player;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.record.StateListener;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.Utils;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.DbUtils;
import com.lansatro.rigid.util.LoadUtils;
import com.lansatro.rigid.util.SaveUtils;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.util.UIUtils;
import com.lansatro.rigid.view.CharTouchHandler;
import com.lansatro.rigid.view.FullscreenHint;
import com.lansatro.rigid.view.SceneView;

import java.io.IOException;
import java.util.UUID;

public class EditActivity extends Activity {

    /**
     * Uptime of the last rewind caused by dragging the timeline; the seek listener compares
     * against it so that drag rewinds happen at most once per 80 ms.
     */
    protected long mRewindTs;
    protected Scene mScene = new Scene();
    SceneView sceneView;

    public static final String EXTRA_DEMO_ITEM = "demo_item";
    public static final String EXTRA_NAME = "item";
    public static final String EXTRA_BG_NAME = "bg_name";
    public static final String EXTRA_SONG = "song_name";
    public static final String EXTRA_VOICE = "voice";
    public static final String ITEMS_BROADCAST = "items_broadcast";
    public static final String EXTRA_SAVE_FILE = "save_file";
    public static final String EXTRA_PACK_NAME = "pack_name";
    public static final String EXTRA_SUBPACK_NAME = "subpack_name";
    public static final int PICKIMG_REQUEST = 996;
    public static final int CROPBG_REQUEST = 997;
    public static final int UI_ANIMATION_TIME = 200;

    private ControlLayout mControlLayout;
    private LinearLayout mFragmentContainer;
    private RelativeLayout mHintsLay;
    private TextView mHintsText;

    /**
     * Starts as "all" and is replaced by the pack-name extra for a new scene or by the save
     * metadata for a loaded one; it is passed to the item chooser and written into every save.
     */
    private String mPackName = "all";
    private String mSubPackName = "";
    private long mBackPressed = 0;
    /**
     * Set in onPause when the record was PLAYING, so onResume can issue PLAY again; onStop clears
     * it, so playback only resumes after a pause that did not reach onStop.
     */
    private boolean pausedInPlayback = false;
    protected AudioManager mAudioManager = AudioManager.getInstance();
    private InterstitialAd mInterstitial;
    public boolean mHintShown = true;

    /**
     * Non-null only while a save is running; ensureSaveDialog uses it to decide whether a progress
     * dialog is needed, and onPostExecute clears it.
     */
    private AsyncTask<Void,Boolean,Boolean> saveTask;

    /**
     * True between onResume and onPause; the save dialog is only created while this holds.
     */
    private boolean mIsActivityVisible;
    private ShareFragment mShareFragment;

    private FullscreenHint mHint;
    private ItemChooserFragment mItemChooser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // Initialised before anything reads ScrProps, such as the screen size used below to centre
        // a demo item.
        ScrProps.initialize(this);

        setContentView(R.layout.maggot_editor);
        sceneView = (SceneView) findViewById(R.id.mesh_view);
        sceneView.bind(mScene);
        mControlLayout = (ControlLayout)findViewById(R.id.control_panel);
        mControlLayout.init();
        mHint = (FullscreenHint)findViewById(R.id.fs_hint);
        mHintsText = (TextView) findViewById(R.id.hints_text);
        mHintsLay = (RelativeLayout) findViewById(R.id.hints_lay);
        mFragmentContainer = (LinearLayout) findViewById(R.id.side_frag_container);
        mHintsText.setText(Html.fromHtml(getString(R.string.casting)));
        mHintsText.setTypeface(RigidApp.getTypeface(false));

        mControlLayout.mTimeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The record's end is the recorded length; it is drawn as secondary progress so
                // the user can see how far the recording reaches.
                int recLength = (int) sceneView.scene.record.end;
                seekBar.setSecondaryProgress(recLength);
                // A drag past the recorded end snaps back: with end 5000 and a drag to 6200 the
                // bar is set to 5000, and that programmatic change re-enters with fromUser false,
                // so it causes no rewind. With nothing recorded (end 0) any position is accepted.
                if (fromUser && progress > recLength && recLength > 0) {
                    seekBar.setProgress(recLength);
                } else if (fromUser && SystemClock.uptimeMillis() - mRewindTs > 80) {
                    sceneView.rewindTo(Math.max(progress, 0), false);
                    mRewindTs = SystemClock.uptimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the timeline pauses playback, and in voice mode the mic button is put
                // back to its start-record state.
                pause();
                if (mScene.mAudioData.mMode == AudioManager.MODE.VOICE) {
                    toggleAudioRecord(/*keepRecording*/false);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The release position is applied without the 80 ms throttle and with the true
                // flag, so the scene ends exactly where the thumb was let go.
                sceneView.rewindTo(seekBar.getProgress(), true);
            }
        });

        mControlLayout.setMainButtonsVisibility(false);
        // Player time updates move the timeline thumb, keeping it in step with playback.
        sceneView.player.addListener(new Player.Listener() {
            @Override
            public void onCurTimeUpdate(long cur) {
                mControlLayout.mTimeline.setProgress((int) cur);
            }

            @Override
            public void onSceneMoved(Matrix prev) {
            }
        });

        mShareFragment = new ShareFragment();
        mItemChooser = new ItemChooserFragment();
        // The chooser holds a reference to the same Scene; onDestroy clears it.
        mItemChooser.mCurrentScene = mScene;
        getFragmentManager().beginTransaction().add(R.id.fragment_cont, mItemChooser).commit();

        if (getIntent().hasExtra(EXTRA_DEMO_ITEM)) {
            sceneView.mDemo = true;
        }

        // A save-file extra means an existing scene is opened; otherwise a new scene is built from
        // the other extras.
        if (getIntent().getStringExtra(EXTRA_SAVE_FILE) != null) {
            processLoadingScene();
        } else {
            processCreatingNew();
        }
        // Runs after either branch, so the chooser sees the pack names set there; on the load path
        // mPackName already comes from the metadata, which is read synchronously before the async
        // load starts.
        mItemChooser.init(this, mPackName, mSubPackName);

        // Demo mode places the single named item at screen centre, e.g. 1080x1920 gives (540,
        // 960), ends casting at once and hides the hints and the timeline.
        if (sceneView.mDemo) {
            String itemname = getIntent().getStringExtra(EXTRA_DEMO_ITEM);
            Manifest.Item item = Manifest.getInstance().findItemByFullName(itemname);
            float[] pos = { ScrProps.screenWidth / 2, ScrProps.screenHeight / 2 };
            addItem(item, pos);
            finishCast();
            toggleHintLayout(/*on*/false);
            mControlLayout.setTimelineVisibility(View.GONE);
        } else if (!DbUtils.isUnlocked(this, "")){
            mInterstitial = new InterstitialAd(this, "ca-app-pub-0000000000000000/0000000000");
        }
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mItemsMsgReceiver, new IntentFilter(ITEMS_BROADCAST));
    }


    /**
     * Closes the panel and hides the hints before loading; the pack name comes from the save
     * metadata and falls back to "mg" when it is empty or cannot be read.
     */
    private void processLoadingScene() {
        mItemChooser.init(this, null, null);
        toggleHintLayout(/*on*/false);
        toggleRecord(/*finished*/false);

        String saveName = getIntent().getStringExtra(EXTRA_SAVE_FILE);
        try {
            SaveUtils.SaveMeta meta = SaveUtils.getSaveMeta(SaveUtils.permanentSavePath(saveName));
            mPackName = TextUtils.isEmpty(meta.packName) ? "mg" : meta.packName;
        } catch (IOException e) {
            Log.e("edit", "Failed to read save metadata.", e);
            mPackName = "mg";
        }

        LoadUtils.LoadCallback cb = new LoadUtils.LoadCallback() {

            @Override
            public void onFailure() {
                UIUtils.transparentToast(EditActivity.this, getString(R.string.cannot_load), -1);
                Analytics.event("content", "load_fail", "");
                finish();
            }

            @Override
            public void onSuccess() {
                // reset registers the state listener for the loaded state; the null check covers
                // the activity having been destroyed before the load finished, because onDestroy
                // sets mScene to null.
                reset();
                if (mScene == null) {
                    return;
                }
                sceneView.reset();
                sceneView.rewindTo(0, true);
                for (Char c : mScene.characters) {
                    // Characters are already in the loaded scene, so they are registered with the
                    // view without being added again.
                    sceneView.registerCharacter(c, /*add*/false, null);
                }
                sceneView.invalidate();
                finishCast();
                int recLength = (int) mScene.record.end;
                // The timeline maximum is grown to at least the recorded length so the whole
                // loaded record can be reached.
                mControlLayout.mTimeline.ensureMax(recLength);
                mControlLayout.mTimeline.setSecondaryProgress(recLength);
                Analytics.event("content", "load_success", "");
                mAudioManager.setData(mScene.mAudioData);
                setupAudioControls();
                if (mScene.mAudioData.mMode == AudioManager.MODE.VOICE) {
                    toggleAudioRecord(/*keepRecording*/false);
                }
            }
        };
        // Loads into the existing mScene object, which the view and the chooser already reference.
        LoadUtils.loadSceneAsync(SaveUtils.permanentSavePath(saveName), mScene, this, cb, true);
    }

    private void processCreatingNew() {
        reset();

        // These extras can be absent, in which case the names are null.
        mPackName = getIntent().getStringExtra(EXTRA_PACK_NAME);
        mSubPackName = getIntent().getStringExtra(EXTRA_SUBPACK_NAME);
        mScene.filename = null;
        mScene.name = "";

        try {
            String bg = getIntent().getStringExtra(EXTRA_BG_NAME);
            // Background choice: an empty name gives solid white; a "@:" prefix marks a custom
            // image and is stripped, e.g. "@:photo.jpg" becomes "photo.jpg"; any other name is a
            // built-in background. An IOException is logged and the editor continues.
            if (TextUtils.isEmpty(bg)) {
                Utils.setSolidBackground(mScene, 0xFFFFFFFF);
            } else if (bg.startsWith("@:")) {
                bg = bg.replaceFirst("@:", "");
                Utils.setCustomBackground(mScene, bg);
            } else {
                Utils.setBackground(mScene, bg, true);
            }
        } catch (IOException e) {
            Log.e("Init", "Failed to load scene background on activity start.", e);
        }

        // The song extra takes priority over the voice flag; names starting with ":" first go
        // through ensureEmbeddedSong, and any failure in setModeMusic falls back to no audio. Demo
        // scenes always have no audio.
        if (!sceneView.mDemo) {
            String song = getIntent().getStringExtra(EXTRA_SONG);
            if (!TextUtils.isEmpty(song)) {
                if (song.startsWith(":")) {
                    song = AudioManager.ensureEmbeddedSong(song);
                }
                try {
                    mScene.mAudioData.setModeMusic(song);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mScene.mAudioData.setModeNoAudio();
                }
            } else if (getIntent().getBooleanExtra(EXTRA_VOICE, false)) {
                // Voice mode is set up for the longest record, Settings.MAX_LENGTH (3 minutes).
                mScene.mAudioData.setModeVoice(true, Settings.MAX_LENGTH);
            } else {
                mScene.mAudioData.setModeNoAudio();
            }
        } else {
            mScene.mAudioData.setModeNoAudio();
        }

        // AudioManager is a shared instance, so it is given this scene's audio data before the
        // controls are set up.
        mAudioManager.setData(mScene.mAudioData);
        setupAudioControls();

        if (!sceneView.mDemo) {
            // After 300 ms the item panel opens, but only if the scene is still at the casting
            // stage by then.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (sceneView.isOnCastingStage()) {
                        setFragmentVisible(/*visible*/true);
                    }
                }
            }, 300);
        }
    }

    private BroadcastReceiver mItemsMsgReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying a non-empty item name refresh the chooser; others are
            // ignored.
            String unitname = intent.getStringExtra(EditActivity.EXTRA_NAME);
            if (!TextUtils.isEmpty(unitname)) {
                mItemChooser.update();
            }
        }
    };

    /**
     * Picks the visible control group from the audio mode: VOICE hides the playback group and
     * shows the voice button, MUSIC hides the voice group and shows the music button, NO hides
     * both.
     */
    protected void setupAudioControls() {
        switch (mScene.mAudioData.mMode) {
            case VOICE:
                mControlLayout.hidePlaybackLayout();
                mControlLayout.showVoiceRecordButton(/*startRecord*/false);
                break;
            case MUSIC:
                mControlLayout.hideVoiceLayout();
                mControlLayout.showMusicButton(/*start*/true);
                break;
            case NO:
                mControlLayout.hideVoiceLayout();
                mControlLayout.hidePlaybackLayout();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * The button always changes, but audio only starts or stops when the record is not paused; it
     * starts at the record's current time so music lines up with the scene. While paused,
     * resumeAudio later reads the button state to decide.
     */
    public void toggleMusic(boolean playbackOn) {
        if (playbackOn) {
            mControlLayout.showMusicButton(/*start*/true);
            if (!mScene.record.state.in(RecordState.State.PAUSED)) {
                mAudioManager.startAtTime(mScene.record.curTime, /*recording*/false);
            }
        } else {
            mControlLayout.showMusicButton(/*start*/false);
            if (!mScene.record.state.in(RecordState.State.PAUSED)) {
                mAudioManager.stopAll();
            }
        }
    }

    /**
     * When recording continues, the stop button's animation runs only while the record is not
     * paused and shows its first frame while paused; the drawable is cast to AnimationDrawable, so
     * the button must hold one.
     */
    public void toggleAudioRecord(boolean keepRecording) {
        if (keepRecording) {
            ImageButton stopBtn = mControlLayout.showVoiceRecordButton(/*startRecord*/false);
            if (mScene.record.state.in(RecordState.State.PAUSED)) {
                ((AnimationDrawable)stopBtn.getDrawable()).stop();
                ((AnimationDrawable)stopBtn.getDrawable()).selectDrawable(0);
            } else {
                ((AnimationDrawable)stopBtn.getDrawable()).start();
            }
        } else {
            mControlLayout.showVoiceRecordButton(/*startRecord*/true);
        }

        // Audio restarts at the record's current time, with the recording flag, unless the record
        // is paused.
        if (mAudioManager != null && !mScene.record.state.in(RecordState.State.PAUSED)) {
            mAudioManager.startAtTime(mScene.record.curTime, keepRecording);
        }
    }

    /**
     * Called when the record enters PAUSED; in voice mode it also stops the button animation.
     */
    private void stopAudio() {
        if (mAudioManager != null) {
            mAudioManager.stopAll();
            if (mScene.mAudioData.mMode == AudioManager.MODE.VOICE) {
                mControlLayout.toggleVoiceButtonAnimation(/*isPlaying*/false);
            }
        }
    }

    /**
     * Button visibility is the record of what the user had on: a visible mic-stop button means
     * voice recording resumes, a visible playback-stop button means music resumes. NO mode starts
     * nothing.
     */
    private void resumeAudio() {
        switch (mScene.mAudioData.mMode) {
            case VOICE:
                boolean micOn = mControlLayout.mMicStop.getVisibility() == View.VISIBLE;
                if (micOn) {
                    mControlLayout.toggleVoiceButtonAnimation(/*isPlaying*/true);
                }
                mAudioManager.startAtTime(mScene.record.curTime, micOn);
                break;
            case MUSIC:
                boolean musicOn = mControlLayout.mPlaybackStop.getVisibility() == View.VISIBLE;
                if (musicOn) {
                    mAudioManager.startAtTime(mScene.record.curTime, /*recording*/false);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers whether playback was running, then pauses the record, which through the state
        // listener also stops audio.
        pausedInPlayback = mScene.record.state.in(RecordState.State.PLAYING);
        mScene.record.state.action(RecordState.Action.PAUSE);
        mIsActivityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies this scene's audio data to the shared AudioManager and shows the save dialog
        // again if a save is still running, since onStop dismisses it.
        mAudioManager.setData(mScene.mAudioData);
        mIsActivityVisible = true;
        ensureSaveDialog();

        if (pausedInPlayback) {
            mScene.record.state.action(RecordState.Action.PLAY);
        }
    }

    private void setItemsFragment() {
        // The chooser is only placed when the container holds no fragment, so repeated calls do
        // not replace it.
        Fragment frag = getFragmentManager().findFragmentById(R.id.fragment_cont);
        if (frag == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_cont, mItemChooser).commit();
            Analytics.event("ui", "frag_items", "");
        }
    }

    private void toggleHintLayout(boolean on) {
        mHintsLay.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * With false this only closes the panel; with true it also sends FINISH_CAST to the record.
     */
    private void toggleRecord(boolean on) {
        hideFragment();
        if (on) {
            mScene.record.state.action(RecordState.Action.FINISH_CAST);
        }
    }

    
    public void finishCast() {
        mControlLayout.setStartRecordLayVisible(false);
        mControlLayout.setMainButtonsVisibility(true);
        mControlLayout.setTimelineVisibility(View.VISIBLE);
        toggleRecord(/*finished*/true);
        Analytics.event("ui", "finish_casting", "" + mScene.characters.size());
    }

    public void play() {
        mScene.record.state.action(RecordState.Action.PLAY);
    }

    public void pause() {
        mScene.record.state.action(RecordState.Action.PAUSE);
    }

    /**
     * Enters casting: the record takes the CAST action, the selection is cleared and the item
     * panel opens.
     */
    public void cast() {
        mScene.record.state.action(RecordState.Action.CAST);
        mScene.selectCharacter(null);
        showItemsFragment();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: demo or INITIAL state cancels and exits; casting ends the
        // cast; a non-default edit mode returns to default; otherwise the control layout may
        // consume it, and if not the activity exits.
        if (sceneView.mDemo || mScene.record.state.in(RecordState.State.INITIAL)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        if (mScene.record.state.in(RecordState.State.CASTING)) {
            finishCast();
        } else if (sceneView.getMode() != SceneView.EditMode.DEFAULT) {
            setDefaultMode();
        } else {
            if (!mControlLayout.onBackPressed()) {
                setResult(mScene.record.state.in(RecordState.State.CASTING) ?RESULT_OK : RESULT_CANCELED);
                // With the "save_on_close" preference set, the save is started but runs in the
                // background while finish proceeds; saveAndCall captures the scene for that
                // reason.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("save_on_close", false)) {
                    save();
                }
                finish();
            }
        }
    }

    public void maybeShowInterstitial() {
        if (mInterstitial != null) {
            mInterstitial.tryShow();
        }
    }

    public void hideFragment() {
        setFragmentVisible(/*visible*/false);
    }

    /**
     * Adds a {@link Char} for the {@link Manifest.Item} passed and returns it.
     */
    public Char addItem(Manifest.Item item, float[] initialPos) {
        // The view creates and places the character; onItemAdded then selects it and updates the
        // casting UI.
        Char character = sceneView.addItem(item, initialPos);
        onItemAdded(item, character);
        return character;
    }

    public void onItemAdded(Manifest.Item item, Char character) {
        mScene.selectCharacter(character);
        // During casting the hints are hidden and the start-record bar shows the character count;
        // after casting the panel closes, which also returns the view to DEFAULT mode.
        if (sceneView.isOnCastingStage()) {
            toggleHintLayout(/*on*/false);
            mControlLayout.setStartRecordLayVisible(true);
            mControlLayout.showOnInitialItemsMessage(mScene.characters.size());
            Analytics.event("content", "item_added",
                    "" + item.getFullName());
        } else {
            setFragmentVisible(false);
        }
    }

    /**
     * Only acts when the visibility actually changes, so repeated calls are no-ops. Opening slides
     * the container in from -frag_width and sets ADD_CHAR mode; closing slides it out and sets
     * DEFAULT mode.
     */
    public void setFragmentVisible(final boolean vis) {
        int fragWidth = (int) getResources().getDimension(R.dimen.frag_width);

        if (vis && mFragmentContainer.getVisibility() == View.GONE) {
            mFragmentContainer.setVisibility(View.VISIBLE);
            Animation anim = new TranslateAnimation(-fragWidth, 0, 0, 0);
            anim.setDuration(UI_ANIMATION_TIME);
            anim.setInterpolator(new DecelerateInterpolator());
            mFragmentContainer.startAnimation(anim);
            sceneView.setMode(SceneView.EditMode.ADD_CHAR);

        } else if (!vis && mFragmentContainer.getVisibility() == View.VISIBLE) {
            Animation anim = new TranslateAnimation(0, -fragWidth, 0, 0);
            anim.setDuration(UI_ANIMATION_TIME);
            anim.setInterpolator(new DecelerateInterpolator());
            mFragmentContainer.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only when the slide ends, so the container stays visible while
                    // it animates out.
                    mFragmentContainer.setVisibility(View.GONE);
                }
            });
            sceneView.setMode(SceneView.EditMode.DEFAULT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
        pausedInPlayback = false;
        // The dialog is dropped here and recreated in onResume by ensureSaveDialog if the save is
        // still running.
        if (saveProgress != null) {
            saveProgress.dismiss();
            saveProgress = null;
        }
    }

    /**
     * Each call registers one more listener on the record; the new-scene path and the load-success
     * path each call it once.
     */
    public void reset() {
        sceneView.reset();
        if (mScene != null) {

            StateListener listener = new StateListener() {
                @Override
                public void onStateChanged(RecordState.State prev, RecordState.State cur) {
                    switch (cur) {
                    case PAUSED:
                        stopAudio();
                        break;
                    case PLAYING:
                        // Starting playback clears the selection, closes the panel and resumes
                        // audio based on the current button state.
                        mScene.selectCharacter(null);
                        hideFragment();
                        resumeAudio();
                        break;
                    }
                    mControlLayout.onStateChanged(cur);
                }
            };
            // Fired once with the current state as both previous and current, so the controls
            // match the state immediately.
            listener.onStateChanged(mScene.record.state.current(), mScene.record.state.current());
            mScene.record.state.addListener(listener);

        }
    }

    public void save() {
        // Nothing is saved while casting.
        if (mScene.record.state.current() == RecordState.State.CASTING) {
            return;
        }
        Intent savedIntent = new Intent("lansatro.rigid.saved");
        if (mScene.filename == null) {
            // A new scene gets a random UUID name ending in ".zip", kept in mScene.filename so
            // later saves overwrite the same file.
            mScene.filename = UUID.randomUUID() + ".zip";
        }
        String path = SaveUtils.permanentSavePath(mScene.filename);
        saveAndCall(savedIntent, path);
        // The interstitial is tried as soon as the save starts, not when it completes.
        maybeShowInterstitial();
    }

    private ProgressDialog saveProgress;

    public void saveAndCall(final Intent fireIntent, final String savePath) {
        // Taken now: onDestroy clears mScene while a save started by back may still run.
        final Scene scene = mScene;
        // Zips the scene in the background with the view's size and the pack name; on success the
        // save path is added as an extra and the intent is dispatched by action: the converting
        // action starts a service, the saved action goes out as a local broadcast, and anything
        // else starts an activity. On failure nothing is fired.
        saveTask = new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                try {
                    SaveUtils.zipSave(scene, mAudioManager, savePath, sceneView.getWidth(), sceneView.getHeight(), mPackName);
                    Log.d("save", "Saved path=" + savePath +", pack=" + mPackName);
                    return true;
                } catch (IOException e) {
                    Log.e("save", "Failed to save record", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    fireIntent.putExtra("com.lansatro.rigid.export.save", savePath);
                    if ("com.lansatro.rigid.converting".equals(fireIntent.getAction())) {
                        startService(fireIntent);
                    } else if ("lansatro.rigid.saved".equals(fireIntent.getAction())) {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(fireIntent);
                    } else {
                        startActivity(fireIntent);
                    }

                }
                // The dialog is dismissed unless the activity is finishing, and clearing saveTask
                // stops ensureSaveDialog from showing it again.
                if (saveProgress != null && !isFinishing()) {
                    saveProgress.dismiss();
                    saveProgress = null;
                }
                saveTask = null;
            }
        };

        ensureSaveDialog();
        saveTask.execute();
    }

    /**
     * A dialog appears only when the activity is visible, none is showing and a save is running;
     * it is called both when a save starts and on resume.
     */
    private void ensureSaveDialog() {
        if (mIsActivityVisible && saveProgress == null && saveTask != null) {
            String title = getString(R.string.save_progress_title);
            String message = getString(R.string.save_progress_message);
            saveProgress = ProgressDialog.show(this, title, message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets a static counter on CharTouchHandler, which outlives this activity instance.
        CharTouchHandler.sTotalMovedDistance = 0;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mItemsMsgReceiver);
        // After the scene is freed, its audio data is released and the chooser's reference and
        // mScene are cleared; later callbacks such as a load success then see a null scene.
        sceneView.freeScene();
        if (mScene != null) {
            mAudioManager.freeData(mScene.mAudioData);
            mItemChooser.mCurrentScene = null;
            mScene = null;
        }
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * Pauses, switches the view to DELETE or back to DEFAULT, hides the timeline and main buttons
     * while deleting, and shows the start-record bar in their place.
     */
    public void toggleDeleteMode(boolean toDelete) {
        pause();
        sceneView.setMode(toDelete ? SceneView.EditMode.DELETE : SceneView.EditMode.DEFAULT);
        mControlLayout.setTimelineVisibility(toDelete ? View.GONE : View.VISIBLE);
        mControlLayout.setMainButtonsVisibility(/*vis*/!toDelete);
        mScene.selectCharacter(null);
        mControlLayout.setStartRecordLayVisible(toDelete);

        if (toDelete) {
            UIUtils.transparentToast(this, getString(R.string.tap_to_hide), Color.parseColor("#ffbbd0"));
            Analytics.event("ui", "enterDeleteMode",
                    "" + mScene.characters.size());
        }
    }

    /**
     * Same sequence as delete mode but with FLIP, including the pause and the cleared selection.
     */
    public void toggleFlipMode(boolean toFlip) {
        pause();
        sceneView.setMode(toFlip ? SceneView.EditMode.FLIP : SceneView.EditMode.DEFAULT);
        mControlLayout.setTimelineVisibility(toFlip ? View.GONE : View.VISIBLE);
        mControlLayout.setMainButtonsVisibility(/*vis*/!toFlip);
        mControlLayout.setStartRecordLayVisible(toFlip);
        mScene.selectCharacter(null);

        if (toFlip) {
            UIUtils.transparentToast(this, getString(R.string.tap_to_flip), Color.parseColor("#a1f8ff"));
            Analytics.event("ui", "enterFlipMode",
                    "" + mScene.characters.size());
        }
    }

    /**
     * Returns from any edit mode: pauses, restores the timeline and main buttons, hides the
     * start-record bar and closes the panel.
     */
    public void setDefaultMode() {
        pause();
        sceneView.setMode(SceneView.EditMode.DEFAULT);
        mControlLayout.setTimelineVisibility(View.VISIBLE);
        mControlLayout.setMainButtonsVisibility(true);
        mControlLayout.setStartRecordLayVisible(false);
        setFragmentVisible(false);
    }

    public void togglePlayPause(ImageButton btn) {
        // The button's tag holds a Boolean playing flag that must be set beforehand, because a
        // missing tag fails on unboxing; true pauses, false plays, and the flag is then flipped.
        boolean state = (Boolean) btn.getTag();
        if (state) {
            pause();
            Analytics.event("ui", "pause", "");
        } else {
            play();
            Analytics.event("ui", "play", "");
        }
        btn.setTag(!state);
    }

    public void showItemsFragment() {
        setItemsFragment();
        setFragmentVisible(/*visible*/true);
    }

    public void showShareFragment() {
        mShareFragment.show(getFragmentManager(), "share");
    }
    
    public void triggerFsHint() {
        mHintShown = false;
        int[] loc = new int[2];
        SeekBar anchor = mControlLayout.mTimeline;
        anchor.getLocationOnScreen(loc);
        // The hint is anchored horizontally at the timeline's centre on screen; y is the height
        // minus the progress fraction of it, e.g. height 40 with progress 250 of 1000 gives span
        // 10 and y 30.
        float span = anchor.getHeight() * ((float)anchor.getProgress() / anchor.getMax());
        int y = (int) (anchor.getHeight() - span);
        int x = loc[0] + anchor.getWidth() / 2;
        mHint.show(new float[] { x, y });
    }
}

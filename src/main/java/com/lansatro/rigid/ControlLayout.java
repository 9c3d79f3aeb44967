/*
 * Hosts the editor's on-screen controls inside an EditActivity. It finds its child buttons in
 * init(), sends their clicks and the background-lock toggle to the host activity, and shows or
 * hides the audio, main-button, timeline and start-record panels, sliding them with
 * TranslateAnimations. The host calls onStateChanged with RecordState values, which set the
 * play/pause icon and its Boolean tag and show or hide the timeline. init() must run after
 * inflation and before any other method, because every view field is null until then. Outside edit
 * mode the constructor casts the context to EditActivity, so the view only works inside that
 * activity.
 */
package com.lansatro.rigid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lansatro.director.R;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.widget.VerticalSeekBar;

public class ControlLayout extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private Button mAddChar, mFlip, mDelete;
    private ToggleButton mBkgLock;
    private ImageButton mPlayPause, mMicStart, mPlaybackStart, mStartRecord;
    public ImageButton mMicStop, mPlaybackStop;
    private ImageButton mOpenMore;
    private ImageButton mOpenPostProd;
    public VerticalSeekBar mTimeline;
    private TextView mStartRecordReady;
    private LinearLayout mSecondaryButtonsLayout;
    private LinearLayout mStartRecordRight;
    private RelativeLayout mMainButtonsLayout;
    private EditActivity mHost;
    /**
     * Semi-transparent dark fill for the left strip drawn in onDraw; its colour is set only
     * outside edit mode.
     */
    private Paint mPaint = new Paint();
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private Rect mLeftRect = new Rect();
    private LinearLayout mRecordAudioLay, mPlaybackAudioLay;

    public ControlLayout(Context context, AttributeSet attr) {
        super(context, attr);
        // In the layout editor the context is not an EditActivity, so the cast is skipped there
        // and mHost stays null.
        if (!this.isInEditMode()) {
            mHost = (EditActivity) context;
            // A ViewGroup skips onDraw by default; without this the shaded left strip would never
            // be painted.
            setWillNotDraw(false);
            mPaint.setColor(Color.parseColor("#66222222"));
        }
    }

    public void init() {
        // This button is looked up through the host activity rather than this layout, so it can
        // sit outside this view's own hierarchy.
        mOpenPostProd = (ImageButton) mHost.findViewById(R.id.post_prod_open);
        mAddChar = (Button) findViewById(R.id.add);
        mFlip = (Button) findViewById(R.id.flip);
        mDelete = (Button) findViewById(R.id.delete);
        mBkgLock = (ToggleButton) findViewById(R.id.bkg_lock);
        mPlayPause = (ImageButton) findViewById(R.id.playpause);
        mTimeline = (VerticalSeekBar) findViewById(R.id.vert_seek);
        mMicStart = (ImageButton) findViewById(R.id.mic_button_start);
        mMicStop = (ImageButton) findViewById(R.id.mic_button_stop);
        mPlaybackStart = (ImageButton) findViewById(R.id.audio_playback_off);
        mPlaybackStop = (ImageButton) findViewById(R.id.audio_playback_on);
        mStartRecord = (ImageButton) findViewById(R.id.start_record2);
        mOpenMore = (ImageButton) findViewById(R.id.open_more);
        mStartRecordReady = (TextView) findViewById(R.id.ask_ready);
        mRecordAudioLay = (LinearLayout) findViewById(R.id.audio_record_controls);
        mPlaybackAudioLay = (LinearLayout) findViewById(R.id.audio_playback_controls);
        mStartRecordRight = (LinearLayout) findViewById(R.id.start_record_lay);
        mMainButtonsLayout = (RelativeLayout) findViewById(R.id.main_control_buttons);
        mSecondaryButtonsLayout = (LinearLayout) findViewById(R.id.secondary_controls);

        // The secondary panel's own background is clickable; a tap on it closes the menu through
        // the secondary_controls case in onClick.
        mSecondaryButtonsLayout.setOnClickListener(this);
        mPlayPause.setOnClickListener(this);
        mOpenPostProd.setOnClickListener(this);
        mAddChar.setOnClickListener(this);
        // The lock is a toggle, so it reports through onCheckedChanged instead of onClick.
        mBkgLock.setOnCheckedChangeListener(this);
        mFlip.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mMicStart.setOnClickListener(this);
        mMicStop.setOnClickListener(this);
        mPlaybackStart.setOnClickListener(this);
        mPlaybackStop.setOnClickListener(this);
        mStartRecord.setOnClickListener(this);
        mOpenMore.setOnClickListener(this);

        Typeface tp = RigidApp.getTypeface(false);
        mAddChar.setTypeface(tp);
        mDelete.setTypeface(tp);
        mFlip.setTypeface(tp);
        mStartRecordReady.setTypeface(tp);
        mBkgLock.setTypeface(tp);

        // The tag holds the playing flag: false goes with the play icon and true with the pause
        // icon, and onStateChanged keeps the two paired.
        mPlayPause.setImageResource(R.drawable.play);
        mPlayPause.setTag(false);
        mTimeline.setVisibility(View.GONE);
        // The timeline starts hidden and disabled, so a later setTimelineVisibility(VISIBLE)
        // passes its GONE check and enables it.
        mTimeline.disable();
        // The checked listener is already registered, so if this changes the state the value also
        // reaches sceneView.lockBackground.
        mBkgLock.setChecked(RigidApp.sBkgLockDefault);
    }

    /**
     * The record and playback panels are shown one at a time. startRecord true shows the start mic
     * button and false shows the stop button, and the method returns whichever is now visible.
     */
    public ImageButton showVoiceRecordButton(boolean startRecord) {
        mRecordAudioLay.setVisibility(VISIBLE);
        mPlaybackAudioLay.setVisibility(GONE);
        mMicStart.setVisibility(startRecord ? VISIBLE : GONE);
        mMicStop.setVisibility(!startRecord ? VISIBLE : GONE);
        return startRecord ? mMicStart : mMicStop;
    }

    /**
     * Here the flag means playback is running: start true shows the stop button and returns
     * mPlaybackStop, while false shows the start button.
     */
    public ImageButton showMusicButton(boolean start) {
        mPlaybackAudioLay.setVisibility(VISIBLE);
        mRecordAudioLay.setVisibility(GONE);
        mPlaybackStop.setVisibility(start ? VISIBLE : GONE);
        mPlaybackStart.setVisibility(!start ? VISIBLE : GONE);
        return start ? mPlaybackStop : mPlaybackStart;
    }

    public void hideVoiceLayout() {
        mRecordAudioLay.setVisibility(GONE);
    }

    public void hidePlaybackLayout() {
        mPlaybackAudioLay.setVisibility(GONE);
    }

    /**
     * Only stopping is handled; show true does nothing. The stop button's drawable must be an
     * AnimationDrawable, and selectDrawable(0) rewinds it to its first frame.
     */
    public void toggleVoiceButtonAnimation(boolean show) {
        if (!show) {
            ((AnimationDrawable) mMicStop.getDrawable()).stop();
            ((AnimationDrawable) mMicStop.getDrawable()).selectDrawable(0);
        }
    }

    /**
     * Visibility is compared first, so repeating the current state does not restart an animation.
     * Showing makes the panel visible before sliding it in from its own width to the left.
     */
    public void setMainButtonsVisibility(boolean show) {
        if (show && mMainButtonsLayout.getVisibility() == GONE) {
            mMainButtonsLayout.setVisibility(VISIBLE);
            TranslateAnimation an2 = new TranslateAnimation(-mMainButtonsLayout.getWidth(), 0, 0, 0);
            an2.setDuration(EditActivity.UI_ANIMATION_TIME);
            an2.setInterpolator(new DecelerateInterpolator());
            mMainButtonsLayout.startAnimation(an2);
        } else if (!show && mMainButtonsLayout.getVisibility() == VISIBLE) {
            // The panel slides left by its width and becomes GONE only in onAnimationEnd, so it
            // stays drawn during the slide.
            TranslateAnimation an1 = new TranslateAnimation(0, -mMainButtonsLayout.getWidth(), 0, 0);
            an1.setDuration(EditActivity.UI_ANIMATION_TIME);
            an1.setInterpolator(new DecelerateInterpolator());
            an1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMainButtonsLayout.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mMainButtonsLayout.startAnimation(an1);
        }
    }

    /**
     * Only VISIBLE and GONE are acted on; INVISIBLE or a repeat of the current state changes
     * nothing. Enabling always follows visibility.
     */
    public void setTimelineVisibility(int visibility) {
        if (visibility == VISIBLE && mTimeline.getVisibility() == GONE) {
            mTimeline.setVisibility(VISIBLE);
            mTimeline.enable();
        } else if (visibility == GONE && mTimeline.getVisibility() == VISIBLE) {
            mTimeline.setVisibility(GONE);
            mTimeline.disable();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_prod_open:
                // Playback is paused before the share screen opens.
                mHost.pause();
                mHost.showShareFragment();
                break;
            case R.id.open_more:
                toggleSecondaryMenu(true);
                break;
            case R.id.playpause:
                mHost.togglePlayPause(mPlayPause);
                break;
            case R.id.mic_button_start:
                mHost.toggleAudioRecord(true);
                Analytics.event("ui", "audio_rec_on", "");
                break;
            case R.id.mic_button_stop:
                mHost.toggleAudioRecord(false);
                Analytics.event("ui", "audio_rec_off", "");
                break;
            // audio_playback_on is the stop button shown while music plays, so tapping it turns
            // music off; audio_playback_off turns it on.
            case R.id.audio_playback_on:
                mHost.toggleMusic(false);
                break;
            case R.id.audio_playback_off:
                mHost.toggleMusic(true);
                break;
            case R.id.secondary_controls:
                toggleSecondaryMenu(false);
                break;
            case R.id.flip:
                mHost.toggleFlipMode(true);
                toggleSecondaryMenu(false);
                break;
            case R.id.delete:
                mHost.toggleDeleteMode(true);
                toggleSecondaryMenu(false);
                break;
            case R.id.add:
                mHost.cast();
                toggleSecondaryMenu(false);
                break;
            // One button does two things: on the casting stage it finishes casting, otherwise it
            // returns the host to its default mode.
            case R.id.start_record2:
                if (mHost.sceneView.isOnCastingStage()) {
                    mHost.finishCast();
                } else {
                    mHost.setDefaultMode();
                }
                break;
        }
    }

    /**
     * Whenever the menu is currently hidden, whatever show is, the host is paused. The menu is
     * then padded left by the play/pause width so its buttons start right of the shaded strip.
     */
    private void toggleSecondaryMenu(boolean show) {
        if (mSecondaryButtonsLayout.getVisibility() == GONE) {
            mHost.pause();
            int padLeft = mPlayPause.getWidth();
            mSecondaryButtonsLayout.setPadding(padLeft, 0, 0, 0);
        }
        mSecondaryButtonsLayout.setVisibility(!show ? GONE : VISIBLE);
    }

    /**
     * Any state other than these three leaves the controls unchanged.
     */
    public void onStateChanged(RecordState.State state) {
        switch (state) {
            case CASTING:
                mPlayPause.setImageResource(R.drawable.play);
                mPlayPause.setTag(false);
                setTimelineVisibility(GONE);
                break;
            case PAUSED:
                mPlayPause.setImageResource(R.drawable.play);
                mPlayPause.setTag(false);
                setTimelineVisibility(VISIBLE);
                break;
            case PLAYING:
                mPlayPause.setImageResource(R.drawable.pause);
                mPlayPause.setTag(true);
                setTimelineVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Mirrors setMainButtonsVisibility but slides to and from the right, by the layout's own
     * width.
     */
    public void setStartRecordLayVisible(boolean show) {
        if (!show && mStartRecordRight.getVisibility() == VISIBLE) {
            TranslateAnimation an1 = new TranslateAnimation(0, mStartRecordRight.getWidth(), 0, 0);
            an1.setDuration(EditActivity.UI_ANIMATION_TIME);
            an1.setInterpolator(new DecelerateInterpolator());
            an1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mStartRecordRight.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mStartRecordRight.startAnimation(an1);
        } else if (show && mStartRecordRight.getVisibility() == GONE) {
            mStartRecordRight.setVisibility(VISIBLE);
            TranslateAnimation an2 = new TranslateAnimation(mStartRecordRight.getWidth(), 0, 0, 0);
            an2.setDuration(EditActivity.UI_ANIMATION_TIME);
            an2.setInterpolator(new DecelerateInterpolator());
            mStartRecordRight.startAnimation(an2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The strip is as wide as the play/pause button (zero before layout) and as tall as the
        // screen, and it is drawn only while the main buttons show.
        if (!this.isInEditMode() && mMainButtonsLayout.getVisibility() == VISIBLE) {
            mLeftRect.set(0, 0, mPlayPause.getWidth(), ScrProps.screenHeight);
            canvas.drawRect(mLeftRect, mPaint);
        }
    }

    /**
     * One droppable reveals the start-record button and two or more also reveal the ready prompt,
     * each after 500 ms and sliding in from 200 px to the right. Visibility is checked at call
     * time, so calls within those 500 ms each post an animation. new Handler() needs a thread with
     * a Looper, normally the UI thread.
     */
    public void showOnInitialItemsMessage(int numDroppables) {
        if (numDroppables >= 1 && mStartRecord.getVisibility() != VISIBLE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStartRecord.setVisibility(VISIBLE);
                    TranslateAnimation an1 = new TranslateAnimation(200, 0, 0, 0);
                    an1.setDuration(EditActivity.UI_ANIMATION_TIME);
                    an1.setInterpolator(new DecelerateInterpolator());
                    mStartRecord.startAnimation(an1);
                }
            }, 500);
        }
        if (numDroppables >= 2 && mStartRecordReady.getVisibility() != VISIBLE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStartRecordReady.setVisibility(VISIBLE);
                    TranslateAnimation an1 = new TranslateAnimation(200, 0, 0, 0);
                    an1.setDuration(EditActivity.UI_ANIMATION_TIME);
                    an1.setInterpolator(new DecelerateInterpolator());
                    mStartRecordReady.startAnimation(an1);
                }
            }, 500);

        }
    }

    /**
     * Returns true when back only closed the secondary menu, so the caller can skip its own back
     * handling.
     */
    public boolean onBackPressed() {
        boolean res = false;
        if (mSecondaryButtonsLayout.getVisibility() == VISIBLE) {
            toggleSecondaryMenu(false);
            res = true;
        }
        return res;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the background lock uses this listener; its state is copied straight into the scene
        // view.
        if (buttonView.getId() == R.id.bkg_lock) {
            mHost.sceneView.lockBackground = isChecked;
        }
    }
}

/*
 * Runs a scripted first-use tutorial on a demo scene holding one knight on a gray castle
 * background. Steps advance through SceneView callbacks: adding a touch handler ends MOVING,
 * unpinning ends UNPIN, and starting a pinch ends SCALE, each followed by a delay before the next
 * hint. Every callback checks mCurrentStep so each step starts its successor once, and each
 * callback is detached after its step. All timing runs on one Handler, and onDestroy clears its
 * pending work. Skip, the hidden Next button and the final overlay all simply finish the activity.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.Utils;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.view.CharTouchHandler;
import com.lansatro.rigid.view.SceneView;

import java.io.IOException;

public class IntroTutorial extends Activity {

    private SceneView mSceneView;
    private TextView mHint;
    private ImageView mCentralHint;

    private Button mSkip;
    private Button mNext;

    /**
     * Changes only inside the SceneView callbacks, and each callback checks it so that a repeated
     * gesture cannot schedule a step twice.
     */
    private STEP mCurrentStep = STEP.MOVING;

    protected Scene mScene = new Scene();

    private enum STEP {MOVING, UNPIN, SCALE, REWIND, AUDIO, FINISH}

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        mSceneView = (SceneView) findViewById(R.id.mesh_view);
        mSceneView.bind(mScene);
        mSceneView.mDemo = true;

        mHint = (TextView) findViewById(R.id.top_hint);
        mHint.setTypeface(RigidApp.getTypeface(false));
        mCentralHint = (ImageView) findViewById(R.id.center_hint);
        // Tapping the central pinch hint hides it; only setupScaleTutorial shows it again.
        mCentralHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCentralHint.setVisibility(View.GONE);
            }
        });

        mSkip = (Button) findViewById(R.id.skip_tut);
        mSkip.setTypeface(RigidApp.getTypeface(false));
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.event("ui", "tutorial_skipped", "");
                finish();
            }
        });

        mNext = (Button) findViewById(R.id.next_tut);
        mNext.setTypeface(RigidApp.getTypeface(false));
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mNext.setVisibility(View.GONE);

        try {
            Utils.setBackground(mScene, "~gray_castle", true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Builds a new Item from the manifest entry found by full name "mg:knight" and places it
        // at the screen centre, half the width and half the height.
        Manifest.Item item = new Manifest.Item(Manifest.getInstance().findItemByFullName("mg:knight"));
        float[] pos = new float[]{ScrProps.screenWidth/2, ScrProps.screenHeight/2};
        addItem(item, pos);

        // The intro hint shows at once and hides after 2000 ms; the moving step starts at 2500 ms,
        // so the hint area is empty for 500 ms in between.
        showHint(R.string.tut_intro_intro, 0, 2000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupMovingTutorial();
            }
        }, 2500);
    }

    public Char addItem(Manifest.Item item, float[] initialPos) {
        return mSceneView.addItem(item, initialPos);
    }

    /**
     * Posts a runnable that, after delay ms, sets the text at size 35. A positive duration then
     * posts a hide that much later, while 0 leaves the hint up until another showHint replaces it;
     * for example, delay 500 and duration 0 show the text half a second later and keep it.
     */
    private void showHint(int resId, long delay, final long duration) {
        final Spanned text = Html.fromHtml(getString(resId));
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                mHint.setVisibility(View.GONE);
            }
        };
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                mHint.setVisibility(View.VISIBLE);
                mHint.setText(text);
                mHint.setTextSize(35);
                if (duration > 0) {
                    mHandler.postDelayed(hide, duration);
                }
            }
        };
        mHandler.postDelayed(show, delay);
    }

    private void setupMovingTutorial() {
        showHint(R.string.tut_intro_move_dots, 0, 0);

        // The first handler added during MOVING advances the step at once, so further touches in
        // the 3000 ms wait do nothing; the capture callback is cleared only when that wait ends.
        mSceneView.setHandlersCallback(new SceneView.CaptureCallback() {
            @Override
            public void onHandlerAdded(CharTouchHandler han, int size) {
                if (mCurrentStep == STEP.MOVING) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSceneView.setHandlersCallback(null);
                            setupUnpinTutorial();
                        }
                    }, 3000);
                    mCurrentStep = STEP.UNPIN;
                    Analytics.event("ui", "tutorial_step_finished", "moving");
                }

            }

            @Override
            public void onHandlerRemoved(CharTouchHandler han, int size) {
            }
        });
    }

    private void setupUnpinTutorial() {
        showHint(R.string.tut_intro_unpin, 500, 0);
        mSceneView.setPinCallback(new SceneView.PinCallback() {
            @Override
            public void onPinned(CharTouchHandler han) {
            }

            @Override
            public void onUnpinned(CharTouchHandler han) {
                if (mCurrentStep == STEP.UNPIN) {
                    mSceneView.setPinCallback(null);
                    // The scale step is scheduled 5000 ms after the first unpin, and the pin
                    // callback is removed so later unpins cannot schedule it again.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupScaleTutorial();
                        }
                    }, 5000);
                }
                mCurrentStep = STEP.SCALE;
                Analytics.event("ui", "tutorial_step_finished", "unpin");
            }
        });
    }

    private void setupScaleTutorial() {
        showHint(R.string.tut_intro_pinch, 0, 0);

        mCentralHint.setVisibility(View.VISIBLE);

        mSceneView.setScaleCallback(new SceneView.ScaleCallback() {
            @Override
            public void onStartScale() {
                if (mCurrentStep == STEP.SCALE) {
                    mSceneView.setScaleCallback(null);
                    // The finish screen follows 6000 ms after the first pinch begins, and the
                    // scale callback is removed at once, so further pinches cannot schedule it
                    // again.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishTutorial();
                        }
                    }, 6000);
                }
                mCurrentStep = STEP.FINISH;
                Analytics.event("ui", "tutorial_step_finished", "scaling");
            }
            @Override
            public void onEndScale() {
            }
        });
    }

    private void finishTutorial() {
        showHint(R.string.tut_intro_finish, 0, 0);
        // Turns the hint into a full-screen, centred, semi-transparent dark overlay, and tapping
        // anywhere on it ends the tutorial.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        mHint.setGravity(Gravity.CENTER);
        mHint.setLayoutParams(lp);
        mHint.setBackgroundColor(Color.parseColor("#88111111"));
        mHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session on start and closes it in onStop, so each visible period
        // counts as one session.
        Analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }

    @Override
    protected void onDestroy() {
        // Removes every pending show, hide and step runnable so none runs against a destroyed
        // activity; this is done before super.onDestroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

package com.lansatro.rigid.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Side drawer for an activity. The constructor moves the activity's content into a frame that
 * also holds a "behind" panel; opening slides the content right by the panel's width, revealing
 * the panel on the left. Create it after setContentView.
 */
public class SimpleSideDrawer {
    private static final int DURATION = 250;

    private final Activity mActivity;
    private final View mAbove;
    private final FrameLayout mBehind;
    private boolean mOpened = false;

    public SimpleSideDrawer(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds the activity's content. It must leave the decor before it
        // can be added to another parent.
        mAbove = decor.getChildAt(0);
        decor.removeView(mAbove);

        // The content slides over the panel, so it needs a background of its own; the window
        // background is drawn by the decor, which the panel covers.
        if (mAbove.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.windowBackground });
            mAbove.setBackgroundDrawable(a.getDrawable(0));
            a.recycle();
        }

        mBehind = new FrameLayout(activity);
        // INVISIBLE rather than GONE keeps the panel laid out, so its width is known before the
        // first open.
        mBehind.setVisibility(View.INVISIBLE);

        FrameLayout root = new FrameLayout(activity) {
            // While open, a touch on the visible part of the content only closes the drawer.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Only the press is intercepted, and only right of the content's left edge.
                // Touches on the revealed panel go through to it.
                return mOpened && ev.getAction() == MotionEvent.ACTION_DOWN
                        && ev.getX() >= mAbove.getTranslationX();
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (mOpened && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    closeLeftSide();
                    return true;
                }
                return super.onTouchEvent(ev);
            }
        };
        // Added first, the panel is drawn beneath the content.
        root.addView(mBehind, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mAbove, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the new root where the content stood among the decor's children.
        decor.addView(root, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the panel shown on the left. It is in the window at once, so its views can be
     * found through the activity right after this call. The content slides by the panel's width.
     */
    public View setLeftBehindContentView(int layoutId) {
        mBehind.removeAllViews();
        View v = LayoutInflater.from(mActivity).inflate(layoutId, mBehind, false);
        mBehind.addView(v);
        return v;
    }

    public void toggleLeftDrawer() {
        if (mOpened) {
            closeLeftSide();
        } else {
            openLeftSide();
        }
    }

    private void openLeftSide() {
        mOpened = true;
        mBehind.setVisibility(View.VISIBLE);
        // Cancelling first makes the slide start from wherever a running close left the content.
        mAbove.animate().cancel();
        // The listener is cleared because the view's animator keeps the one set by the last close.
        mAbove.animate().translationX(mBehind.getWidth()).setDuration(DURATION)
                .setInterpolator(new DecelerateInterpolator()).setListener(null);
    }

    public void closeLeftSide() {
        mOpened = false;
        mAbove.animate().cancel();
        // The panel is hidden once the content covers it again.
        mAbove.animate().translationX(0).setDuration(DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If the drawer was opened again before the close ended, the panel stays
                        // visible.
                        if (!mOpened) {
                            mBehind.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    public boolean isLeftSideOpened() {
        return mOpened;
    }
}

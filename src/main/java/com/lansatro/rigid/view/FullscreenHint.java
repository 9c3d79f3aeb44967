package com.lansatro.rigid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lansatro.director.R;
import com.lansatro.rigid.EditActivity;

/**
 * Full-screen overlay explaining the timeline gesture. It stays hidden until show(), then dims
 * the screen, draws the gesture picture at the given point with the hint text beside it, and
 * takes every touch until a tap dismisses it.
 */
public class FullscreenHint extends View {
    private Drawable mGesture;
    private String mText;
    private TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private StaticLayout mTextLayout;
    private float mX, mY;

    public FullscreenHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Invisible rather than gone, so it keeps its place and show() can map the point into it.
        setVisibility(INVISIBLE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        if (!isInEditMode()) {
            mGesture = getResources().getDrawable(R.drawable.gesture_timeline);
            mText = context.getString(R.string.hint_timeline);
        }
    }

    /**
     * pos[0] is the screen x of the timeline's centre; pos[1] is the y of the thumb inside the
     * timeline, used as is.
     */
    public void show(float[] pos) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // pos[0] is on screen, drawing is in view coordinates: a view starting at screen x 100 and
        // a centre at 640 give mX = 540.
        mX = pos[0] - loc[0];
        mY = pos[1];
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // mText is null in edit mode, and a zero width leaves no room for the layout. The width is
        // w/2 - w/10: w = 1000 gives 400.
        if (mText != null && w > 0) {
            // The text takes half the screen, on the side away from the timeline.
            mTextLayout = new StaticLayout(mText, mTextPaint, w / 2 - w / 10,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dims the whole view before the picture and text are drawn over it.
        canvas.drawColor(0xaa000000);
        if (mGesture != null) {
            // A picture larger than the view is pinned to the left or top edge, since max(0, ...)
            // is applied last.
            int gw = mGesture.getIntrinsicWidth();
            int gh = mGesture.getIntrinsicHeight();
            // Centred on the point, but kept on screen.
            int left = (int) Math.max(0, Math.min(getWidth() - gw, mX - gw / 2));
            int top = (int) Math.max(0, Math.min(getHeight() - gh, mY - gh / 2));
            mGesture.setBounds(left, top, left + gw, top + gh);
            mGesture.draw(canvas);
        }
        if (mTextLayout != null) {
            // A margin of w/20 on that side: w = 1000 puts the text at 50 to 450 when the point is
            // right of centre, else at 550 to 950.
            float left = mX > getWidth() / 2 ? getWidth() / 20 : getWidth() / 2 + getWidth() / 20;
            // Centred vertically, whatever the point's y.
            float top = (getHeight() - mTextLayout.getHeight()) / 2;
            canvas.save();
            canvas.translate(left, top);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hidden only on release, so the whole gesture is taken here and none of it reaches the
        // views below.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setVisibility(INVISIBLE);
            if (getContext() instanceof EditActivity) {
                ((EditActivity) getContext()).mHintShown = true;
            }
        }
        // Every event is consumed while visible, so nothing underneath gets a touch.
        return true;
    }
}

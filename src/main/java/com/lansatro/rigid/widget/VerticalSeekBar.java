package com.lansatro.rigid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar standing upright, with progress growing from bottom to top. The horizontal bar is
 * drawn on a rotated canvas; touches are tracked here and reported to the listener as coming
 * from the user, with start and stop tracking calls around them.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener mListener;
	/**
	 * Set while a touch changes the progress, so the next change is reported as the user's.
	 */
	private boolean mFromUser = false;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		// Changes go through this wrapper so a touch's change reaches the listener with
		// fromUser set; a change the listener makes in turn is not the user's.
		super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				boolean user = fromUser || mFromUser;
				// Cleared after one use, so later changes made in code are not reported as the
				// user's.
				mFromUser = false;
				mListener.onProgressChanged(seekBar, progress, user);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mListener.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mListener.onStopTrackingTouch(seekBar);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base bar is given swapped sizes, so its length is the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with swapped specs, then the result is swapped back so the bar stands upright.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turning the canvas by -90 degrees and moving it by the height puts the bar's start at
		// the bottom and its end at the top.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The bar places its thumb along its own width; laying it out again puts it along the
		// height.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * Raises the maximum to at least max; a larger maximum is kept.
	 */
	public void ensureMax(int max) {
		if (getMax() < max) {
			setMax(max);
		}
	}

	public void enable() {
		setEnabled(true);
	}

	public void disable() {
		setEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// A disabled bar takes no touch, so the touch goes on to the parent.
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if (mListener != null) {
					mListener.onStartTrackingTouch(this);
				}
				trackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				trackTouch(event);
				setPressed(false);
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}

	/**
	 * The track runs bottom to top; on the rotated canvas the left padding is at the bottom.
	 */
	private void trackTouch(MotionEvent event) {
		// The bar pads along its length with left and right padding, which now lie at the bottom
		// and top. With height 200 and padding 10 each, available is 180. A touch at y = 100 gives
		// pos 90, scale 0.5, and progress 50 of max 100.
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		float pos = getHeight() - event.getY() - getPaddingLeft();
		// A track with no room gives 0 instead of dividing by zero or less.
		float scale = available > 0 ? Math.max(0f, Math.min(1f, pos / available)) : 0f;
		mFromUser = true;
		setProgress(Math.round(scale * getMax()));
		mFromUser = false;
	}
}

/*
 * Base view that shows an image under a translate, scale and rotate matrix and lets the user drag
 * it with one finger or pinch and twist it with two; subclasses supply crop. Each transform
 * rebuilds mMatrix from mXOffset, mYOffset, mScale and mRotate, with scale and rotation pivoting
 * on mCenterX, mCenterY. mInvertMatrix maps screen touches back to image coordinates; during a
 * two-finger gesture it is left as it was and refreshed when the gesture ends. The listener hears
 * the resulting scale or rotation at each gesture end.
 */
package com.lansatro.rigid.cropper.pictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lansatro.rigid.util.ScrProps;

public abstract class AbstractCropper extends ImageView {
	protected float					mRotate					= 0f;
	protected float					mScale					= 1f;
	protected float					mXOffset;
	protected float					mYOffset;
	/**
	 * Pivot for scale and rotation; zero until init sets it to the screen center.
	 */
	protected float					mCenterX;
	protected float					mCenterY;

	protected Matrix				mMatrix					= new Matrix();
	protected Matrix				mInvertMatrix			= new Matrix();

	protected Bitmap				mImage;
	protected PaintFlagsDrawFilter	mPaintFilter			= new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	protected Paint					mImagePaint				= new Paint();

	protected static final float		MAX_SCALE				= 2.2f;
	protected static final float		MIN_SCALE				= 0.2f;

	protected float					mLastDownX				= -1;
	protected float					mLastDownY				= -1;
	private float[]					mTouchPoint1			= { 0, 0 };
	private float[]					mTouchPoint2			= { 0, 0 };

	protected boolean				mMultitouchScaling		= true;
	protected boolean				mMultitouchRotating		= true;

	/**
	 * Field initializers run after the ImageView constructor, so getContext() already returns the
	 * passed context here.
	 */
	private ExtScaleGestureDetector	mScaleGestureDetector	= new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());

	private OnTransformListener		mOnTransformListener;

	public interface OnTransformListener {
		void onScale(float scale);

		void onRotate(float angle);
	}

	private class ExtScaleGestureDetector extends ScaleGestureDetector {

		float	mCurrAngle	= 0f;

		public ExtScaleGestureDetector(Context context, android.view.ScaleGestureDetector.OnScaleGestureListener listener) {
			super(context, listener);
		}

		public void onStartRotate(float angle) {
			mCurrAngle = angle;
		}

		void onRotate(float newAngle) {
			if (mMultitouchRotating) {
				// Rotation is incremental: fingers turning from 30 to 45 degrees add 15 to mRotate
				// and make 45 the new reference.
				float diffAngle = newAngle - mCurrAngle;
				mRotate += diffAngle;
				mCurrAngle = newAngle;
				updateMatrix(false);
				invalidate();
			}
		}

		/**
		 * The inverse matrix is refreshed and the listener told only once the rotation ends.
		 */
		public void onEndRotate() {
			updateMatrix(true);
			if (mOnTransformListener != null) mOnTransformListener.onRotate(mRotate);
		}
	}
	protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		float[]	mPinchCenter;

		@Override public boolean onScale(ScaleGestureDetector detector) {
			// The square root damps the pinch: a detector factor of 1.21 scales by 1.1.
			float scale = FloatMath.sqrt(detector.getScaleFactor());
			// While mScale is above MIN_SCALE and at most MAX_SCALE any factor applies; once past
			// a bound only a factor pointing back is applied, so one step can overshoot a bound.
			boolean isNeedChange = mScale <= MAX_SCALE && mScale > MIN_SCALE;
			boolean isEmptyZoomOut = mScale <= MIN_SCALE && scale > 1;
			boolean isBitmapZoomOut = mScale >= MAX_SCALE && scale < 1;
			if ((isNeedChange || isEmptyZoomOut || isBitmapZoomOut) && mMultitouchScaling) {
				if (mPinchCenter == null) mPinchCenter = new float[] { detector.getFocusX(), detector.getFocusY() };
				mScale *= scale;
				updateMatrix(false);
				invalidate();
			}
			return true;
		}

		@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinchCenter = new float[] { detector.getFocusX(), detector.getFocusY() };
			return true;
		}

		@Override public void onScaleEnd(ScaleGestureDetector detector) {
			// Moves from the finger that remains after a pinch are ignored until the next
			// ACTION_UP clears this flag.
			mStopMoving = true;
			mPinchCenter = null;
			updateMatrix(true);
			if (mOnTransformListener != null) mOnTransformListener.onScale(mScale);
		}

	}

	public AbstractCropper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTransformListener(OnTransformListener callback) {
		mOnTransformListener = callback;
	}

	/**
	 * Subclasses call this so scaling and rotation pivot on the screen center rather than the
	 * origin.
	 */
	protected void init() {
		mCenterX = ScrProps.screenWidth / 2;
		mCenterY = ScrProps.screenHeight / 2;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		// Centers the image using ScrProps sizes; bm must not be null. The matrix gets translation
		// only, so the current mScale and mRotate reappear at the next updateMatrix.
		mYOffset = (ScrProps.screenHeight - mImage.getHeight()) / 2;
		mXOffset = (ScrProps.screenWidth - mImage.getWidth()) / 2;
		mMatrix.setTranslate(mXOffset, mYOffset);
		mMatrix.invert(mInvertMatrix);
		invalidate();
	}

	protected void updateMatrix(boolean updateInvertMatrix) {
		// Translation comes first, in image units, then scale and rotation about the pivot, so a
		// move of dx shifts the image on screen by dx times mScale, turned by mRotate.
		mMatrix.reset();
		mMatrix.setTranslate(mXOffset, mYOffset);
		mMatrix.postScale(mScale, mScale, mCenterX, mCenterY);
		mMatrix.postRotate(mRotate, mCenterX, mCenterY);
		if (updateInvertMatrix) mMatrix.invert(mInvertMatrix);
	}

	public void rotate(float progress) {
		mRotate = progress;
		updateMatrix(true);
		invalidate();
	}

	public void scale(float val) {
		mScale = val;
		updateMatrix(true);
		invalidate();
	}

	public void move(float dx, float dy) {
		mXOffset += dx;
		mYOffset += dy;
		updateMatrix(true);
		invalidate();
	}

	/**
	 * Maps the point in place from screen to image coordinates.
	 */
	protected void inverseTransform(float[] srcPoint) {
		mInvertMatrix.mapPoints(srcPoint);
	}

	private void processMultitouch(MotionEvent event) {
		try {
			mTouchPoint1[0] = event.getX(0);
			mTouchPoint1[1] = event.getY(0);
			mTouchPoint2[0] = event.getX(1);
			mTouchPoint2[1] = event.getY(1);
			// Both pointers are mapped into image coordinates before the angle between them is
			// measured.
			mInvertMatrix.mapPoints(mTouchPoint1);
			mInvertMatrix.mapPoints(mTouchPoint2);

			double angle;

			final int action = event.getAction();
			// ACTION_MASK strips the pointer index bits, so the checks work for whichever pointer
			// changed.
			final boolean pointerUp = ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP);
			final boolean pointerDown = ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN);
			// A second finger down sets the reference angle, movement rotates relative to it, and
			// a finger lifting ends the rotation.
			if (pointerDown) {
				angle = AbstractCropper.getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angle));
			} else if (!pointerUp) {
				angle = AbstractCropper.getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
			} else {
				mScaleGestureDetector.onEndRotate();
			}

			// The same event also feeds the scale detector; an IllegalArgumentException anywhere
			// above drops the event.
			mScaleGestureDetector.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
		}
	}

	public static double getAngle(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		// atan2 returns radians in (-pi, pi]; callers convert to degrees.
		return Math.atan2(dy, dx);
	}

	private boolean	mStopMoving;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Exactly two pointers go to pinch and rotate, three or more are consumed with no effect,
		// and a single pointer drags.
		if (event.getPointerCount() == 2)
			processMultitouch(event);

		else if (event.getPointerCount() > 2) return true;
		else {
			float[] sceneTouch = { event.getX(), event.getY() };
			inverseTransform(sceneTouch);
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastDownX = sceneTouch[0];
					mLastDownY = sceneTouch[1];
				break;
				case MotionEvent.ACTION_MOVE:
					if (!mStopMoving) {
						// Each move rebuilds the inverse matrix, so the grabbed image point maps
						// back to mLastDownX, mLastDownY; the delta is the step since the previous
						// event, not since ACTION_DOWN.
						float deltaX = sceneTouch[0] - mLastDownX;
						float deltaY = sceneTouch[1] - mLastDownY;
						move(deltaX, deltaY);
					} else return true;
				break;
				// Falls through into the empty default and cancel cases.
				case MotionEvent.ACTION_UP:
					mStopMoving = false;
					mLastDownX = -1;
					mLastDownY = -1;
				default:
				case MotionEvent.ACTION_CANCEL:
				break;
			}
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mImage != null) {
			canvas.setDrawFilter(mPaintFilter);
			canvas.drawBitmap(mImage, mMatrix, mImagePaint);
		}
	}

	protected abstract Bitmap crop();

	public double normalizeAngle(double rads1) {
		// Wraps a radian angle into (-pi, pi] by one full turn; e.g. 4 becomes about -2.28.
		if (rads1 > Math.PI) rads1 -= 2 * Math.PI;
		else if (rads1 <= -Math.PI) rads1 += 2 * Math.PI;
		return rads1;
	}
}

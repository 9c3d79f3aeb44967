/*
 * Shows one bitmap under a scale, rotate and translate matrix, and lets the user drag it with one
 * finger or pinch and twist it with two. onTouchEvent either moves the offsets directly or passes
 * two-pointer events to an extended ScaleGestureDetector that also tracks the angle between the
 * fingers. Each change is stored in fields, and updateMatrix rebuilds mMatrix from them, copying
 * them into the public BgMove model. Subclasses call init to set the centre from ScrProps and
 * supply crop.
 */
package ru.prinoto.stickman.editor2.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import ru.prinoto.stickman.editor2.utils.ScrProps;

public abstract class AbstractCropper extends ImageView {
    protected static final float MAX_SCALE = 2.2f;
    protected static final float MIN_SCALE = 0.2f;

    protected float mCenterX;
    protected float mCenterY;

    protected Bitmap mImage;

    protected float mYOffset;
    protected float mXOffset;

    protected float mRotate = 0f;
    protected float mScale = 1f;

    /**
     * mMatrix maps image pixels to view pixels; mInvertMatrix is its inverse and maps touch points
     * back into image space.
     */
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    protected Paint mImagePaint = new Paint();

    protected float mLastDownX = -1;
    protected float mLastDownY = -1;

    private float[] mTouchPoint1 = new float[]{0f, 0f};
    private float[] mTouchPoint2 = new float[]{0f, 0f};

    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;

    public BgMove mMove = new BgMove();
    /**
     * Set when a pinch ends and cleared on ACTION_UP, so a finger left on screen after the pinch
     * cannot drag the image.
     */
    private boolean mStopMoving;

    private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());

    public AbstractCropper(Context context) {
        super(context);
    }

	public static interface OnTransformListener {
		public void onRotate(float degrees);
		public void onScale(float scale);
	}

	private OnTransformListener mOnTransformListener; 
	public void setOnTransformListener(OnTransformListener callback) {
		mOnTransformListener = callback;
	}

	/**
	 * The constructor does not call this; until a subclass does, mCenterX and mCenterY stay 0.
	 */
	protected void init() {
        mCenterX = ScrProps.screenWidth / 2;
        mCenterY = ScrProps.screenHeight / 2;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mImage = bm;
        // Centres the bitmap: on a 1080-pixel-wide screen, a 600-pixel-wide image gets mXOffset
        // 240.
        mYOffset = (ScrProps.screenHeight - mImage.getHeight()) / 2;
        mXOffset = (ScrProps.screenWidth - mImage.getWidth()) / 2;
        updateMatrix(true);

        invalidate();
    }

    /**
     * Builds the matrix as scale, then rotation in degrees, both about the origin, then
     * translation by the offsets; the centre is stored in mMove but not used. Gesture callbacks
     * pass false to skip inversion mid-gesture and pass true when the gesture ends.
     */
    protected void updateMatrix(boolean updateInvert) {
    	mMove.rotate = mRotate;
    	mMove.scale = mScale;
    	mMove.center[0] = mCenterX;
    	mMove.center[1] = mCenterY;
    	mMove.translate[0] = mXOffset;
    	mMove.translate[1] = mYOffset;
        
    	Log.e("!!!", mMove.toString());
    	mMatrix.reset();

        mMatrix.setScale(mMove.scale, mMove.scale);
        mMatrix.postRotate(mMove.rotate);
        mMatrix.postTranslate(mMove.translate[0], mMove.translate[1]);
        if (updateInvert) {
            mMatrix.invert(mInvertMatrix);
        }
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
    
    /**
     * The deltas are added to the translation that follows scale and rotation, so they are not
     * scaled or rotated themselves.
     */
    public void move(float dx, float dy) {
    	mXOffset += dx;
        mYOffset += dy;
        
    	updateMatrix(true);
    	invalidate();
    }

    protected void inverseTransform(float[] srcPoint) {
        mInvertMatrix.mapPoints(srcPoint);
    }

    /**
     * Handles an event with exactly two pointers: the angle between them drives rotation, and the
     * event also goes to the detector for scaling.
     */
    private void processMultitouch(MotionEvent event) {
        try {
            mTouchPoint1[0] = event.getX(0);
            mTouchPoint1[1] = event.getY(0);
            mTouchPoint2[0] = event.getX(1);
            mTouchPoint2[1] = event.getY(1);

            mInvertMatrix.mapPoints(mTouchPoint1);
            mInvertMatrix.mapPoints(mTouchPoint2);

            final int action = event.getAction();
            boolean endMultitouch = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            boolean startMultitouch = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;

            if (startMultitouch) {
                //start multitouch rotation
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                angle = normalizeAngle(angle);
                // Records the starting angle so that onRotate applies only the change from it.
                mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angle));
            } else if (!endMultitouch) {
                //continue multitouch rotation
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
            } else {
                mScaleGestureDetector.onEndRotate();
            }

            mScaleGestureDetector.onTouchEvent(event);    //multitouch scale here

        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Returns the direction from the first point to the second in radians, in the range of
     * Math.atan2; from (0, 0) to (0, 1) it is π/2.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return Math.atan2(dy, dx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two pointers go to the multitouch path and one pointer drags; events with more pointers
        // are consumed without effect.
        if (event.getPointerCount() == 2) {
            processMultitouch(event);
        } else if (event.getPointerCount() <= 2) {
            float[] sceneTouch = new float[]{event.getX(), event.getY()};

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    mLastDownX = sceneTouch[0];
                    mLastDownY = sceneTouch[1];

                    break;
                case MotionEvent.ACTION_UP:
                	mStopMoving = false;
                    mLastDownX = -1;
                    mLastDownY = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                	if (!mStopMoving) {
                		// Moves by the distance since the last event and then makes this position
                		// the new reference, so each step applies only its own delta.
                		move(sceneTouch[0] - mLastDownX, sceneTouch[1] - mLastDownY);
	                    mLastDownX = sceneTouch[0];
	                    mLastDownY = sceneTouch[1];
                	} else {
                		return true;
                	}
                    break;
            }

            invalidate();
        }

        return true;
    }

    ////////// CALLBACKS ////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mImage != null) {
            canvas.setDrawFilter(mPaintFilter);
            canvas.drawBitmap(mImage, mMatrix, mImagePaint);
        }
    }

    protected abstract Bitmap crop();

    ///////////////////// HELPER CLASSES //////////////

    protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {


        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The square root softens the pinch: a detector factor of 1.21 changes the scale by
            // 1.1.
            float scale = FloatMath.sqrt(detector.getScaleFactor());

            // A step applies while mScale is inside (0.2, 2.2], or outside it only when the step
            // points back inward. From 2.2, a step of 1.1 still applies and reaches 2.42; after
            // that only shrinking steps apply.
            boolean inLimits = mScale <= MAX_SCALE && mScale > MIN_SCALE;
            boolean overMinLimit = mScale <= MIN_SCALE && scale > 1;
            boolean overMaxLimit = mScale >= MAX_SCALE && scale < 1;

            if ((inLimits || overMinLimit || overMaxLimit) && mMultitouchScaling) {
                if (mPinchCenter == null) {
                    mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
                }

                mScale *= scale;
                updateMatrix(false);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
    		// mLastDownX and mLastDownY still hold the position from before the pinch, so allowing
    		// a move here would make the image jump.
    		mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);
            if (mOnTransformListener != null) {
                mOnTransformListener.onScale(mScale);
            }
        }
    }

    private class ExtScaleGestureDetector extends ScaleGestureDetector {
        float mCurrAngle = 0;

        public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        public void onStartRotate(float degrees) {
            mCurrAngle = degrees;
        }

        void onRotate(float degrees) {
            if (mMultitouchRotating) {
                // Adds the change in finger angle. With mRotate 170, mCurrAngle 10 and degrees 30,
                // the sum is 190, which normalizeAngleDegrees turns into -170.
                mRotate += degrees - mCurrAngle;
                Log.e("1", mRotate+"");
                mRotate = normalizeAngleDegrees(mRotate);
                Log.e("2", mRotate+"");
                mCurrAngle = degrees;

                updateMatrix(false);
                invalidate();
            }
        }

        public void onEndRotate() {
            updateMatrix(true);
            if (mOnTransformListener != null) {
                mOnTransformListener.onRotate(mRotate);
            }
        }
    }

    ////////////////// UTIL METHODS ///////////////


    public double normalizeAngle(double rads1) {
        // Shifts by one full turn into (-π, π]; only one shift is done, so the input must lie
        // within one turn of that range.
        if (rads1 > Math.PI) {
            rads1 -= 2 * Math.PI;
        } else if (rads1 <= -Math.PI) {
            rads1 += 2 * Math.PI;
        }
        return rads1;
    }

    /**
     * Folds degrees into [-180, 180]: 190 becomes -170 and -190 becomes 170.
     */
    public float normalizeAngleDegrees(float degrees) {
        if (degrees > 180) {
            degrees -= 360f;
        } else if (degrees < -180) {
            degrees += 360f;
        }
        return degrees;
    }
    
    ///// model
    public static class BgMove {
    	float rotate = 0f;
        float[] translate = new float[2];
        float scale = 1f;
        float[] center = new float[2];
        
        @Override
        public String toString() {
        	return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
        }
    }
}

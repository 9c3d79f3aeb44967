package com.lansatro.rigid.cropper.bg.cropwindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.director.R;

/**
 * Image view with a crop window over the picture. Dragging inside the window moves it, dragging a
 * corner resizes it about the opposite corner, and with a fixed aspect ratio the window keeps that
 * ratio. The whole picture is shown (fit centre); getActualCropRect maps the window back to bitmap
 * pixels.
 */
public class CropImageView extends ImageView {
	private static final int GUIDELINES_OFF = 0;
	private static final int GUIDELINES_ON_TOUCH = 1;
	private static final int GUIDELINES_ON = 2;

	private static final int HANDLE_NONE = 0;
	private static final int HANDLE_MOVE = 1;
	private static final int HANDLE_TOP_LEFT = 2;
	private static final int HANDLE_TOP_RIGHT = 3;
	private static final int HANDLE_BOTTOM_LEFT = 4;
	private static final int HANDLE_BOTTOM_RIGHT = 5;

	private Bitmap mBitmap;
	// Where the bitmap is drawn and where the crop window is, both in view coordinates.
	private RectF mBitmapRect = new RectF();
	private RectF mCropRect = new RectF();

	private int mGuidelines;
	private boolean mFixAspectRatio;
	private int mAspectRatioX;
	private int mAspectRatioY;

	private int mPressedHandle = HANDLE_NONE;
	private float mLastX, mLastY;

	private float mMinCropSize;
	private float mHandleRadius;
	private float mCornerLength;

	private Paint mShadePaint;
	private Paint mBorderPaint;
	private Paint mCornerPaint;
	private Paint mGuidelinePaint;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
		// The attribute values use the same 0/1/2 meaning as setGuidelines.
		mGuidelines = a.getInteger(R.styleable.CropImageView_guidelines, GUIDELINES_ON_TOUCH);
		mFixAspectRatio = a.getBoolean(R.styleable.CropImageView_fixAspectRatio, false);
		mAspectRatioX = a.getInteger(R.styleable.CropImageView_aspectRatioX, 1);
		mAspectRatioY = a.getInteger(R.styleable.CropImageView_aspectRatioY, 1);
		a.recycle();
		init();
	}

	private void init() {
		// The window maps to bitmap pixels through the fit-centre placement.
		setScaleType(ScaleType.FIT_CENTER);

		float density = getResources().getDisplayMetrics().density;
		// Sizes in dp. At density 2 the smallest window is 96 px, and a corner answers within 32
		// px each way.
		mMinCropSize = 48 * density;
		mHandleRadius = 16 * density;
		mCornerLength = 20 * density;

		mShadePaint = new Paint();
		mShadePaint.setColor(Color.BLACK);
		// 150 of 255, a little over half dark.
		mShadePaint.setAlpha(150);

		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(density);
		mBorderPaint.setColor(0xaaffffff);

		mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCornerPaint.setStyle(Paint.Style.STROKE);
		mCornerPaint.setStrokeWidth(3 * density);
		mCornerPaint.setColor(Color.WHITE);

		mGuidelinePaint = new Paint();
		mGuidelinePaint.setStyle(Paint.Style.STROKE);
		// Width 1 in pixels at every density, unlike the other strokes.
		mGuidelinePaint.setStrokeWidth(1);
		mGuidelinePaint.setColor(0x66ffffff);
	}

	/**
	 * 0 hides the rule-of-thirds lines, 1 shows them while the window is dragged, 2 always.
	 */
	public void setGuidelines(int guidelines) {
		mGuidelines = guidelines;
		invalidate();
	}

	/**
	 * Fixes the window to x:y and fits it to the picture again.
	 */
	public void setAspectRatio(int x, int y) {
		mAspectRatioX = x;
		mAspectRatioY = y;
		mFixAspectRatio = true;
		resetCropWindow();
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
		// updateBitmapRect reads the image matrix, so it runs after super has taken the new
		// bitmap.
		updateBitmapRect();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a change of size re-maps the picture. Re-mapping resets the crop window, so the
		// user's window is lost on such a change.
		if (changed) {
			updateBitmapRect();
		}
	}

	private void updateBitmapRect() {
		if (mBitmap == null) {
			return;
		}
		mBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		// Example: a 1000x500 bitmap fitted into a 500x500 view is scaled by 0.5 to 0,125 –
		// 500,375.
		getImageMatrix().mapRect(mBitmapRect);
		// ImageView draws its matrix inside the padding.
		mBitmapRect.offset(getPaddingLeft(), getPaddingTop());
		resetCropWindow();
	}

	/**
	 * A fixed-ratio window starts as the largest one that fits the picture, centred; a free one
	 * starts a tenth inside each edge. Before layout the picture has no size and this does nothing.
	 */
	private void resetCropWindow() {
		float w = mBitmapRect.width();
		float h = mBitmapRect.height();
		if (w <= 0 || h <= 0) {
			return;
		}
		if (mFixAspectRatio) {
			// The cast keeps the fraction: 4:3 gives 1.333, not 1.
			float ratio = (float) mAspectRatioX / mAspectRatioY;
			// Example: a 400x300 picture at 16:9 (1.78). 400 is not more than 533, so h = 400 /
			// 1.78 = 225, giving a 400x225 window.
			if (w > h * ratio) {
				w = h * ratio;
			} else {
				h = w / ratio;
			}
			float cx = mBitmapRect.centerX();
			float cy = mBitmapRect.centerY();
			mCropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
		} else {
			mCropRect.set(mBitmapRect);
			// A tenth off each side leaves 80% of each dimension: 500x250 becomes 400x200.
			mCropRect.inset(w / 10, h / 10);
		}
	}

	/**
	 * The crop window in pixels of the bitmap given to setImageBitmap, rounded to whole pixels and
	 * kept inside the bitmap. Valid once the view has been laid out.
	 */
	public RectF getActualCropRect() {
		// Example: a 1000 px wide bitmap drawn 500 px wide gives scale 0.5. A window edge 50 view
		// px right of the picture's left is bitmap column 100.
		float scaleX = mBitmapRect.width() / mBitmap.getWidth();
		float scaleY = mBitmapRect.height() / mBitmap.getHeight();
		// Rounding can put an edge just outside the bitmap; these clamps pull it back to 0 or the
		// bitmap size.
		float left = Math.max(0, Math.round((mCropRect.left - mBitmapRect.left) / scaleX));
		float top = Math.max(0, Math.round((mCropRect.top - mBitmapRect.top) / scaleY));
		float right = Math.min(mBitmap.getWidth(), Math.round((mCropRect.right - mBitmapRect.left) / scaleX));
		float bottom = Math.min(mBitmap.getHeight(), Math.round((mCropRect.bottom - mBitmapRect.top) / scaleY));
		return new RectF(left, top, right, bottom);
	}

	/**
	 * The part of the bitmap under the crop window, at the bitmap's own resolution. It is always a
	 * new bitmap, never the one on screen, so the caller may recycle it.
	 */
	public Bitmap getCroppedImage() {
		RectF r = getActualCropRect();
		// The values are already whole numbers, so the casts lose nothing.
		Rect src = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
		// ARGB_8888 keeps any transparency of the source, whatever its config.
		Bitmap cropped = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(cropped);
		c.drawBitmap(mBitmap, src, new Rect(0, 0, src.width(), src.height()), null);
		return cropped;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mCropRect.isEmpty()) {
			return;
		}
		// Shades the picture above, below, left and right of the window.
		canvas.drawRect(mBitmapRect.left, mBitmapRect.top, mBitmapRect.right, mCropRect.top, mShadePaint);
		canvas.drawRect(mBitmapRect.left, mCropRect.bottom, mBitmapRect.right, mBitmapRect.bottom, mShadePaint);
		canvas.drawRect(mBitmapRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
		canvas.drawRect(mCropRect.right, mCropRect.top, mBitmapRect.right, mCropRect.bottom, mShadePaint);

		// With GUIDELINES_ON_TOUCH the lines show only while a handle is held.
		if (mGuidelines == GUIDELINES_ON
				|| (mGuidelines == GUIDELINES_ON_TOUCH && mPressedHandle != HANDLE_NONE)) {
			float dx = mCropRect.width() / 3;
			float dy = mCropRect.height() / 3;
			canvas.drawLine(mCropRect.left + dx, mCropRect.top, mCropRect.left + dx, mCropRect.bottom, mGuidelinePaint);
			canvas.drawLine(mCropRect.left + 2 * dx, mCropRect.top, mCropRect.left + 2 * dx, mCropRect.bottom, mGuidelinePaint);
			canvas.drawLine(mCropRect.left, mCropRect.top + dy, mCropRect.right, mCropRect.top + dy, mGuidelinePaint);
			canvas.drawLine(mCropRect.left, mCropRect.top + 2 * dy, mCropRect.right, mCropRect.top + 2 * dy, mGuidelinePaint);
		}

		canvas.drawRect(mCropRect, mBorderPaint);
		// dirX and dirY point each corner's two strokes inward along the window's edges.
		drawCorner(canvas, mCropRect.left, mCropRect.top, 1, 1);
		drawCorner(canvas, mCropRect.right, mCropRect.top, -1, 1);
		drawCorner(canvas, mCropRect.left, mCropRect.bottom, 1, -1);
		drawCorner(canvas, mCropRect.right, mCropRect.bottom, -1, -1);
	}

	private void drawCorner(Canvas canvas, float x, float y, int dirX, int dirY) {
		canvas.drawLine(x, y, x + dirX * mCornerLength, y, mCornerPaint);
		canvas.drawLine(x, y, x, y + dirY * mCornerLength, mCornerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A press outside the window and its corners returns false, so this view gets no
				// more events of that gesture.
				mPressedHandle = findHandle(x, y);
				if (mPressedHandle == HANDLE_NONE) {
					return false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPressedHandle == HANDLE_MOVE) {
					moveWindow(x - mLastX, y - mLastY);
				} else if (mPressedHandle != HANDLE_NONE) {
					// Corners follow the finger's absolute position; moving uses the step since
					// the last event.
					resizeWindow(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clearing the handle hides touch-only guidelines on the redraw below.
				mPressedHandle = HANDLE_NONE;
				break;
		}
		// Stored after every event, so each move step is measured from the previous event.
		mLastX = x;
		mLastY = y;
		invalidate();
		return true;
	}

	/**
	 * Corners win over the inside, so a small window can still be resized.
	 */
	private int findHandle(float x, float y) {
		// Each corner answers in a square of ±mHandleRadius, checked before the inside.
		if (isNear(x, y, mCropRect.left, mCropRect.top)) return HANDLE_TOP_LEFT;
		if (isNear(x, y, mCropRect.right, mCropRect.top)) return HANDLE_TOP_RIGHT;
		if (isNear(x, y, mCropRect.left, mCropRect.bottom)) return HANDLE_BOTTOM_LEFT;
		if (isNear(x, y, mCropRect.right, mCropRect.bottom)) return HANDLE_BOTTOM_RIGHT;
		if (mCropRect.contains(x, y)) return HANDLE_MOVE;
		return HANDLE_NONE;
	}

	private boolean isNear(float x, float y, float cornerX, float cornerY) {
		return Math.abs(x - cornerX) <= mHandleRadius && Math.abs(y - cornerY) <= mHandleRadius;
	}

	/**
	 * Moves the window by the finger's step, stopping at the picture's edges.
	 */
	private void moveWindow(float dx, float dy) {
		// Clamps the step so no edge passes the picture. With 50 px left to the right edge, a step
		// of 80 moves only 50.
		dx = Math.max(mBitmapRect.left - mCropRect.left, Math.min(mBitmapRect.right - mCropRect.right, dx));
		dy = Math.max(mBitmapRect.top - mCropRect.top, Math.min(mBitmapRect.bottom - mCropRect.bottom, dy));
		mCropRect.offset(dx, dy);
	}

	/**
	 * Puts the pressed corner at the finger, inside the picture, with the opposite corner fixed. A
	 * fixed ratio shrinks the longer side to fit it. A step that would leave the window smaller
	 * than mMinCropSize (or turn it inside out) is ignored.
	 */
	private void resizeWindow(float x, float y) {
		boolean left = mPressedHandle == HANDLE_TOP_LEFT || mPressedHandle == HANDLE_BOTTOM_LEFT;
		boolean top = mPressedHandle == HANDLE_TOP_LEFT || mPressedHandle == HANDLE_TOP_RIGHT;
		float anchorX = left ? mCropRect.right : mCropRect.left;
		float anchorY = top ? mCropRect.bottom : mCropRect.top;
		// The room between the fixed corner and the picture's edge on the dragged side.
		float maxW = left ? anchorX - mBitmapRect.left : mBitmapRect.right - anchorX;
		float maxH = top ? anchorY - mBitmapRect.top : mBitmapRect.bottom - anchorY;
		// A finger past the fixed corner gives a negative size, which the minimum check below
		// rejects.
		float w = Math.min(maxW, left ? anchorX - x : x - anchorX);
		float h = Math.min(maxH, top ? anchorY - y : y - anchorY);
		if (mFixAspectRatio) {
			float ratio = (float) mAspectRatioX / mAspectRatioY;
			// Example: w 300, h 100 at ratio 1 gives w 100, keeping the window inside both limits.
			if (w > h * ratio) {
				w = h * ratio;
			} else {
				h = w / ratio;
			}
		}
		// The window keeps its last size, so the corner stops following the finger until a valid
		// step comes.
		if (w < mMinCropSize || h < mMinCropSize) {
			return;
		}
		// The fixed corner stays where it was; only the dragged side moves.
		mCropRect.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
				left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
	}
}

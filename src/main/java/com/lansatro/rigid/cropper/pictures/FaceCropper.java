/*
 * Dims the whole view except a window shaped by a mask bitmap, and cuts that window's contents out
 * as a bitmap. setMaskBitmap must run first: it keeps only the mask's alpha, places it centred on
 * mCenterX and one sixth of the screen height down, and builds four rectangles covering the screen
 * around the mask's bounding box. onDraw draws the base image, then the shading over those
 * rectangles, the mask tinted by the same paint, and the optional overlay. crop re-runs onDraw
 * into a mask-sized bitmap without shading, removes the pixels where the mask is opaque, adds the
 * overlay, and halves the result.
 */
package com.lansatro.rigid.cropper.pictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import com.lansatro.rigid.util.ScrProps;

public class FaceCropper extends AbstractCropper {

	private Bitmap mMask;
	private Bitmap mTop;
	/**
	 * Black at alpha 150 is the shading colour; an alpha-only mask bitmap drawn with this paint
	 * takes the same tint.
	 */
	private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mClipPath;
	private int mMaskOffsetX;
	private int mMaskOffsetY;
	private Paint mDefPaint = new Paint();
	/**
	 * Background that crop paints first; 0 leaves it transparent.
	 */
	int mFillColor = 0;

	private boolean mFaceMode = false;
	
	public FaceCropper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@Override
	protected void init() {
		if (isInEditMode())
			return;
		
		super.init();

		mMaskPaint.setColor(0xFF000000);
		mMaskPaint.setAlpha(150);
	}
	
	public void setMaskBitmap(Bitmap bm) {
		// Only the alpha channel is kept, so the mask's colours never show; it acts purely as a
		// shape.
		mMask = bm.extractAlpha();
		
		int mwidth = mMask.getWidth();
		int mheight = mMask.getHeight();
		
		// Centres the mask horizontally on mCenterX, e.g. mCenterX 360 and width 400 give offset
		// 160; the integer division drops half a pixel on odd widths.
		mMaskOffsetX = (int) (mCenterX - mwidth / 2);
		mMaskOffsetY = ScrProps.screenHeight / 6;
		
		int width = ScrProps.screenWidth;
		int height = ScrProps.screenHeight;
		
		// The four rectangles are above, left of, right of and below the mask box, so the box
		// itself stays unshaded except where the mask is drawn.
		mClipPath = new Path();
		mClipPath.addRect(0, 0, width, mMaskOffsetY, Path.Direction.CW);
		mClipPath.addRect(0, mMaskOffsetY, mMaskOffsetX, mMaskOffsetY + mheight, Path.Direction.CW);
		mClipPath.addRect(mMaskOffsetX + mwidth, mMaskOffsetY, width, mMaskOffsetY + mheight, Path.Direction.CW);
		
		mClipPath.addRect(0, mMaskOffsetY + mheight, width, height, Path.Direction.CW);
	}
	
	public void setOverlayBitmap(Bitmap bm) {
		mTop = bm;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode())
			return;

		super.onDraw(canvas);
		// mClipPath and mMask are only set by setMaskBitmap, so drawing before that call has no
		// shape to draw.
		canvas.drawPath(mClipPath, mMaskPaint);
		canvas.drawBitmap(mMask, mMaskOffsetX, mMaskOffsetY, mMaskPaint);
		if (mTop != null)
			canvas.drawBitmap(mTop, mMaskOffsetX, mMaskOffsetY, mImagePaint);
	}
	
	@Override
	public Bitmap crop() {
		Bitmap squareFace = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(squareFace);
		Matrix matrix = new Matrix();
		// Shifting by the negative offsets makes the mask's top-left land at 0,0, so only the area
		// under the mask is captured.
		matrix.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
		canvas.setMatrix(matrix);
		
		// Alpha 0 keeps the shading out of the capture; afterwards it is back at the 150 from
		// init.
		mMaskPaint.setAlpha(0);
		canvas.drawColor(mFillColor);
		onDraw(canvas);
		mMaskPaint.setAlpha(150);
			
        int width = mMask.getWidth();
        int height = mMask.getHeight();
        Bitmap face = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);       
        Canvas fcanv = new Canvas(face);

        // draw the area under the mask
        int saveCount = fcanv.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG |
                                          Canvas.CLIP_SAVE_FLAG |
                                          Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                                          Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                                          Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        Paint paint = new Paint();
        // The layer keeps the DST_OUT step below from erasing anything except this capture.
        fcanv.drawBitmap(squareFace, 0, 0, paint);

        // cut out the mask shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        fcanv.drawBitmap(mMask, 0, 0, paint);
        
        paint.setXfermode(null);
        
        if (mTop != null)
        	fcanv.drawBitmap(mTop, 0, 0, paint);

        // restore
        fcanv.restoreToCount(saveCount);
		
        // Halves both sides, e.g. a 400×300 mask gives a 200×150 result.
        return Bitmap.createScaledBitmap(face, (int) (face.getWidth() / 2F), (int) (face.getHeight() / 2F), true);		
	}
	
	
}

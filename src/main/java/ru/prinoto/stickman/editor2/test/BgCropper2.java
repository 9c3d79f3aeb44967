/*
 * Draws the screen-sized scene at half size in the middle of the view, darkens everything outside
 * a centred crop rectangle, frames the rectangle in yellow and labels it with its size. crop
 * renders the same transformed image without the half-size matrix or overlays into a bitmap
 * exactly as large as the rectangle, with the rectangle's top-left corner at the origin.
 */
package ru.prinoto.stickman.editor2.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import ru.prinoto.stickman.editor2.utils.ScrProps;

public class BgCropper2 extends AbstractCropper {

    private Paint mMaskPaint;
    private Path mClipPath;
    private float mMaskOffsetX;
    private float mMaskOffsetY;
    private Paint mTextPaint;
    private Paint mFramePaint;

  Matrix mDrawMatrix = new Matrix();
  private boolean mPreview = false;

  /**
   * Fixed preview scale; the constructor sets it to 0.5.
   */
  protected float mConstScale = 1f;

    private float mCropWidth;
    private float mCropHeight;

    public BgCropper2(Context context) {
        super(context);

        mConstScale = 0.5f;
        mMultitouchRotating = true;
        mCropWidth = ScrProps.screenWidth;
        mCropHeight = ScrProps.screenHeight;

        init();
        updateMatrix(true);
    }

    public void setCropSize(int width, int height) {
        mCropWidth = width;
        mCropHeight = height;

        init();
    }

    @Override
    protected void init() {
        super.init();

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLACK);
        mMaskPaint.setAlpha(150);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xffffff00);
        mTextPaint.setTextSize(32f);

        mFramePaint = new Paint();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(4f);
        mFramePaint.setAntiAlias(true);
        mFramePaint.setColor(0xffffff00);

        // Top-left corner of the crop rectangle, centred on the view centre: a 1080 x 1920 screen
        // with a 720 x 1280 crop gives (180, 320).
        mMaskOffsetX = mCenterX - mCropWidth / 2;
        mMaskOffsetY = mCenterY - mCropHeight / 2;

        mClipPath = new Path();
        mClipPath.moveTo(mMaskOffsetX, mMaskOffsetY);
        mClipPath.lineTo(mMaskOffsetX + mCropWidth, mMaskOffsetY);
        mClipPath.lineTo(mMaskOffsetX + mCropWidth, mMaskOffsetY + mCropHeight);
        mClipPath.lineTo(mMaskOffsetX, mMaskOffsetY + mCropHeight);
        mClipPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
       
        
        if (!isInEditMode()) {
        	if (!mPreview) {
	        	// The half-size preview maps x to 0.5x plus a quarter of the screen width, so on a
	        	// 1080-pixel-wide screen, 0 lands at 270 and 1080 lands at 810.
	        	mDrawMatrix.setScale(mConstScale, mConstScale);
		        mDrawMatrix.postTranslate(mConstScale * ScrProps.screenWidth / 2, 
		        		mConstScale * ScrProps.screenHeight / 2);
		        canvas.setMatrix(mDrawMatrix);
        	}
            super.onDraw(canvas);
            
            if (!mPreview) {
	            // The inverse fill paints the dark mask over everything outside the rectangle; the
	            // normal fill type with the stroke paint then draws only the frame.
	            mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
	            canvas.drawPath(mClipPath, mMaskPaint);
	
	            mClipPath.setFillType(Path.FillType.EVEN_ODD);
	            canvas.drawPath(mClipPath, mFramePaint);
	
	            String caption = ((int) mCropWidth) + " x " + ((int) mCropHeight);
	            Rect rect = new Rect();
	            mTextPaint.getTextBounds(caption, 0, caption.length(), rect);
	            // Uses the measured text bounds to place the caption 10 pixels inside the
	            // rectangle's bottom-right corner.
	            canvas.drawText(caption, mMaskOffsetX + mCropWidth - rect.right - 10, mMaskOffsetY + mCropHeight - rect.bottom - 10, mTextPaint);  
            }
        }
    }

    @Override
    public Bitmap crop() {
      Bitmap rect = Bitmap.createBitmap((int) (mCropWidth), (int) (mCropHeight), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(rect);
      Matrix m = new Matrix();
      // Shifts the scene so the crop rectangle's top-left corner lands at the bitmap origin;
      // anything outside the rectangle falls off the bitmap.
      m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
      c.setMatrix(m);
      mMaskPaint.setAlpha(0);
      // With mPreview set, onDraw skips the half-size matrix and every overlay, so only the
      // transformed image reaches the bitmap.
      mPreview = true;
      onDraw(c);
      return rect;
    }
}

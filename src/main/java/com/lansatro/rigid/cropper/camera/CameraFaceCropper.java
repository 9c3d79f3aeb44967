/*
 * Shows the camera preview with a darkened frame around a face-shaped mask and draws the template
 * overlay on top. setMaskBitmap needs mCenterX and the preview size set first, because it derives
 * the mask position and the dimming path from them. shot() grabs one preview frame, decodes it off
 * the main thread and mirrors it when asked. It then shows the frame through setImageBitmap and
 * calls crop(), which renders the mask region into a bitmap and cuts out the face. The result is
 * scaled down by CameraCropActivity.sTemplateScale and handed to the OnCropped callback.
 */
package com.lansatro.rigid.cropper.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.lansatro.director.R;

import java.io.ByteArrayOutputStream;

public class CameraFaceCropper extends CameraPreview {
	/**
	 * mMask holds only the alpha of the template mask, and mTop is the template overlay drawn at
	 * the mask position.
	 */
	private Bitmap mTop, mMask, mSrcBitmap;
	protected Bitmap mImage;
	private Path mClipPath;
	protected Paint mImagePaint = new Paint();
	/**
	 * Applied only while the frame bitmap is drawn, so the frame is filtered when scaled.
	 */
	protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);
	protected float mCenterX, mCenterY;
	private int mMaskOffsetX, mMaskOffsetY;
	private Paint mMaskPaint;
	private int mPreviewWidth, mPreviewHeight;

	public CameraFaceCropper(Context context, Camera camera) {
		super(context, camera);
		init();
	}

	protected void init() {
		if (!isInEditMode()) {
			mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mMaskPaint.setColor(Color.BLACK);
			mMaskPaint.setAlpha(128);
		}
	}

	public void setPreviewSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
	}

	public void setMaskBitmap(Bitmap bm) {
		// extractAlpha keeps only the mask's alpha, so drawing it with mMaskPaint paints the paint
		// colour wherever the mask is opaque.
		mMask = bm.extractAlpha();
		// Centers the mask horizontally on mCenterX and places it one sixth of the view height
		// down. mCenterX and the preview size, which the view is laid out at, must already be set.
		mMaskOffsetX = (int) (mCenterX - mMask.getWidth() / 2);
		mMaskOffsetY = mPreviewHeight / 6;
		mClipPath = new Path();
		// Three rectangles dim the band above the mask and the strips left and right of it;
		// nothing below the mask is dimmed. For a 640x480 preview, centre 320 and a 200x240 mask:
		// offsets are 220 and 80, giving (0,0,640,80), (0,80,220,320) and (420,80,640,320).
		mClipPath.addRect(0, 0, mPreviewWidth, mMaskOffsetY, Path.Direction.CW);
		mClipPath.addRect(0, mMaskOffsetY, mMaskOffsetX, mMaskOffsetY
				+ mMask.getHeight(), Path.Direction.CW);
		mClipPath.addRect(mMaskOffsetX + mMask.getWidth(), mMaskOffsetY,
				mPreviewWidth, mMaskOffsetY + mMask.getHeight(),
				Path.Direction.CW);
	}

	public void setOverlayBitmap(Bitmap bm) {
		mTop = bm;
	}

	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			if (mImage != null) {
				canvas.setDrawFilter(mPaintFilter);
				// The frame is drawn at 0,0, which lines up with the mask only because the view is
				// laid out at the preview size.
				canvas.drawBitmap(mImage, 0, 0, mImagePaint);
			}
			
			// The color is set again with the paint's alpha: 128 on screen, 0 while crop() draws.
			int alpha = mMaskPaint.getAlpha();
			mMaskPaint.setColor(Color.BLACK);
			mMaskPaint.setAlpha(alpha);
			canvas.drawPath(mClipPath, mMaskPaint);
			// The alpha-only mask is painted in black at the paint's alpha, shading the mask's
			// opaque area.
			canvas.drawBitmap(mMask, mMaskOffsetX, mMaskOffsetY, mMaskPaint);

			if (mTop != null) {
				canvas.drawBitmap(mTop, mMaskOffsetX, mMaskOffsetY, mImagePaint);
			}
		}
	}

	/**
	 * First renders the view into a mask-sized bitmap. The translate by minus the mask offset puts
	 * the mask area at the origin, and alpha 0 stops the dimming and the mask itself from showing.
	 * The second pass draws that render and then punches out the opaque mask area with DST_OUT, so
	 * pixels survive only where the mask is transparent. The overlay is drawn last, on top.
	 */
	public Bitmap crop() {
		Bitmap squareFace = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(squareFace);
		Matrix m = new Matrix();
		m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
		c.setMatrix(m);
		// Restored to 128 right after the draw so the live preview keeps its dimming.
		mMaskPaint.setAlpha(0);
		onDraw(c);
		mMaskPaint.setAlpha(128);
		
	     int w = mMask.getWidth();
	     int h = mMask.getHeight();

	     Bitmap face = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	     Canvas sc = new Canvas(face);

	     int saveCount = sc.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
	     Paint tempPaint = new Paint();
	     
	     sc.drawBitmap(squareFace , 0, 0, tempPaint);
	     // With DST_OUT the destination keeps alpha times (1 - mask alpha): fully opaque mask
	     // pixels clear the frame, and transparent ones leave it.
	     tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	     sc.drawBitmap(mMask , 0, 0, tempPaint);
	     tempPaint.setXfermode(null);

	     if (mTop != null) {
	    	 sc.drawBitmap(mTop , 0, 0, tempPaint);
	     }

	     sc.restoreToCount(saveCount);
		
		return face;
	}

	/**
	 * Captures only the next preview frame through a one-shot callback. Stopping the preview
	 * freezes the screen while the frame is converted, and the rest of the work runs on an
	 * AsyncTask.
	 */
	public void shot(final boolean flip, final OnCropped callback) {
		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(final byte[] bytes, Camera c) {
				// Read while the camera is open: onPause may release it before the task runs.
				final Camera.Size s = mCamera.getParameters().getPreviewSize();
				mCamera.stopPreview();
				(new AsyncTask<Void, Void, Bitmap>() {
					ProgressDialog mProgress;
					
					@Override
					protected void onPreExecute() {
						mProgress = new ProgressDialog(getContext());
						mProgress.setMessage(getContext().getString(R.string.working));
						mProgress.show();
					}
					
					@Override
					protected Bitmap doInBackground(Void... args) {
						YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21, s.width, s.height, null);
		
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						Rect rect = new Rect(0, 0, s.width, s.height);
						// Converts NV21 to JPEG at quality 100 and decodes it as RGB_565, because
						// YuvImage cannot produce a Bitmap directly.
						yuv.compressToJpeg(rect, 100, out);
		
						byte[] imageBytes = out.toByteArray();
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);
		
						if (flip) {
							Bitmap b = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.RGB_565);
							Canvas cv = new Canvas(b);
							Matrix mx = new Matrix();
							// Mirrors horizontally: scale -1 maps x to -x, and the translate by
							// the width brings the frame back on canvas. For width 640, x = 0 goes
							// to 640 and x = 639 goes to 1.
							mx.setScale(-1, 1);
							mx.postTranslate(image.getWidth(), 0);
							cv.drawBitmap(image, mx, new Paint());
							image = b;
						}
						return image;
					}
					
					@Override
					protected void onPostExecute(Bitmap b) {
						// The frame must be set before crop(), because crop renders through
						// onDraw, which draws mImage.
						setImageBitmap(b);

						b = crop();
						
						// Scales back to template size with filtering. A 200x240 crop at scale 2
						// becomes 100x120.
						b = Bitmap.createScaledBitmap(b,
								(int) (b.getWidth() / CameraCropActivity.sTemplateScale),
								(int) (b.getHeight() / CameraCropActivity.sTemplateScale),
								true);
						mProgress.dismiss();
						callback.onSuccess(b);
					}
				}).execute();
			}
		});
	}

	public static interface OnCropped {
		public void onSuccess(Bitmap bm);

		public void onFail(String errorMessage);
	}
}

/*
 * ImageView that paints a held face bitmap centered over its normal content; setFace only stores
 * it, so callers must invalidate.
 */
package com.lansatro.rigid.cropper.faces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FacePreview extends ImageView {

	private Paint	mPaint	= new Paint();
	private Bitmap	mFace;

	public FacePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFace(Bitmap face) {
		mFace = face;
	}

	public Bitmap getFace() {
		return mFace;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFace != null) {
			// Example: a 300-wide view and 200-wide face give x = 50.
			int x = (getWidth() - mFace.getWidth()) / 2;
			int y = (getHeight() - mFace.getHeight()) / 2;
			canvas.drawBitmap(mFace, x, y, mPaint);
		}

	}

}

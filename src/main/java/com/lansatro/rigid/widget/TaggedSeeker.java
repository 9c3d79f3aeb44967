/*
 * A SeekBar that draws its tag's text in light grey near the right edge, vertically centred, over
 * the normal bar.
 */
package com.lansatro.rigid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lansatro.rigid.util.ScrProps;

public class TaggedSeeker extends SeekBar {

	private Paint mPaint;

	public TaggedSeeker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();

		// The size of 14 is overwritten with 17 before each draw.
		mPaint.setTextSize(14);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!isInEditMode()) {
			// Requires a non-null tag at draw time; the layout editor path skips drawing it.
			String text = getTag().toString();
			Rect bounds = new Rect();

			mPaint.setTextSize(17);
			mPaint.getTextBounds(text, 0, text.length(), bounds);

			// Right-aligns the text with a scaled margin; e.g. width 400, text right edge 50 and a
			// margin of 30 put the text start at x 320. The y offset drops the baseline slightly
			// below the centre line.
			int x = getWidth() - bounds.right - ScrProps.scale(30);
			int y = getHeight() / 2 + ScrProps.scale(5);
			mPaint.setColor(Color.parseColor("#cccccc"));

			canvas.drawText(text, x, y, mPaint);
		}
	}
}

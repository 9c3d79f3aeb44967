/*
 * Keeps a square hit box centred on a point, with a side given in screen units and divided by the
 * global zoom factor so the box keeps the same on-screen size. updateBB must run after the point
 * moves or the zoom changes.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;

/**
 * it's rectangle. it's used to identify s user interaction with point of
 * curve.
 */
public class PointHandler {

	public static Paint sPaint;
	static {
		sPaint = new Paint();
		sPaint.setColor(Color.YELLOW);
		sPaint.setStyle(Style.STROKE);
		sPaint.setStrokeWidth(4);
	}

	private float DEFAULT_BB_SIDE = 70; // side of RectF
	
	public boolean mExtraSize = false;

	public RectF mBb;

	public DraggablePoint mPoint;

	private float mSide = DEFAULT_BB_SIDE;

	public PointHandler(DraggablePoint p) {
		mBb = new RectF();
		mPoint = p;
		updateBB();
	}
	
	public PointHandler(DraggablePoint p, float bbSize) {
		mBb = new RectF();
		mPoint = p;
		DEFAULT_BB_SIDE = bbSize;
		mSide = bbSize;
		updateBB();
	}

	/**
	 * Example: side 70 at scale 2 gives a 35-unit box from x - 17.5 to x + 17.5, and mExtraSize
	 * doubles it to 70. The shared static paint's stroke width is reset on each call.
	 */
	public void updateBB() {
		final float scale = CommandManagerImplementation.sInstance.getScaleFactor();
		if (mExtraSize) {
			mSide = DEFAULT_BB_SIDE * 2f / scale;
		}
		else {
			mSide = DEFAULT_BB_SIDE / scale;
		}
		sPaint.setStrokeWidth(4f / scale);
		mBb.set(mPoint.x - mSide / 2, mPoint.y - mSide / 2, mPoint.x + mSide / 2, 
				mPoint.y + mSide / 2);
	}

	public float getSize() {
		return mSide;
	}

	public DraggablePoint getPoint() {
		return mPoint;
	}

}

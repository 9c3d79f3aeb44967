/*
 * A curve anchor that owns two handle points, places them on itself when created, and carries them
 * along whenever it is mapped through a matrix or its hit boxes are refreshed. The copy
 * constructor and clone build new controls and get new ids, so a copy never equals its source.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * 
 * Point on BezierCurve
 * 
 *
 */
public class BezierPoint extends DraggablePoint {

	/**
	 * BezierCurve reads mControl1 as the handle of the segment arriving at this point and
	 * mControl2 as the handle of the segment leaving it.
	 */
	public BezierControl mControl1, mControl2;
	public PROP mProp = PROP.NO;

	public enum PROP {
		START, NO, END
	}

	public BezierPoint(float x, float y) {
		super(x, y);
		ensureControlPoints();
	}

	public BezierPoint(PointF coordinate) {
		super(coordinate.x, coordinate.y);
		ensureControlPoints();
	}

	/**
	 * With withControls false both controls stay null until ensureControlPoints runs or they are
	 * assigned directly, as splitAt does.
	 */
	public BezierPoint(PointF coordinate, boolean withControls) {
		super(coordinate.x, coordinate.y);
		if (withControls) {
			ensureControlPoints();
		}
	}

	// copy 
	public BezierPoint(BezierPoint another) {
		super(another.x, another.y);
		mProp = another.mProp;
		ensureControlPoints();
		mControl1.set(another.mControl1.x, another.mControl1.y);
		mControl2.set(another.mControl2.x, another.mControl2.y);
	}
	
	public void ensureControlPoints() {
		if (mControl1 == null) {
			mControl1 = new BezierControl(this, x, y);
		}

		if (mControl2 == null) {
			mControl2 = new BezierControl(this, x, y);
		}
	}

	@Override
	public void updateHandlers() {
		super.updateHandlers();
		if (mControl1 != null) {
			mControl1.updateHandlers();
		}
		if (mControl2 != null) {
			mControl2.updateHandlers();
		}
	}

	@Override
	public void map(Matrix matrix) {
		super.map(matrix);
		if (mControl1 != null) {
			mControl1.map(matrix);
		}
		if (mControl2 != null) {
			mControl2.map(matrix);
		}

	}

	@Override
	public BezierPoint clone() throws CloneNotSupportedException {
		return new BezierPoint(this);
	}

	@Override
	public String toString() {
		return "BezierPoint(" + x + ", " + y + ")";
	}

	@Override
	public TYPE getType() {
		return TYPE.BEZIER;
	}

	/**
	 * Sharp means both handles lie within one unit of the point; controls at distances 0.5 and 0.8
	 * give true.
	 */
	public boolean isSharp() {
		return (distanceTo(mControl1) < 1f) && (distanceTo(mControl2) < 1f);
	}
}

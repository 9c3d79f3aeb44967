/*
 * A curve through an ordered list of anchors, drawn as one cubic segment per neighbouring pair
 * from the first anchor's outgoing control to the second's incoming one, plus a last-to-first
 * segment when closed. Transforms map every point through a shared matrix and rebuild the path.
 * Touch handling finds the nearest segment parameter to bend or split a segment. Undo snapshots
 * are restored by copying their points, so the live curve never shares points with a snapshot.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Pair;

import java.util.List;

import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.InteractiveUpdatePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class BezierCurve extends Shape {

	protected static final float POINT_CATCH_PRECISION = 40;
	/**
	 * Touches farther than 40 units from every segment are not caught, and scale reuses this value
	 * in its minimum-size guard.
	 */
	protected static final float CURVE_CATCH_PRECISION = 40; // max distance
																// for catching
																// the curve

	public int mControlsColor = Color.DKGRAY;

	UndoRedoManager mUndoManager = new UndoRedoManager();

	public BezierCurve() {
		BezierPoint point1 = new BezierPoint(200, 100);
		BezierPoint point2 = new BezierPoint(300, 400);
		BezierPoint point3 = new BezierPoint(400, 100);

		updatePath(true);
	}

	public BezierCurve(BezierCurve anotherCurve) {
		setCurve(anotherCurve);
	}

	public void writeUndo() {
		mUndoManager.commit(this);
	}

	public boolean undo() {
		BezierCurve undoed = mUndoManager.undo();
		if (undoed == null) {
			return false;
		}
		setCurve(undoed);
		return true;
	}

	/**
	 * Copies each point, so later edits here leave anotherCurve untouched. The closed flag is set
	 * before updatePath so that the closing segment is drawn.
	 */
	void setCurve(BezierCurve anotherCurve) {
		clear();

		for (int i = 0; i < anotherCurve.mPoints.size(); i++) {
			BezierPoint copy = new BezierPoint(anotherCurve.mPoints.get(i));
			addPoint(copy);
		}

		mStrokeColor = anotherCurve.mStrokeColor;
		mFillColor = anotherCurve.mFillColor;
		mControlsColor = anotherCurve.mControlsColor;
		mIsClosed = anotherCurve.mIsClosed;

		updatePath(true);
		updateHandlers();
	}

	@Override
	public void clear() {
		super.clear();
		mIsClosed = false;
	}

	/**
	 * Every added point gets both controls, which updatePath and catchCurve read without null
	 * checks.
	 */
	public void addPoint(BezierPoint point) {
		point.ensureControlPoints();
		mPoints.add(point);
	}

	/**
	 * (Re)Generate bezier path based on set of curve's points.
	 */
	public Path updatePath(boolean updateBB) {
		this.mPath.reset();
		if (mPoints.size() == 0) {
			return this.mPath;
		}

		this.mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
		// For n points the loop emits n - 1 segments, so a single point yields only a moveTo.
		for (int i = 0; i < mPoints.size() - 1; i++) {
			BezierPoint p1 = mPoints.get(i);
			BezierPoint p2 = mPoints.get(i + 1);

			BezierControl controlA = p1.mControl2;
			BezierControl controlB = p2.mControl1;
			this.mPath.cubicTo(controlA.x, controlA.y, controlB.x, controlB.y, p2.x, p2.y);
		}
		// The closing segment runs from the last point's outgoing control to the first point's
		// incoming control.
		if (isClosed()) {
			BezierPoint p1 = mPoints.get(mPoints.size() - 1);
			BezierPoint p2 = mPoints.get(0);
			BezierControl controlA = p1.mControl2;
			BezierControl controlB = p2.mControl1;
			this.mPath.cubicTo(controlA.x, controlA.y, controlB.x, controlB.y, p2.x, p2.y);
		}
		// shiftBy, rotate and both scale methods pass false, so this call leaves mBb alone for
		// them.
		if (updateBB) {
			mBb.update();
		}
		return this.mPath;
	}

	@Override
	public boolean containsQuick(float x, float y) {
		return mBb.contains(x, y);
	}

	@Override
	public void shiftBy(float dx, float dy) {
		mOpsMatrix.setTranslate(dx, dy);
		mapPoints();
		updatePath(false);
	}

	@Override
	public void rotate(float degrees) {
		mOpsMatrix.setRotate(degrees, mBb.getCenter().x, mBb.getCenter().y);
		mapPoints();
		updatePath(false);
	}

	@Override
	public void scale(float xFactor, float yFactor) {
		// do not shrink a curve that is already small
		if (xFactor < 1 && (mBb.getWidth() - CURVE_CATCH_PRECISION < 25)) {
			// Example: in a box 60 wide, 60 - 40 = 20 < 25, so a factor of 0.9 becomes 1, while a
			// factor of 1.2 still applies.
			xFactor = 1;
		}
		if (yFactor < 1 && (mBb.getHeight() - CURVE_CATCH_PRECISION < 25)) {
			yFactor = 1;
		}
		mOpsMatrix.reset();
		mOpsMatrix.postScale(xFactor, yFactor, mBb.getCenter().x, mBb.getCenter().y);
		mapPoints();
		updatePath(false);
	}

	/**
	 * Unlike the two-argument scale, this overload has no minimum-size guard and scales about the
	 * given pivot.
	 */
	public void scale(float xFactor, float yFactor, PointF pivot) {
		mOpsMatrix.reset();
		mOpsMatrix.postScale(xFactor, yFactor, pivot.x, pivot.y);
		mapPoints();
		updatePath(false);
	}

	public PointHandler catchCurve(PointF point) {
		// curve
		for (int i = 0; i < mPoints.size() - 1; i++) {
			BezierPoint p1 = mPoints.get(i);
			BezierPoint p2 = mPoints.get(i + 1);

			BezierControl c1 = p1.mControl2;
			BezierControl c2 = p2.mControl1;

			// first is compared as the distance to the segment, and second is used as the curve
			// parameter t.
			Pair<Float, Float> p = BezierMath.distance(point, p1, c1, c2, p2);
			if (p.first <= CURVE_CATCH_PRECISION) {
				Segment segment = new Segment(p1, p2);
				PointF bp = BezierMath.bezier(p1, c1, c2, p2, p.second);
				// Only hits with t between 0.1 and 0.9 create a draggable point. A hit near an end
				// returns null at once, without trying later segments.
				if (p.second > 0.1 && p.second < 0.9) {
					// The interactive point keeps its segment and t, which updateSegment uses to
					// bend that segment.
					InteractiveUpdatePoint ip = new InteractiveUpdatePoint(bp, segment, p.second);
					return ip.mHandler;
				}
				else {
					return null;
				}
			}
		}

		if (isClosed()) {
			BezierPoint p1 = mPoints.get(mPoints.size() - 1);
			BezierPoint p2 = mPoints.get(0);
			BezierControl c1 = p1.mControl2;
			BezierControl c2 = p2.mControl1;
			Pair<Float, Float> p = BezierMath.distance(point, p1, c1, c2, p2);
			if (p.first <= CURVE_CATCH_PRECISION) {
				Segment segment = new Segment(p1, p2);
				PointF bp = BezierMath.bezier(p1, c1, c2, p2, p.second);
				if (p.second > 0.1 && p.second < 0.9) {
					InteractiveUpdatePoint ip = new InteractiveUpdatePoint(bp, segment, p.second);
					return ip.mHandler;
				}
				else {
					return null;
				}
			}
		}

		return null;
	}

	@Override
	public void moveHandler(PointHandler handler, float dx, float dy) {
		if (handler.getPoint() instanceof InteractiveUpdatePoint) {
			InteractiveUpdatePoint ip = (InteractiveUpdatePoint) handler.getPoint();
			// A drag on the curve moves it by 60 percent of the finger movement.
			updateSegment(ip, dx * 0.6f, dy * 0.6f);
			updatePath(false);
		}
		else {
			super.moveHandler(handler, dx, dy);
		}
	}

	/**
	 * Updates bezier segment when user touched some point lying on it
	 */
	private void updateSegment(InteractiveUpdatePoint up, float dx, float dy) {
		Segment s = up.segment;
		float t = up.holdPoint;
		float u = 1 - t;

		// clamp the weight factor near the segment ends
		float f = t;
		// f splits the shift between the two controls. Below t = 1/6 only the first control moves,
		// and above 5/6 only the second.
		if (t < 1f / 6f) {
			f = 0;
		}
		if (t > 5f / 6f) {
			f = 1;
		}

		// A cubic point equals u^3 P0 + 3u^2 t C1 + 3u t^2 C2 + t^3 P3. Moving C1 by k1·d
		// therefore adds (1 - f)·d, and moving C2 by k2·d adds f·d, so the point at t moves by
		// exactly d. Example: t = 0.5 gives k1 = k2 = 0.5 / 0.375 ≈ 1.33. catchCurve keeps t
		// inside (0.1, 0.9), so no denominator is zero.
		float k1 = (1 - f) / (3 * u * u * t);
		float k2 = f / (3 * u * t * t);

		PointF Q1 = new PointF(s.first.mControl2.x + k1 * dx, s.first.mControl2.y
				+ k1 * dy);
		PointF Q2 = new PointF(s.second.mControl1.x + k2 * dx, s.second.mControl1.y
				+ k2 * dy);
		s.first.mControl2.set(Q1);
		s.second.mControl1.set(Q2);

		// The interactive point moves by the same delta, which keeps it on the bent curve at
		// parameter t.
		up.x += dx;
		up.y += dy;
	}

	public boolean isClosed() {
		return mIsClosed;
	}

	public void setClosed(boolean closed) {
		mIsClosed = closed;
		mPath.close();
	}

	/**
	 * Neighbours wrap around only on a closed curve. On an open curve the first point has no
	 * previous point, and a lone point has no neighbours.
	 */
	public BezierPoint getPreviousPoint(BezierPoint point) {
		BezierPoint previuosPoint = null;
		if (mPoints.size() == 1) {
			return null;
		}
		int index = mPoints.indexOf(point);
		if (index == 0) {
			if (mIsClosed) {
				previuosPoint = mPoints.get(mPoints.size() - 1);
			}
		}
		else {
			previuosPoint = mPoints.get(index - 1);
		}
		return previuosPoint;
	}

	public BezierPoint getNextPoint(BezierPoint point) {
		BezierPoint nextPoint = null;
		if (mPoints.size() == 1) {
			return null;
		}
		int index = mPoints.indexOf(point);
		if (index == mPoints.size() - 1) {
			if (isClosed()) {
				nextPoint = mPoints.get(0);
			}
		}
		else {
			nextPoint = mPoints.get(index + 1);
		}
		return nextPoint;
	}

	@Override
	public BezierCurve clone() throws CloneNotSupportedException {
		// Points are appended directly as clones, each with its own controls and id.
		BezierCurve curve = new BezierCurve();
		for (int i = 0; i < mPoints.size(); i++) {
			curve.mPoints.add(mPoints.get(i).clone());
		}

		curve.mStrokeColor = mStrokeColor;
		curve.mFillColor = mFillColor;
		curve.mControlsColor = mControlsColor;
		curve.mIsClosed = mIsClosed;

		curve.updatePath(true);
		curve.updateHandlers();
		return curve;
	}

	/**
	 * Only an open curve has edge points, namely its first and last; on a closed curve every point
	 * returns false.
	 */
	public boolean isEdgePoint(BezierPoint point) {
		if (!mIsClosed && (mPoints.indexOf(point) == 0 || mPoints.indexOf(point) == mPoints.size() - 1)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Keeps the segment that is strictly nearest, so on a tie the earlier segment wins. Returns
	 * null when no segment exists, for example on an open curve with one point.
	 */
	public BezierPosition findClosestPosition(PointF p) {
		float dist = Float.MAX_VALUE;

		float t = 0;
		Segment res = null;
		PointF pos = null;

		for (int i = 0; i < mPoints.size() - 1; i++) {
			BezierPoint p1 = mPoints.get(i);
			BezierPoint p2 = mPoints.get(i + 1);

			BezierControl c1 = p1.mControl2;
			BezierControl c2 = p2.mControl1;

			Pair<Float, Float> d = BezierMath.distance(p, p1, c1, c2, p2);
			if (d.first < dist) {
				dist = d.first;
				t = d.second;
				res = new Segment(p1, p2);
				pos = BezierMath.bezier(p1, c1, c2, p2, t);
			}
		}

		if (isClosed()) {
			BezierPoint p1 = mPoints.get(mPoints.size() - 1);
			BezierPoint p2 = mPoints.get(0);

			BezierControl c1 = p1.mControl2;
			BezierControl c2 = p2.mControl1;

			Pair<Float, Float> d = BezierMath.distance(p, p1, c1, c2, p2);
			if (d.first < dist) {
				dist = d.first;
				t = d.second;
				res = new Segment(p1, p2);
				pos = BezierMath.bezier(p1, c1, c2, p2, t);
			}
		}

		if (res != null && pos != null) {
			return new BezierPosition(res, pos, t);
		}
		else {
			return null;
		}
	}

	public boolean isEmpty() {
		return mPoints.size() == 0;
	};

	/**
	 * One point is no lines. It is still considered to be empty for now
	 */
	public boolean isTrivial() {
		return mPoints.size() < 2;
	}

	public BezierPoint getFirstPoint() {
		return isEmpty() ? null : mPoints.get(0);
	}

	public BezierPoint getLastPoint() {
		return isEmpty() ? null : mPoints.get(mPoints.size() - 1);
	}

	/**
	 * Splits a segment by de Casteljau's construction. The new anchor lies on the curve at t and
	 * takes the second-level points as its controls, while the neighbours' facing controls become
	 * the first-level points, so the shape stays the same.
	 */
	public void splitAt(Segment segment, float t) {
		if (mPoints.size() < 2) {
			return;
		}

		PointF p0 = segment.first;
		PointF p1 = segment.first.mControl2;
		PointF p2 = segment.second.mControl1;
		PointF p3 = segment.second;

		PointF p = BezierMath.bezier(p0, p1, p2, p3, t);
		PointF p01 = BezierMath.between(p0, p1, t);
		PointF p12 = BezierMath.between(p1, p2, t);
		PointF p23 = BezierMath.between(p2, p3, t);
		PointF p0112 = BezierMath.between(p01, p12, t);
		PointF p1223 = BezierMath.between(p12, p23, t);

		BezierPoint newPoint = new BezierPoint(p, false);
		newPoint.mControl1 = new BezierControl(newPoint, p0112.x, p0112.y);
		newPoint.mControl2 = new BezierControl(newPoint, p1223.x, p1223.y);

		segment.first.mControl2 = new BezierControl(segment.first, p01.x, p01.y);
		segment.second.mControl1 = new BezierControl(segment.second, p23.x, p23.y);

		// Inserting before segment.second keeps the order. For the closing segment, second is at
		// index 0, so the new point becomes first and the ring stays intact. updatePath must run
		// before the split shows in the path.
		int pos = mPoints.indexOf(segment.second);
		mPoints.add(pos, newPoint);
	}

	@Override
	public void draw(Canvas canvas) {
		sStrokePaint.setColor(mStrokeColor);
		sStrokePaint.setStrokeWidth(mStrokeWidth);
		sFillPaint.setColor(mFillColor);

		// Only closed curves are filled, and the stroke is drawn over the fill.
		if (isClosed()) {

			canvas.drawPath(getPath(), sFillPaint);
		}

		canvas.drawPath(getPath(), sStrokePaint);
	}

	public void drawTransformElements() {
	}

	/**
	 * A segment uses first's mControl2 and second's mControl1 as its handles.
	 */
	public static class Segment extends Pair<BezierPoint, BezierPoint> {
		public Segment(BezierPoint obj1, BezierPoint obj2) {
			super(obj1, obj2);
		}

		@Override
		public String toString() {
			return "Segment{" + "start=" + first + ", end=" + second + '}';
		}
	}

	public static class BezierPosition {
		public final Segment segment;
		public final PointF point;
		public final float t;

		public BezierPosition(Segment segment, PointF point, float t) {
			this.segment = segment;
			this.point = point;
			this.t = t;
		}

		@Override
		public String toString() {
			return "BezierPosition{" + "segment=" + segment + ", point=" + point + ", t=" + t + '}';
		}
	}

	/**
	 * Returns the live list, so any change a caller makes to it changes this curve.
	 */
	public List<BezierPoint> getPoints() {
		return mPoints;
	}

	/**
	 * Finds the nearest anchor by straight-line distance and ignores controls. Returns null when
	 * there are no points, and on a tie keeps the earlier point.
	 */
	public BezierPoint findClosestPoint(PointF coord) {
		float min = Float.MAX_VALUE;
		BezierPoint closest = null;
		for (BezierPoint p1: mPoints) {
			float d = p1.distanceTo(coord);
			if (d < min) {
				min = d;
				closest = p1;
			}
		}
		return closest;
	}

}

/*
 * Edits the BezierCurve that belongs to the bound BezierCommand by interpreting touch gestures.
 * handleDown decides what a touch grabs: an anchor, the selected anchor's control handle, a spot
 * on the path, the whole closed shape, or a new point candidate. handleMove applies each finger
 * delta to that target, and handleUp adds candidates, may close the curve and rebuilds the path.
 * setCommand binds mCommand and mCurve together, and the three touch handlers return false while
 * no command is bound. Before each change, an undo entry is written into the curve itself, and
 * undo rolls back through it.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.Observable;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.utils.Constants;

public class BezierTool extends BaseTool {

	/**
	 * Once setCommand runs, this is the same object as the command's mCurve, so every edit lands
	 * directly in the command.
	 */
	protected BezierCurve mCurve;

	/**
	 * In makeSmooth, a control handle shorter than this counts as absent, and the neighbouring
	 * anchor is used in its place.
	 */
	private static final float CTRL_THRESHOLD = 15;
	private static final float DEFAULT_HANDLER_LENGTH = 80f;
	
	/**
	 * This is the largest distance a double tap may be from the nearest curve position and still
	 * split the curve there.
	 */
	private static final float SPLIT_RADIUS = 100;

	/**
	 * This is a point created on touch-down in drawing mode. It only joins the curve in handleUp.
	 */
	private BezierPoint mCandidate;

	private static final float SET_CREATE_POINT_THRESHOLD = 15;

	// ui
	private BezierPoint mSelectedPoint;

	public BezierTool() {
		super();
	}
	
	/**
	 * The empty command is bound here but not committed; commitNewCommand does that.
	 */
	public BaseCommand createNewCommand() {
		BezierCommand bcomm = new BezierCommand(new BezierCurve());
		setCommand(bcomm);
		return bcomm;
	};
	
	/**
	 * Always bind through here, so that mCurve stays the command's own curve.
	 */
	public void setCommand(BezierCommand comm) {
		mCommand = comm;
		mCurve = comm.mCurve;
	}
	
	@Override
	public void startEditCommand(BaseCommand command) {
		setCommand((BezierCommand) command);
	}
	
	@Override
	public void stopEditCommand() {
		// Only the command is dropped; mCurve is kept. Touch handling and draw still stop, because
		// they test mCommand first.
		mCommand = null;
	};

	public boolean handleDown(PointF coordinate) {

		if(mCommand == null)
			return false;
		
		// Bounding boxes stay hidden during the gesture, and handleUp shows them again.
		setBBVisible(false);
		
		// Seeding the last position here makes the first handleMove produce a delta measured from
		// the touch-down point.
		mLastX = coordinate.x;
		mLastY = coordinate.y;

		PointHandler handler = mCurve.findHandlerAtPoint(coordinate);
		
		final boolean bezierClicked = (handler != null && handler.getPoint()
				.getType() == DraggablePoint.TYPE.BEZIER); 
		
		boolean ctrlClicked = false;
		if (!Constants.NO_CONTROL_POINTS) {
			ctrlClicked = handler != null
					&& handler.getPoint().getType() == DraggablePoint.TYPE.CONTROL;

			// A handle that belongs to an anchor other than the selected one counts as a miss.
			// Only the selected anchor's handles can be grabbed, and these are the same handles
			// draw shows.
			if (ctrlClicked
					&& ((BezierControl) handler.getPoint()).getMaster() != mSelectedPoint) {
				ctrlClicked = false;
				handler = null;
			}
		}

		boolean exacktlyOnCurve = false;
		if (handler == null) {
			// If no point was hit, a touch on the path itself still grabs a handler, and the touch
			// is then treated as a curve hit.
			handler = mCurve.catchCurve(coordinate);
			if (handler != null) {
				exacktlyOnCurve = true;
			}
		}

		// click on closing bezier point => close
		if (bezierClicked) {
			// Tapping the first anchor while still drawing an open curve closes it, but only when
			// there are more than two points. For example, tapping A on the points A, B, C closes
			// the curve and selects A. With two or fewer points, the tap is consumed and does
			// nothing.
			boolean isFirstPoint = mCurve.getPreviousPoint((BezierPoint) handler
					.getPoint()) == null;
			boolean initialState = mCommand.mInitialDrawingMode;
			if (isFirstPoint && !mCurve.isClosed() && initialState) {
				if (mCurve.mPoints.size() > 2) {
					commitUndo();
					mCurve.setClosed(true);
					mDraggingHandler = handler;
					mDraggingShape = false;
					mSelectedPoint = mCurve.getFirstPoint();
					mCommand.mInitialDrawingMode = true;
				}
				return true;
			}
		}

		// The selection follows what was grabbed, and a hit on the path clears it. The undo entry
		// is written before any movement, so undo restores the shape from before the drag.
		if (exacktlyOnCurve || bezierClicked || ctrlClicked) {
			mDraggingHandler = handler;
			mDraggingShape = false;
			if (bezierClicked) {
				mSelectedPoint  = (BezierPoint) handler.getPoint();
			} else if (ctrlClicked){
				mSelectedPoint = ((BezierControl) handler.getPoint()).getMaster();
			} else {
				mSelectedPoint = null;
			}
			commitUndo();
		} else {
			// Outside drawing mode, a miss on an open curve grabs nothing and returns false.
			if (!mCurve.isClosed()) {
				if (mCommand.mInitialDrawingMode) {
					// A new point is only a candidate; handleUp adds it if the finger lifted
					// within SET_CREATE_POINT_THRESHOLD of where it went down. No earlier handler
					// is dragged meanwhile.
					mCandidate = new BezierPoint(coordinate);
					mDraggingHandler = null;
					return true;
				} else {
					return false;
				}
			} else {
				// On a closed curve, a touch inside drags the whole shape, and a touch outside
				// drops the selection and returns false.
				if (containsExact(coordinate.x, coordinate.y)) {
					commitUndo();
					mSelectedPoint = null;
					mDraggingShape = true;
					mDraggingHandler = null;
				} else {
					mSelectedPoint = null;
					return false;
				}
			}
		}

		return true;
	}

	public boolean handleMove(PointF coordinate) {

		if(mCommand == null)
			return false;
		
		// first time
		if (mLastX == Float.MIN_VALUE && mLastY == Float.MIN_VALUE) {
			mLastX = coordinate.x;
			mLastY = coordinate.y;
			return true;
		}

		// Deltas are measured from the previous event, not from touch-down. For example, a last
		// position of (100,100) and a new one of (103,98) move the target by (3,-2).
		if (mDraggingHandler != null) {
			float dx = coordinate.x - mLastX;
			float dy = coordinate.y - mLastY;
			mCurve.moveHandler(mDraggingHandler, dx, dy);
		} else if (mDraggingShape) {
			float dx = coordinate.x - mLastX;
			float dy = coordinate.y - mLastY;
			mCurve.shiftBy(dx, dy);
		}

		mLastX = coordinate.x;
		mLastY = coordinate.y;

		return true;
	}

	public boolean handleUp(PointF coordinate) {

		if(mCommand == null) {
			return false;
		}
		
		setBBVisible(true);
			
		mDraggingShape = false;

		// Restoring the sentinels keeps the next gesture's first move from jumping by the distance
		// between the two gestures.
		mLastX = Float.MIN_VALUE;
		mLastY = Float.MIN_VALUE;
		mLastAngle = -Double.MIN_VALUE;

		if (mCandidate != null) {
			// The candidate is kept only if the finger stayed put. For example, a touch down at
			// (0,0) and up at (10,5) is 11.2 apart and adds the point, while an up at (20,0)
			// discards it.
			if (mCandidate.distanceTo(coordinate) < SET_CREATE_POINT_THRESHOLD) {
				commitUndo();
				mCurve.mPoints.add(mCandidate);
			}
			mCandidate = null;
			// The path is rebuilt even when the candidate is discarded.
			mCurve.updateHandlers();
			mCurve.updatePath(true);
			return true;
		}

		// Releasing an anchor near the other end may close the curve. If it does, the selection
		// and the drag are dropped.
		if (mDraggingHandler != null
				&& mDraggingHandler.getPoint().getType() == DraggablePoint.TYPE.BEZIER) {
			BezierPoint bpoint = (BezierPoint) mDraggingHandler.getPoint();
			if (maybeClose(bpoint)){
				mSelectedPoint = null;
				mDraggingHandler = null;
			}
		}

		mCurve.updateHandlers();
		mCurve.updatePath(true);
		return true;
	}

	/**
	 * Gives a sharp anchor and its predecessor handles along the line between them, each
	 * DEFAULT_HANDLER_LENGTH long. For example, with prev at (0,0) and the point at (100,0), the
	 * point's mControl1.x drops by 80 and prev's mControl2.x rises by 80.
	 */
	private void placeHandlers(BezierPoint point) {
		if (point.isSharp()) {
			BezierPoint prev = mCurve.getPreviousPoint(point);
			if (prev != null) {
				float dx = point.x - prev.x;
				float dy = point.y - prev.y;
				final float len = (float) Math.sqrt(dx * dx + dy * dy);
				dx = dx / len * DEFAULT_HANDLER_LENGTH;
				dy = dy / len * DEFAULT_HANDLER_LENGTH;

				point.mControl1.x -= dx;
				point.mControl1.y -= dy;

				prev.mControl2.x += dx;
				prev.mControl2.y += dy;
			}
		}
	}

	// TODO minimize the number of updatePath calls
	public boolean maybeClose(BezierPoint draggedPoint) {
		// This applies only to an open curve when the dragged anchor is its first or last point.
		// areClose judges whether the two ends meet. A true result tells the caller to drop the
		// drag and the selection.
		boolean dragEndPoint = (draggedPoint == mCurve.getFirstPoint() || draggedPoint == mCurve.getLastPoint());

		if (!mCurve.isClosed() && dragEndPoint) {
			if (mCurve.areClose(mCurve.getLastPoint(), mCurve.getFirstPoint())) {
				mCurve.joinPoints(mCurve.getFirstPoint(), mCurve.getLastPoint());
				mCurve.setClosed(true);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDoubleTap(PointF pointF) {
		if (mCommand == null)
			return;
		
		// A tap on empty space or on an interactive point counts as on the curve. A tap on an
		// anchor takes precedence and smooths that anchor instead.
		PointHandler handler = mCurve.findHandlerAtPoint(pointF);
		final boolean onCurve = handler == null
				|| handler.getPoint().getType() == DraggablePoint.TYPE.INTERACTIVE;

		final boolean onBezier = !Constants.NO_SMOOTHING && handler != null
				&& handler.getPoint().getType() == DraggablePoint.TYPE.BEZIER;
		if (onBezier) {
			makeSmooth((BezierPoint) handler.getPoint());
		} else if (onCurve) {
			BezierCurve.BezierPosition split = mCurve
					.findClosestPosition(pointF);
			// The curve is split only when its closest position lies within SPLIT_RADIUS of the
			// tap.
			if (split != null
					&& MathUtils.getLength(split.point, pointF) <= SPLIT_RADIUS) {
				mCurve.splitAt(split.segment, split.t);
				mCurve.updatePath(true);
			}
		}

	}

	/**
	 * Returns false when the two handle vectors are nearly parallel, with the angle between them
	 * under 0.01.
	 */
	public boolean isSmoothApplicable(BezierPoint point) {
		if (MathUtils.getAngleBetweenVector(point.mControl1.getVector(),
				point.mControl2.getVector()) < 0.01) {
			return false;
		}
		return true;
	}

	/**
	 * Sets both handles at right angles to the average of the directions towards the neighbours,
	 * each DEFAULT_HANDLER_LENGTH long. For example, with the point at (0,0), prev at (-100,10)
	 * and next at (100,10), the average is (0,10), which scales to (0,80). Rotating that by 90 and
	 * by -90 gives (-80,0) and (80,0). The one within 90 degrees of the direction to prev becomes
	 * mControl1, so the handles end up horizontal.
	 */
	private void makeSmooth(BezierPoint point) {

		Matrix ops = new Matrix();

		// sets real points if handles are absent
		DraggablePoint prev = point.mControl1.getLength() < CTRL_THRESHOLD ? mCurve
				.getPreviousPoint(point) : point.mControl1;
		// A missing predecessor wraps to the last point, and a missing successor wraps to the
		// first.
		if (prev == null) {
			prev = mCurve.getLastPoint();
		}

		DraggablePoint next = point.mControl2.getLength() < CTRL_THRESHOLD ? mCurve
				.getNextPoint(point) : point.mControl2;
		if (next == null) {
			next = mCurve.getFirstPoint();
		}

		float[] v1 = new float[] { prev.x - point.x, prev.y - point.y };
		float[] v2 = new float[] { next.x - point.x, next.y - point.y };

		// middle
		float[] middleV = new float[] { (v1[0] + v2[0]) / 2, (v1[1] + v2[1]) / 2,};
		final float len = MathUtils.getLength(0, 0, middleV[0], middleV[1]);
		middleV[0] = middleV[0] / len * DEFAULT_HANDLER_LENGTH;
		middleV[1] = middleV[1] / len * DEFAULT_HANDLER_LENGTH;

		// first version
		float[] ctrlVect1 = new float[] { middleV[0], middleV[1] };
		ops.reset();
		ops.postRotate(90);
		ops.mapPoints(ctrlVect1);

		// second version
		float[] ctrlVect2 = new float[] { middleV[0], middleV[1] };
		ops.reset();
		ops.postRotate(-90);
		ops.mapPoints(ctrlVect2);

		// pick the best suit
		final float[] anglePoint = new float[] { prev.x - point.x, prev.y - point.y };
		if (Math.toDegrees(MathUtils.getAngleBetweenVector(anglePoint,
				ctrlVect1)) < 90) {
			point.mControl1.set(point.x + ctrlVect1[0], point.y + ctrlVect1[1]);
			point.mControl2.set(point.x + ctrlVect2[0], point.y + ctrlVect2[1]);
		} else {
			point.mControl1.set(point.x + ctrlVect2[0], point.y + ctrlVect2[1]);
			point.mControl2.set(point.x + ctrlVect1[0], point.y + ctrlVect1[1]);
		}
		mCurve.updatePath(true);
	}

	/**
	 * Duplicates an anchor in place. The copy is inserted right after the original and keeps the
	 * original's outgoing handle. The two handles that face each other are collapsed onto the
	 * anchor, so the segment between the two copies has zero length.
	 */
	private void copyPoint(BezierPoint point) {
		try {
			BezierPoint copy = point.clone();
			int ind = mCurve.mPoints.indexOf(point);
			mCurve.mPoints.add(ind + 1, copy);
			copy.mControl2.set(point.mControl2.x, point.mControl2.y);
			copy.mControl1.set(point.x, point.y);
			point.mControl2.set(point.x, point.y);
			mCurve.updatePath(false);
			mCurve.updateHandlers();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	private void commitUndo() {
		mCurve.writeUndo();
	}

	/**
	 * Since mCurve is the command's own curve, clear also empties the shape held by the command.
	 */
	public void resetState() {
		super.resetState();

		mSelectedPoint = null;
		if (mCurve != null) {
			mCurve.clear();
		}
		mCurve = null;
		
		stopEditCommand();
	}

	@Override
	public void draw(Canvas canvas) {

		if (mCommand == null || mCurve.isEmpty())
			return;

		if (mDrawShape) {
			// The fill is almost fully transparent white, and the stroke uses the crop outline
			// colour.
			mCurve.mFillColor = Color.parseColor("#01ffffff");
			mCurve.mStrokeColor = Constants.CROP_BEZIER_COLOR;
			mCurve.mStrokeWidth = 10.0f;
			mCurve.draw(canvas);
		}

		if (mDrawControls) {

			// The marker sizes are divided by the zoom factor, so they keep the same size on
			// screen. For example, a scale of 2 gives radii of 4 and 8 in canvas units.
			float scale = CommandManagerImplementation.sInstance.getScaleFactor();

			float intRad = 8f / scale;
			float extRad = 16f / scale;

			// show anchor points
			for (BezierPoint p : mCurve.mPoints) {
				// Each anchor is drawn as a dark ring with a white core. The paint is left white,
				// so the handles below are drawn in white too.
				mControlsPaint.setColor(Color.parseColor("#44111111"));
				canvas.drawCircle(p.x, p.y, extRad, mControlsPaint);
				mControlsPaint.setColor(Color.WHITE);
				canvas.drawCircle(p.x, p.y, intRad, mControlsPaint);
			}

			// control handlers
			if (!Constants.NO_CONTROL_POINTS && mSelectedPoint != null) {

				mControlsPaint.setStrokeWidth(2f / scale);

				final BezierControl control1 = mSelectedPoint.mControl1;
				final BezierControl control2 = mSelectedPoint.mControl2;

				// A handle of length 2 or less sits on its anchor and gets no circle, but its line
				// is still drawn.
				if (control1.getLength() > 2) {
					canvas.drawCircle(control1.x, control1.y, intRad,
							mControlsPaint);
				}
				if (control2.getLength() > 2) {
					canvas.drawCircle(control2.x, control2.y, intRad,
							mControlsPaint);
				}

				canvas.drawLine(mSelectedPoint.x, mSelectedPoint.y, control1.x,
						control1.y, mControlsPaint);
				canvas.drawLine(mSelectedPoint.x, mSelectedPoint.y, control2.x,
						control2.y, mControlsPaint);
			}
		}
	}

	@Override
	public void resetInternalState() {
		// The curve is cleared after the command is dropped, and that empties the same shape the
		// command holds.
		stopEditCommand();
		mCurve.clear();
	}

	@Override
	public void commitNewCommand() {
		if (mCommand != null)
			CommandManagerImplementation.sInstance.commitCommand(mCommand);
	}

	@Override
	public boolean commit() {
		
		// by default commit all changes, if we are not creating a new command
		if (mCommand == null && mCurve != null && !mCurve.isEmpty()) {
			// This runs only when no command is bound. It commits a new BezierCommand built from a
			// clone of the curve, and the method returns true either way.
			BezierCommand bc;
			try {
				bc = new BezierCommand(mCurve.clone());
				CommandManagerImplementation.sInstance.commitCommand(bc);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			} 
		}
		
		return true;
	}

	@Override
	public boolean undo() {
		mCurve.undo();
		// The selected point may no longer be in the rolled-back point list, so the selection is
		// cleared.
		mSelectedPoint = null;
		return true;
	}

	@Override
	public void onStartMultipleTouch() {
		// Uses the curve's own undo to drop state written by the first finger's gesture. A
		// new-point candidate wrote none; it is only dropped.
		if (mCandidate == null)
			undo(); // remove half-initialized point
		// Unlike the base version, the curve is kept here. Only the drag state is cleared, so the
		// second finger's moves shift nothing.
		mCandidate = null;
		mDraggingShape = false;
		mDraggingHandler = null;
	}

	/**
	 * This is an overload that takes a PointF. The base containsQuick(float, float) is not
	 * overridden.
	 */
	public boolean containsQuick(PointF point) {
		return mCurve.containsQuick(point.x, point.y);
	}

	/**
	 * handleDown uses this to decide whether a touch on a closed curve drags the whole shape.
	 */
	@Override
	public boolean containsExact(float x, float y) {
		return mCurve.containsExact(x, y);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.BEZIER;
	}

}

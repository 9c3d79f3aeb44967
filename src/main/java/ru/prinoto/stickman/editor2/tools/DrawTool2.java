/*
 * Freehand variant of the Bezier editor. While the bound command is in initial drawing mode, each
 * gesture records finger positions as points of a FreehandLine2 rather than editing the curve.
 * When the stroke ends, the line may be closed and smoothed, the drawing mode is switched off, and
 * a fresh empty command is created and committed, ready for the next stroke. Outside drawing mode,
 * every gesture goes to the BezierTool editing logic. setCommand points mFreeLine and mCurve at
 * the same line.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.commands.FreeHandCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class DrawTool2 extends BezierTool {
	
	/**
	 * Points closer than this to the last recorded point are dropped, which keeps the stroke
	 * sparse. The value is scaled through ScrProps.
	 */
	static final float THRESHOLD =  ScrProps.scale(10); 

	FreehandLine2 mFreeLine;
	
	public DrawTool2() {
		
	}
	
	@Override
	public boolean handleDown(PointF coordinate) {
		if (mCommand.mInitialDrawingMode) {
			// The first point is tagged START so the line can tell where the stroke began.
			BezierPoint start = new BezierPoint(coordinate, false);
			start.mProp = BezierPoint.PROP.START;
			mFreeLine.addPoint(start);
			return true;
		} else {
			return super.handleDown(coordinate);
		}
	}
	
	@Override
	public boolean handleMove(PointF coordinate) {
		if (mCommand.mInitialDrawingMode) {
			BezierPoint point = new BezierPoint(coordinate, false);
			// A move adds a point only when the line is empty or the move is more than THRESHOLD
			// from the last recorded point.
			if (mFreeLine.mPoints.size() == 0 ||
					MathUtils.getLength(coordinate, mFreeLine.mPoints.get(mFreeLine.mPoints.size()-1)) > THRESHOLD) {
				mFreeLine.addPoint(point);
				mFreeLine.updatePath(false);
			}
			return true;
		} else {
			return super.handleMove(coordinate);
		}
	}
	
	@Override
	public boolean handleUp(PointF coordinate) {
		
		if (mCommand.mInitialDrawingMode) {
			
			// The end point is always added, whatever its spacing, and is tagged END.
			BezierPoint end = new BezierPoint(coordinate, false);
			end.mProp = BezierPoint.PROP.END;
			mFreeLine.addPoint(end);
			
			// maybeClose works on mCurve, which is this same line, so a stroke that ends near its
			// start may close.
			maybeClose(end);
			
			// Lines with five or more points are smoothed; shorter ones are left as drawn.
			if (mFreeLine.mPoints.size() > 4)
				mFreeLine.smooth();
			
			mFreeLine.updatePath(false);
			
			// Once this is off, later gestures on this command are handled by BezierTool editing.
			mCommand.mInitialDrawingMode = false;
			
			CommandManagerImplementation.sInstance.deleteTrivialCommands();
			
			// close command
			createNewCommand();
			// The new empty FreeHandCommand is now mCommand, and committing it prepares the next
			// touch-down to record into it.
			commitNewCommand();
			
			return true;
		} else {
			// edit command
			return super.handleUp(coordinate);
		}
	}
	
	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.FREEHAND;
	}
	
	@Override
	public BaseCommand createNewCommand() {
		FreeHandCommand fcomm = new FreeHandCommand(new FreehandLine2());
		setCommand(fcomm);
		return fcomm;
	}
	
	/**
	 * This is an overload used by this class's startEditCommand. It throws ClassCastException if
	 * the command's curve is not a FreehandLine2.
	 */
	public void setCommand(FreeHandCommand comm) {
		mCommand = comm;
		mFreeLine = (FreehandLine2) comm.mCurve; 
		mCurve = comm.mCurve;
	}
	
	@Override
	public void startEditCommand(BaseCommand command) {
		setCommand((FreeHandCommand) command);
	}
	
	@Override
	public void onDoubleTap(PointF pointF) {
		super.onDoubleTap(pointF);
	}

}

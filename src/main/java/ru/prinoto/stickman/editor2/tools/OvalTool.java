/*
 * Drives the oval tool through the Bezier tool's command, splitting every gesture on the shared
 * command's initial-drawing flag. While the flag is set, a press stores an anchor point, each move
 * passes the anchor and touch to makeOval and rebuilds the curve path, and release clears both the
 * anchor and the flag. Once the flag is off, every event goes to BezierTool unchanged.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;

public class OvalTool extends BezierTool {

    private PointF mCenter;

    @Override
    public TOOL getType() {
        return TOOL.POLYGON;
    }

    @Override
    public boolean handleDown(PointF coordinate) {
        // The flag lives on the command, not the tool, so it is shared with the BezierTool code
        // this class extends.
        if (mCommand.mInitialDrawingMode) {
            mCenter = coordinate;
        } else {
            return super.handleDown(coordinate);
        }
        return true;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        // A move in initial mode with no stored anchor, such as one without a prior press, falls
        // through to BezierTool.
        if (mCommand.mInitialDrawingMode && mCenter != null) {
            makeOval(mCenter, coordinate);
            mCurve.updatePath(true);
        } else {
            return super.handleMove(coordinate);
        }
        return true;
    }

    @Override
    public boolean handleUp(PointF coordinate) {
        if (mCommand.mInitialDrawingMode) {
            mCenter = null;
            // Clearing the flag on the command sends all later gestures on this command to the
            // Bezier editing path.
            mCommand.mInitialDrawingMode = false;
        } else {
            return super.handleUp(coordinate);
        }
        return true;
    }

    // always initial drawing mode
    public void makeOval(PointF center, PointF touchPoint) {
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        super.onDoubleTap(pointF);
    }
}

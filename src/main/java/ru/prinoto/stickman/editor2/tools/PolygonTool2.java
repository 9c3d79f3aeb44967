/*
 * Draws a rectangle through the Bezier tool's command, splitting gestures on the command's
 * initial-drawing flag. In that mode a press stores the centre, each move rebuilds a closed
 * four-corner curve symmetric about the centre, and release clears the flag, then creates and
 * commits a new command. Outside that mode every event goes to BezierTool.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class PolygonTool2 extends BezierTool {

    private PointF mCenter;

    @Override
    public TOOL getType() {
        return TOOL.POLYGON;
    }

    @Override
    public boolean handleDown(PointF coordinate) {
        if (mCommand.mInitialDrawingMode) {
            mCenter = coordinate;
        } else {
            return super.handleDown(coordinate);
        }
        return true;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        if (mCommand.mInitialDrawingMode && mCenter != null) {
            makeRectangle(mCenter, coordinate);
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
            mCommand.mInitialDrawingMode = false;
            // Runs only after the flag on the current command has been cleared.
            createNewCommand();
            commitNewCommand();
        } else {
            return super.handleUp(coordinate);
        }
        return true;
    }

    // always initial drawing mode
    public void makeRectangle(PointF center, PointF touchPoint) {
        // Clearing first makes each move replace the previous rectangle rather than append to it.
        mCurve.mPoints.clear();

        // The touch point is one corner and the centre is the middle: centre (100,100) and touch
        // (130,120) give xdiff 30 and ydiff 20, so the corners are (70,80), (130,80), (130,120)
        // and (70,120), in that order.
        float xdiff = touchPoint.x - center.x;
        float ydiff = touchPoint.y - center.y;


        mCurve.mPoints.add(new BezierPoint(
                        center.x - xdiff,
                        center.y - ydiff
                )
        );

        mCurve.mPoints.add(new BezierPoint(
                        center.x + xdiff,
                        center.y - ydiff
                )
        );

        mCurve.mPoints.add(new BezierPoint(
                        center.x + xdiff,
                        center.y + ydiff
                )
        );

        mCurve.mPoints.add(new BezierPoint(
                        center.x - xdiff,
                        center.y + ydiff
                )
        );


        // Closing the curve joins the fourth corner back to the first.
        mCurve.setClosed(true);
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        super.onDoubleTap(pointF);
    }
}

/*
 * Edits a standalone Polygon in two phases. While mInitialDrawing is true, a press sets the start
 * corner, moves stretch a rectangle to the finger, and release builds handlers and ends the phase.
 * After that, a press picks what the gesture will do: drag a vertex handler, drag a bounding-box
 * handler, move the whole shape if the press is inside it, or otherwise rotate about the
 * bounding-box centre. Each move applies only the change since the previous event, using mLastX,
 * mLastY and mLastAngle. commit wraps the polygon in a PolygonCommand, editCommand takes a
 * command's polygon for editing, and resetInternalState returns to the rectangle phase.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.commands.PolygonCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.tools.shapes.Polygon;

/**
 * When drawing initially, uses a rectangle.
 */
public class PolygonTool extends BaseTool {


    @Override
    public TOOL getType() {
        return TOOL.POLYGON;
    }

    /**
     * The shape every gesture edits; editCommand replaces it with the polygon held by a command.
     */
    protected Polygon mPolygon = new Polygon();
    /**
     * True until the first release, and again after resetInternalState.
     */
    private boolean mInitialDrawing = true;

    public PolygonTool() {
        super();
        mPolygon.updateHandlers();
    }

    @Override
    public boolean undo() {
        return false;
    }

    @Override
    public boolean handleDown(PointF coordinate) {
        // Recorded on every press so the first move's delta is measured from the press point.
        mLastX = coordinate.x;
        mLastY = coordinate.y;

        if (mInitialDrawing) { // rectangling base
            mPolygon.setStart(coordinate);
        } else {
            // check handlers
            PointHandler handler = mPolygon.findHandlerAtPoint(coordinate);
            // Vertex handlers are tested first, so they win over bounding-box handlers where the
            // two overlap.
            if (handler == null) {
                handler = mPolygon.getBb().findHandlerAtPoint(coordinate);
            }
            if (handler != null) {
                mDraggingHandler = handler;
            } else { // move the whole shape or rotate it
                // Inside the shape the gesture drags it; outside it rotates, starting from the
                // current angle to the centre.
                if (mPolygon.containsQuick(coordinate.x, coordinate.y)) {
                    mDraggingShape = true;
                } else {
                    mLastAngle = MathUtils.getAngle(coordinate.x, coordinate.y,
                            mPolygon.getBb().getCenter().x, mPolygon.getBb().getCenter().y);
                }
            }
        }

        return true;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        if (mInitialDrawing) {
            mPolygon.setRectangle(coordinate);
        } else {
            if (mDraggingHandler != null) {
                // Deltas are incremental: last point (10,10) and new point (13,8) move the handler
                // by (3,-2).
                float dx = coordinate.x - mLastX;
                float dy = coordinate.y - mLastY;
                mPolygon.moveHandler(mDraggingHandler, dx, dy);
            } else if (mDraggingShape) {
                mPolygon.shiftBy(coordinate.x - mLastX, coordinate.y - mLastY);
            } else {
                double degree = MathUtils.getAngle(coordinate.x, coordinate.y, mPolygon.getBb().getCenter().x, mPolygon.getBb().getCenter().y);
                // getAngle's result is turned into degrees here, so it is in radians: going from
                // 0.10 to 0.15 rotates by about 2.86 degrees.
                float diff = (float) Math.toDegrees(degree - mLastAngle);
                mPolygon.rotate(diff);
                // Storing the new angle makes the next move rotate only by its own increment.
                mLastAngle = degree;
            }
        }
        // Updated after every branch, including the rectangle phase, so the next delta starts from
        // here.
        mLastX = coordinate.x;
        mLastY = coordinate.y;
        return true;
    }

    @Override
    public boolean handleUp(PointF coordinate) {
        mDraggingShape = false;
        if (mInitialDrawing) {
            mPolygon.updateHandlers();
            mInitialDrawing = false;
        }
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = 0;
        // Rebuilt after every gesture so the handler boxes follow points that were moved, scaled
        // or rotated.
        mPolygon.updateHandlers();
        mDraggingHandler = null;
        return true;
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        mPolygon.tryAddPoint(pointF);
    }

    @Override
    public void draw(Canvas canvas) {
        // points
        if (mDraggingHandler == null && !mInitialDrawing) {
            // Vertex handler boxes are hidden while one of them is being dragged and during the
            // rectangle phase.
            for (BezierPoint p : mPolygon.mPoints) {
                canvas.drawRect(p.mHandler.mBb, PointHandler.sPaint);
            }
        }

        BoundingBox bb = mPolygon.getBb();
        // bb
        if (bb != null && !mInitialDrawing) {
            bb.draw(canvas);
        }
    }

    @Override
    public void resetInternalState() {
        mPolygon.clear();
        // The next polygon starts with its rectangle again.
        mInitialDrawing = true;
    }

    @Override
    public boolean commit() {
        // Passes the tool's current polygon to the new command, which the command manager then
        // commits.
        BaseCommand command = new PolygonCommand(mPolygon);
        CommandManagerImplementation.sInstance.commitCommand(command);
        return true;
    }

    public void editCommand(PolygonCommand pcomm) {
        mPolygon = pcomm.mPoly;
        // Rebuilds the path so the command's polygon can be drawn and edited at once.
        mPolygon.updatePath(true);
    }
}

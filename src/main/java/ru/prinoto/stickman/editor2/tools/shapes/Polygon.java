package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

/**
 * A closed curve of straight sides, first drawn as a rectangle dragged corner to corner.
 */
public class Polygon extends BezierCurve {

    /**
     * A point farther than this from the nearest side adds no corner.
     */
    private static final float ADD_POINT_RADIUS = 40;

    /**
     * Read by setRectangle, so setStart must be called first or mStart is null.
     */
    private PointF mStart;

    public void setStart(PointF start) {
        // Copied so later changes to the caller's PointF do not move the start corner.
        mStart = new PointF(start.x, start.y);
    }

    /**
     * Rebuilds the four corners between the start corner and the given one.
     */
    public void setRectangle(PointF corner) {
        // Old corners are cleared so each drag rebuilds the four corners instead of appending.
        clear();
        addPoint(new BezierPoint(mStart.x, mStart.y));
        // Corner order: start, then the same row at the dragged x, the dragged corner, then the
        // same column.
        addPoint(new BezierPoint(corner.x, mStart.y));
        addPoint(new BezierPoint(corner.x, corner.y));
        addPoint(new BezierPoint(mStart.x, corner.y));
        mIsClosed = true;
        updatePath(true);
    }

    /**
     * Adds a corner on the side nearest the point, if the point is close to that side.
     */
    public void tryAddPoint(PointF point) {
        BezierPosition pos = findClosestPosition(point);
        // findClosestPosition may give null, for example with no sides to measure against.
        if (pos != null && Math.hypot(pos.point.x - point.x, pos.point.y - point.y) < ADD_POINT_RADIUS) {
            splitAt(pos.segment, pos.t);
            updateHandlers();
            updatePath(true);
        }
    }
}

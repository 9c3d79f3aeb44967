/*
 * Draws a freehand stroke from an ordered list of BezierPoints, in which a point marked END closes
 * one subline. updatePath splits the list at END points and draws each subline as chained cubics
 * with a straight tail; updateRoughPath draws straight segments through the whole list. scale
 * clamps shrinking when the box is already small, maps every point through mOpsMatrix and rebuilds
 * the path without refreshing the box. clone rebuilds a full copy.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class FreeHandLine extends Shape {

    public void add(BezierPoint p) {
    }

    /**
     * Straight segments only. An END point that is not last is never drawn to; the pen jumps to
     * the following point instead, so sublines stay unconnected. Passing false leaves the box on
     * its old bounds.
     */
    public Path updateRoughPath(boolean computeBb) {
        mPath.reset();
        if (mPoints.size() != 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
            for (int i = 1; i < mPoints.size(); i++) {
                BezierPoint p = mPoints.get(i);
                if (p.mProp == BezierPoint.PROP.END && i != mPoints.size() - 1) {
                    BezierPoint nextStartPoint = mPoints.get(i + 1);
                    mPath.moveTo(nextStartPoint.x, nextStartPoint.y);
                } else {
                    mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
                }
            }
        }
        
        if (computeBb) {
            mBb.update();
        }
        return mPath;
    }

    @Override
    public Path updatePath(boolean computeBb) {
        mPath.reset();
        mPath.incReserve(mPoints.size());
        if (mPoints.size() != 0) {
            // split the points into sublines, each ending with an END point
            List<List<BezierPoint>> sublines = new LinkedList<List<BezierPoint>>();
            List<BezierPoint> currentSubline = new LinkedList<BezierPoint>();
            // Points after the final END stay in currentSubline, which is never added, so they are
            // not drawn.
            for (int i = 0; i < mPoints.size(); i++) {
                BezierPoint p = mPoints.get(i);
                if (p.mProp == BezierPoint.PROP.END) {
                    currentSubline.add(p);
                    sublines.add(currentSubline);
                    currentSubline = new LinkedList<BezierPoint>();
                } else {
                    currentSubline.add(p);
                }
            }

            for (List<BezierPoint> list : sublines) {
                mPath.moveTo(list.get(0).x, list.get(0).y);
                // Points are taken as cubic segments of four sharing an endpoint (0-3, 3-6, ...);
                // the loop stops while at least four remain past i, and the last three are joined
                // with straight lines below. A subline with fewer than three points repeats its
                // first point in their place.
                for (int i = 0; i < list.size() - 4; i += 3) {
                    BezierPoint p0 = list.get(i);
                    BezierPoint p1 = list.get(i + 1);
                    BezierPoint p2 = list.get(i + 2);
                    BezierPoint p3 = list.get(i + 3);
                    mPath.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
                }
                // Trace for 8 points: cubics cover points 0-3 and 3-6, then lines run to points 5,
                // 6 and 7. For 4 points no cubic runs, and lines go to points 1, 2 and 3.
                BezierPoint q1 = list.get(Math.max(list.size() - 3, 0));
                BezierPoint q2 = list.get(Math.max(list.size() - 2, 0));
                BezierPoint q3 = list.get(list.size() - 1);
                mPath.lineTo(q1.x, q1.y);
                mPath.lineTo(q2.x, q2.y);
                mPath.lineTo(q3.x, q3.y);
            }
        }

        if (computeBb) {
            mBb.update();
        }
        return mPath;
    }

    /**
     * Rebuilds mPath as one cubic chain over the whole list. It ignores END markers, draws no
     * straight tail and leaves the box untouched; an empty list leaves the path empty.
     */
    public void optimize() {
        mPath.reset();
        mPath.incReserve(mPoints.size());
        
        if (mPoints.size() == 0) {
            return;
        }
        
        BezierPoint firstPoint = mPoints.get(0);
        mPath.moveTo(firstPoint.x, firstPoint.y);
        for (int i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint p0 = mPoints.get(i);
            BezierPoint p1 = mPoints.get(i + 1);
            BezierPoint p2 = mPoints.get(i + 2);
            BezierPoint p3 = mPoints.get(i + 3);
            mPath.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        }
    }

    @Override
    public boolean containsQuick(float x, float y) {
        // Box-only test, so any point inside the stroke-padded rectangle counts, even one far from
        // the line.
        return mBb.contains(x, y);
    }
    
    @Override
    public void shiftBy(float xdiff, float ydiff) {
    }

    @Override
    public void rotate(float degrees) {
    }    

    @Override
    public void scale(float xKf, float yKf) {
        // Shrinking is refused per axis once the box minus both paddings is under 25: width 60
        // gives 60-40 = 20, so the x factor becomes 1. Growth is never limited, and scaling is
        // about the box centre. The box is not refreshed here; BoundingBox.handleRescaling calls
        // update afterwards.
        float myXkf = xKf, myYkf = yKf;

        if (xKf < 1.0f) {
            if (mBb.getWidth() - BoundingBox.PADDING * 2 < 25) {
                myXkf = 1f;
            } else {
                myXkf = xKf;
            }
        }
        
        if (yKf < 1.0f) {
            if (mBb.getHeight() - BoundingBox.PADDING * 2 < 25) {
                myYkf = 1f;
            } else {
                myYkf = yKf;
            }
        }
        
        mOpsMatrix.reset();
        mOpsMatrix.postScale(myXkf, myYkf, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();
        updatePath(false);
    }

    @Override
    public FreeHandLine clone() throws CloneNotSupportedException {
        // Copies each point through BezierPoint.clone, along with the colours and the width. It
        // then rebuilds the path before the handlers, so the copy's box matches its new path.
        FreeHandLine cloned = new FreeHandLine();
        for (int i = 0; i < mPoints.size(); i++) {
            BezierPoint p = mPoints.get(i); 
            cloned.mPoints.add((p.clone()));
        }
        cloned.mStrokeColor = mStrokeColor;
        cloned.mFillColor = mFillColor;
        cloned.mStrokeWidth = mStrokeWidth;
        cloned.updatePath(true);
        cloned.updateHandlers();
        return cloned;
    }

}

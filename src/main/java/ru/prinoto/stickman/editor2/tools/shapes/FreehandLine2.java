/*
 * Builds a freehand line on BezierCurve that can be smoothed and joined to other lines. smooth
 * thins the points to anchors with neighbour-based control points and re-marks the first and last
 * points START and END. appendLine and prependLine clone the other line and may smooth the copy.
 * They clear the two markers where the lines meet, splice in the copy's points and rebuild the
 * path and box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class FreehandLine2 extends BezierCurve {

    public FreehandLine2() {}
    
    public FreehandLine2(BezierCurve curve) {
        super(curve);
    }

    @Override
    public FreehandLine2 clone() throws CloneNotSupportedException {
        return new FreehandLine2(this);
    }

    /**
     * Needs at least one point. Every third point becomes an anchor whose control points are set
     * from its neighbours, and the tail is kept: 10 points become 0, 3, 6, 7, 8, 9, and 4 or fewer
     * stay as they are. Only mPath's start is set here, so callers must call updatePath, as
     * appendLine does.
     */
    public void smooth() {
        List<BezierPoint> newpoints = new LinkedList<BezierPoint>();
        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        int lastPosition = 0;
        for (int i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint p = mPoints.get(i);
            p.mProp = BezierPoint.PROP.NO;
            newpoints.add(p);
            if (i != 0) {
                BezierPoint prev = mPoints.get(i - 1);
                p.mControl1.set(prev.x, prev.y);
            }
            if (i != mPoints.size() - 1) {
                BezierPoint next = mPoints.get(i + 1);
                p.mControl2.set(next.x, next.y);
            }
            lastPosition = i + 3;
        }

        int remained = mPoints.size() - lastPosition;

        // Takes the remaining points up to the very last one, which is then marked END.
        for (int j = remained; j > 0; j--) {
            BezierPoint rp = mPoints.get(mPoints.size() - j);
            newpoints.add(rp);
        }
        mPoints = newpoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    public void appendLine(FreehandLine2 line, boolean doSmooth) {
        // If cloning fails, the stack trace is printed and this line is left unchanged.
        try {
            FreehandLine2 another = line.clone();
            if (doSmooth) {
                another.smooth();
            }
            // The current end stops being END and the appended line's start stops being START, so
            // both lines join into one continuous subline.
            getLastPoint().mProp = BezierPoint.PROP.NO;
            another.getFirstPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(another.mPoints);
            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void prependLine(FreehandLine2 line, boolean doSmooth) {
        try {
            FreehandLine2 another = line.clone();
            if (doSmooth) {
                another.smooth();
            } 
            // Mirror of appendLine: the copy's last point joins this line's first point, and the
            // copy's points are inserted at index 0.
            getFirstPoint().mProp = BezierPoint.PROP.NO;
            another.getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(0, another.mPoints);
            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }


}

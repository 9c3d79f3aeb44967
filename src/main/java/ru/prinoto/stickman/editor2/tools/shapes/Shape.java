/*
 * Base for editable shapes: an ordered list of BezierPoints, a Path that each subclass rebuilds
 * from them in updatePath, stroke and fill settings, and a BoundingBox measuring that path.
 * Transforms use the shared mOpsMatrix, which is set first and then applied to points by mapPoints
 * or shiftPoint. Drags of the scale handle go to BoundingBox.handleRescaling, which calls back
 * scale and then update. Drags of any other handle move a single point.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public abstract class Shape {

    /**
     * Static paints shared by all shapes; only style, cap, join and antialiasing are fixed here.
     */
    public static Paint sStrokePaint = new Paint();

    public static Paint sFillPaint = new Paint();

    protected boolean mIsClosed = false;
    public int mStrokeColor = 0xffffff00;
    public int mFillColor = 0xffffffff;
    public float mStrokeWidth = 15;
    protected Matrix mOpsMatrix = new Matrix();
    public Path mPath = new Path();
    public List<BezierPoint> mPoints = new LinkedList<BezierPoint>();
    public BoundingBox mBb = new BoundingBox(this);

    static {
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setAntiAlias(true);
        sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        sFillPaint.setStyle(Paint.Style.FILL);
        sFillPaint.setAntiAlias(true);
    }

    /**
     * Rebuilds the path from the points.
     * 
     * @param computeBB whether to update the bounding box as well
     * @return the rebuilt path
     */
    public abstract Path updatePath(boolean computeBB);

    public Path getPath() {
        return mPath;
    }

    public BoundingBox getBb() {
        return mBb;
    }

    /*
    * See BoundingBox methods
    */
    public void moveHandler(PointHandler handler, float diffx, float diffy) {
        // Handlers are matched by identity. The box's scale handler triggers rescaling; any other
        // handler moves its own point.
        if (mBb.mScalePoint.mHandler == handler) {
            mBb.handleRescaling(diffx, diffy);
        } else {
            shiftPoint(handler.mPoint, diffx, diffy);
        }
    }

    public void moveScaleHandler(PointHandler handler, float diffx, float diffy) {
        mBb.handleRescaling(diffx, diffy);
    }

    public void moveRotateHandler(PointHandler handler, float angle) {
        mBb.handleRotating(angle);
    }

    public abstract void shiftBy(float diffx, float diffy);

    public abstract void rotate(float degrees);

    public abstract void scale(float xKf, float yKf);

    
    public void shiftPoint(DraggablePoint p, float xdiff, float ydiff) {
        // Resets the shared matrix, so no earlier transform leaks into the shift. The box is not
        // recomputed here.
        mOpsMatrix.reset();
        mOpsMatrix.setTranslate(xdiff, ydiff);
        p.map(mOpsMatrix);
        // IMPORTANT: this is done to properly update cubic curves corresponding
        // to prev/next points
        updatePath(false);
    }

    /**
     * Returns the first hit in list order, testing each point before its two control points, or
     * null when nothing matches.
     */
    public PointHandler findHandlerAtPoint(PointF p) {
        PointHandler handler = null;
        for (BezierPoint bpoint : mPoints) {
            if (bpoint.mHandler.mBb.contains(p.x, p.y)) {
                handler = bpoint.mHandler;
                break;
            } else if (bpoint.mControl1.mHandler.mBb.contains(p.x, p.y)) {
                handler = bpoint.mControl1.mHandler;
                break;
            } else if (bpoint.mControl2.mHandler.mBb.contains(p.x, p.y)) {
                handler = bpoint.mControl2.mHandler;
                break;
            }
        }
        return handler;
    }

    /**
     * Refreshes the handlers of all points, e.g. after deep copying a shape
     */
    public void updateHandlers() {
        for (DraggablePoint p : mPoints) {
            p.updateHandlers();
        }
    }

    public abstract boolean containsQuick(float x, float y);

    /**
     * Applies whatever mOpsMatrix holds to every point, so callers set the matrix first, as
     * FreeHandLine.scale does.
     */
    protected void mapPoints() {
        for (BezierPoint p : mPoints) {
            p.map(mOpsMatrix);
        }
    }

    public void updateBB() {
        mBb.update();
    }

    public void clear() {
        mPoints.clear();
        mPath.reset();
        // This is Path.reset on the box, which clears only its outline; the stored rectangle and
        // centre remain until the next update.
        mBb.reset();
    }

    public void draw(Canvas c) {
    }

    // ---------- Split/merge operations ----------

    public boolean containsExact(float x, float y) {
        // Renders the shape into one transparent pixel. The translation moves (x,y) onto pixel
        // (0,0) and the clip limits drawing to that unit square, so any non-zero pixel, alpha
        // included, means the shape covers the point.
        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas testCanvas = new Canvas(image);
        Matrix matrix = new Matrix();

        matrix.setTranslate(-x, -y);

        testCanvas.setMatrix(matrix);
        testCanvas.clipRect(x, y, x + 1, y + 1);

        // an open shape is drawn with a wide stroke so that a hit near the
        // line is detected
        if (!this.mIsClosed) {
            // The 50-wide stroke is swapped back right after drawing, so the shape's real width is
            // kept.
            float oldStrokeWidth = mStrokeWidth;
            mStrokeWidth = 50;
            draw(testCanvas);
            mStrokeWidth = oldStrokeWidth;
        } else {
            draw(testCanvas);
        }

        if (image.getPixel(0, 0) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean areClose(BezierPoint p1, BezierPoint p2) {
        return MathUtils.getLength(p1, p2) < ScrProps.scale(30);
    }

    public boolean joinPoints(BezierPoint mainPoint, BezierPoint p) {
        // Both points must belong to this shape, or false is returned and nothing changes.
        // Otherwise p is removed, mainPoint takes p's first control point, and the path and box
        // are rebuilt.
        if (!mPoints.contains(mainPoint) || !mPoints.contains(p)) {
            return false;
        }

        mPoints.remove(p);
        mainPoint.mControl1.set(p.mControl1.x, p.mControl1.y);
        updatePath(true);

        return true;
    }

    public void breakPoint(BezierPoint p) {
    }

}

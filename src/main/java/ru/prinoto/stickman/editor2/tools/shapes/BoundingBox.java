/*
 * Keeps a rectangle around one shape's path, padded by the stroke width, and is itself a Path
 * holding that rectangle's outline for drawing. update recomputes the rectangle, its centre and
 * two handles: a scale handle up and right of the top-right corner, and a rotate handle right of
 * the right edge's middle. handleRescaling and handleRotating transform the shape and then call
 * update, so the handles follow it. contains and the handler checks read only the values stored by
 * the last update.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class BoundingBox extends Path {
    /**
     * Radius in screen pixels; draw divides it by the zoom factor so the circles keep one
     * on-screen size.
     */
    public static final int HANDLER_RAD = 35;
    public static final int SCALE_HANDLER_DIST = 30;
    public static final int ROTATE_HANDLER_DIST = 90;
    /**
     * Per-side margin that FreeHandLine.scale subtracts twice when judging whether the box is too
     * small to shrink.
     */
    public static final int PADDING = 20;

    private static int SCALE_COLOR = Color.parseColor("#2f74ff");
    private static int ROT_COLOR = Color.parseColor("#ff9100");

    public DraggablePoint mScalePoint = new DraggablePoint();
    public DraggablePoint mRotatingPoint = new DraggablePoint();
    public PointF mCenter = new PointF();
    public PointF mPivot = new PointF();

    private RectF mRectBb = new RectF();
    private Shape mControlledShape;
    /**
     * Both paints are static and shared by every box; draw sets the stroke width and handle colour
     * on each call, so nothing left by another draw carries over.
     */
    private static Paint sPaint = new Paint();
    private static Paint sHandlersPaint = new Paint();
    
    static {
        sHandlersPaint.setStyle(Paint.Style.FILL);
        sHandlersPaint.setAntiAlias(true);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(5.0f);
        sPaint.setColor(Color.YELLOW);
    }
    public BoundingBox(Shape shape) {
        mControlledShape = shape;
    }
    
    /**
     * Example: path bounds (100,100)-(200,150) with stroke 15 give (85,85)-(215,165) and centre
     * (150,125). The scale handle then sits at (245,55) and the rotate handle at (305,125). Run
     * this after any change to the shape, since the hit tests use only these stored values.
     */
    public RectF update() {
        mControlledShape.mPath.computeBounds(mRectBb, false);
        mRectBb.bottom += mControlledShape.mStrokeWidth;
        mRectBb.top -= mControlledShape.mStrokeWidth;
        mRectBb.right += mControlledShape.mStrokeWidth;
        mRectBb.left -= mControlledShape.mStrokeWidth;
        mCenter.x = mRectBb.centerX();
        mCenter.y = mRectBb.centerY();
        reset();
        addRect(mRectBb, Direction.CCW);
        mScalePoint.set(mRectBb.right + SCALE_HANDLER_DIST, mRectBb.top - SCALE_HANDLER_DIST);
        // The flag is set before updateHandlers so that the handler's hit box is rebuilt with it.
        mScalePoint.mHandler.mExtraSize = true;
        mScalePoint.updateHandlers();
        
        mRotatingPoint.set(mRectBb.right + ROTATE_HANDLER_DIST, mRectBb.centerY());
        mRotatingPoint.mHandler.mExtraSize = true;
        mRotatingPoint.updateHandlers();
        
        
        return mRectBb;
    }
    
    public void draw(Canvas c) {
        float scale = CommandManagerImplementation.sInstance.getScaleFactor();
        // Dividing by the zoom factor keeps the outline about 4 screen pixels wide at any zoom.
        sPaint.setStrokeWidth(4.0f / scale);
        c.drawPath(this, sPaint);
        
        c.drawRect(mScalePoint.mHandler.mBb, sPaint);

        sHandlersPaint.setColor(SCALE_COLOR);
        c.drawCircle(mScalePoint.x, mScalePoint.y, HANDLER_RAD / scale, sHandlersPaint);

        sHandlersPaint.setColor(ROT_COLOR);
        c.drawCircle(mRotatingPoint.x, mRotatingPoint.y, HANDLER_RAD / scale, sHandlersPaint);
    }
    
    public boolean handleRescaling(float x, float y) {
        // x and y are the scale handle's drag offset. Each factor is the handle's new distance
        // from the centre over its old one: handle x 245, centre x 150 and drag 19 give
        // (245+19-150)/95 = 1.2.
        float xKf = (mScalePoint.x + x - mCenter.x) / (mScalePoint.x - mCenter.x);
        float yKf = (mScalePoint.y + y - mCenter.y) / (mScalePoint.y - mCenter.y);
        mControlledShape.scale(xKf, yKf);

        // The stroke follows the geometric mean of both factors, so 15 becomes 18 for 1.2 and 1.2.
        // The width stays unchanged when the result is outside the open range 5 to 30, or is NaN
        // because the factors have opposite signs.
        float strWidth = (float)(mControlledShape.mStrokeWidth * Math.sqrt(xKf * yKf));
        if (strWidth < 30 && strWidth > 5) {
            mControlledShape.mStrokeWidth = strWidth;
        }

        update();
        return true;
    }

    public boolean handleRotating(float degrees) {
        mControlledShape.rotate(degrees);
        update();
        return true;
    }

    public PointF getCenter() {
        return mCenter;
    }
    
    public boolean contains(float x, float y) {
        return mRectBb.contains(x, y);
    }
    
    public boolean contains(PointF p) {
        return contains(p.x, p.y);
    }
    
    public PointHandler findHandlerAtPoint(PointF p) {
        if (mScalePoint.mHandler.mBb.contains(p.x, p.y)) {
            return mScalePoint.mHandler;
        } else {
            return null;
        }
    }

    public PointHandler checkScalingHandler(PointF p) {
        if (mScalePoint.mHandler.mBb.contains(p.x, p.y)) {
            return mScalePoint.mHandler;
        } else {
            return null;
        }
    }

    public PointHandler checkRotatingHandler(PointF p) {
        if (mRotatingPoint.mHandler.mBb.contains(p.x, p.y)) {
            return mRotatingPoint.mHandler;
        } else {
            return null;
        }
    }
    
    public float getWidth() {
        return mRectBb.width();
    }
    
    public float getHeight() {
        return mRectBb.height();
    }

    public PointF[] getPointsForRotation() {
        // The corners go clockwise on screen (y pointing down) from the top-left, as new PointF
        // objects on each call.
        return new PointF[] {
            new PointF(mRectBb.left, mRectBb.top),
            new PointF(mRectBb.right, mRectBb.top),
            new PointF(mRectBb.right, mRectBb.bottom),
            new PointF(mRectBb.left, mRectBb.bottom),
        };
    }
}

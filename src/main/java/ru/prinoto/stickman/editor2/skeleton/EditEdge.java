package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bone between two points, optionally carrying a bitmap drawn along it.
 */
public class EditEdge implements Cloneable {
	
	public final static int DEFAULT_LENGTH = 40;
	
	private static int EDGE_ID = 0;

	/**
	 * Ids come from a static counter starting at 0, so they are unique only within one process
	 * run.
	 */
	private int mId = EDGE_ID++;
	
	/**
	 * start and end points must be initialized only by {@link #setPoints(EditPoint, EditPoint)}
	 */
	public EditPoint mStart, mEnd;
	
	/**
	 * Cached ids used by hashCode and toString; -1 until setPoints.
	 */
	int mStartId = -1, mEndId = -1;
	
	public Matrix mEdgeMatrix = new Matrix();
	public Matrix mBitmapMatrix = new Matrix();

	public Bitmap mBitmap;
	
	public int mXPad, mYPad;
	
	boolean mDeleted = false;
	
	private static Matrix sOpMat = new Matrix();
	
	/**
	 * Package private
	 */
	EditEdge() {}
	
	public void setPoints(EditPoint start, EditPoint end) {
		mStart = start;
		mEnd = end;
        
        // Points with equal ids are renumbered 0 and 1 in place before the ids are cached.
        if (mStart.id == mEnd.id) {
            mStart.id = 0;
            mEnd.id = 1;
        }
		mStartId = mStart.id;
		mEndId = mEnd.id;
	}
	
	/**
	 * The bitmap will be set in it's unique size.
	 * It won't be scaled.
	 * @param bm
	 * @param xpad_left
	 * @param ypad_top
	 */
	public void setBitmap(Bitmap bm, int xpad_left, int ypad_top) {
		mBitmap = bm;
		// Pads are stored negated. setBitmap(bm, 5, 8) makes mXPad -5, and updateBb then shifts
		// the bitmap by (5, 8).
		mXPad = -xpad_left;
		mYPad = -ypad_top;
		updateBb();
	}
	
	public double getLength() {
		return Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
	}
	
	public boolean doesPointBelong(EditPoint point) {
		return (mStart == point) || (mEnd == point);
	}
	
    public void updateBb() {
        // update edge rotation matrix
        mBitmapMatrix.setTranslate(-mXPad, -mYPad);
        mBitmapMatrix.postRotate(getAngle());
        mBitmapMatrix.postTranslate(mStart.x, mStart.y);
        
        mEdgeMatrix.setRotate(getAngle());
        mEdgeMatrix.postTranslate(mStart.x, mStart.y);

    }

	public int getProximity() {
		return mStart.getProximity();
	}
	
	public float getAngle() {
		double rads = MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y);
		return (float)Math.toDegrees(rads);
	}

	@Override
	public boolean equals(Object o) {
		EditEdge another = (EditEdge)o;
		// Equality compares the current point ids, not point instances or the cached ids.
		return (mStart.id == another.mStart.id) && (mEnd.id == another.mEnd.id);
	}

	@Override
	public int hashCode() {
		// Example: cached ids 2 and 3 give 2 + 3*537 = 1613.
		return mStartId + mEndId * 537;
	}
	
	public String toString() {
		return "Edge: ["+mStartId+", "+mEndId+"]";
	}
	
    public void moveBy(float dx, float dy) {
        mStart.x += dx;
        mStart.y += dy;
        mEnd.x += dx;
        mEnd.y += dy;
    }
	
	/**
	 * Moves the start point to (x, y) and shifts the end by the same amount, keeping the edge's
	 * length and angle.
	 */
	public void move(float x, float y) {
		float diffX = x - mStart.x;
		float diffY = y - mStart.y;
		
		mStart.x += diffX;
		mStart.y += diffY;
		mEnd.x += diffX;
		mEnd.y += diffY;
	}
    
    public void moveEndPoint(float x, float y) {
        EditPoint movingPoint = mEnd;
        EditPoint parent = mStart;
        
        float epsilon = 1.f;
        // Skips the move when the touch is within 1px of the start point on both axes. This also
        // avoids a zero tlength below.
        if (Math.abs(parent.x - x) < epsilon && Math.abs(parent.y - y) < epsilon) {
            // too close to the parent, nothing to do
        } else {
            double touch_rads = MathUtils.getAngle(parent.x, parent.y, x, y);
            double touch_angle = Math.toDegrees(touch_rads); 

            double point_rads = MathUtils.getAngle(parent.x, parent.y, movingPoint.x, movingPoint.y);
            double point_angle =  Math.toDegrees(point_rads);
            
            // rotate to this angle
            float angle_diff = (float)(touch_angle - point_angle);
            
            // keep length the same. 
            float dx = movingPoint.x - parent.x;
            float dy = movingPoint.y - parent.y;
            float mlength = (float)Math.hypot(dx, dy);

            // how long it would have been if was on the line that the user have drawn
            float dtx = x - parent.x;
            float dty = y - parent.y;
            float tlength = (float)Math.hypot(dtx, dty);

            float x_cor = dtx/tlength * mlength;
            float y_cor = dty/tlength * mlength;

            // One scratch matrix shared by all edges.
            sOpMat.reset();
            // Rotating about the start point keeps the edge length, so only the direction follows
            // the touch.
            sOpMat.setRotate(angle_diff, parent.x, parent.y);
            float [] points = new float [2];
            points[0] = movingPoint.x;
            points[1] = movingPoint.y;
            sOpMat.mapPoints(points);
            
            movingPoint.x = points[0];
            movingPoint.y = points[1];
        }
    }

    public int getId() {
        return mId;
    }

    public boolean isFree() {
        return !mStart.isBase() && mStart.getParent() == null;
    }

    @Override
    protected EditEdge clone() throws CloneNotSupportedException {
        super.clone();
        // Only edges whose points belong to no unit can be cloned. The copy gets a new id and
        // cloned points.
        if (mStart.getOwnUnit() != null || mEnd.getOwnUnit() != null) {
            throw new CloneNotSupportedException();
        }
        
        EditEdge free = new EditEdge();
        EditPoint start = mStart.clone();
        EditPoint end = mEnd.clone();
        free.setPoints(start, end);
        return free;
    }
    
    
    
}

package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class DraggablePoint extends PointF {

	public static int ID_COUNT;

	public int mId;

	private float[] mOps = new float[2]; // for mapping calculating

	public PointHandler mHandler;

	public DraggablePoint() {
		super();
		// Ids come from a static counter that is never reset, so each point in the process gets
		// its own id; equals and hashCode rely only on this id.
		mId = ID_COUNT;
		ID_COUNT++;
		mHandler = new PointHandler(this);
		updateHandlers();
	}

	public DraggablePoint(float x, float y) {
		super(x ,y);
		mId = ID_COUNT;
		ID_COUNT++;
		mHandler = new PointHandler(this);

		updateHandlers();
	}

	public DraggablePoint(PointF coordinate) {
		super(coordinate.x, coordinate.y);
		mId = ID_COUNT;
		ID_COUNT++;
		mHandler = new PointHandler(this);
		updateHandlers();
	}

	public void updateHandlers() {
		mHandler.updateBB();
	}

	public void map(Matrix matrix) {
		mOps[0] = x;
		mOps[1] = y;
		// The coordinates are copied into the reusable mOps buffer because mapPoints works on a
		// float array in place.
		matrix.mapPoints(mOps);
		set(mOps[0], mOps[1]);
		// The handler rectangle has to follow the moved point, or touch hit-testing would use the
		// old position.
		updateHandlers();
	}

	public boolean isControl() {
		return false;
	}

	public float distanceTo(PointF another) {
		return MathUtils.getLength(x, y, another.x, another.y);
	}

	public TYPE getType() {
		return TYPE.DRAGGABLE;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the id, not the coordinates; a copy made with new BezierPoint(other)
		// gets a new id and is never equal to its source.
		return (o != null) && (mId == ((DraggablePoint) o).mId);
	}

	@Override
	public int hashCode() {
		return mId;
	}

	// ===============================
	// TYPE
	// ===============================
	public enum TYPE {
		// the key point of tools such as shapes
		DRAGGABLE,
		// the standard point in a curve
		BEZIER,
		// the control point dependent on standard point in a curve
		CONTROL,
		// the interactive points added by user
		INTERACTIVE
	}

}

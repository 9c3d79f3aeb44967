package ru.prinoto.stickman.editor2.tools.points;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class BezierControl extends DraggablePoint {

	private BezierPoint mMaster;// the owner of this control

	public BezierControl(BezierPoint master, float x, float y) {
		super(x, y);
		mMaster = master;
	}

	public BezierPoint getMaster() {
		return mMaster;
	}

	public void setMaster(BezierPoint master) {
		mMaster = master;
	}

	public boolean isControl() {
		return true;
	}

	/**
	 * Returns distance to BezierPoint
	 * 
	 */
	public float getLength() {
		// Plain Euclidean distance between this control and its master point; it is 0 while the
		// control still sits on the master.
		return MathUtils.getLength(x, y, mMaster.x, mMaster.y);
	}

	/**
	 * Returns vector from the master point to this control (not normalized)
	 */
	public float[] getVector() {
		// A new array is returned on each call, so callers may keep or change it.
		float[] res = new float[2];
		res[0] = x - mMaster.x;
		res[1] = y - mMaster.y;
		return res;
	}

	@Override
	public TYPE getType() {
		return TYPE.CONTROL;
	}
}

/*
 * Keeps a last-in-first-out list of EditUnit clones as undo frames: addUndoFrame clones and
 * appends a unit, and undo removes and returns the newest with its active edge cleared. The
 * optional Callback hears each addition and the moment undo empties the list; cleanUndo empties it
 * without a callback.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;

public class UndoEditManager {

	public interface Callback {
		public void onStateAdded();
		public void onClean();
	}
	
	/**
	 * This value is not checked anywhere, so the list is not trimmed to this size.
	 */
	private static final int MAX_SIZE = 10;
	
	private LinkedList<EditUnit> mUndoFrames = new LinkedList<EditUnit>();
	
	void cleanUndo() {
		mUndoFrames.clear();
	}

	public boolean isUndoAvailable() {
		return mUndoFrames.size() != 0;
	}

	public void addUndoFrame(EditUnit uf) {
		try {
			EditUnit clone = uf.clone();
			mUndoFrames.add(clone);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		
		if (mCallback != null) {
			mCallback.onStateAdded();
		}
	}

	public EditUnit undo() {
		EditUnit eu = null;
		if (mUndoFrames.size() != 0) {
			eu = mUndoFrames.removeLast();
			if (mUndoFrames.size() == 0 && mCallback != null) {
				mCallback.onClean();
			}
			eu.mActiveEdge = null;
		}
		return eu;
	}
	
	private Callback	mCallback;
	
	public void setCallback(Callback cb) {
		mCallback = cb;
	}
}

package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Holds all points and edges of an editable skeleton
 * */
public class EditUnit implements Cloneable {
	public List<EditPoint> mPoints = new LinkedList<EditPoint>();
	public List<EditEdge> mEdges = new LinkedList<EditEdge>();
	protected List<EditEdge> mFreeEdges = new LinkedList<EditEdge>();
	public UndoEditManager mUndoManager;
	Matrix mOpMat = new Matrix();
	public EditEdge mActiveEdge;
	public String mName;
	public static final int ATTACH_RADIUS = 35;
	
	private EditUnit(){
	}
	
	/**
	 * Moves point together with all its descendants
	 * @param ep point to move
	 */
	public void move(EditPoint ep, float x, float y){
		// The base point never moves here; use moveWhole to shift the whole unit.
		if (!ep.isBase()){
			float diffx = x - ep.x;
			float diffy = y - ep.y;
			ep.x += diffx;
			ep.y += diffy;
			// mDescendants holds the whole subtree, so this shifts every point below ep by the
			// same offset.
			for (EditPoint child : ep.mDescendants){
				child.x += diffx;
				child.y += diffy;
			}
		}
	}
	
	public static EditUnit makeInstance(){
		EditUnit newUnit = new EditUnit();
		newUnit.mUndoManager = new UndoEditManager();
		return newUnit;
	}
	
	/**
	 * Moves a block of points so that the anchor point lands on x, y,
	 * keeping the other points' offsets to the anchor
	 * */
	public void move(Set<EditPoint> block, EditPoint anchorPoint, float x, float y){
		// A block that includes the base point is left untouched.
		if (!block.contains(getBasePoint())){
			
			for (EditPoint edited_point : block){
				if (edited_point == anchorPoint){
					continue;
				}
				// Each offset is read from the anchor's old position, so the anchor must be
				// updated last, after this loop.
				float diffx = anchorPoint.x - edited_point.x;
				float diffy = anchorPoint.y - edited_point.y;
				edited_point.x = x - diffx; 
				edited_point.y = y - diffy; 
			}
			
			anchorPoint.x = x;
			anchorPoint.y = y;
		}
		
	}
	
	/**
	 * Moves all points of the unit as a whole by delta x and y
	 * @param deltax
	 * @param deltay
	 */
	public void moveWhole(float deltax, float deltay){
		for (EditPoint edited_point : mPoints){
			edited_point.x += deltax;
			edited_point.y += deltay;
		}
	}
	
	/**
	 * Updates bounding boxes of all edges
	 */
	public void updateAssets(){
		for (EditEdge edge : mEdges){
			edge.updateBb();
		}
	}
	
	public EditPoint addPointWithEdge(EditPoint from){
		
		// Without an upper edge the new point goes 120 units along x; otherwise it sits 40 units
		// away at the parent edge's angle plus a random multiple of 30 degrees, for example 0, 30
		// and so on up to 330.
		EditEdge predecessor = getUpperEdgeOf(from);
		
		float x_len = 120;
		float y_len = 0;
		
		if (predecessor != null){
			float edgeAngle = predecessor.getAngle();
			int degrees = (int)(Math.random() * 12) * 30;
			double ang = Math.toRadians(edgeAngle+degrees);
			x_len = (float)(40 * Math.sin(ang));
			y_len = (float)(40 * Math.cos(ang));
				
		}
		
		EditPoint new_point = new EditPoint(from.x + x_len, from.y + y_len);
		new_point.id = getNewId();
		new_point.setOwnUnit(this);
		new_point.setParent(from);
		
		EditEdge new_edge = new EditEdge();
		new_edge.setPoints(from, new_point);
		new_edge.updateBb();
		
		mPoints.add(new_point);
		mEdges.add(new_edge);
		
		// Rebuilds descendant lists so that ancestors of from also list the new point.
		setParentsAndDescendants();
		
		return new_point;
	}
	
	/**
	 * Searches for all points which should be removed with point, given in params
	 * and sets mDeleted to true in them.
	 * This method intended for one call on one editPoint, so subsequent call will not
	 * search for decs of previously deleted points
	 * @param mEditedPoint
	 */
	private void markDescendantsAsDeleted(EditPoint mEditedPoint){
		
		// Depends on mDescendants still being current, so it must run before the tree is rebuilt.
		mEditedPoint.mDeleted = true;
		
		EditEdge pointUpperEdge = getUpperEdgeOf(mEditedPoint);
		
		if (pointUpperEdge != null){
			pointUpperEdge.mDeleted = true;	
		}
		
		for(EditPoint p : mEditedPoint.mDescendants){
			markDescendantsAsDeleted(p);
		}
	}
	
	private void deleteMarkedDescendants(){
		for (Iterator<EditPoint> pit = mPoints.iterator(); pit.hasNext();){
			EditPoint ptd = pit.next();
			if (ptd.mDeleted){
				// Unlinks the point from its parent before removing it so the parent's list holds
				// no stale entry; the base point must never be marked, as its parent is null.
				ptd.getParent().mDescendants.remove(ptd);
				pit.remove();
			}
		}
		for (Iterator<EditEdge> pit = mEdges.iterator(); pit.hasNext();){
			EditEdge ptd = pit.next();
			if (ptd.mDeleted){
				pit.remove();
			}
		}
	}
	
	public void deletePoint(EditPoint pointToDelete){
		markDescendantsAsDeleted(pointToDelete);
		deleteMarkedDescendants();
		// Rebuilds descendant lists so that ancestors of the deleted subtree drop the removed
		// points.
		setParentsAndDescendants();
	}
	
	public EditEdge getUpperEdgeOf(EditPoint point){
		for (EditEdge e : mEdges){
			if (e.mEnd == point){
				return e;
			}
		}
		return null;
	}
	
	public Set<EditEdge> getImmediateBottomEdgesOf(EditPoint point){
		HashSet<EditEdge> downs = new HashSet<EditEdge>();
		for (EditEdge e : mEdges){
			if (e.mStart == point){
				downs.add(e);
			}
		}
		return downs;
	}
	
	public Set<EditEdge> getAllBottomEdgesOf(EditPoint rpoint){
		Set<EditEdge> edgesContainer = new HashSet<EditEdge>();
		if (rpoint.mDescendants == null)
			return edgesContainer;
		for (EditPoint point : rpoint.mDescendants){
			// A missing edge adds null to the set.
			EditEdge edge = findEdgeByPointsId(point.mParentId, point.id);
			edgesContainer.add(edge);
		}
		return edgesContainer;
	}
	
	/**
	 * One above the highest id in use, or 0 for an empty unit; ids freed by deletion are not
	 * reused.
	 */
	private int getNewId(){
		int max = -1;
		for (EditPoint p : mPoints){
			if (p.id > max){
				max = p.id;
			}
		}
		return max+1;
	}
	
	public EditPoint getBasePoint(){
		for (EditPoint p : mPoints){
			if (p.isBase()){
				return p;
			}
		}
		return null;
	}
	
	public static EditUnit makeInitUnit(boolean withEdge){
		EditUnit initUnit = EditUnit.makeInstance();
		EditPoint p1 = new EditPoint(0,0);
		p1.setBase(true);
		p1.setOwnUnit(initUnit);
		p1.id = 0;
		initUnit.mPoints.add(p1);
		if (withEdge){
			initUnit.addPointWithEdge(p1);
		}
		return initUnit;
	}
	
	@Override
	protected EditUnit clone() throws CloneNotSupportedException {
		EditUnit clone = new EditUnit();
		// The undo manager is shared with the source unit, not copied.
		clone.mUndoManager = this.mUndoManager;
		for (EditPoint ptc : mPoints){
			EditPoint ptCopy = ptc.clone();
			ptCopy.setOwnUnit(clone);
			clone.mPoints.add(ptCopy);

		}
		// Point clones carry only mParentId, so links and edges are rebuilt from ids and bitmaps
		// are copied from the source edges.
		clone.copyInternalState(this);
		
		
		for (EditEdge etc : mFreeEdges){
			clone.mFreeEdges.add(etc.clone());
		}
		
		return clone;
	}
	
	/**
	 * Copies points and edges from another unit
	 * @param src from which to copy
	 */
	public void copyInternalState(EditUnit src) {
		// Parent links must exist before linkEdges, which builds one edge per non-base point from
		// its parent.
		setParentsAndDescendants();
		linkEdges(src);
	}
	
	public void updateInternalState() {
		setParentsAndDescendants();
		linkEdges(null);
	}
	
	/**
	 * For each point in this unit, finds its parent by id
	 * and constructs bidirectional links,
	 * then finds all descendants from the tree structure
	 */
	private void setParentsAndDescendants(){
		
		// The first pass restores parent links from ids; the second clears and refills descendant
		// lists with the full subtree.
		for (EditPoint eu : mPoints){
			if (!eu.isBase()){
				// A missing parent id gives null, and setParent then fails.
				eu.setParent(findPointById(eu.mParentId));
			}
		}
		
		for (EditPoint eu : mPoints){
				eu.mDescendants.clear();
				for (EditPoint du : mPoints){
					if (du.isDescendantOf(eu)){
						eu.mDescendants.add(du);
					}
				}
		}
	}
	
	private void linkEdges(EditUnit src){
		mEdges = new LinkedList<EditEdge>();
		for (EditPoint point : mPoints){
			if (!point.isBase()){
				EditEdge edge = new EditEdge();
				edge.setPoints(point.getParent(), point);
				mEdges.add(edge);
				if (src != null){
					// Relies on both units using the same point ids; a missing edge in src causes
					// a null access below.
					final EditEdge mEdgeToCopy = src.findEdgeByPointsId(edge.mStartId, edge.mEndId); 
					final Bitmap mToCopy = mEdgeToCopy.mBitmap;
					
					if (mEdgeToCopy.mBitmap != null){
						edge.mBitmap = Bitmap.createBitmap(mToCopy);
					}
					
					edge.mXPad = mEdgeToCopy.mXPad;
					edge.mYPad = mEdgeToCopy.mYPad;
				}
			}
		}
		// The edges take the source's drawing order, which doMoveOrder may have changed; edges are
		// equal when their point ids are.
		if (src != null){
			for (EditEdge srcEdge : src.mEdges){
				mEdges.add(mEdges.remove(mEdges.indexOf(srcEdge)));
			}
		}
	}
	
	/**
	 * Returns EditPoint object in this unit with id, given in param
	 * @param id
	 * @return
	 */
	public EditPoint findPointById(int id){
		for (EditPoint p : mPoints){
			if (p.getId() == id){
				return p;
			}
		}
		return null;
	}
	
	/**
	 * finds edge, connecting two ids
	 * @param id1
	 * @param id2
	 * @return
	 */
	public EditEdge findEdgeByPointsId(int id1, int id2){
		EditPoint p1 = findPointById(id1);
		EditPoint p2 = findPointById(id2);
		for (EditEdge e : mEdges){
			if ((e.mStart == p1 && e.mEnd == p2) ||
				(e.mStart == p2 && e.mEnd == p1)){
				return e;
			}
		}
		return null;
	}
	
	public void recycle(){
		for (EditEdge e : mEdges){
			if (e.mBitmap != null){
				e.mBitmap.recycle();
			}
		}
	}

	/**
	 * Tries to attach a new edge, which moves freely when used in EditBox
	 * @param newEdge
	 * @return true, if attached, false if not
	 */
	public boolean tryAttach(EditEdge newEdge) {
		
		boolean attached = false;
		EditPoint selectedPoint = newEdge.mStart;
		
		float minDist = Float.MAX_VALUE;
		float dist;
		
		EditPoint candidatePoint = null;
		float[] minxy = new float[]{0,0}; 
		
		for (EditPoint p : mPoints){
			dist = selectedPoint.distance(p);
			// Snaps to the nearest point within 70 units of the edge start, which is ATTACH_RADIUS
			// plus 35.
			if (dist < ATTACH_RADIUS+35 && dist < minDist){
				candidatePoint = p;
				minxy[0] = p.x - selectedPoint.x;
				minxy[1] = p.y - selectedPoint.y;
				minDist = dist;
			}
		}
		
		if (candidatePoint != null){
			// Shifts the edge so its start lands exactly on the chosen point.
			newEdge.moveBy(minxy[0], minxy[1]);
			newEdge.mStart = candidatePoint;
			newEdge.updateBb();
			newEdge.mEnd.setId(getNewId());
			newEdge.mEnd.setParent(candidatePoint);
			newEdge.mEnd.setOwnUnit(this);
			mPoints.add(newEdge.mEnd);
			mEdges.add(newEdge);
			// Rebuilds descendant lists so that ancestors of the chosen point also list the new end.
			setParentsAndDescendants();
			attached = true;	
		}
		
		return attached;
	}
	
	public void detach(EditEdge edge) {
		mEdges.remove(edge);
		mPoints.remove(edge.mEnd);
		edge.mStart.mDescendants.remove(edge.mEnd);
		// Rebuilds descendant lists so that no ancestor of the start still lists the detached end.
		setParentsAndDescendants();
		final EditPoint start = new EditPoint(edge.mStart.x, edge.mStart.y);
		// The replacement start is a loose point outside the unit, given id 0.
		start.setId(0);
		// A random id keeps the loose end point from matching ids of points in the unit.
		edge.mEnd.setId(new Random().nextInt());
		edge.mEnd.setOwnUnit(null);
		edge.mEnd.setParent(start);
		edge.mStart = start;
		// Offsets the detached edge so it is not drawn right on top of where it was.
		edge.moveBy(50, 50);
	}

	public boolean isLeaf(EditEdge edge) {
		return edge.mEnd.mDescendants.isEmpty();
	}

	public boolean canMoveOrder(EditEdge edge, boolean up){
		if (edge == null) return false;
		// Order in mEdges is drawing order; moving up means toward the end of the list.
		int index = mEdges.indexOf(edge);
		if (up){
			return (index != mEdges.size()-1);
		}
		else {
			return (index != 0);
		}
	}
	
	/**
	 * moves edge order in the mEdges 
	 * @param edge
	 * @param up
	 */
	public void doMoveOrder(EditEdge edge, boolean up){
		
		if (canMoveOrder(edge, up)){
			
			final int index = mEdges.indexOf(edge);
			// The undo frame is saved before the list changes, so undo restores the old order.
			writeUndo();
			
			if (up){
				final int upperIndex = index+1;
				mEdges.remove(index);
				mEdges.add(upperIndex, edge);
			}
			else {
				final int lowerIndex = index-1;
				mEdges.remove(index);
				mEdges.add(lowerIndex, edge);
			}
		}
	}

	public void writeUndo() {
		mUndoManager.addUndoFrame(this);
	}

}

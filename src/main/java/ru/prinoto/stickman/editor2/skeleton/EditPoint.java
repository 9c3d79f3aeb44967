/*
 * A point of an editable skeleton tree. It holds coordinates, an id, a base flag, the fixed and
 * attach settings, a parent link and a list of descendants. setParent links a child to its parent
 * and adds the child to the parent's descendant list. getProximity and isDescendantOf climb parent
 * links until they reach the base point. Equality and hashing use only the id.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.util.FloatMath;

import java.util.LinkedList;
import java.util.List;

public class EditPoint implements Cloneable {
	
	/**
	 * Values stored in mAttachable; EditPointDialog sets them.
	 */
	public static final int ATTACHABLE_MASTER = 1;
	public static final int ATTACHABLE_SLAVE = 2;
	public static final int NON_ATTACHABLE = 0;
	
	public float x,y;
	public boolean mFixed = false;
	public int mAttachable;
	public int mParentId = -1;
	protected List<EditPoint> mDescendants = new LinkedList<EditPoint>();
	private boolean mIsBase = false;
	private EditPoint mParent;
	private boolean mSelected = false;
	public int id = -1;
	public boolean mDeleted = false;
	private EditUnit mOwnUnit;
	
	public EditPoint(float x, float y) {
		super();
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Copies coordinates and tree position
	 * @param src
	 */
	EditPoint(EditPoint src){
		// src must have a parent, since setParent reads parent.id and would throw on null.
		x = src.x;
		y = src.y;
		setParent(src.getParent());
	}
	
	@Override
	protected EditPoint clone() throws CloneNotSupportedException {
		// Copies the values, parent id and flags but not the parent link, descendants or owning
		// unit; EditUnit rebuilds the links by id after cloning.
		EditPoint c = new EditPoint(x, y);
		c.mParentId = mParentId;
		c.setId(id);
		c.setBase(isBase());
		c.mFixed = mFixed;
		c.mAttachable = mAttachable;
		return c;
	}

	/**
	 * Copies only coordinates
	 * @param src
	 */
	public void copyCoordFrom(EditPoint src) {
		x = src.x;
		y = src.y;
	}
	
	public void setParent(EditPoint parent){
		// Also adds this point to the parent's descendant list, so calling it again with the same
		// parent adds a second entry.
		mParent = parent;
		mParentId = parent.id;
		parent.mDescendants.add(this);
	}
	
	public EditPoint getParent() {
		return mParent;
	}
	
	public void setFixed(boolean f) {
		mFixed = f;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setBase(boolean b) {
		mIsBase = b;
	}
	
	public boolean isBase() {
		return mIsBase;
	}
	
	public void setSelected(boolean sel) {
		mSelected = sel;
	}
	
	public boolean isSelected() {
		return mSelected;
	}
	
	/**
	 * Sets unit, which this point belongs to
	 * @param unit
	 */
	public void setOwnUnit(EditUnit unit) {
		mOwnUnit = unit;
	}
	
	public EditUnit getOwnUnit() {
		return mOwnUnit;
	}
	
	/**
	 * Returns distance in points to the base point
	 */
	public int getProximity(){
		// Counts the steps up to the base point, so a grandchild of the base returns 2. A point
		// with no base ancestor reaches a null parent and throws.
		int proximity = 0;
		EditPoint curPoint = this;
		while(!curPoint.isBase()){
			curPoint = curPoint.getParent();
			proximity++;
		}
		return proximity;
	}

	/**
	 * Returns whether this point is in the parent subtree
	 * @param parent
	 */
	public boolean isDescendantOf(EditPoint parent) {
		boolean res = false;
		// A point is never its own descendant. The climb stops at the base point, so points in
		// another tree return false.
		if (parent != this){
			EditPoint curPoint = this;
			while(!curPoint.isBase()){
				curPoint = curPoint.getParent();
				if (curPoint == parent){
					res = true;
					break;
				}
			}	
		}
		return res;
	}
	
	public float getDistanceFromParent(){
		if (isBase()){
			return 0;
		}
		float dx = getParent().x - x;
		float dy = getParent().y - y;
		return FloatMath.sqrt(dx*dx + dy*dy);
	}

	public void add(EditPoint two) {
		x += two.x;
		y += two.y;
	}
	
	public void minus(EditPoint two) {
		x -= two.x;
		y -= two.y;
	}
	
	public boolean isFixed() {
		return mFixed;
	}

	public void reset() {
		x = y = 0;
	}

	public float distance(EditPoint another) {
		return MathUtils.getLength(x, y, another.x, another.y);
	}
	
	public float distance(float x, float y) {
		return MathUtils.getLength(this.x, this.y, x, y);
	}
	
	@Override
	public boolean equals(Object another) {
		// Compares only ids; passing a non-EditPoint throws ClassCastException.
		return id == ((EditPoint)another).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
	
}

/*
 * Defines the common shape of a touch-driven editing tool. It has abstract down, move, up,
 * double-tap, draw, undo and commit handlers, plus overridable hooks that do nothing or return
 * null or false by default. It also holds the state that subclasses share between gesture events:
 * the bound command, the last touch position, the last angle and the handler being dragged. A tool
 * is both Observable and Observer, though its own update does nothing.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Observable;
import java.util.Observer;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public abstract class BaseTool extends Observable implements Observer {
	
	/**
	 * This is the command the tool is editing, or null. Subclasses treat null as meaning that
	 * there is nothing to edit.
	 */
	public BaseCommand mCommand = null;
	
	public abstract boolean handleDown(PointF coordinate);
	
	public abstract boolean handleMove(PointF coordinate);
	
	public abstract boolean handleUp(PointF coordinate);
	
	public abstract void onDoubleTap(PointF pointF);
	
	public abstract void draw(Canvas canvas);

	public abstract void resetInternalState();

	public abstract boolean undo();

	public abstract boolean commit();
	
	public BaseCommand createNewCommand() {
		return null;
	}
	
	public void commitNewCommand() {
		
	}
	
	/**
	 * By default a second finger discards the tool's internal state. Subclasses may narrow this.
	 */
	public void onStartMultipleTouch() {
		resetInternalState();
	}
	
	public boolean mShowBBs = true;
	public void setBBVisible(boolean vis) {
		mShowBBs = vis;
	}
	
	public boolean isBBVisible() {
		return mShowBBs;
	}
	
	public boolean mDrawShape = true;
	public boolean mDrawControls = true;
	/**
	 * This is public shared state for subclasses to read.
	 */
	public float mScale = 1.0f;
	
	public boolean containsQuick(float x, float y) {
		return false;
	}
	
	public boolean containsExact(float x, float y) {
		return false;
	}
	
	public void startEditCommand(BaseCommand command) {
		
	}
	
	public void stopEditCommand() {
		
	}
	
	public ToolsManager.TOOL getType() {
		return null;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
	}

	protected Paint mControlsPaint = new Paint();
	protected Paint mDarkenPaint = new Paint();
	
	/**
	 * The controls paint fills and strokes with anti-aliasing. Its colour can be changed later by
	 * subclasses during drawing.
	 */
	public BaseTool() {
		mControlsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mControlsPaint.setColor(Color.parseColor("#33b5e5"));
		mControlsPaint.setAntiAlias(true);
		
		mDarkenPaint  = new Paint();
		mDarkenPaint.setColor(Color.parseColor("#44111111"));
	}
	
	/**
	 * These hold sentinel values meaning "no previous event". Subclasses compare against the exact
	 * same constants to detect the first move of a gesture.
	 */
	public double mLastAngle = -Double.MIN_VALUE;
	protected float mLastX = Float.MIN_VALUE;
	protected float mLastY = Float.MIN_VALUE;
	public boolean mDraggingShape = false;
	public PointHandler mDraggingHandler;
	
	/**
	 * This puts the gesture-tracking fields back to the sentinels used at construction. As a
	 * result, the next move after a reset only records a position and moves nothing.
	 */
	public void resetState() {
		mLastAngle = -Double.MIN_VALUE;
		mDraggingHandler = null;
		mDraggingShape = false;
		mLastX = Float.MIN_VALUE;
		mLastY = Float.MIN_VALUE;
	}
}

/*
 * Wraps a BezierCurve as a path command and passes drawing, hit testing, the bounding box,
 * triviality and cloning on to that curve. The constructor stores the caller's curve itself, so
 * later edits to that curve show up in this command.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class BezierCommand extends PathCommand {

    public BezierCurve mCurve;

    public BezierCommand(BezierCurve curve) {
        mCurve = curve;
    }

    /**
     * Leaves mCurve null, so every delegating method throws NullPointerException until the field
     * is set.
     */
    public BezierCommand() {}

    @Override
    public boolean containsExact(PointF point) {
        return mCurve.containsExact(point.x, point.y);
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmap) {
        mCurve.draw(canvas);
    }

    @Override
    public BoundingBox getBB() {
        // Recomputes the box first so it matches the curve's current points.
        mCurve.updateBB();
        return mCurve.getBb();
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public boolean isTrivial() {
        return mCurve.isTrivial();
    }

    @Override
    public PointF center() {
        // Reads getBb without calling updateBB first, unlike getBB.
        return mCurve.getBb().getCenter();
    }

    @Override
    public BezierCommand clone() throws CloneNotSupportedException {
        // Copies the curve so the clone can be edited on its own; the new command also takes fresh
        // ids.
        BezierCurve curve = mCurve.clone();
        return new BezierCommand(curve);
    }
}

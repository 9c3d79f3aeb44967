/*
 * Selects the command under a touch and transforms a selected BezierCommand. On a press, a
 * selected Bezier command's scaling handles are checked first, then its rotating handles; if
 * neither is hit, the command manager hit-tests the point, and the result becomes the selection
 * and is reported to mListener. A move then scales, rotates or shifts the curve by the change
 * since the last event, and release clears the handle state. A double tap hands the command under
 * the finger to the tool registered for its type and makes that tool current.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class SelectorTool extends BaseTool {

    /**
     * Receives the newly selected command, or null when nothing was hit or when a double tap
     * starts editing.
     */
    public interface OnSelectionChanged {
        public void onSelected(BaseCommand curve);
    }

    public OnSelectionChanged mListener;

    /**
     * Set by a press on a handle, and cleared on release and in stopEditCommand.
     */
    private PointHandler mRotatingHandler;
    private PointHandler mScalingHandler;

    @Override
    public boolean handleDown(PointF coordinate) {
        mLastX = coordinate.x;
        mLastY = coordinate.y;

        // check transform points
        if (mCommand != null && mCommand instanceof BezierCommand) {
            BezierCommand bc = (BezierCommand) mCommand;
            mScalingHandler = bc.getBB().checkScalingHandler(coordinate);
            if (mScalingHandler != null) {
                mLastX = coordinate.x;
                mLastY = coordinate.y;
                return true;
            } else {
                mRotatingHandler = bc.getBB().checkRotatingHandler(coordinate);
                if (mRotatingHandler != null) {
                    mLastAngle = MathUtils.getAngle(coordinate.x, coordinate.y, bc.getBB().getCenter().x, bc.getBB().getCenter().y);
                    return true;
                }
            }
        }

        // A miss returns null, which clears the selection.
        BaseCommand comm = CommandManagerImplementation.sInstance.findCommandInPoint(coordinate, null);
        mCommand = comm;
        CommandManagerImplementation.sInstance.redraw();
        if (mListener != null) {
            mListener.onSelected(comm);
        }
        mLastX = coordinate.x;
        mLastY = coordinate.y;
        // Returns whether the press left a command selected.
        return mCommand != null;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        // With nothing selected, moves are ignored and reported as not handled.
        if (mCommand == null) return false;

        float dx = coordinate.x - mLastX;
        float dy = coordinate.y - mLastY;

        // Commands of other types can be selected but are not moved, and for them mLastX and
        // mLastY stay at the press point.
        if (mCommand instanceof BezierCommand) {
            BezierCommand bc = (BezierCommand) mCommand;
            if (mRotatingHandler != null) {
                // -Double.MIN_VALUE is the value handleUp leaves, so rotation runs only after a
                // press on a rotating handle has recorded a real angle.
                if (mLastAngle != -Double.MIN_VALUE) {
                    double degree = MathUtils.getAngle(coordinate.x, coordinate.y, bc.getBB().getCenter().x, bc.getBB().getCenter().y);
                    // The angles are in radians, so going from 1.00 to 1.05 rotates by about 2.86
                    // degrees.
                    float diff = (float) Math.toDegrees(degree - mLastAngle);
                    bc.mCurve.moveRotateHandler(mRotatingHandler, diff);

                    mLastAngle = degree;
                }
            } else if (mScalingHandler != null) {
                // Scaling uses the per-move delta, for example (3,-2) when the finger moves from
                // (10,10) to (13,8).
                bc.mCurve.moveScaleHandler(mScalingHandler, dx, dy);
            } else {
                bc.mCurve.shiftBy(dx, dy);
            }
            mLastX = coordinate.x;
            mLastY = coordinate.y;
        }
        
        return true;
    }

    @Override
    public boolean handleUp(PointF coordinate) {
        mRotatingHandler = null;
        mScalingHandler = null;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;
        return true;
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        // edit the command under the tap
        BaseCommand comm = CommandManagerImplementation.sInstance.findCommandInPoint(pointF, null);

        if (comm != null) {
            // The command's own tool is prepared with startEditCommand before it becomes current,
            // and the command manager is told only after the switch.
            BaseTool tool = ToolsManager.getTool(comm.getType());
            tool.startEditCommand(comm);

            ToolsManager.setTool(tool.getType());
            CommandManagerImplementation.sInstance.startCommandEditing(comm);

            if (mListener != null) {
                // Reports null so the listener sees the selection cleared once editing passes to
                // the other tool.
                mListener.onSelected(null);
            }
        }
    }

    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCommand != null) {
            if (mDrawShape) {
                mCommand.run(canvas, null);
            }
            // The bounding box is hidden while a scaling or rotating handle is being dragged.
            if (mRotatingHandler == null && mScalingHandler == null) {
                BoundingBox bb = mCommand.getBB();
                if (bb != null) {
                    bb.draw(canvas);
                }
            }
        }
    }

    @Override
    public void resetInternalState() {

    }

    @Override
    public void stopEditCommand() {
        mCommand = null;
        mRotatingHandler = null;
        mScalingHandler = null;
    }

    @Override
    public TOOL getType() {
        return TOOL.SELECTOR;
    }

    @Override
    public boolean undo() {
        return false;
    }
}

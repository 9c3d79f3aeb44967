package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.prinoto.stickman.editor2.BonePainter;
import ru.prinoto.stickman.editor2.tools.BaseTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

/**
 * The committed commands of the drawing screen, bottom first. Each editor activity makes a new
 * one and puts it in sInstance before any shape is built.
 */
public class CommandManagerImplementation {

    /**
     * Used as both the x and the y shift of a copied Bezier curve, so the copy does not sit
     * exactly over the original.
     */
    private static final float COPY_SHIFT = 30;

    /**
     * Public and static: code reaches the current manager here, and the previous screen's manager
     * stays referenced until a new one replaces it.
     */
    public static CommandManagerImplementation sInstance;

    public Bitmap mPrimaryBitmap;
    /**
     * Read position of getNextCommand. clear resets it, and other changes to the list do not.
     */
    public int mCommandIndex = 0;

    private float mScaleFactor = 1f;
    /**
     * List order is drawing order. Index 0 is drawn first, so the last command is on top.
     */
    private List<BaseCommand> mCommands = new ArrayList<BaseCommand>();

    /**
     * Only the first bitmap is kept: it sets the scene size. Commands are drawn live, so no work
     * bitmap is needed.
     */
    public void setBitmapsPair(Bitmap first, Bitmap second) {
        mPrimaryBitmap = first;
    }

    public void setScaleFactor(float scale) {
        mScaleFactor = scale;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Commands, then the current tool's points and handles on top.
     */
    public void draw(Canvas canvas) {
        // Tool overlays come after the commands so they are never covered. screenshot uses
        // drawCommandsOnly to leave them out.
        drawCommandsOnly(canvas);
        BaseTool tool = ToolsManager.getCurrentTool();
        if (tool != null) {
            tool.draw(canvas);
        }
    }

    public void drawCommandsOnly(Canvas canvas) {
        // Hidden commands stay in the list and keep their place in the order.
        for (BaseCommand command : mCommands) {
            if (command.mVisible) {
                command.run(canvas, mPrimaryBitmap);
            }
        }
    }

    /**
     * Commands are drawn live in onDraw, so a redraw only asks the painter's surface to draw again.
     */
    public void redraw() {
        if (BonePainter.sInstance != null && BonePainter.sInstance.mDrawingSurface != null) {
            BonePainter.sInstance.mDrawingSurface.invalidate();
        }
    }

    public void commitCommand(BaseCommand command) {
        mCommands.add(command);
    }

    public void deleteTrivialCommands() {
        // Walking from the end lets remove(i) run without skipping the element after it.
        for (int i = mCommands.size() - 1; i >= 0; i--) {
            BaseCommand command = mCommands.get(i);
            if (command.isTrivial()) {
                mCommands.remove(i);
                command.freeResources();
            }
        }
    }

    /**
     * The top-most visible command drawn under the point, or null.
     */
    public BaseCommand findCommandInPoint(PointF point, BaseCommand exclude) {
        // Searches top down, so the command drawn last wins where commands overlap. exclude is
        // skipped even when it lies under the point.
        for (int i = mCommands.size() - 1; i >= 0; i--) {
            BaseCommand command = mCommands.get(i);
            if (command != exclude && command.mVisible && command.containsExact(point)) {
                return command;
            }
        }
        return null;
    }

    public void startCommandEditing(BaseCommand command) {
        redraw();
    }

    /**
     * Drops empty commands and ends the current tool's editing before another tool is chosen.
     */
    public void preToolChange() {
        deleteTrivialCommands();
        BaseTool tool = ToolsManager.getCurrentTool();
        if (tool != null) {
            tool.stopEditCommand();
        }
        redraw();
    }

    public boolean canGoDown(BaseCommand command) {
        // indexOf gives -1 for a command not in the list, so neither move is allowed for it.
        return mCommands.indexOf(command) > 0;
    }

    public boolean canGoUp(BaseCommand command) {
        int index = mCommands.indexOf(command);
        return index >= 0 && index < mCommands.size() - 1;
    }

    public void goDown(BaseCommand command) {
        if (canGoDown(command)) {
            // Swapping with the neighbour below moves the command one step toward the bottom of
            // the drawing.
            int index = mCommands.indexOf(command);
            Collections.swap(mCommands, index, index - 1);
            redraw();
        }
    }

    public void goUp(BaseCommand command) {
        if (canGoUp(command)) {
            int index = mCommands.indexOf(command);
            Collections.swap(mCommands, index, index + 1);
            redraw();
        }
    }

    /**
     * Puts a copy of the current tool's command on top, shifted a little so it can be seen.
     * Commands that refuse copying are left alone.
     */
    public void copyCurrent() {
        BaseTool tool = ToolsManager.getCurrentTool();
        if (tool == null || tool.mCommand == null) {
            return;
        }
        try {
            BaseCommand copy = tool.mCommand.clone();
            copy.mInitialDrawingMode = tool.mCommand.mInitialDrawingMode;
            if (copy instanceof BezierCommand) {
                ((BezierCommand) copy).mCurve.shiftBy(COPY_SHIFT, COPY_SHIFT);
                ((BezierCommand) copy).mCurve.updateHandlers();
                ((BezierCommand) copy).mCurve.updateBB();
            }
            // The copy goes on top of the whole stack, not next to its original.
            commitCommand(copy);
            redraw();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void deleteCommand(BaseCommand command) {
        // remove(Object) matches by equals, and freeResources runs even if the command was not in
        // the list.
        mCommands.remove(command);
        command.freeResources();
    }

    /**
     * The commands alone on a transparent bitmap of the primary bitmap's size.
     */
    public Bitmap screenshot() {
        // Sized from mPrimaryBitmap, so setBitmapsPair must come first. ARGB_8888 keeps alpha, so
        // undrawn pixels stay transparent.
        Bitmap bm = Bitmap.createBitmap(mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        drawCommandsOnly(new Canvas(bm));
        return bm;
    }

    /**
     * The union of the drawn commands' boxes in whole pixels, kept inside the primary bitmap; the
     * whole bitmap when nothing is drawn there.
     */
    public RectF calculateJoinedBB() {
        RectF joined = null;
        for (BaseCommand command : mCommands) {
            if (!command.mVisible || command.isTrivial()) {
                continue;
            }
            RectF box;
            try {
                // Copied so that union and set below never change the command's own box.
                box = new RectF(command.getBB().update());
            } catch (IllegalArgumentException e) {
                // path, clear and bitmap commands have no box
                continue;
            }
            if (joined == null) {
                joined = box;
            } else {
                joined.union(box);
            }
        }
        RectF whole = new RectF(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight());
        if (joined == null) {
            return whole;
        }
        // Rounded outward to whole pixels so no drawn edge is cut off, for example left 10.4 and
        // right 20.2 become 10 and 21.
        joined.set((float) Math.floor(joined.left), (float) Math.floor(joined.top),
                (float) Math.ceil(joined.right), (float) Math.ceil(joined.bottom));
        // intersect clips the box to the bitmap and is false when they do not overlap. A box
        // thinner than one pixel also falls back to the whole bitmap.
        if (!joined.intersect(whole) || joined.width() < 1 || joined.height() < 1) {
            return whole;
        }
        return joined;
    }

    /**
     * The command at mCommandIndex, moving the index on; null past the end.
     */
    public BaseCommand getNextCommand() {
        // Gives null once the list runs out. Commands added later are still returned by later
        // calls.
        if (mCommandIndex >= mCommands.size()) {
            return null;
        }
        return mCommands.get(mCommandIndex++);
    }

    public void clear() {
        // Resources are freed while the commands are still reachable, before the list is emptied.
        for (BaseCommand command : mCommands) {
            command.freeResources();
        }
        mCommands.clear();
        mCommandIndex = 0;
    }
}

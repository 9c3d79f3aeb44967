/*
 * Base class for editor drawing commands: each subclass replays itself onto a canvas or bitmap
 * through run and reports a bounding box through getBB. A command may own a bitmap or a file, and
 * freeResources releases them. Each instance takes an increasing id from a static counter shared
 * by every subclass. Hit testing, type, triviality, center and cloning have default answers that
 * shape subclasses override.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.File;
import java.util.Observable;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public abstract class BaseCommand extends Observable implements Command {

    /**
     * Shared by every subclass and pre-incremented, so the first command built gets id 1, the next
     * 2, and so on; the counter is not synchronized.
     */
    protected static int COMMAND_COUNTER = 0;

    protected Bitmap mBitmap;

    protected File mFileToStoredBitmap;

    public int id = ++COMMAND_COUNTER;

    @Override
    public abstract void run(Canvas canvas, Bitmap bitmap);

    @Override
    public void freeResources() {
        // Recycling frees the pixel memory, and nulling the field stops later use of a recycled
        // bitmap; the file is deleted but the field keeps its path.
        if (mBitmap != null && ! mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mFileToStoredBitmap != null && mFileToStoredBitmap.exists()) {
            mFileToStoredBitmap.delete();
        }
    }

    /**
     * Bounding box of the command
     */
    public abstract BoundingBox getBB();

    public boolean mVisible = true;

    public boolean mInitialDrawingMode = true;


    /**
     * The default never reports a hit; shape commands replace it.
     */
    public boolean containsExact(PointF point) {
        return false;
    }


    public ToolsManager.TOOL getType() {return null;}

    public boolean isTrivial() {
        return false;
    }

    public PointF center() {
        return null;
    }

    /**
     * Throws by default, so only subclasses that override this can be copied.
     */
    public BaseCommand clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


}

/*
 * Base for path commands. Each instance gets a path id from its own static counter, separate from
 * BaseCommand's id. getBB throws here.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class PathCommand extends BaseCommand {

    protected static int GLOBAL_ID = 0;
    private int mPathId;


    public PathCommand() {
        // Post-increment, so path ids start at 0: the first path command gets 0 and the second
        // gets 1.
        mPathId = GLOBAL_ID++;
    }



    public int getId() {
        return mPathId;
    }

    @Override
    public BoundingBox getBB() {
        throw new IllegalArgumentException();
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmap) {}


}

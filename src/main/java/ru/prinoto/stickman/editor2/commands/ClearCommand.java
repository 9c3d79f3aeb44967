/*
 * Fills the whole target bitmap with a single color when run. The color is transparent unless one
 * is passed in, and the canvas argument is not used.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class ClearCommand extends BaseCommand {

    protected int mColor = Color.TRANSPARENT;

    public ClearCommand() {

    }

    public ClearCommand(int color) {
        mColor = color;
    }

    @Override
    public void run(Canvas c, Bitmap bitmap) {
        // A null bitmap is skipped, but the log line is still written.
        if (bitmap != null) {
            bitmap.eraseColor(mColor);
        }
        Log.e("!!!!!!!!!!", "ERASE COMMANS");
    }

    @Override
    public BoundingBox getBB() {
        throw new IllegalArgumentException();
    }

}

/*
 * Snapshot command: it keeps an immutable bitmap made from the one passed in, and when run it
 * replaces the target bitmap's contents with that snapshot.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class BitmapCommand extends BaseCommand {

    public BitmapCommand(Bitmap stored) {
        // A null source leaves mBitmap null, so run changes nothing.
        if (stored != null) {
            mBitmap = Bitmap.createBitmap(stored);
        }
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmap) {
        if (mBitmap != null) {
           if ( bitmap != null) {
                // Clearing to transparent first keeps old pixels from showing through transparent
                // parts of the snapshot.
                bitmap.eraseColor(Color.TRANSPARENT);
                new Canvas(bitmap).drawBitmap(mBitmap, 0, 0, null);
            }
            Log.e("!!!!!!!!!!", "BM COMMANS");
        }
    }

    @Override
    public BoundingBox getBB() {
        // This command has no bounding box, so callers must not ask for one.
        throw new IllegalArgumentException();
    }
}

package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Something the drawing surface can replay onto a canvas.
 */
public interface Command {

    void run(Canvas canvas, Bitmap bitmap);

    /**
     * Frees what the command holds. The command is not to be run afterwards.
     */
    void freeResources();
}

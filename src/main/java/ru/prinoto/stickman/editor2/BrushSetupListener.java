package ru.prinoto.stickman.editor2;

import android.graphics.Paint;

/**
 * Host of the palette: gets the chosen brush width and colour, and opens the picker for a new
 * colour.
 */
public interface BrushSetupListener {

    void onWidthChanged(int width);

    /**
     * The colour comes with the paint style it is to be drawn with.
     */
    void onColorChanged(int color, Paint.Style style);

    void addColor();
}

/*
 * A bar that darkens the base colour to black. Its position is read back as HSV value, which falls
 * as the position grows.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The colour darkening to black.
 */
public class ValueBar extends ColorBar {

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0f);
    }

    float getValue() {
        // Position 0.25 gives 0.75.
        return 1 - mPosition;
    }

    @Override
    protected int[] gradientColors() {
        return new int[] {mBaseColor, Color.BLACK};
    }
}

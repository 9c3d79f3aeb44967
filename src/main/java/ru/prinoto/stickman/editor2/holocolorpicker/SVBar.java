package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * White, the pure hue, then black: the first half sets saturation, the second half value.
 */
public class SVBar extends ColorBar {

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0.5f);
    }

    float getSaturation() {
        // Rises from 0 to 1 over the first half, then stays at 1; position 0.25 gives 0.5.
        return Math.min(1f, 2 * mPosition);
    }

    float getValue() {
        // Stays at 1 over the first half, then falls to 0; position 0.75 gives 0.5.
        return Math.min(1f, 2 - 2 * mPosition);
    }

    @Override
    protected int[] gradientColors() {
        return new int[] {Color.WHITE, mBaseColor, Color.BLACK};
    }
}

/*
 * A bar that fades the base colour from transparent to opaque; its position sets alpha.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The colour from transparent to opaque.
 */
public class OpacityBar extends ColorBar {

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs, 1f);
    }

    int getOpacity() {
        // Position 0.5 gives 127.5, which rounds to 128.
        return Math.round(0xFF * mPosition);
    }

    @Override
    protected int[] gradientColors() {
        return new int[] {mBaseColor & 0x00FFFFFF, mBaseColor | 0xFF000000};
    }
}

/*
 * Pairs a position matrix with its record time.
 */
package com.lansatro.rigid.record;

import android.graphics.Matrix;

public class PositionState extends State<Matrix> {
    public PositionState(Matrix pos, long time) {
        super(pos, time);
    }

    public PositionState thriftyClone() {
        // The clone gets the same Matrix reference.
        return new PositionState(value, time);
    }
}

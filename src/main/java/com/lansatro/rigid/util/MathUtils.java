package com.lansatro.rigid.util;

import android.graphics.Matrix;

/**
 * Small geometry helpers.
 */
public final class MathUtils {

    /**
     * The identity matrix. Shared: use it only as a source, never modify it.
     */
    public static final Matrix EQ = new Matrix();

    /**
     * Mirrors x about the y axis (x becomes -x). Shared: never modify it.
     */
    public static final Matrix Y_MIRROR = new Matrix();

    static {
        // x is scaled by -1 and y by 1, so (3, 2) maps to (-3, 2).
        Y_MIRROR.setScale(-1, 1);
    }

    private MathUtils() {
    }

    /**
     * The z component of the cross product of vectors a and b: ax*by - ay*bx.
     */
    public static double cross(double ax, double ay, double bx, double by) {
        // Positive when b turns counterclockwise from a with y up: (1,0) x (0,1) = 1.
        return ax * by - ay * bx;
    }

    /**
     * The direction of vector v (v[0] is x, v[1] is y) in radians, in [-PI, PI].
     */
    public static double angle(float[] v) {
        // atan2 takes y first; (0, -1) gives -PI/2. v needs at least two elements.
        return Math.atan2(v[1], v[0]);
    }

    /**
     * The distance between (x1, y1) and (x2, y2).
     */
    public static double length(float x1, float y1, float x2, float y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
}

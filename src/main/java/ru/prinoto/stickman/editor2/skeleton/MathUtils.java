package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.PointF;

/**
 * Small geometry helpers for the editor.
 */
public final class MathUtils {

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private MathUtils() {
    }

    /**
     * The direction from (x1, y1) to (x2, y2) in radians, in [-PI, PI]. With y pointing down, a
     * positive angle turns clockwise on screen, as Matrix rotations do.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {
        // atan2 takes y first; from (0, 0) to (0, 1) gives PI/2, straight down on screen.
        return Math.atan2(y2 - y1, x2 - x1);
    }

    /**
     * The distance between (x1, y1) and (x2, y2).
     */
    public static float getLength(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * The distance between points a and b.
     */
    public static float getLength(PointF a, PointF b) {
        return getLength(a.x, a.y, b.x, b.y);
    }

    /**
     * The unsigned angle between vectors a and b (index 0 is x, 1 is y) in radians, in [0, PI];
     * 0 when either vector is zero.
     */
    public static double getAngleBetweenVector(float[] a, float[] b) {
        // Computed in double. Example: (1, 0) and (0, 1) give cross 1 and dot 0, so the angle is
        // PI/2.
        double cross = (double) a[0] * b[1] - (double) a[1] * b[0];
        double dot = (double) a[0] * b[0] + (double) a[1] * b[1];
        // abs drops the turn direction; (1, 0) and (-1, 0) give cross 0 and dot -1, so the angle
        // is PI.
        return Math.atan2(Math.abs(cross), dot);
    }
}

package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Pair;

/**
 * Cubic Bezier helpers.
 */
public class BezierMath {

    /**
     * The coarse pass samples 101 values of t, from 0 to 1 in steps of 0.01.
     */
    private static final int STEPS = 100;

    /**
     * The shortest distance from p to the curve (first) and the curve parameter t of the nearest
     * point (second). Sampled in STEPS steps, then refined around the best one.
     */
    public static Pair<Float, Float> distance(PointF p, PointF p0, PointF c1, PointF c2, PointF p3) {
        float bestT = 0;
        float best = Float.MAX_VALUE;
        // The bound is inclusive, so t = 1, the end point, is sampled too.
        for (int i = 0; i <= STEPS; i++) {
            float t = (float) i / STEPS;
            float d = distanceAt(p, p0, c1, c2, p3, t);
            // Strict less-than keeps the first of equal distances, so ties go to the smaller t.
            if (d < best) {
                best = d;
                bestT = t;
            }
        }
        // Refinement starts at half a sample step: 0.005, then 0.0025, down to about 0.00001 after
        // ten halvings.
        float step = 1f / STEPS;
        for (int i = 0; i < 10; i++) {
            step /= 2;
            // Clamped so t never leaves [0, 1] near the ends of the curve.
            float left = Math.max(0, bestT - step);
            float right = Math.min(1, bestT + step);
            float dl = distanceAt(p, p0, c1, c2, p3, left);
            float dr = distanceAt(p, p0, c1, c2, p3, right);
            // best only falls, so refinement never returns a worse point than the coarse pass.
            if (dl < best) {
                best = dl;
                bestT = left;
            }
            if (dr < best) {
                best = dr;
                bestT = right;
            }
        }
        return new Pair<Float, Float>(best, bestT);
    }

    private static float distanceAt(PointF p, PointF p0, PointF c1, PointF c2, PointF p3, float t) {
        PointF b = bezier(p0, c1, c2, p3, t);
        return (float) Math.hypot(b.x - p.x, b.y - p.y);
    }

    /**
     * The curve point at t.
     */
    public static PointF bezier(PointF p0, PointF c1, PointF c2, PointF p3, float t) {
        // The four weights always sum to 1; t = 0 gives p0, t = 1 gives p3, and t = 0.5 weights
        // them 0.125, 0.375, 0.375, 0.125.
        float u = 1 - t;
        float a = u * u * u;
        float b = 3 * u * u * t;
        float c = 3 * u * t * t;
        float d = t * t * t;
        return new PointF(a * p0.x + b * c1.x + c * c2.x + d * p3.x,
                a * p0.y + b * c1.y + c * c2.y + d * p3.y);
    }

    /**
     * The point at t on the straight line from a to b.
     */
    public static PointF between(PointF a, PointF b, float t) {
        // t = 0 is a and t = 1 is b; values outside [0, 1] extend the line past them.
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
}

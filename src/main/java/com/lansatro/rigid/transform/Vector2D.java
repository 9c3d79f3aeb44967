package com.lansatro.rigid.transform;

/**
 * A point or direction on the plane.
 */
public class Vector2D {
    /**
     * Fields are public and mutable, so a change is seen by everyone holding this instance.
     */
    public double x;
    public double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}

/*
 * A mesh point with a mutable position x, y, a fixed float copy of its starting position ix, iy,
 * texture coordinates u, v and an index that alone defines identity.
 */
package com.lansatro.rigid.mesh;

public class Vertex {
    public double x;
    public double y;

    public final float ix;
    public final float iy;

    public float pointerShiftX;
    public float pointerShiftY;

    public float sx;
    public float sy;

    public final int index;
    public double u;
    public double v;

    public boolean restricted = false;

    public Vertex(double x, double y, int index) {
        this.x = x;
        this.ix = (float) x;
        this.y = y;
        this.iy = (float) y;
        this.index = index;
    }

    @Override
    public String toString() {
        return String.format("Vertex{id=%d, x=%.2f, y=%.2f}",
                index, x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return index == ((Vertex) o).index;
    }

    @Override
    public int hashCode() {
        // Gives index*998, consistent with equals comparing only index.
        return index * 997 + index;
    }
}

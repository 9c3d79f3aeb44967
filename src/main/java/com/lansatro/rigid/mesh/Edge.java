package com.lansatro.rigid.mesh;

/**
 * An edge between two vertexes; equality and hash ignore direction, so the edge a-b shared by two
 * triangles (listed there as a-b and b-a) is one edge.
 */
public class Edge {
    public final Vertex a;
    public final Vertex b;

    public Edge(Vertex a, Vertex b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Edge e = (Edge) o;
        // Vertexes are compared by index alone, not by identity.
        return (a.index == e.a.index && b.index == e.b.index)
                || (a.index == e.b.index && b.index == e.a.index);
    }

    @Override
    public int hashCode() {
        // Taking min then max makes a-b and b-a hash alike, as equals requires. Indexes 2 and 5
        // give 2 * 31 + 5 = 67 in either order.
        return Math.min(a.index, b.index) * 31 + Math.max(a.index, b.index);
    }
}

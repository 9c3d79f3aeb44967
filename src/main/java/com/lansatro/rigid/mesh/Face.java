/*
 * A mesh triangle holding an id, a weight, its three corner vertexes, its edges and a mutable
 * order and sprite. Two faces are equal when they use the same three vertex indexes in any order,
 * whatever their id or weight.
 */
package com.lansatro.rigid.mesh;

import com.lansatro.rigid.texture.FaceSprite;

import java.util.Arrays;
import java.util.List;

public class Face {
    public final int index;
    public final double weight;
    public final Vertex[] vertexes;
    public final List<Edge> edges;
    public int order;
    public FaceSprite tx;

    public Face(int index, double weight, List<Vertex> vertexes, List<Edge> edges) {
        this.index = index;
        this.weight = weight;
        // A three-vertex list fills the size-3 array in place; only the first three slots are ever
        // read by orderedNodes.
        this.vertexes = vertexes.toArray(new Vertex[3]);
        this.edges = edges;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Face{ index=").append(index).append(", weight=").append(weight).append(", vertexes: ");
        for (Vertex n : vertexes) {
            b.append(n).append(", ");
        }
        return b.deleteCharAt(b.length() - 1).append('}').toString();
    }

    private int[] orderedNodes() {
        int[] on = new int[3];
        for (int i = 0; i < 3; i++) {
            on[i] = vertexes[i].index;
        }
        Arrays.sort(on);
        return on;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(orderedNodes(), ((Face) o).orderedNodes());
    }

    @Override
    public int hashCode() {
        int[] on = orderedNodes();
        // Hashing the sorted indexes keeps it order-independent like equals; vertexes 3, 1, 2 sort
        // to 1, 2, 3 and give 83+178+291=552.
        return on[0] * 83 + on[1] * 89 + on[2] * 97;
    }
}

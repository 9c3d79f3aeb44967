/*
 * A triangle mesh held as lists of faces, vertexes and edges. vertexByIdx looks up a vertex by its
 * index, and thriftyClone builds a copy whose vertexes, edges and faces are new objects that still
 * share the face sprites.
 */
package com.lansatro.rigid.mesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class represents non-modifiable meshs.
 * Vertexs & Edges could be modified, but sets themselves are modifiable and shouldn't be changed further.
 */
public class Mesh {
    public final List<Face> faces;
    public final List<Vertex> vertexes;
    public final List<Edge> edges;

    public Mesh(List<Face> faces, List<Vertex> vertexes, List<Edge> edges) {
        this.faces = faces;
        this.vertexes = vertexes;
        this.edges = edges;
    }

    /**
     * Linear scan comparing index; returns null when no vertex has that index.
     */
    public Vertex vertexByIdx(int vertex) {
        Vertex found = null;
        for (Vertex n : vertexes) {
            if (n.index == vertex) {
                found = n;
                break;
            }
        }
        return found;
    }

    /**
     * Vertex indexes must run 1..n without gaps, since each vertex lands in slot index-1: an index
     * of 0 or above n throws, and a gap leaves a null slot. Each clone vertex is built from the
     * current x and y, so its ix and iy hold the present position, and restricted, sx, sy and
     * pointer shifts start at their defaults.
     */
    public Mesh thriftyClone() {
        Vertex[] cloneVrtxs = new Vertex[vertexes.size()];
        for (Vertex n : vertexes) {
            Vertex v = new Vertex(n.x, n.y, n.index);
            v.u = n.u;
            v.v = n.v;
            cloneVrtxs[n.index - 1] = v;
        }
        List<Edge> cloneEdges = new ArrayList<>(edges.size());
        for (Edge e : edges) {
            cloneEdges.add(new Edge(cloneVrtxs[e.a.index - 1], cloneVrtxs[e.b.index - 1]));
        }
        List<Face> cloneFaces = new ArrayList<>(faces.size());
        for (Face f : faces) {
            List<Vertex> fvs = new ArrayList<>(3);
            for (Vertex v : f.vertexes) {
                fvs.add(cloneVrtxs[v.index - 1]);
            }
            List<Edge> fes = new ArrayList<>(3);
            // Face edges get their own Edge objects, separate from the clone's mesh-level edge
            // list.
            for (Edge e : f.edges) {
                fes.add(new Edge(cloneVrtxs[e.a.index - 1], cloneVrtxs[e.b.index - 1]));
            }
            Face cloneFace = new Face(f.index, f.weight, fvs, fes);
            cloneFace.order = f.order;
            cloneFace.tx = f.tx; // do not clone textures
            cloneFaces.add(cloneFace);
        }
        return new Mesh(cloneFaces, Arrays.asList(cloneVrtxs), cloneEdges);
    }
}

package com.lansatro.rigid.transform;

import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.Vertex;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Second step of the as-rigid-as-possible reshape, run after RigidTransform.update: restores the
 * size of every triangle.
 * <p>
 * Each triangle's rest shape is turned to best match its current corners (rotation only, least
 * squares about the centroids). The free vertexes are then placed so that each triangle's edge
 * vectors are as close as possible to those of its turned rest shape, summed over triangles with
 * weight Face.weight, with the handles held where they are. The matrix is the same for x and y and
 * is factored once per handle set.
 * <p>
 * A piece of the mesh with no handle is left where it is.
 */
public class ScaleAdjustment {
    private final Mesh mesh;
    /** Positions of the corners of each face, three per face; -1 for a face that is skipped. */
    private final int[] corners;
    /** Rest corners relative to the face's rest centroid, x and y for each corner. */
    private final double[] rest;
    /** Faces in a piece with a handle. */
    private int[] used;
    /** Unknown number of each vertex position, or -1 when the vertex is not solved for. */
    private int[] unknownOf;
    /** Handle number of each vertex position, or -1. */
    private int[] handleOf;
    /** Position of each handle. */
    private int[] handles;
    /** Position of each unknown. */
    private int[] free;
    /** Handle part of the normal equations: rows for unknowns, columns for handles. */
    private double[][] coupling;
    private RigidTransform.Cholesky factor;

    /**
     * Corners and rest shape are fixed here from ix and iy. A mesh change needs a new instance.
     */
    public ScaleAdjustment(Mesh mesh) {
        this.mesh = mesh;
        Map<Vertex, Integer> pos = RigidTransform.positions(mesh);
        int nf = mesh.faces.size();
        corners = new int[3 * nf];
        rest = new double[6 * nf];
        for (int f = 0; f < nf; f++) {
            if (!RigidTransform.faceCorners(mesh.faces.get(f), pos, corners, 3 * f)) {
                continue;
            }
            double cx = 0;
            double cy = 0;
            for (int k = 0; k < 3; k++) {
                Vertex v = mesh.vertexes.get(corners[3 * f + k]);
                cx += v.ix / 3.0;
                cy += v.iy / 3.0;
            }
            for (int k = 0; k < 3; k++) {
                Vertex v = mesh.vertexes.get(corners[3 * f + k]);
                // Rest corners are centered so that update can rotate them about the centroid.
                rest[6 * f + 2 * k] = v.ix - cx;
                rest[6 * f + 2 * k + 1] = v.iy - cy;
            }
        }
    }

    /**
     * Builds and factors the system for this handle set. Handles that are not in the mesh are
     * ignored.
     */
    public void compile(List<Vertex> handleList) {
        List<Vertex> vs = mesh.vertexes;
        int n = vs.size();
        handleOf = new int[n];
        handles = RigidTransform.handlePositions(mesh, handleList, handleOf);
        int[] piece = RigidTransform.pieces(n, corners);
        boolean[] pinned = new boolean[n];
        // One handle is enough here: edge vectors fix a piece up to translation, and the handle
        // fixes that.
        for (int p : handles) {
            pinned[piece[p]] = true;
        }

        unknownOf = new int[n];
        Arrays.fill(unknownOf, -1);
        int[] freeAll = new int[n];
        int m = 0;
        for (int p = 0; p < n; p++) {
            // Vertexes in a piece without a handle are neither unknowns nor written.
            if (handleOf[p] < 0 && pinned[piece[p]]) {
                unknownOf[p] = m;
                freeAll[m++] = p;
            }
        }
        free = Arrays.copyOf(freeAll, m);

        // One matrix for both coordinates. x and y only differ on the right-hand side.
        double[][] a = new double[m][m];
        coupling = new double[m][handles.length];
        int nf = mesh.faces.size();
        int[] usedAll = new int[nf];
        int nu = 0;
        for (int f = 0; f < nf; f++) {
            if (corners[3 * f] < 0 || !pinned[piece[corners[3 * f]]]) {
                continue;
            }
            usedAll[nu++] = f;
            double w = mesh.faces.get(f).weight;
            for (int k = 0; k < 3; k++) {
                // Each edge is counted once per face. An edge shared by two faces gets both faces'
                // weights.
                int i = corners[3 * f + k];
                int j = corners[3 * f + (k + 1) % 3];
                // The term w * |(vi - vj) - (fi - fj)|^2 adds w on the diagonal and -w off it.
                add(a, i, i, w);
                add(a, j, j, w);
                add(a, i, j, -w);
                add(a, j, i, -w);
            }
        }
        used = Arrays.copyOf(usedAll, nu);
        factor = new RigidTransform.Cholesky(a);
    }

    /**
     * Entries in a handle's row are dropped. Entries in a handle's column go to coupling.
     */
    private void add(double[][] a, int row, int col, double value) {
        int u = unknownOf[row];
        if (u < 0) {
            return;
        }
        if (unknownOf[col] >= 0) {
            a[u][unknownOf[col]] += value;
        } else {
            coupling[u][handleOf[col]] += value;
        }
    }

    /**
     * Reads x and y of all vertexes (handles and the result of RigidTransform.update) and writes
     * x and y of the vertexes other than handles.
     */
    public void update() {
        if (factor == null) {
            return;
        }
        List<Vertex> vs = mesh.vertexes;
        int m = free.length;
        double[] bx = new double[m];
        double[] by = new double[m];
        for (int f : used) {
            double w = mesh.faces.get(f).weight;
            Vertex[] v = new Vertex[3];
            double cx = 0;
            double cy = 0;
            for (int k = 0; k < 3; k++) {
                v[k] = vs.get(corners[3 * f + k]);
                cx += v[k].x / 3.0;
                cy += v[k].y / 3.0;
            }
            // Best rotation of the rest corners onto the current ones: the angle of
            // sum(dot) + i * sum(cross) over the centered corners.
            double dot = 0;
            double cross = 0;
            for (int k = 0; k < 3; k++) {
                double px = rest[6 * f + 2 * k];
                double py = rest[6 * f + 2 * k + 1];
                double qx = v[k].x - cx;
                double qy = v[k].y - cy;
                dot += px * qx + py * qy;
                cross += px * qy - py * qx;
            }
            // A rest shape turned by 90 degrees gives dot 0 and cross > 0, so cos 0 and sin 1. A
            // zero-length result keeps the rest orientation.
            double len = Math.hypot(dot, cross);
            double cos = len > 0 ? dot / len : 1;
            double sin = len > 0 ? cross / len : 0;
            for (int k = 0; k < 3; k++) {
                int k1 = (k + 1) % 3;
                int i = corners[3 * f + k];
                int j = corners[3 * f + k1];
                double ex = rest[6 * f + 2 * k] - rest[6 * f + 2 * k1];
                double ey = rest[6 * f + 2 * k + 1] - rest[6 * f + 2 * k1 + 1];
                double dx = w * (cos * ex - sin * ey);
                double dy = w * (sin * ex + cos * ey);
                // The weighted turned rest edge enters vi's equation with + and vj's with -,
                // matching the matrix terms.
                if (unknownOf[i] >= 0) {
                    bx[unknownOf[i]] += dx;
                    by[unknownOf[i]] += dy;
                }
                if (unknownOf[j] >= 0) {
                    bx[unknownOf[j]] -= dx;
                    by[unknownOf[j]] -= dy;
                }
            }
        }
        // Moves each handle's terms to the right-hand side, separately for x and y.
        for (int h = 0; h < handles.length; h++) {
            Vertex hv = vs.get(handles[h]);
            for (int u = 0; u < m; u++) {
                double c = coupling[u][h];
                if (c != 0) {
                    bx[u] -= c * hv.x;
                    by[u] -= c * hv.y;
                }
            }
        }
        // The same factor serves both solves.
        factor.solve(bx);
        factor.solve(by);
        for (int u = 0; u < m; u++) {
            Vertex v = vs.get(free[u]);
            v.x = bx[u];
            v.y = by[u];
        }
    }
}

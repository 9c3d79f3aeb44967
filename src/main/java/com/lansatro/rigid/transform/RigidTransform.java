package com.lansatro.rigid.transform;

import com.lansatro.rigid.mesh.Face;
import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.Vertex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * First step of the as-rigid-as-possible reshape: places the free vertexes so every triangle keeps
 * its rest shape up to rotation and uniform scale, with the handles held where they are.
 * <p>
 * For each triangle and each of its corners, the rest shape gives the corner in the frame of the
 * opposite edge (along the edge and across it). The squared distance of each corner from where
 * that frame puts it is a quadratic form in the vertex coordinates, summed over triangles with
 * weight Face.weight. compile fixes the handles, builds the normal equations for the free
 * coordinates and factors them; update only solves for new handle positions.
 * <p>
 * Vertexes are numbered by their position in mesh.vertexes. A piece of the mesh (triangles
 * connected by shared vertexes) with no handle is left where it is; a piece with one handle has no
 * unique solution here, so it is moved by that handle's shift from rest.
 */
public class RigidTransform {
    private final Mesh mesh;
    /** Positions of the corners of each face, three per face; -1 for a face that is skipped. */
    private int[] corners;
    /** Rest coordinates of corner k + 2 in the frame of the edge from corner k to corner k + 1. */
    private double[] along;
    private double[] across;
    /** Unknown number of each vertex position, or -1 when the vertex is not solved for. */
    private int[] unknownOf;
    /** Handle number of each vertex position, or -1. */
    private int[] handleOf;
    /** Position of each handle. */
    private int[] handles;
    /** Position of each unknown. */
    private int[] free;
    /** For a vertex in a piece with one handle, that handle's position; otherwise -1. */
    private int[] follow;
    /** Handle part of the normal equations: rows for unknown x and y, columns for handle x, y. */
    private double[][] coupling;
    private Cholesky factor;

    public RigidTransform(Mesh mesh) {
        this.mesh = mesh;
    }

    /**
     * Takes the rest shape from Vertex.ix and iy.
     */
    public void register() {
        // Repeated vertexes (equal by index) map to their first position.
        Map<Vertex, Integer> pos = positions(mesh);
        List<Vertex> vs = mesh.vertexes;
        int nf = mesh.faces.size();
        corners = new int[3 * nf];
        along = new double[3 * nf];
        across = new double[3 * nf];
        for (int f = 0; f < nf; f++) {
            // A skipped face keeps -1 corners and zero along and across values.
            if (!faceCorners(mesh.faces.get(f), pos, corners, 3 * f)) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                Vertex v0 = vs.get(corners[3 * f + k]);
                Vertex v1 = vs.get(corners[3 * f + (k + 1) % 3]);
                Vertex v2 = vs.get(corners[3 * f + (k + 2) % 3]);
                double ex = v1.ix - v0.ix;
                double ey = v1.iy - v0.iy;
                double cx = v2.ix - v0.ix;
                double cy = v2.iy - v0.iy;
                // Dividing by the squared edge length makes the coordinates unchanged by rotation
                // and uniform scale. For edge (0,0) to (2,0) and corner (1,1): along = 2 / 4 = 0.5
                // and across = 2 / 4 = 0.5, and (0,0) + 0.5 * (2,0) + 0.5 * (0,2) = (1,1).
                double len2 = ex * ex + ey * ey;
                if (len2 == 0) {
                    // A zero-length edge gives no frame; this term is skipped.
                    along[3 * f + k] = Double.NaN;
                    continue;
                }
                // The across direction is the edge turned by +90 degrees: (-ey, ex).
                along[3 * f + k] = (cx * ex + cy * ey) / len2;
                across[3 * f + k] = (cy * ex - cx * ey) / len2;
            }
        }
    }

    /**
     * Builds and factors the system for this handle set. Handles that are not in the mesh are
     * ignored.
     */
    public void compile(List<Vertex> handleList) {
        // register runs only once. Call it again after ix or iy change.
        if (corners == null) {
            register();
        }
        List<Vertex> vs = mesh.vertexes;
        int n = vs.size();
        handleOf = new int[n];
        handles = handlePositions(mesh, handleList, handleOf);
        int[] piece = pieces(n, corners);
        int[] pins = new int[n];
        int[] firstPin = new int[n];
        Arrays.fill(firstPin, -1);
        // Counts the handles in each piece and keeps the first one, which a piece with a single
        // handle follows.
        for (int p : handles) {
            pins[piece[p]]++;
            if (firstPin[piece[p]] < 0) {
                firstPin[piece[p]] = p;
            }
        }

        unknownOf = new int[n];
        follow = new int[n];
        Arrays.fill(unknownOf, -1);
        Arrays.fill(follow, -1);
        int[] freeAll = new int[n];
        int m = 0;
        for (int p = 0; p < n; p++) {
            if (handleOf[p] >= 0) {
                continue;
            }
            int r = piece[p];
            // These terms allow any rotation and scale of a piece, so with fewer than two handles
            // the system would be singular. Such pieces are not solved.
            if (pins[r] >= 2) {
                unknownOf[p] = m;
                freeAll[m++] = p;
            } else if (pins[r] == 1) {
                follow[p] = firstPin[r];
            }
        }
        free = Arrays.copyOf(freeAll, m);

        // Unknown u owns row and column 2u for x and 2u + 1 for y.
        double[][] a = new double[2 * m][2 * m];
        coupling = new double[2 * m][2 * handles.length];
        double[][] rows = new double[2][6];
        int[] tri = new int[3];
        for (int f = 0; f < mesh.faces.size(); f++) {
            // All corners of a face share one piece, so checking the first corner is enough.
            if (corners[3 * f] < 0 || pins[piece[corners[3 * f]]] < 2) {
                continue;
            }
            double w = mesh.faces.get(f).weight;
            for (int k = 0; k < 3; k++) {
                double x = along[3 * f + k];
                double y = across[3 * f + k];
                if (Double.isNaN(x)) {
                    continue;
                }
                tri[0] = corners[3 * f + k];
                tri[1] = corners[3 * f + (k + 1) % 3];
                tri[2] = corners[3 * f + (k + 2) % 3];
                // Error of corner 2 from v0 + x * (v1 - v0) + y * turn(v1 - v0), as two rows over
                // (v0x, v0y, v1x, v1y, v2x, v2y).
                rows[0][0] = x - 1;
                rows[0][1] = -y;
                rows[0][2] = -x;
                rows[0][3] = y;
                rows[0][4] = 1;
                rows[0][5] = 0;
                rows[1][0] = y;
                rows[1][1] = x - 1;
                rows[1][2] = -y;
                rows[1][3] = -x;
                rows[1][4] = 0;
                rows[1][5] = 1;
                for (double[] row : rows) {
                    for (int i = 0; i < 6; i++) {
                        // Only the equations of unknowns are kept; a handle's position is given.
                        int ui = unknownOf[tri[i / 2]];
                        if (ui < 0 || row[i] == 0) {
                            continue;
                        }
                        int ri = 2 * ui + i % 2;
                        for (int j = 0; j < 6; j++) {
                            double c = w * row[i] * row[j];
                            if (c == 0) {
                                continue;
                            }
                            int pj = tri[j / 2];
                            if (unknownOf[pj] >= 0) {
                                a[ri][2 * unknownOf[pj] + j % 2] += c;
                            } else {
                                // Terms on handle coordinates go to coupling and move to the
                                // right-hand side in update.
                                coupling[ri][2 * handleOf[pj] + j % 2] += c;
                            }
                        }
                    }
                }
            }
        }
        // a is symmetric because every term adds row[i] * row[j] for both orders. The factor
        // overwrites a.
        factor = new Cholesky(a);
    }

    /**
     * Reads the handles' x and y and writes x and y of the other vertexes.
     */
    public void update() {
        // Does nothing until compile has run.
        if (factor == null) {
            return;
        }
        List<Vertex> vs = mesh.vertexes;
        double[] q = new double[2 * handles.length];
        for (int j = 0; j < handles.length; j++) {
            Vertex h = vs.get(handles[j]);
            q[2 * j] = h.x;
            q[2 * j + 1] = h.y;
        }
        // b = -coupling * q, the handles' share of the equations moved to the right side.
        double[] b = new double[coupling.length];
        for (int i = 0; i < b.length; i++) {
            double s = 0;
            double[] row = coupling[i];
            for (int j = 0; j < q.length; j++) {
                s -= row[j] * q[j];
            }
            b[i] = s;
        }
        factor.solve(b);
        for (int u = 0; u < free.length; u++) {
            Vertex v = vs.get(free[u]);
            v.x = b[2 * u];
            v.y = b[2 * u + 1];
        }
        // Followers move rigidly with their piece's only handle, without rotation or scale. A
        // handle moved from (10,10) to (15,8) shifts each follower by (5,-2).
        for (int p = 0; p < follow.length; p++) {
            if (follow[p] >= 0) {
                Vertex h = vs.get(follow[p]);
                Vertex v = vs.get(p);
                v.x = v.ix + (h.x - h.ix);
                v.y = v.iy + (h.y - h.iy);
            }
        }
    }

    /**
     * Position in mesh.vertexes of each vertex; vertexes are equal by index.
     */
    static Map<Vertex, Integer> positions(Mesh mesh) {
        Map<Vertex, Integer> pos = new HashMap<>();
        for (int p = 0; p < mesh.vertexes.size(); p++) {
            // Later copies of a vertex are in no face, so they are never solved.
            if (!pos.containsKey(mesh.vertexes.get(p))) {
                pos.put(mesh.vertexes.get(p), p);
            }
        }
        return pos;
    }

    /**
     * Writes the positions of the face's three corners at out[at..at + 2] and returns true, or
     * writes -1 there and returns false when the face has no positive weight or is not a triangle
     * of three distinct mesh vertexes.
     */
    static boolean faceCorners(Face face, Map<Vertex, Integer> pos, int[] out, int at) {
        out[at] = out[at + 1] = out[at + 2] = -1;
        // !(weight > 0) also rejects a NaN weight.
        if (!(face.weight > 0) || face.vertexes.length != 3) {
            return false;
        }
        int[] c = new int[3];
        for (int k = 0; k < 3; k++) {
            Vertex v = face.vertexes[k];
            Integer p = v == null ? null : pos.get(v);
            if (p == null) {
                return false;
            }
            c[k] = p;
        }
        // A repeated corner would give a zero-length edge and no frame.
        if (c[0] == c[1] || c[1] == c[2] || c[2] == c[0]) {
            return false;
        }
        System.arraycopy(c, 0, out, at, 3);
        return true;
    }

    /**
     * Fills handleOf with the handle number of each position (-1 for others) and returns the
     * positions of the handles, without repeats and without vertexes missing from the mesh.
     */
    static int[] handlePositions(Mesh mesh, List<Vertex> handleList, int[] handleOf) {
        Map<Vertex, Integer> pos = positions(mesh);
        Arrays.fill(handleOf, -1);
        // Each position enters at most once, so hp cannot overflow.
        int[] hp = new int[handleOf.length];
        int h = 0;
        for (Vertex v : handleList) {
            Integer p = v == null ? null : pos.get(v);
            if (p != null && handleOf[p] < 0) {
                handleOf[p] = h;
                hp[h++] = p;
            }
        }
        return Arrays.copyOf(hp, h);
    }

    /**
     * Labels each position with a representative of its piece: vertexes joined by used faces.
     */
    static int[] pieces(int n, int[] corners) {
        int[] parent = new int[n];
        for (int p = 0; p < n; p++) {
            parent[p] = p;
        }
        // Union-find: each face joins its first corner with the other two.
        for (int f = 0; f < corners.length; f += 3) {
            if (corners[f] < 0) {
                continue;
            }
            for (int k = 1; k < 3; k++) {
                int a = root(parent, corners[f]);
                int b = root(parent, corners[f + k]);
                if (a != b) {
                    parent[a] = b;
                }
            }
        }
        // Every label is replaced by its root, so two positions share a piece exactly when their
        // labels are equal.
        for (int p = 0; p < n; p++) {
            parent[p] = root(parent, p);
        }
        return parent;
    }

    private static int root(int[] parent, int p) {
        while (parent[p] != p) {
            // Path halving shortens later searches.
            parent[p] = parent[parent[p]];
            p = parent[p];
        }
        return p;
    }

    /**
     * Cholesky factor of a symmetric positive definite matrix, stored in place in its lower
     * triangle. Entries left of a row's first nonzero stay zero in the factor, so the work is
     * limited to that profile.
     */
    static final class Cholesky {
        private final double[][] l;
        /** Column of the first nonzero in each row of the lower triangle. */
        private final int[] first;

        /**
         * Factors a, overwriting its lower triangle. A pivot that is not clearly positive is
         * raised to a small floor, so a singular matrix gives finite, if arbitrary, results.
         */
        Cholesky(double[][] a) {
            l = a;
            int n = a.length;
            first = new int[n];
            double scale = 0;
            for (int i = 0; i < n; i++) {
                int k = 0;
                // The profile is read before factoring starts. Fill-in stays right of it, so it
                // holds for the factor too.
                while (k < i && a[i][k] == 0) {
                    k++;
                }
                first[i] = k;
                scale = Math.max(scale, Math.abs(a[i][i]));
            }
            // The floor is relative to the largest diagonal entry. A largest diagonal of 4 gives a
            // floor of 4e-12.
            double floor = scale > 0 ? scale * 1e-12 : 1e-12;
            for (int j = 0; j < n; j++) {
                double[] lj = l[j];
                double d = lj[j];
                for (int k = first[j]; k < j; k++) {
                    d -= lj[k] * lj[k];
                }
                // Also catches NaN.
                if (!(d > floor)) {
                    d = floor;
                }
                double djj = Math.sqrt(d);
                lj[j] = djj;
                for (int i = j + 1; i < n; i++) {
                    // Row i is zero left of first[i], so its entry in column j stays zero.
                    if (first[i] > j) {
                        continue;
                    }
                    double[] li = l[i];
                    double s = li[j];
                    // Both rows are zero left of their own first, so the sum starts at the later
                    // of the two.
                    for (int k = Math.max(first[i], first[j]); k < j; k++) {
                        s -= li[k] * lj[k];
                    }
                    li[j] = s / djj;
                }
            }
        }

        /**
         * Solves a x = b, overwriting b with x.
         */
        void solve(double[] b) {
            int n = l.length;
            // Forward substitution with L.
            for (int i = 0; i < n; i++) {
                double[] li = l[i];
                double s = b[i];
                for (int k = first[i]; k < i; k++) {
                    s -= li[k] * b[k];
                }
                b[i] = s / li[i];
            }
            // Back substitution with the transpose of L, done column by column through the rows of
            // L.
            for (int i = n - 1; i >= 0; i--) {
                double[] li = l[i];
                double x = b[i] / li[i];
                b[i] = x;
                for (int k = first[i]; k < i; k++) {
                    b[k] -= li[k] * x;
                }
            }
        }
    }
}

/*
 * Checks the mesh reshape on a small triangulated grid read through MeshReader's node, element and
 * weights text. Each test calls register, then compile with the pinned vertexes, then moves pins,
 * then calls update. It then compares each vertex's current x and y against its initial ix and iy.
 * One test drags a single pin and expects nearby vertexes to bend while distant triangles keep
 * their edge lengths. The other moves every pin by the same offset and expects the whole mesh to
 * follow exactly.
 */
package com.lansatro.rigid.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MeshReshapeTest {
    /**
     * A 4 by 6 grid of 24 vertexes spaced 10 units apart, so x runs 0 to 30 and y runs 0 to 50.
     */
    private static final int COLS = 4;
    private static final int ROWS = 6;
    private static final double STEP = 10;

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static int idx(int col, int row) {
        // Row-major and 1-based, so the first vertex is 1. For example, idx(3, 5) = 5 * 4 + 3 + 1
        // = 24, the last vertex.
        return row * COLS + col + 1;
    }

    /**
     * A COLS x ROWS grid of vertexes, two triangles per cell, read from node, ele and weights text.
     */
    private static Mesh grid() throws IOException {
        // The header line starts with the vertex count, 24 here.
        StringBuilder node = new StringBuilder().append(COLS * ROWS).append(" 2 0 0\n");
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                node.append(idx(c, r)).append(' ').append(c * STEP).append(' ').append(r * STEP)
                        .append('\n');
            }
        }
        // Two triangles for each of the 3 * 5 cells gives a count of 30.
        StringBuilder ele = new StringBuilder().append(2 * (COLS - 1) * (ROWS - 1))
                .append(" 3 0\n");
        int t = 1;
        for (int r = 0; r < ROWS - 1; r++) {
            for (int c = 0; c < COLS - 1; c++) {
                // Both triangles of a cell share the diagonal from (c, r) to (c + 1, r + 1). This
                // one is the lower-right half and the next is the upper-left half.
                ele.append(t++).append(' ').append(idx(c, r)).append(' ').append(idx(c + 1, r))
                        .append(' ').append(idx(c + 1, r + 1)).append('\n');
                ele.append(t++).append(' ').append(idx(c, r)).append(' ').append(idx(c + 1, r + 1))
                        .append(' ').append(idx(c, r + 1)).append('\n');
            }
        }
        Map<Integer, Vertex> nodes = MeshReader.readNodes(text(node.toString()));
        // Only indexes 1 and 2 get a weight, both 1.0.
        Map<Integer, Double> weights = MeshReader.readWeights(text("1 1.0\n2 1.0\n"));
        return MeshReader.readMesh(text(ele.toString()), nodes, weights);
    }

    /**
     * Uses the initial coordinates ix and iy, while length uses the current x and y after update.
     */
    private static double restLength(Edge e) {
        return Math.hypot(e.a.ix - e.b.ix, e.a.iy - e.b.iy);
    }

    private static double length(Edge e) {
        return Math.hypot(e.a.x - e.b.x, e.a.y - e.b.y);
    }

    @Test
    public void movedPinBendsNearbyAndKeepsFarTrianglesRigid() throws IOException {
        Mesh mesh = grid();
        // Vertex 24, the top-right corner at (30, 50).
        Vertex moved = mesh.vertexByIdx(idx(3, 5));
        // Pins sit at (0, 0), (0, 20), (30, 20) and the dragged corner (30, 50).
        List<Vertex> bound = Arrays.asList(mesh.vertexByIdx(idx(0, 0)), mesh.vertexByIdx(idx(0, 2)),
                mesh.vertexByIdx(idx(3, 2)), moved);
        MeshReshape reshape = new MeshReshape();
        reshape.register(mesh);
        reshape.compile(bound);
        moved.x += 8;
        moved.y -= 3;
        reshape.update();

        for (Vertex v : bound) {
            if (v != moved) {
                assertEquals(v.ix, v.x, 0);
                assertEquals(v.iy, v.y, 0);
            }
        }
        // The dragged pin keeps its new place exactly: (30 + 8, 50 - 3) = (38, 47).
        assertEquals(38, moved.x, 0);
        assertEquals(47, moved.y, 0);
        for (Face f : mesh.faces) {
            // The bottom row of cells, below the two pins of the third row.
            boolean far = true;
            for (Vertex v : f.vertexes) {
                // True only while every corner has iy of 0 or 10.
                far &= v.iy <= STEP;
            }
            if (far) {
                for (Edge e : f.edges) {
                    // Each edge of a far triangle must stay within 5% of its rest length.
                    assertEquals(1, length(e) / restLength(e), 0.05);
                }
            }
        }
        // The three grid neighbours of the dragged corner must each move by more than 1 unit.
        for (Vertex v : Arrays.asList(mesh.vertexByIdx(idx(2, 5)), mesh.vertexByIdx(idx(3, 4)),
                mesh.vertexByIdx(idx(2, 4)))) {
            assertTrue(v.toString(), Math.hypot(v.x - v.ix, v.y - v.iy) > 1);
        }
    }

    @Test
    public void translatingAllPinsTranslatesEveryVertex() throws IOException {
        Mesh mesh = grid();
        // The three pins (0, 0), (30, 0) and (10, 50) are not on one line. A shared offset of (7,
        // -3) on all of them must carry every vertex by that offset.
        List<Vertex> bound = Arrays.asList(mesh.vertexByIdx(idx(0, 0)), mesh.vertexByIdx(idx(3, 0)),
                mesh.vertexByIdx(idx(1, 5)));
        MeshReshape reshape = new MeshReshape();
        reshape.register(mesh);
        reshape.compile(bound);
        for (Vertex v : bound) {
            v.x += 7;
            v.y -= 3;
        }
        reshape.update();

        for (Vertex v : mesh.vertexes) {
            assertEquals(v.toString(), v.ix + 7, v.x, 1e-6);
            assertEquals(v.toString(), v.iy - 3, v.y, 1e-6);
        }
    }
}

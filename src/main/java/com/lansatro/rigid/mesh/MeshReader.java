/*
 * Parses a mesh from plain-text streams: a node list, a triangle list and optional per-triangle
 * weights. readNodes and readWeights build the maps that readMesh takes to link each triangle line
 * to vertex objects and a weight. Tokens are whitespace-separated, and the first token of each
 * header line is the record count.
 */
package com.lansatro.rigid.mesh;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class MeshReader {

    private MeshReader() { }

    /**
     * Each node line is "index x y"; further tokens are ignored, and a repeated index keeps the
     * last line.
     */
    public static Map<Integer, Vertex> readNodes(InputStream is) throws IOException {
        Scanner s = new Scanner(is);
        String nodesHeader = s.nextLine().trim();
        int numOfNodes = Integer.parseInt(nodesHeader.split("\\s+")[0]);
        Map<Integer, Vertex> res = new HashMap<>();
        for (int i = 1; i <= numOfNodes; i++) {
            String[] nodeSplit = s.nextLine().trim().split("\\s+");
            int n = Integer.parseInt(nodeSplit[0]);
            double x = Double.parseDouble(nodeSplit[1]);
            double y = Double.parseDouble(nodeSplit[2]);
            res.put(n, new Vertex(x, y, n));
        }
        return res;
    }

    public static Mesh readMesh(InputStream is, Map<Integer, Vertex> nodes, Map<Integer, Double> weights) throws IOException {
        Scanner s = new Scanner(is);
        String eleHeader = s.nextLine().trim();
        int numOfTriangles = Integer.parseInt(eleHeader.split("\\s+")[0]);
        List<Edge> edges = new ArrayList<>(numOfTriangles * 2);
        List<Face> faces = new ArrayList<>(numOfTriangles);
        for (int i = 0; i < numOfTriangles; i++) {
            String triLine = s.nextLine().trim();
            String[] triSplit = triLine.split("\\s+");
            int idx = Integer.parseInt(triSplit[0]);
            int an = Integer.parseInt(triSplit[1]);
            int bn = Integer.parseInt(triSplit[2]);
            int cn = Integer.parseInt(triSplit[3]);
            // An index missing from nodes yields a null vertex; nothing here checks for it.
            Vertex a = nodes.get(an), b = nodes.get(bn), c = nodes.get(cn);
            List<Edge> faceEdges = new ArrayList<>(3);
            faceEdges.add(new Edge(a, b));
            faceEdges.add(new Edge(b, c));
            faceEdges.add(new Edge(c, a));
            // Triangles with no weight line get weight 1.0.
            double weight = weights.containsKey(idx) ? weights.get(idx) : 1.0d;
            faces.add(new Face(idx, weight,  Arrays.asList(a, b, c), faceEdges));
            edges.addAll(faceEdges);
        }
        ArrayList<Vertex> vertexList = new ArrayList<>(nodes.values());
        // Each triangle adds edges a-b, b-c and c-a, so an edge shared by two triangles is added
        // twice; the HashSet keeps one per Edge equality, and the resulting order is unspecified.
        List<Edge> uniqEdges = new ArrayList<>(new HashSet<>(edges));
        return new Mesh(faces, vertexList, uniqEdges);
    }

    /**
     * Reads "triangleIdx weight" lines until one that does not split into exactly two tokens, such
     * as a blank line or one with leading whitespace (which yields an empty first token);
     * everything after it is ignored.
     */
    public static Map<Integer, Double> readWeights(InputStream is) {
        Map<Integer, Double> res = new HashMap<>();
        Scanner s = new Scanner(is);
        while (s.hasNext()) {
            String[] split = s.nextLine().split("\\s+");
            if (split.length != 2) {
                break;
            }
            int triangleIdx = Integer.parseInt(split[0]);
            double weight = Double.parseDouble(split[1]);
            res.put(triangleIdx, weight);
        }
        return res;
    }
}

/*
 * Builds a character for a Scene from a zip archive. It reads the entries whose names match the
 * patterns below, builds an optional mesh from the element, node and weight entries, and parses a
 * small meta entry for format version and facing direction. It then decodes the texture and hands
 * everything, with a scale derived from display density, to scene.createCharacter. The mesh path
 * also reads pin indices from a separate pins.txt entry in the same archive. A missing or
 * undecodable texture, or an IOException, yields null instead of a character.
 */
package com.lansatro.rigid.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.mesh.Face;
import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.MeshReader;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class SceneHelper {

    /**
     * Entry names are regular expressions that find matches against whole entry names with
     * String.matches, so NAME accepts any name ending in "name.txt".
     */
    public static final String TX_SRC = "src\\.png";
    public static final String NAME = ".*name\\.txt";
    public static final String ELE = "ele\\.txt";
    public static final String NODE = "node\\.txt";
    public static final String WEIGHTS = "weights\\.txt";

    /**
     * Target on-screen height of a character in dp; multiplying by DisplayMetrics.density turns it
     * into pixels.
     */
    public static final float CHAR_HEIGHT_DP = 360;

    private static final Set<String> CHAR_FILES = new HashSet<>();

    static {
        CHAR_FILES.add(TX_SRC);
        CHAR_FILES.add(NAME);
        CHAR_FILES.add(ELE);
        CHAR_FILES.add(NODE);
        CHAR_FILES.add(WEIGHTS);
    }


    /**
     * Parsed content of the name entry; version 0 marks the old format, and faceDir is null when
     * the direction line is absent or malformed.
     */
    private static class CharMeta {
        private final int version;
        private final float[] faceDir;

        private CharMeta(int version, float[] faceDir) {
            this.version = version;
            this.faceDir = faceDir;
        }
    }

    public static Char loadCharacter(Scene scene, Manifest.Item item, DisplayMetrics dm) {
        String path = item.getFullPath();
        try {
            Map<String, byte[]> content = ZipUtils.readZipContent(path, CHAR_FILES);
            Mesh mesh = loadMeshFromFile(content);

            final boolean smallChars = false;
            CharMeta meta = charMeta(content);
            boolean newFormat = meta.version > 0;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = RigidApp.CHAR_TX_CONFIG;
            opts.inSampleSize = smallChars ? 2 : 1;

            // Texture is checked before any scene work, so a missing or unreadable image returns
            // null without creating anything.
            byte[] txBuf = find(content, TX_SRC);
            if (txBuf == null) {
                Log.e("char", "Char texture not found " + item);
                return null;
            }
            Bitmap orig = BitmapFactory.decodeByteArray(txBuf, 0, txBuf.length, opts);
            if (orig == null) {
                Log.e("char", "Failed to decode char texture " + item);
                return null;
            }

            if (mesh != null) {
                // Pins come from the archive file at path again, not from the already-read content
                // map.
                Pair<List<Integer>, List<Integer>> handles = getDefaultPins(path);
                RectF bounds = Utils.bounds(mesh);
                // Scale makes the mesh's vertical extent span CHAR_HEIGHT_DP dp; e.g. density 2
                // and a bounds height of 720 give 2*360/720 = 1.0, then an item scale of 1.5 makes
                // it 1.5.
                float meshScale = dm.density * CHAR_HEIGHT_DP / Math.abs((bounds.bottom - bounds.top));
                meshScale *= item.mScale;
                if (smallChars) {
                    meshScale /= 1.5;
                }
                return scene.createCharacter(item, mesh, orig,
                        meshScale,  opts.inSampleSize, handles.first, handles.second, newFormat, meta.faceDir);
            } else {
                // Without a mesh the texture's pixel height stands in for the mesh height, e.g.
                // density 3 and a 1080 px tall image give 1.0, and no pins are passed.
                float meshScale = dm.density * CHAR_HEIGHT_DP / orig.getHeight();
                meshScale *= item.mScale;
                if (smallChars) {
                    meshScale /= 1.5;
                }
                return scene.createCharacter(item, null, orig, meshScale,
                        opts.inSampleSize,
                        Collections.<Integer>emptyList(), Collections.<Integer>emptyList(), newFormat, meta.faceDir);
            }
        } catch (IOException e) {
            Log.e("char", "Failed to read char data from item", e);
        }

        return null;
    }

    /**
     * Missing name entry gives version 0 with no direction; a bad first line leaves version 0 and
     * skips the direction, while a bad second line keeps the parsed version with a null direction.
     */
    public static CharMeta charMeta(Map<String, byte[]> files) {
        byte[] data = find(files, NAME);
        if (data == null) {
            return new CharMeta(0, null);
        } else {
            int ver = 0;
            float[] dir = null;
            Scanner scanner = new Scanner(new ByteArrayInputStream(data));
            try {
                // First line holds the version, the optional second one the facing direction
                if (scanner.hasNextLine()) {
                    ver = parseVersion(scanner.nextLine());

                    if (scanner.hasNextLine()) {
                        dir = parseDir(scanner.nextLine());
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.w("char", "Illegal char meta", e);
            }
            return new CharMeta(ver, dir);
        }
    }

    /**
     * Expects "key=integer", e.g. "version=2" gives 2; any line that does not split on '=' into
     * exactly two parts, such as "version=" which split trims to one part, throws
     * IllegalArgumentException.
     */
    private static int parseVersion(String line) throws IllegalArgumentException {
        String[] parts = line.split("=");
        if (parts.length != 2) {
            throw new IllegalArgumentException();
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Expects "key=x y", e.g. "dir=1 0" gives {1.0, 0.0}; values are split on single whitespace
     * characters, so two spaces between them produce three parts and throw.
     */
    private static float[] parseDir(String line) throws IllegalArgumentException {
        String[] parts = line.split("=");
        if (parts.length == 2) {
            String[] values = parts[1].split("\\s");
            if (values.length == 2) {
                try {
                    return new float[]{
                            Float.parseFloat(values[0]),
                            Float.parseFloat(values[1])
                    };
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns null when none of the three mesh entries exist, and throws RuntimeException naming
     * the missing ones when only some exist. Nodes and weights are read first because readMesh
     * needs both to build faces. Afterwards each face gets an order index from a centroid sort.
     */
    public static Mesh loadMeshFromFile(Map<String, byte[]> charContent) throws IOException {
        Mesh mesh;
        byte[] byteEle = find(charContent, ELE);
        byte[] byteNode = find(charContent, NODE);
        byte[] byteWeights = find(charContent, WEIGHTS);

        if (byteEle == null && byteNode == null && byteWeights == null) {
            return null;
        } else if (byteEle == null || byteNode == null || byteWeights == null) {
            throw new RuntimeException("Failed to load some mesh part. Missing files: " +
                    "elements=" + (byteEle == null) + ", " +
                    "nodes=" + (byteNode == null) + ", " +
                    "weights=" + (byteWeights == null));
        }

        InputStream inpEle = new ByteArrayInputStream(byteEle);
        InputStream inpNode = new ByteArrayInputStream(byteNode);
        InputStream inpWeights = new ByteArrayInputStream(byteWeights);
        Map<Integer, Vertex> nodes = MeshReader.readNodes(inpNode);
        Map<Integer, Double> weights = MeshReader.readWeights(inpWeights);
        mesh = MeshReader.readMesh(inpEle, nodes, weights);
        // Sorting a copy leaves mesh.faces in its original sequence; only each shared Face's order
        // field changes.
        final List<Face> facesOrd = new ArrayList<>(mesh.faces);
        // Order faces by centroid: larger y first, then larger x
        Collections.sort(facesOrd, new Comparator<Face>() {
            @Override
            public int compare(Face lhs, Face rhs) {
                // Sums of the three coordinates compare the same way as centroids, since dividing
                // all by 3 keeps their order.
                double lxsX = lhs.vertexes[0].x + lhs.vertexes[1].x + lhs.vertexes[2].x;
                double lxsY = lhs.vertexes[0].y + lhs.vertexes[1].y + lhs.vertexes[2].y;
                double rxsX = rhs.vertexes[0].x + rhs.vertexes[1].x + rhs.vertexes[2].x;
                double rxsY = rhs.vertexes[0].y + rhs.vertexes[1].y + rhs.vertexes[2].y;
                // E.g. y sums of 9 for lhs and 6 for rhs return -1, so lhs sorts first; equal y
                // sums fall back to larger x first, and full ties return 0.
                if (rxsY < lxsY) return -1;
                else if (rxsY > lxsY) return 1;
                else if (rxsX < lxsX) return -1;
                else if (rxsX > lxsX) return 1;
                return 0;
            }
        });
        // Order values run from 0 to faces-1 with no gaps.
        for (int i = 0; i < facesOrd.size(); i++) {
            facesOrd.get(i).order = i;
        }

        return mesh;
    }

    /**
     * Each line of pins.txt is either "index", which goes to first, or "index free", which goes to
     * second; other lines, empty ones too, are skipped, and a non-numeric index throws
     * NumberFormatException.
     */
    private static Pair<List<Integer>, List<Integer>> getDefaultPins(String path) throws IOException {
        Pair<List<Integer>, List<Integer>> handles =
                new Pair<>(new ArrayList<Integer>(), new ArrayList<Integer>());
        // String decoding uses the platform default charset; splitting on "\n" with a per-line
        // trim also strips a trailing "\r".
        ByteArrayOutputStream bytePins = ZipUtils.fetchFileAsByteArray(path, "pins.txt");
        String[] lines = new String(bytePins.toByteArray()).split("\\n");
        for (String line : lines) {
            // Split is on a single space, so "3  free" yields three parts and is skipped.
            String[] split = line.trim().split(" ");
            if (split.length == 1 && !split[0].isEmpty()) {
                handles.first.add(Integer.parseInt(split[0]));
            } else if (split.length == 2 && "free".equals(split[1])) {
                handles.second.add(Integer.parseInt(split[0]));
            }
        }
        return handles;
    }

    /**
     * Returns the value of the first entry whose name matches, so the map's iteration order
     * decides between several matches; null when none match.
     */
    private static byte[] find(Map<String, byte[]> content, String regex) {
        for (Map.Entry<String, byte[]> e : content.entrySet()) {
            if (e.getKey().matches(regex)) {
                return e.getValue();
            }
        }
        return null;
    }

}

package com.lansatro.rigid.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.lansatro.rigid.mesh.Face;
import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Cuts a character texture into one sprite per mesh face and draws the sprites warped onto the
 * deformed mesh.
 */
public final class CharSprites {

    /**
     * How far, in texture pixels, each sprite triangle is pushed out from its centroid, so that
     * adjacent faces overlap slightly and no seam shows between them.
     */
    private static final float SPRITE_EXPAND = 1f;

    /**
     * Twice the triangle area, in square texture pixels, below which a face is treated as
     * degenerate and gets no sprite.
     */
    private static final double MIN_DOUBLE_AREA = 1e-3;

    /**
     * Ascending Face.order, so later faces are drawn over earlier ones. Collections.sort is
     * stable, so faces with equal order keep their mesh order.
     */
    private static final Comparator<Face> BY_ORDER = new Comparator<Face>() {
        @Override
        public int compare(Face lhs, Face rhs) {
            return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
        }
    };

    private CharSprites() { }

    /**
     * Sets each vertex's u,v to its rest position in texture pixels (mesh coordinate divided by
     * sampleSize) and cuts each face's triangle out of the texture into Face.tx. Sprites are
     * copies, so the texture may be recycled afterwards. Faces that are degenerate or lie outside
     * the texture get a null sprite. oldFormat is accepted but currently changes nothing.
     */
    public static void bindSprites(Mesh mesh, Bitmap texture, int sampleSize, boolean oldFormat) {
        // A sampleSize below 1 counts as 1. For example, sampleSize 4 maps mesh coordinate 200 to
        // u = 50.
        float scale = 1f / Math.max(1, sampleSize);
        for (Vertex v : mesh.vertexes) {
            if (v != null) {
                v.u = v.ix * scale;
                v.v = v.iy * scale;
            }
        }

        Bitmap.Config config = texture.getConfig();
        // Sprites need an alpha channel for the pixels outside the triangle.
        if (config == null || config == Bitmap.Config.RGB_565) {
            config = Bitmap.Config.ARGB_8888;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(texture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shaderM = new Matrix();
        Path path = new Path();
        // Scratch objects shared by all faces; cutSprite overwrites them on each call.
        float[] pts = new float[6];

        for (Face f : mesh.faces) {
            f.tx = cutSprite(f, texture, config, paint, shader, shaderM, path, pts);
        }
    }

    /**
     * Returns null when the face has no usable triangle inside the texture.
     */
    private static FaceSprite cutSprite(Face f, Bitmap texture, Bitmap.Config config, Paint paint,
                                        BitmapShader shader, Matrix shaderM, Path path, float[] pts) {
        // Only the first three vertexes are used, so a face with more is cut as its first
        // triangle.
        if (f.vertexes.length < 3) {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            Vertex v = f.vertexes[i];
            if (v == null) {
                return null;
            }
            pts[i * 2] = (float) v.u;
            pts[i * 2 + 1] = (float) v.v;
        }
        // Twice the signed area, so either winding passes. For example, (0,0), (2,0), (0,2) gives
        // 2 * 2 - 0 * 0 = 4. A NaN u or v gives NaN here.
        double doubleArea = (pts[2] - pts[0]) * (pts[5] - pts[1]) - (pts[3] - pts[1]) * (pts[4] - pts[0]);
        if (Double.isNaN(doubleArea) || Math.abs(doubleArea) < MIN_DOUBLE_AREA) {
            return null;
        }

        float cx = (pts[0] + pts[2] + pts[4]) / 3f;
        float cy = (pts[1] + pts[3] + pts[5]) / 3f;
        // Each corner moves SPRITE_EXPAND along the ray from the centroid. A corner 3 pixels right
        // of the centroid ends up 4 pixels right.
        for (int i = 0; i < 3; i++) {
            float dx = pts[i * 2] - cx;
            float dy = pts[i * 2 + 1] - cy;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > 0) {
                pts[i * 2] += dx / len * SPRITE_EXPAND;
                pts[i * 2 + 1] += dy / len * SPRITE_EXPAND;
            }
        }

        float minX = Math.min(pts[0], Math.min(pts[2], pts[4]));
        float maxX = Math.max(pts[0], Math.max(pts[2], pts[4]));
        float minY = Math.min(pts[1], Math.min(pts[3], pts[5]));
        float maxY = Math.max(pts[1], Math.max(pts[3], pts[5]));
        // The box is rounded outward and clipped to the texture. A triangle wholly outside the
        // texture leaves an empty box.
        int left = Math.max(0, (int) Math.floor(minX));
        int top = Math.max(0, (int) Math.floor(minY));
        int right = Math.min(texture.getWidth(), (int) Math.ceil(maxX));
        int bottom = Math.min(texture.getHeight(), (int) Math.ceil(maxY));
        if (right <= left || bottom <= top) {
            return null;
        }

        // The new bitmap starts transparent, and only the path area is painted.
        Bitmap sprite = Bitmap.createBitmap(right - left, bottom - top, config);
        path.rewind();
        path.moveTo(pts[0] - left, pts[1] - top);
        path.lineTo(pts[2] - left, pts[3] - top);
        path.lineTo(pts[4] - left, pts[5] - top);
        path.close();
        // The shader places the texture so that texture pixel (left, top) is at the sprite origin.
        shaderM.setTranslate(-left, -top);
        shader.setLocalMatrix(shaderM);
        // Set again after the change so every Android version picks up the new local matrix.
        paint.setShader(shader);
        new Canvas(sprite).drawPath(path, paint);
        // left and top are the clipped box corner. renderSprites subtracts them from u,v to get
        // coordinates inside the bitmap.
        return new FaceSprite(sprite, left, top);
    }

    /**
     * Maps each vertex's current x,y through m into sx,sy.
     */
    public static void updateSpriteCoordinates(Mesh mesh, Matrix m) {
        // All points go through a single mapPoints call. Null entries map zeros and are never
        // written back.
        List<Vertex> vs = mesh.vertexes;
        int n = vs.size();
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            Vertex v = vs.get(i);
            if (v != null) {
                pts[i * 2] = (float) v.x;
                pts[i * 2 + 1] = (float) v.y;
            }
        }
        m.mapPoints(pts);
        for (int i = 0; i < n; i++) {
            Vertex v = vs.get(i);
            if (v != null) {
                v.sx = pts[i * 2];
                v.sy = pts[i * 2 + 1];
            }
        }
    }

    /**
     * Draws each face's sprite onto target, mapped from its u,v triangle onto its sx,sy triangle,
     * in ascending Face.order. Faces without a sprite are skipped; target is not cleared.
     */
    public static void renderSprites(Mesh mesh, Bitmap target) {
        // Sorting a copy keeps mesh.faces in its own order.
        List<Face> faces = new ArrayList<>(mesh.faces);
        Collections.sort(faces, BY_ORDER);

        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Matrix m = new Matrix();
        float[] src = new float[6];
        float[] dst = new float[6];
        for (Face f : faces) {
            FaceSprite tx = f.tx;
            if (tx == null || tx.bitmap == null || tx.bitmap.isRecycled()) {
                continue;
            }
            for (int i = 0; i < 3; i++) {
                Vertex v = f.vertexes[i];
                // Texture coordinates relative to the sprite's own top-left corner.
                src[i * 2] = (float) v.u - tx.left;
                src[i * 2 + 1] = (float) v.v - tx.top;
                dst[i * 2] = v.sx;
                dst[i * 2 + 1] = v.sy;
            }
            // Returns false when no matrix maps the triangles, for example when the destination
            // collapses to a line. Such a face is skipped for this frame.
            if (!m.setPolyToPoly(src, 0, dst, 0, 3)) {
                continue;
            }
            // The whole bounding-box bitmap is mapped. Its transparent corners are drawn but
            // change nothing.
            canvas.drawBitmap(tx.bitmap, m, paint);
        }
    }
}

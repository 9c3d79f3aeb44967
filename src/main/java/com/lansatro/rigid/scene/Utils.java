/*
 * Provides triangle-mesh geometry helpers and background setup for a Scene. Point-in-triangle
 * tests compare the signs of three edge cross products, and selfIntersection uses them to look for
 * a vertex of one face lying in another face with which it shares no vertex. The background
 * methods decode or create a bitmap, then derive from display metrics a scale at which it covers
 * the screen before passing it to the scene.
 */
package com.lansatro.rigid.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.mesh.Face;
import com.lansatro.rigid.mesh.Mesh;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.util.MathUtils;
import com.lansatro.rigid.view.Background;

import java.io.IOException;
import java.io.InputStream;

public final class Utils {


    /**
     * Checks every ordered pair of faces, O(n²), and returns true on the first vertex found inside
     * a face with which it shares no vertex index.
     */
    public static boolean selfIntersection(Mesh mesh) {
        for (int i = 0; i < mesh.faces.size(); i++) {
            Face f1 = mesh.faces.get(i);
            for (int j = 0; j < mesh.faces.size(); j++) {
                Face f2 = mesh.faces.get(j);
                if (f1.equals(f2)) continue;
                if (commonVertex(f1, f2)) continue;
                if (inside(f1.vertexes[0], f2) ||
                        inside(f1.vertexes[1], f2) ||
                        inside(f1.vertexes[2], f2))
                    return true;
            }
        }
        return false;
    }

    /**
     * Adjacency is decided by the index field, so distinct Vertex objects with equal index count
     * as shared.
     */
    private static boolean commonVertex(Face f1, Face f2) {
        for (Vertex v1 : f1.vertexes) {
            for (Vertex v2 : f2.vertexes) {
                if (v1.index == v2.index) return true;
            }
        }
        return false;
    }


    /**
     * Each value is the cross product of one edge with the vector from that edge's end to v. The
     * point is inside when all three share a sign, which accepts either winding. When one value is
     * zero (v on that edge's line), the other two must agree on being positive, so points on an
     * edge count as inside.
     */
    public static boolean inside(Vertex v, Face f) {
        double p1 = MathUtils.cross(f.vertexes[1].x - f.vertexes[0].x, f.vertexes[1].y - f.vertexes[0].y,
                v.x - f.vertexes[1].x, v.y - f.vertexes[1].y);
        double p2 = MathUtils.cross(f.vertexes[2].x - f.vertexes[1].x, f.vertexes[2].y - f.vertexes[1].y,
                v.x - f.vertexes[2].x, v.y - f.vertexes[2].y);
        double p3 = MathUtils.cross(f.vertexes[0].x - f.vertexes[2].x, f.vertexes[0].y - f.vertexes[2].y,
                v.x - f.vertexes[0].x, v.y - f.vertexes[0].y);
        return p1 > 0 && p2 > 0 && p3 > 0 ||
                p1 < 0 && p2 < 0 && p3 < 0 ||
                p1 == 0 && p2 > 0 == p3 > 0 ||
                p2 == 0 && p1 > 0 == p3 > 0 ||
                p3 == 0 && p1 > 0 == p2 > 0;
    }

    /**
     * Extremes start inverted so the first vertex sets all four sides; an empty mesh returns a
     * rect with left at Float.MAX_VALUE and right at -Float.MAX_VALUE.
     */
    public static RectF bounds(Mesh mesh) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (Vertex v : mesh.vertexes) {
            if (v.x < left) {
                left = (float) v.x;
            }
            if (v.x > right) {
                right = (float) v.x;
            }
            if (v.y < top) {
                top = (float) v.y;
            }
            if (v.y > bottom) {
                bottom = (float) v.y;
            }
        }
        return new RectF(left, top, right, bottom);
    }


    /**
     * Same sign test as the Vertex overload, for a point given as {x, y}.
     */
    public static boolean inside(float[] p, Face f) {
        double p1 = MathUtils.cross(f.vertexes[1].x - f.vertexes[0].x, f.vertexes[1].y - f.vertexes[0].y,
                p[0] - f.vertexes[1].x, p[1] - f.vertexes[1].y);
        double p2 = MathUtils.cross(f.vertexes[2].x - f.vertexes[1].x, f.vertexes[2].y - f.vertexes[1].y,
                p[0] - f.vertexes[2].x, p[1] - f.vertexes[2].y);
        double p3 = MathUtils.cross(f.vertexes[0].x - f.vertexes[2].x, f.vertexes[0].y - f.vertexes[2].y,
                p[0] - f.vertexes[0].x, p[1] - f.vertexes[0].y);
        return p1 > 0 && p2 > 0 && p3 > 0 ||
                p1 < 0 && p2 < 0 && p3 < 0 ||
                p1 == 0 && p2 > 0 == p3 > 0 ||
                p2 == 0 && p1 > 0 == p3 > 0 ||
                p3 == 0 && p1 > 0 == p2 > 0;
    }


    /**
     * Cover scale with a 20% margin, e.g. a 1000x1000 image on 1080x1920 gives xScale 1.296,
     * yScale 2.304 and scale 2.304. Centering then shifts x by -(2304-1080)*0.5 = -612 and y by
     * -(2304-1920)*0.7 = -268.8, placing more of the overflow above than below. The record
     * receives scene.pos only after updatePos has applied the shift.
     */
    public static void setBackground(Scene scene, String name, boolean centerBackground) throws IOException {
        Context ctx = RigidApp.sInstance.getApplicationContext();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream in = ctx.getAssets().open(Background.getEmbeddedBgPath(name));
        Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        int displayWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        int displayHeight = ctx.getResources().getDisplayMetrics().heightPixels;

        float xScale = displayWidth * 1.2f / bm.getWidth();
        float yScale = displayHeight * 1.2f / bm.getHeight();
        float scale = Math.max(xScale, yScale);
        scene.setBackground("default", name, bm, scale);
        if (centerBackground) {
            Matrix upd = new Matrix();
            upd.postTranslate(-(bm.getWidth() * scale - displayWidth) * 0.5f,
                    -(bm.getHeight() * scale - displayHeight) * 0.7f);
            scene.updateViewSize(displayWidth, displayHeight);
            scene.updatePos(upd);
            scene.record.updatePos(scene.pos);
        }
    }

    /**
     * Cover scale without margin: the larger ratio makes the image fill both display dimensions.
     */
    public static void setCustomBackground(Scene scene, String customName) throws IOException {
        String path = Background.getCustomBgPath(customName);
        Bitmap bm = BitmapFactory.decodeFile(path);
        Context ctx = RigidApp.sInstance.getApplicationContext();
        float xScale = ctx.getResources().getDisplayMetrics().widthPixels * 1.0f / bm.getWidth();
        float yScale = ctx.getResources().getDisplayMetrics().heightPixels * 1.0f / bm.getHeight();
        float scale = Math.max(xScale, yScale);
        scene.setCustomBackground(customName, bm, scale);
    }

    public static void setCustomBackground(Scene scene, Bitmap bm, String customName) throws IOException {
        Context ctx = RigidApp.sInstance.getApplicationContext();
        float xScale = ctx.getResources().getDisplayMetrics().widthPixels * 1.0f / bm.getWidth();
        float yScale = ctx.getResources().getDisplayMetrics().heightPixels * 1.0f / bm.getHeight();
        float scale = Math.max(xScale, yScale);
        scene.setCustomBackground(customName, bm, scale);
    }

    /**
     * Bitmap matches the display size, and scale is the larger pixel dimension itself rather than
     * a ratio, e.g. 1080x1920 gives 1920.
     */
    public static void setSolidBackground(Scene scene, int color) {
        Context ctx = RigidApp.sInstance.getApplicationContext();
        float xScale = ctx.getResources().getDisplayMetrics().widthPixels;
        float yScale = ctx.getResources().getDisplayMetrics().heightPixels;
        float scale = Math.max(xScale, yScale);
        Bitmap bm = Bitmap.createBitmap((int) xScale,
                (int) yScale,
                Bitmap.Config.RGB_565);
        bm.eraseColor(color);
        scene.setCustomBackground("solid", bm, scale);
    }

}

/*
 * Holds a bitmap and the matrix that maps it onto a view, starting from the initial scale. Changes
 * to the matrix are first applied to a copy and kept only when the mapped bitmap still covers
 * viewSize on every side. The static helpers build file paths for thumbnails and full images,
 * either from the custom folder or from the bundled "backgrounds" assets.
 */
package com.lansatro.rigid.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lansatro.rigid.RigidApp;

import java.io.File;

public class Background {
	public static final String BIG_THUMB_PREFIX = "thumb_big_";
	public static final String THUMB_PREFIX = "thumb_";
	public static final String CUSTOM_BG = "@";
    /**
     * Bounded in left edge
     */
    public static final int LEFT = 0b0010;
    /**
     * Bounded in right edge
     */
    public static final int RIGHT = 0b0100;
    /**
     * Bounded in top edge
     */
    public static final int TOP = 0b0001;
    /**
     * Bounded in bottom edge
     */
    public static final int BOTTOM = 0b1000;
    /**
     * Bounds not crossed
     */
    public static final int NO = 0b0000;
	public static final float DEFAULT_SCALE = 1f;
    public final Bitmap bmp;
    /**
     * Bitmap bounds in its own pixels, mapped through a candidate matrix to test coverage.
     */
    private final RectF size;

    //for rendering
    public Matrix viewTrans;
    /**
     * While null, no edge flag is ever set, so every update is accepted.
     */
    public Rect viewSize;

	public final String pack;
	public final String name;
	public final Matrix initScale;

	public Background(String pack, String name, Bitmap bmp, Matrix scale) {
		this.pack = pack;
		this.name = name;
		this.bmp = bmp;
		this.initScale = scale;
		this.size = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());

		reset();
    }

	public void reset() {
		viewTrans = new Matrix(initScale);
	}

	/**
	 * Accepts the update only if the result leaves no gap; on refusal viewTrans stays as it was.
	 */
	public boolean updateView(Matrix upd) {
        Matrix test = new Matrix(viewTrans);
        test.postConcat(upd);
        int boundAfter = boundIn(test);
        if (boundAfter == Background.NO) {
            viewTrans = test;
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Applies val after the initial scale rather than after the current view matrix.
	 */
	public void setView(Matrix val) {
		reset();
		viewTrans.postConcat(val);
    }

	/**
	 * A flag is set when that bitmap edge sits inside or on the view's edge. For example, a 100 px
	 * bitmap scaled by 2 spans 0 to 200, and in a view spanning 0 to 100 it gets LEFT, because 0
	 * >= 0.
	 */
	private int boundIn(Matrix trans) {
        RectF tmp = new RectF();
        trans.mapRect(tmp, this.size);
        Rect bkgRect = new Rect();
        tmp.roundOut(bkgRect);

        int res = Background.NO;
		if (viewSize != null) {
            if (bkgRect.left >= viewSize.left) {
                res |= Background.LEFT;
            }
            if (bkgRect.right <= viewSize.right) {
                res |= Background.RIGHT;
            }
            if (bkgRect.top >= viewSize.top) {
                res |= Background.TOP;
            }
            if (bkgRect.bottom <= viewSize.bottom) {
                res |= Background.BOTTOM;
            }
        }

        return res;
    }

    public int boundAfter(Matrix upd) {
        Matrix test = new Matrix(viewTrans);
        test.postConcat(upd);
        return boundIn(test);
    }

	public boolean isCustom() {
		return CUSTOM_BG.equals(pack);
	}

	@SuppressWarnings("ConstantConditions")
    public Background thriftyClone() {
		return new Background(pack, name, bmp, initScale);
    }

	/**
	 * Strips the custom marker and colon, so "@:sky" maps to thumb_sky.png in the custom folder.
	 */
	public static String getCustomThumbPath(String key) {
		return RigidApp.CUSTOM_BGS + "/"
				+ THUMB_PREFIX
				+ key.replace(CUSTOM_BG + ":", "") + ".png";
	}

	public static String getEmbeddedThumbPath(String key) {
		return "backgrounds/" + BIG_THUMB_PREFIX + key + ".png";
	}

	public static String getCustomBgPath(String key) {
		return RigidApp.CUSTOM_BGS + "/" + key + ".png";
	}

	public static String getEmbeddedBgPath(String key) {
		return "backgrounds" + File.separator + key + ".png";
	}

}

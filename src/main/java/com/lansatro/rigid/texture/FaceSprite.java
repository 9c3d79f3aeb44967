package com.lansatro.rigid.texture;

import android.graphics.Bitmap;

/**
 * The part of a character texture covered by one face: a copy of the triangle's bounding box, with
 * the pixels outside the triangle transparent.
 */
public class FaceSprite {
    public final Bitmap bitmap;

    /**
     * Position of the bitmap's top-left corner in the texture, in texture pixels.
     */
    public final float left;
    /**
     * Same as left, for y.
     */
    public final float top;

    public FaceSprite(Bitmap bitmap, float left, float top) {
        this.bitmap = bitmap;
        this.left = left;
        this.top = top;
    }
}

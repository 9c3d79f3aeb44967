package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

/**
 * Holder for a cut-out bitmap and the margins cut off its source.
 */
public class BitmapCropper {

    /**
     * All fields are public and mutable; toString lists the four margins but not the bitmap.
     */
    public static class Crop {
        public Bitmap mBm;
        public int mCropTop;
        public int mCropBottom;
        public int mCropLeft;
        public int mCropRight;

        @Override
        public String toString() {
            return "Crop{top=" + mCropTop + ", bottom=" + mCropBottom + ", left=" + mCropLeft
                    + ", right=" + mCropRight + "}";
        }
    }
}

package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

/**
 * {@link com.lansatro.rigid.util.BitmapUtils} with one editor helper.
 */
public class BitmapUtils extends com.lansatro.rigid.util.BitmapUtils {

    /**
     * A mutable copy of bm in the same pixel format (ARGB_8888 when bm has none); bm itself is
     * left as it is. Null if the copy cannot be made.
     */
    public static Bitmap convertToMutable(Bitmap bm) {
        // getConfig() returns null for formats without a public config, and copy needs one, so
        // ARGB_8888 is the fallback.
        Bitmap.Config config = bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.ARGB_8888;
        return bm.copy(config, true);
    }
}

package com.lansatro.rigid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static bitmap helpers.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    protected BitmapUtils() {
    }

    /**
     * Decodes the image at uri, downsampled by a power of two so that it fits maxWidth x
     * maxHeight (no downsampling when either is 0 or less).
     *
     * @param flag accepted for the callers' signature; it changes nothing here
     * @return the bitmap, or null if the image cannot be read or decoded, or memory runs out
     */
    public static Bitmap getSafeOptimizedBitmap(Context ctx, Uri uri, int maxWidth, int maxHeight,
            boolean flag) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass reads only the size; with inJustDecodeBounds the decoder returns no
            // bitmap, so the result is ignored.
            decode(ctx, uri, bounds);
            // The size stays 0 or less when the decoder does not recognise the data as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.e(TAG, "Not a decodable image: " + uri);
                return null;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
            // The stream is opened again for this pass, because decode closed the first one.
            return decode(ctx, uri, opts);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode " + uri, e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding " + uri, e);
        }
        return null;
    }

    private static Bitmap decode(Context ctx, Uri uri, BitmapFactory.Options opts)
            throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The smallest power of two that brings width x height within maxWidth x maxHeight (sizes
     * rounded up, as a decoder may do).
     */
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        if (maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        // Sizes are rounded up. For example, 4000x3000 into 1024x1024 tries 2 (2000x1500), then 4
        // (1000x750), and returns 4.
        while ((width + sample - 1) / sample > maxWidth
                || (height + sample - 1) / sample > maxHeight) {
            sample *= 2;
        }
        return sample;
    }
}

/*
 * Copies bytes between streams, from bundled Android assets to files, and from files into strings.
 * copyLarge is the single read/write loop; copy, toByteArray and copyFromAssets all pass through
 * it, copyAssetDir calls copyFromAssets once per listed asset entry, and closeQuietly is the
 * shared cleanup used in finally blocks.
 */
package com.lansatro.rigid.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static stream and asset helpers; none of these methods close the streams they are handed,
 * closing is left to the caller. copyFromAssets closes the streams it opens.
 */
public class IOUtils {
    /**
     * With clean false, an output file that already exists is left untouched, so repeated calls
     * only fill in entries missing from outPath. With clean true, the directory is first passed to
     * FileUtils.deleteDirectory, so every entry is written again. A null listing copies nothing.
     */
    public static void copyAssetDir(AssetManager assetManager, String assetDir, File outPath, boolean clean)
            throws IOException {
        if (clean) {
            FileUtils.deleteDirectory(outPath);
        }
        outPath.mkdirs();

        String[] files = assetManager.list(assetDir);
        if (files != null) {
            for (String file : files) {
                File out = new File(outPath, file);
                if(!out.exists()) {
                    copyFromAssets(assetManager, assetDir + "/" + file, out);
                }
            }
        }
    }

    /**
     * Accepts null and swallows only IOException; runtime exceptions thrown by close still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * The default buffer size to use for
     * {@link #copyLarge(InputStream, OutputStream)}
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 32;


    /**
     * The whole stream is still copied when the total passes Integer.MAX_VALUE; only the returned
     * count becomes -1 instead of a wrapped int.
     */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(final InputStream input, final OutputStream output)
            throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        // Each pass writes exactly the n bytes just read, so a 70,000-byte input takes reads of
        // 32768, 32768 and 4464 and returns 70000.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long copyFromAssets(AssetManager assetManager, String assetName, File where) throws IOException {
        // Opened before the try, so a failed open leaves nothing to close. If the FileOutputStream
        // constructor fails, the finally block still closes the input, and closeQuietly skips the
        // null output.
        InputStream inputStream = assetManager.open(assetName);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(where);
            return IOUtils.copyLarge(inputStream, outputStream);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IOUtils.copy(input, output);
        return output.toByteArray();
    }


    /**
     * Get file content as string.
     * @param filename File name.
     * @return File content as string, empty string if the file is missing or a directory,
     *         null if reading failed.
     */
    public static String getFileAsString(String filename) {
        String asString = "";
        File file = new File(filename);
        if (file.exists() && !file.isDirectory()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                byte[] data = IOUtils.toByteArray(fin);
                // Decodes the bytes with the platform default charset.
                asString = new String(data);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                asString = null;
            } finally {
                IOUtils.closeQuietly(fin);
            }
        }
        return asString;
    }
}

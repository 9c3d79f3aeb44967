package com.lansatro.rigid.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file and directory helpers.
 */
public class FileUtils {

    /**
     * Characters that common file systems do not allow in a file name.
     */
    private static final String RESERVED_CHARS = "/\\:*?\"<>|";

    protected FileUtils() {
    }

    /**
     * Deletes dir and everything in it. Does nothing when dir does not exist.
     *
     * @throws IOException if something could not be deleted
     */
    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            // Contents first, because File.delete only removes an empty directory.
            cleanDirectory(dir);
        }
        if (!dir.delete()) {
            throw new IOException("Unable to delete " + dir);
        }
    }

    /**
     * Deletes everything in dir and keeps dir itself.
     *
     * @throws IllegalArgumentException if dir does not exist or is not a directory
     * @throws IOException if something could not be deleted
     */
    public static void cleanDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            throw new IllegalArgumentException(dir + " does not exist");
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not a directory");
        }
        File[] children = dir.listFiles();
        // listFiles gives null on an I/O error.
        if (children == null) {
            throw new IOException("Unable to list " + dir);
        }

        // Every child is tried; the first failure is reported at the end.
        IOException failure = null;
        for (File child : children) {
            try {
                if (child.isDirectory()) {
                    // A failing subfolder adds one exception, and the loop goes on with the next
                    // sibling.
                    deleteDirectory(child);
                } else if (!child.delete() && child.exists()) {
                    throw new IOException("Unable to delete " + child);
                }
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Copies the file at src to dst. See {@link #copyFile(File, File, boolean)}.
     */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        copyFile(new File(src), new File(dst), overwrite);
    }

    /**
     * Copies the file src to dst, creating dst's parent directories if needed.
     *
     * @param overwrite whether an existing dst may be replaced; when false and dst exists, an
     *                  IOException is thrown and dst is left as it is
     * @throws IOException if src is not a readable file, dst exists
     *                     and overwrite is false, or copying fails
     */
    public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
        if (!src.isFile()) {
            throw new IOException("Source is not a file: " + src);
        }
        if (dst.exists()) {
            if (!overwrite) {
                throw new IOException("Destination exists: " + dst);
            }
        }
        // Made absolute first, so a bare relative name such as "out.bin" still has a parent to
        // check; parent is null only for a root.
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent);
        }

        InputStream in = new FileInputStream(src);
        try {
            // Opening dst truncates an existing file, so the overwrite check must come before
            // this.
            OutputStream out = new FileOutputStream(dst);
            try {
                IOUtils.copyLarge(in, out);
            } finally {
                // Closed with close rather than quietly, so a write error on close reaches the
                // caller.
                out.close();
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Whether c may be used in a file name: control characters, whitespace (the export's ffmpeg
     * command is split on spaces) and /\:*?"<>| may not.
     */
    public static boolean fileNameChar(char c) {
        // For example, '_' and 'é' pass, while ' ', '\t', '\n' and ':' fail.
        return !Character.isISOControl(c) && !Character.isWhitespace(c) && RESERVED_CHARS.indexOf(c) < 0;
    }
}

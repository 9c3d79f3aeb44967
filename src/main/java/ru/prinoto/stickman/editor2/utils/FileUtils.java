package ru.prinoto.stickman.editor2.utils;

import java.io.File;

/**
 * {@link com.lansatro.rigid.util.FileUtils} with one editor helper.
 */
public class FileUtils extends com.lansatro.rigid.util.FileUtils {

    /**
     * Whether a file or directory exists at path; false for a null path.
     */
    public static boolean exists(String path) {
        // Short-circuit keeps a null path away from the File constructor, which throws on null.
        return path != null && new File(path).exists();
    }
}

/*
 * Writes a bitmap as a PNG to a fixed file at the root of external storage, replacing any earlier
 * copy. I/O failures are printed and swallowed, and the finally block passes the stream, which may
 * still be null, to closeQuietly.
 */
package ru.prinoto.stickman.editor2.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.editor2.skeleton.IOUtils;

public class EnvUtils {
    public static void dumpPic(Bitmap bm) {
        FileOutputStream out = null;

        File file = new File(Environment.getExternalStorageDirectory(), "~pic2.png");
        // The result of delete is ignored, so a missing file is fine and createNewFile then starts
        // fresh.
        file.delete();

        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out); // bm is the bitmap object
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}

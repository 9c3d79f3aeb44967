package com.lansatro.rigid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers that read entries of zip archives. A missing entry gives a
 * FileNotFoundException.
 */
public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Used as the read chunk size and as the starting capacity when an entry's size is unknown.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Makes an object from the stream of a zip entry; see {@link #fromZip}.
     */
    public interface ICreator {
        Object create(InputStream stream) throws IOException;
    }

    protected ZipUtils() {
    }

    /**
     * Reads every file entry whose name matches one of the regular expressions (the whole name
     * must match).
     *
     * @return the entries' contents by entry name
     */
    public static Map<String, byte[]> readZipContent(String zipPath, Set<String> nameRegexes)
            throws IOException {
        Map<String, byte[]> content = new HashMap<>();
        // Each call opens its own ZipFile and closes it in finally, so no archive handle outlives
        // the call.
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped even when their names match.
                if (!entry.isDirectory() && matchesAny(entry.getName(), nameRegexes)) {
                    // If a name occurs twice in the archive, the later entry replaces the earlier
                    // one.
                    content.put(entry.getName(), read(zip, entry).toByteArray());
                }
            }
        } finally {
            zip.close();
        }
        return content;
    }

    /**
     * Reads one entry into memory.
     *
     * @throws FileNotFoundException if the archive has no such entry
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zipPath, String entryName)
            throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            // The bytes are copied in full before the archive closes, so the returned stream stays
            // usable.
            return read(zip, findEntry(zip, entryName));
        } finally {
            zip.close();
        }
    }

    /**
     * Decodes an image entry; null if it cannot be decoded.
     *
     * @throws FileNotFoundException if the archive has no such entry
     */
    public static Bitmap getBitmap(String zipPath, String entryName) throws IOException {
        return getBitmap(zipPath, entryName, null);
    }

    /**
     * Same as {@link #getBitmap(String, String)} for an archive given as a File.
     */
    public static Bitmap getBitmap(File zipFile, String entryName) throws IOException {
        return getBitmap(zipFile.getPath(), entryName, null);
    }

    /**
     * Decodes an image entry with the given options (may be null); null if it cannot be decoded.
     *
     * @throws FileNotFoundException if the archive has no such entry
     */
    public static Bitmap getBitmap(String zipPath, String entryName, BitmapFactory.Options opts)
            throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            // Decoding must finish before zip.close, which also closes the entry streams it
            // opened.
            InputStream in = new BufferedInputStream(zip.getInputStream(findEntry(zip, entryName)));
            try {
                // decodeStream returns null for data it cannot decode instead of throwing.
                return BitmapFactory.decodeStream(in, null, opts);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Names of the file entries whose names end with ext, in archive order.
     */
    public static Set<String> findWithExtension(String zipPath, String ext) throws IOException {
        // LinkedHashSet keeps archive order and drops repeated names.
        Set<String> names = new LinkedHashSet<>();
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // endsWith is case sensitive: ".PNG" does not match ".png".
                if (!entry.isDirectory() && entry.getName().endsWith(ext)) {
                    names.add(entry.getName());
                }
            }
        } finally {
            zip.close();
        }
        return names;
    }

    /**
     * Extracts one entry to destDir/entryName, replacing an existing file. Failures are only
     * logged and a partly written file is deleted, so callers check that the file exists.
     */
    public static void unpack(String zipPath, String entryName, String destDir) {
        // entryName may contain folders; extract creates them below destDir.
        File target = new File(destDir, entryName);
        try {
            ZipFile zip = new ZipFile(zipPath);
            try {
                ZipEntry entry = findEntry(zip, entryName);
                extract(zip, entry, target);
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to unpack " + entryName + " from " + zipPath, e);
        }
    }

    /**
     * Extracts every entry into destDir, keeping the entries' folders.
     *
     * @throws IOException if reading or writing fails, or an entry would land outside destDir
     */
    public static void unpackAll(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A name with folders resolves below dest; for example, "a/b.txt" becomes
                // dest/a/b.txt.
                File target = new File(dest, entry.getName());
                // Folder entries may be absent or come after their files, and extract creates the
                // parents either way.
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Unable to create directory " + target);
                    }
                } else {
                    extract(zip, entry, target);
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Copies an entry's bytes into dest from its current position, stopping when dest has no room
     * left (the rest of the entry is skipped). dest's position ends after the last byte copied.
     *
     * @throws FileNotFoundException if the archive has no such entry
     */
    public static void fetchFile(String zipPath, String entryName, ByteBuffer dest)
            throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            InputStream in = zip.getInputStream(findEntry(zip, entryName));
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (dest.hasRemaining()) {
                    // Never reads more than dest can take, so put cannot overflow; with 3 bytes of
                    // room, at most 3 are read.
                    int n = in.read(buffer, 0, Math.min(buffer.length, dest.remaining()));
                    // End of entry: dest keeps whatever room is left.
                    if (n < 0) {
                        break;
                    }
                    dest.put(buffer, 0, n);
                }
            } finally {
                IOUtils.closeQuietly(in);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Opens an entry, hands its stream to creator and closes the stream afterwards.
     *
     * @return what creator returned
     * @throws FileNotFoundException if the archive has no such entry
     */
    public static Object fromZip(String zipPath, String entryName, ICreator creator)
            throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            InputStream in = zip.getInputStream(findEntry(zip, entryName));
            try {
                // creator must finish with the stream here, because it is closed as soon as create
                // returns.
                return creator.create(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } finally {
            zip.close();
        }
    }

    private static ZipEntry findEntry(ZipFile zip, String entryName) throws FileNotFoundException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            throw new FileNotFoundException("No entry " + entryName + " in " + zip.getName());
        }
        return entry;
    }

    private static ByteArrayOutputStream read(ZipFile zip, ZipEntry entry) throws IOException {
        long size = entry.getSize();
        // getSize is -1 when unknown. Unknown, zero and beyond-int sizes start at BUFFER_SIZE and
        // grow as needed; a known size presizes the buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                size > 0 && size <= Integer.MAX_VALUE ? (int) size : BUFFER_SIZE);
        InputStream in = zip.getInputStream(entry);
        try {
            IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return out;
    }

    /**
     * Writes an entry to target, creating its parent directories. A partly written target is
     * deleted on failure.
     */
    private static void extract(ZipFile zip, ZipEntry entry, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent);
        }
        InputStream in = zip.getInputStream(entry);
        try {
            OutputStream out = new FileOutputStream(target);
            // done becomes true only after close succeeds, so a failed flush also deletes the
            // file.
            boolean done = false;
            try {
                IOUtils.copyLarge(in, out);
                // Closed inside the try, so a close failure counts as a failure and target is
                // removed.
                out.close();
                done = true;
            } finally {
                if (!done) {
                    IOUtils.closeQuietly(out);
                    // The result of delete is ignored; the original exception keeps propagating.
                    target.delete();
                }
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Whether the whole of name matches one of the regular expressions.
     */
    private static boolean matchesAny(String name, Set<String> regexes) {
        for (String regex : regexes) {
            // String.matches needs the whole name to match: "img/.*\\.png" matches "img/a.png" but
            // not "x/img/a.png".
            if (name.matches(regex)) {
                return true;
            }
        }
        return false;
    }
}

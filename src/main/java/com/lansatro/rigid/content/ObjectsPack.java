/*
 * Locates item archives and pack configuration for Manifest. Archives are read from
 * CUSTOM_ITEMS_DIR, from a per-pack subfolder or, for the "@" pack, from its top level, while each
 * pack's manifest.xml comes from the app assets. It also copies pack folders out of assets and
 * writes new user items into the custom directory. A new item is either a re-zipped copy of an
 * existing item with a replaced source image or a copied archive under a timestamp name. New
 * archives reach Manifest only after its updateCustoms rescans the directory.
 */
package com.lansatro.rigid.content;

import android.graphics.Bitmap;
import android.util.Log;

import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.util.FileUtils;
import com.lansatro.rigid.util.IOUtils;
import com.lansatro.rigid.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ObjectsPack {
    public static enum ASSET {
        PACK, ITEMS, BGS, THUMB, MANIFEST, META
    };

    public static final String TAG = "packs";

    /**
     * Fixed list of pack names that Manifest.loadAll iterates; each name serves both as an asset
     * folder name and as a subfolder of CUSTOM_ITEMS_DIR.
     */
    public static String[] getAvailablePacks () {
        return new String[] {
          "russkie",
          "mg",
          "~"
        };
    }

    public static class SubPack {
        public String mSubName;
        public String mHostPack;
        public String mImgFile;
    }

    /**
     * Host pack names and subpack keys here match Manifest pack names and subpack keys;
     * "characters" appears under two host packs.
     */
    public static SubPack[] getAvailableSubPacks () {
        SubPack animals = new SubPack();
        animals.mHostPack = "mg";
        animals.mSubName = "animals";
        animals.mImgFile = "animals.png";

        SubPack people = new SubPack();
        people.mHostPack = "mg";
        people.mSubName = "characters";
        people.mImgFile = "people.png";

        SubPack rus = new SubPack();
        rus.mHostPack = "russkie";
        rus.mSubName = "characters";
        rus.mImgFile = "poster.png";

        return new SubPack[] {animals, people, rus};
    }

    /**
     * Copies the asset folder packName to CUSTOM_ITEMS_DIR/packName, where getItemsNames later
     * looks; failures are only logged.
     */
    public static void moveFromAssets (String packName) {
        try {
            File pack = new File(RigidApp.CUSTOM_ITEMS_DIR, packName);
            IOUtils.copyAssetDir(RigidApp.sInstance.getAssets(), packName, pack, false);
        } catch (Exception e) {
            Log.e(TAG, "Can't extract pack files from assets " + packName, e);
        }
    }

    /**
     * Returns false both when no manifest.xml is listed and when listing the asset folder fails.
     */
    public static boolean hasXmlConfig (String packName) {
        try {
            String[] files = RigidApp.sInstance.getAssets().list(packName);
            if (files != null) {
                for (String fileName : files) {
                    if ("manifest.xml".equals(fileName)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Xml config search failed " + packName, e);
        }

        return false;
    }

    public static InputStream openXmlConfig (String packName) throws IOException {
        return RigidApp.sInstance.getAssets().open(packName + "/manifest.xml");
    }

    /**
     * A missing or unreadable folder makes list return null, giving an empty result; e.g.
     * "cat.zip" becomes "cat", while "a.zip.bak" is filtered out.
     */
    public static List<String> getItemsNames(String packName) {
        List<String> list = new LinkedList<>();

        File packDir;

        if (Manifest.CUSTOM_PACK_SUBST.equals(packName)) {
            packDir = new File (RigidApp.CUSTOM_ITEMS_DIR);
        } else {
            packDir = new File (RigidApp.CUSTOM_ITEMS_DIR, packName);
        }

        String[] items = packDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith (".zip");
            }
        });

        if (items != null) {
            for (String item : items) {
                list.add(item.replaceAll("\\.zip$", ""));
            }
        }

        return list;
    }

    /**
     * Copies the item's archive into a new custom template item with the given source image.
     */
    public static Manifest.Item copyWithCustomSrc (String fullname, Bitmap src) throws IOException {
        // The source item must be known to the Manifest catalog; the new item's "template" plus
        // timestamp name makes updateCustoms later flag it as templated.
        Manifest.Item item = Manifest.getInstance().findItemByFullName(fullname);
        String path = item.getFullPath();
        Manifest.Item copyItem = new Manifest.Item(Manifest.Item.TYPE.CUSTOM, Manifest.CUSTOM_PACK_SUBST,
                "template" + System.currentTimeMillis(), item.mHumanName);

        File tempDir = new File(RigidApp.CUSTOM_ITEMS_DIR, ".temp");
        // The .temp folder is cleared first so that files from an earlier copy don't end up in
        // this archive.
        FileUtils.deleteDirectory(tempDir);
        tempDir.mkdirs();

        ZipUtils.unpackAll(path, tempDir.getAbsolutePath());

        File target = new File(tempDir, "src.png");
        target.delete();
        OutputStream os = new FileOutputStream(target);

        src.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();

        target = new File(tempDir, "thumb.png");
        target.delete();
        os = new FileOutputStream(target);
        float ratio = (float) src.getWidth() / src.getHeight();
        // The thumbnail is 300 px high with the width kept in proportion, e.g. a 600×400 source
        // gives 450×300.
        Bitmap thumb = Bitmap.createScaledBitmap(src, (int) (300.0f * ratio), 300, true);
        thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();

        // Swaps the .name marker: the one named after the source full name is removed and an empty
        // one named after the new system name is created.
        File nameFile = new File(tempDir, fullname + ".name");
        nameFile.delete();
        nameFile = new File(tempDir, copyItem.mSystemName + ".name");
        nameFile.createNewFile();

        // Writes CUSTOM_ITEMS_DIR/<new name>.zip with one entry per top-level file in .temp, each
        // entry named by its file name.
        File arch = new File(copyItem.getFullPath());
        arch.delete();
        arch.createNewFile();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(arch));
        ZipEntry ze;

        for (File f: tempDir.listFiles()) {
            ze = new ZipEntry(f.getName());
            zos.putNextEntry(ze);
            FileInputStream in = new FileInputStream(f);
            try {
                IOUtils.copy(in, zos);
            } finally {
                in.close();
            }
            zos.closeEntry();
        }

        zos.close();

        // The returned item is not added to Manifest; it shows up there after updateCustoms.
        return copyItem;
    }


    public static String saveStaticItem(String path) {
        // Timestamp name. The returned full name, e.g. "@:1234", has the "pack:system" form Item
        // builds, so the item can be found once updateCustoms has rescanned. Null is returned if
        // the copy fails.
        String name = "" + System.currentTimeMillis();
        File itemFile = new File(RigidApp.CUSTOM_ITEMS_DIR, name + ".zip");

        String fullname = null;

        try {
            itemFile.createNewFile();
            FileUtils.copyFile(path, itemFile.getAbsolutePath(), true);

            fullname = Manifest.CUSTOM_PACK_SUBST + ":" + name;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fullname;
    }
}

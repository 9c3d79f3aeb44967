/*
 * Sets up process-wide state once, when the application object is created. It records the
 * instance, picks a storage root, creates the named subdirectories whose absolute paths other code
 * reads from the static fields, and reads two boolean settings. It then copies the bundled packs
 * and the tutorial assets out of the APK. It also holds a single Scene in a static slot: putScene
 * stores it and getScene reads it back for as long as the process lives.
 */
package com.lansatro.rigid;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.util.IOUtils;
import com.lansatro.rigid.util.ScrProps;

import java.io.File;
import java.io.IOException;

/**
 * The application: app-wide context, directories and settings read once at start-up.
 */
public class RigidApp extends Application {
    /**
     * Set first in onCreate, so it is null only before the application object has been created.
     */
    public static RigidApp sInstance;

    public static final boolean AMAZON = false;
    public static final String HOMEPAGE_URL = "https://play.google.com/store/apps/details?id=com.lansatro.director";
    /**
     * Keeps alpha: character textures and sprite buffers are transparent around the shapes.
     */
    public static final Bitmap.Config CHAR_TX_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Absolute paths filled in by onCreate and null until it has run; a failed mkdirs still leaves
     * the path set.
     */
    public static String APP_DIR;
    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_BGS;
    public static String SAVED_DIR;
    public static String UTIL_DIR;
    public static String VIDEO_UTIL;
    public static String MUSIC;
    public static String TUTORIAL_DIR;

    /**
     * Read once from the default shared preferences in onCreate and false when unset; later
     * changes to those preferences are not picked up here.
     */
    public static boolean sLowQuality;
    public static boolean sBkgLockDefault;

    /**
     * Not persisted: after a process restart it is null, so any reader must handle null.
     */
    private static Scene sScene;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // External app storage can be unavailable and return null, so internal storage is the
        // fallback; every directory below then lives under whichever root was chosen.
        File root = getExternalFilesDir(null);
        if (root == null) {
            root = getFilesDir();
        }
        APP_DIR = root.getAbsolutePath();
        CUSTOM_ITEMS_DIR = makeDir(root, "items");
        CUSTOM_BGS = makeDir(root, "backgrounds");
        SAVED_DIR = makeDir(root, "saved");
        UTIL_DIR = makeDir(root, "util");
        VIDEO_UTIL = makeDir(root, "video");
        MUSIC = makeDir(root, "music");
        TUTORIAL_DIR = makeDir(root, "tutorial");

        ScrProps.initialize(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sLowQuality = prefs.getBoolean("slow_device", false);
        sBkgLockDefault = prefs.getBoolean("bkg_locked_by_default", false);

        // The catalogue lists only the items copied from the packs in assets.
        for (String pack : ObjectsPack.getAvailablePacks()) {
            ObjectsPack.moveFromAssets(pack);
        }
        // The help video and its subtitles are played from TUTORIAL_DIR.
        try {
            IOUtils.copyAssetDir(getAssets(), "tutorial", new File(TUTORIAL_DIR), false);
        } catch (IOException e) {
            // A failed copy is only logged, so start-up goes on without the tutorial files.
            e.printStackTrace();
        }
    }

    /**
     * The mkdirs result is ignored: the path is returned whether or not the directory exists, and
     * an existing directory is left as it is.
     */
    private static String makeDir(File root, String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static Typeface getTypeface(boolean header) {
        return header ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /**
     * Hands a scene to the preview screen.
     */
    public static void putScene(Scene scene) {
        // Only one scene is held, so a second put replaces the first, and passing null clears the
        // slot.
        sScene = scene;
    }

    public static Scene getScene() {
        return sScene;
    }
}

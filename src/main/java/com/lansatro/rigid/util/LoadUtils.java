/*
 * Restores a saved scene archive into a live Scene, either directly through loadScene or off the
 * UI thread through loadSceneAsync. LoadTask runs loadScene in doInBackground and records any
 * thrown exception instead of propagating it. Then, on the UI thread, it dismisses the optional
 * progress dialog and reports through LoadCallback. loadScene works in a fixed order: it unpacks
 * embedded custom items and refreshes the Manifest, rebuilds the scene from record.json, sets the
 * background, loads audio, and finally copies the save's file and display names onto the scene.
 */
package com.lansatro.rigid.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.lansatro.director.R;
import com.lansatro.rigid.BackgroundChooserFragment;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class LoadUtils {

    /**
     * Fields are assigned before execute so they are in place when onPreExecute and doInBackground
     * read them. A new task is built per call because an AsyncTask instance can be executed only
     * once.
     */
    public static void loadSceneAsync(String filename, Scene scene, Context ctx,
                                   LoadCallback callback, boolean showProgress) {
        LoadTask loadTask = new LoadTask();
        loadTask.mScene = scene;
        loadTask.mCtx = ctx;
        loadTask.mCallback = callback;
        loadTask.mShowProgress = showProgress;
        loadTask.execute(filename);
    }

    public interface LoadCallback {
        public void onSuccess();
        public void onFailure();
    }

    private static class LoadTask extends AsyncTask<String, Void, Void> {

        Scene mScene;
        Context mCtx;
        LoadCallback mCallback;
        boolean mShowProgress;
        private ProgressDialog progressDialog;
        /**
         * Written on the background thread and read in onPostExecute; a non-null value selects
         * onFailure. Only Exception subclasses are caught, so an Error is not recorded here.
         */
        private Exception failure;

        @Override
        protected Void doInBackground(String... params) {
            String filename = params[0];
            try {
                loadScene(filename, mScene, mCtx);
            } catch (Exception e) {
                Log.e("save", "Failed to load saved scene.", e);
                failure = e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (mShowProgress) {
                progressDialog = new ProgressDialog(mCtx);
                progressDialog.setMessage(mCtx.getString(R.string.load_message));
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void ignore) {
            // mShowProgress is the same flag that decided whether onPreExecute created the dialog.
            if (mShowProgress) {
                progressDialog.dismiss();
            }
            if (failure == null) {
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFailure();
                }
            }
            super.onPostExecute(ignore);
        }
    }

    public static void loadScene(String filename, final Scene scene, Context ctx) throws Exception {

        // load all custom artifacts
        Set<String> customs = ZipUtils.findWithExtension(filename, ".zip");
        for (String custom : customs) {
            ZipUtils.unpack(filename, custom, RigidApp.CUSTOM_ITEMS_DIR);
        }

        // update info on artifacts
        Manifest.getInstance().updateCustoms();

        // The creator clears the scene to the PAUSED state and then lets SaveUtils.loadRecord
        // refill it from the entry's stream. Its null return value is discarded here, and the
        // background step below reads mBgName only after this has run.
        ZipUtils.fromZip(filename, "record.json", new ZipUtils.ICreator() {
            @Override
            public Object create(InputStream stream) throws IOException {
                // nullify everything
                scene.clear(RecordState.State.PAUSED);
                // and fill it with loaded data
                SaveUtils.loadRecord(scene, stream, ctx);
                return null;
            }
        });

        // check if background is embedded or custom
        if(BackgroundChooserFragment.getEmbeddedBgs().contains(scene.mBgName)) {
            // embedded
            Utils.setBackground(scene, scene.mBgName, false);
        } else {
            // custom

            // read image itself as bitmap
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888. The
            // custom image is looked up as mBgName plus .png, so a background named sky is read
            // from sky.png.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = ZipUtils.getBitmap(filename, scene.mBgName + ".png", opt);
            // load the background
            Utils.setCustomBackground(scene, bitmap, scene.mBgName);
        }


        // load audio
        Set<String> wavs = ZipUtils.findWithExtension(filename, ".wav");

        // A recorded voice takes precedence over any music. An archive holding voice.wav and
        // song.ogg loads only the voice, while one holding song.mp3 and song.ogg loads song.ogg.
        if (wavs.contains("voice.wav")) {
            AudioManager.loadRecordedVoiceIntoScene(filename, "voice.wav", scene);

            Log.d("loadUtils", "loaded voice, buf cap: " + scene.mAudioData.mRecBuf.capacity());
        } else {
            Set<String> mp3s = ZipUtils.findWithExtension(filename, ".mp3");
            Set<String> oggs = ZipUtils.findWithExtension(filename, ".ogg");

            // prefer ogg, then mp3, then wav
            if (oggs.size() != 0) {
                // When several files share an extension, whichever one the set's iterator returns
                // first is used.
                String extractedSong = oggs.iterator().next();
                AudioManager.loadMusicFromArchiveIntoScene(filename, extractedSong, scene);
            } else if (mp3s.size() != 0) {
                String extractedSong = mp3s.iterator().next();
                AudioManager.loadMusicFromArchiveIntoScene(filename, extractedSong, scene);
            } else if (wavs.size() != 0) {
                // Reached only when voice.wav is absent, so this is some other .wav in the
                // archive.
                String extractedSong = wavs.iterator().next();
                AudioManager.loadMusicFromArchiveIntoScene(filename, extractedSong, scene);
            } else {
                // silent scene
                scene.mAudioData.setModeNoAudio();
            }
        }



        SaveUtils.SaveMeta meta = SaveUtils.getSaveMeta(filename);
        // Only the base name is kept, so saves/a.zip is stored as a.zip; the display name comes
        // from the save metadata.
        scene.filename = new File(filename).getName();
        scene.name = meta.name;
    }
}

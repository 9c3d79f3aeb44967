/*
 * Creates a custom item straight from an intent, opens it in the editor, and finishes on every
 * path. With EXTRA_STATIC, the file at that path is copied into the custom items folder as a zip
 * named by the current time. Otherwise, the image at EXTRA_SRC is decoded and ObjectsPack builds a
 * copy of item "mg:man2" that uses it. In both cases Manifest reloads the custom items before
 * EditActivity starts with the new item as "demo_item".
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Create item instantly.
 */
public class CharMaker extends Activity {

    public static String EXTRA_SRC = "src";
    public static String EXTRA_STATIC = "static";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_STATIC)) {
            String path = intent.getStringExtra(EXTRA_STATIC);

            // A millisecond timestamp gives the name; for example, N gives the file "N.zip" and
            // the demo item "@:N".
            String name = "" + System.currentTimeMillis();

            File itemFile = new File(RigidApp.CUSTOM_ITEMS_DIR, name + ".zip");
            try {
                // If creating or copying the file fails, the error is told and the activity closes.
                itemFile.createNewFile();
                FileUtils.copyFile(path, itemFile.getAbsolutePath(), true);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Custom items are reloaded before the editor starts, so the new "@:" item can be
            // found by its name.
            Manifest.getInstance().updateCustoms();
            Intent i = new Intent(this, EditActivity.class);
            i.putExtra("demo_item", "@:" + name);
            startActivity(i);
            finish();

        } else {
            String srcPath = intent.getStringExtra(EXTRA_SRC);

            String itemFullName = "mg:man2";

            Bitmap bm = BitmapFactory.decodeFile(srcPath, null);

            try {
                Manifest.Item customItem = ObjectsPack.copyWithCustomSrc(itemFullName, bm);
                // Fills the item chooser's thumbnail cache for the new item.
                ItemChooserFragment.sMemoryCache.get(customItem);

                Manifest.getInstance().updateCustoms();
                Intent i = new Intent(this, EditActivity.class);
                i.putExtra("demo_item", customItem.getFullName());
                // The editor opens the new item on the "paper" background.
                i.putExtra("bg_name", "paper");
                startActivity(i);
                finish();
            } catch (IOException e1) {
                e1.printStackTrace();
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }
}

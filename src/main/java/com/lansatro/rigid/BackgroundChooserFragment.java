/*
 * Shows a grid of background thumbnails to choose from: a leading "add" entry, then the user's own
 * backgrounds newest first, then the backgrounds bundled in assets. Thumbnails come from one
 * static cache shared by all instances, and preload() can fill that cache early. A local broadcast
 * on "bgs" makes the grid redraw. A tap selects an entry by its position, the add entry opens a
 * create dialog, and a long tap on an own background opens a delete/redraw dialog. Results from
 * the gallery, crop and paint activities come back in onActivityResult, which reloads the list and
 * selects position 1. The host reads the choice through getSelected().
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.cropper.bg.BgCropActivity;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.AsyncLruCache;
import com.lansatro.rigid.util.FileUtils;
import com.lansatro.rigid.util.IOUtils;
import com.lansatro.rigid.view.Background;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BackgroundChooserFragment extends Fragment {

    public static final String TAG = "BackgroundChooserFragment";
    /**
     * Request code for the paint activity, used both when drawing a new background and when
     * redrawing an existing one.
     */
    public static final int REQUEST_DRAW_BG = 198;

    /**
     * Local broadcast action that triggers a grid redraw; the receiver listens only between
     * onResume and onPause.
     */
    public static final String ACTION_ITEM_BROADCAST = "bgs";

    /**
     * Sentinel name that update() always puts at position 0. It maps to the plus_bg image and
     * opens the create dialog instead of being selected.
     */
    public static final String CUSTOM_SUBST = "~pick";

    /**
     * Sets saturation to 0.6 and is applied to every thumbnail except the selected one.
     */
    private static ColorFilter sPaleColorFilter;

    static {
        ColorMatrix paleMatrix = new ColorMatrix();
        paleMatrix.setSaturation(0.6f);

        sPaleColorFilter = new ColorMatrixColorFilter(paleMatrix);
    }

    /**
     * Static cache keyed by background name. createValue tells the source apart by the key form:
     * "~pick" for the add entry, an "@:" prefix for a custom file, and a plain name for an
     * embedded asset.
     */
    private static AsyncLruCache<String, Bitmap> sMemoryCache = new AsyncLruCache<String, Bitmap>(Integer.MAX_VALUE, "bgs") {

        private Context mCtx = RigidApp.sInstance;
        // One transparent THUMB_SIZE square is shared as the stub and as the fallback when a
        // custom or embedded thumbnail can't be decoded.
        private Bitmap mStubBitmap = Bitmap.createBitmap(BgCropActivity.THUMB_SIZE, BgCropActivity.THUMB_SIZE, Bitmap.Config.ARGB_8888);

        {
            mStubBitmap.eraseColor(Color.TRANSPARENT);
        }

        @Override
        public Bitmap createValue(String bgName) {
            Bitmap bm = null;

            if (CUSTOM_SUBST.equals(bgName)) {
                bm = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.plus_bg);
            } else if (bgName.startsWith("@:")) {
                // A custom entry's thumbnail is read from a file. A missing or undecodable file
                // gives the stub.
                bm = BitmapFactory.decodeFile(Background.getCustomThumbPath(bgName));
                // failed to read file
                if (bm == null) {
                    bm = mStubBitmap;
                }
            }else {
                // An embedded thumbnail is opened from assets. An exception or a failed decode
                // both give the stub, and the stream is closed in every case.
                InputStream in = null;
                try {
                    in = mCtx.getAssets().open(Background.getEmbeddedThumbPath(bgName));
                    bm = BitmapFactory.decodeStream(in);
                    if (bm == null) {
                        bm = mStubBitmap;
                    }
                } catch (Exception e) {
                    Log.e("bckg", "Failed to get background thumbnail.", e);
                    bm = mStubBitmap;
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            return bm;
        }

        @Override
        public Bitmap createStub(String id) {
            // The cache hands out this same shared transparent bitmap as the placeholder for any
            // key.
            return mStubBitmap;
        }

    };

    private GridView mGrid;
    /**
     * Position in the adapter list of the selected entry. It starts at 1, the first entry after
     * the add entry, and getSelected treats -1 as no selection.
     */
    private int mSelectedItem = 1;

    private BackgroundsAdapter mAdapter;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before the view exists so onViewCreated can attach it; its
        // constructor already loads the list.
        mAdapter = new BackgroundsAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bg_chooser, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregistration in onPause, so broadcasts reach the adapter only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter(ACTION_ITEM_BROADCAST));

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView intro = (TextView) view.findViewById(R.id.init_header);
        intro.setTypeface(RigidApp.getTypeface(true));

        mGrid = (GridView) view.findViewById(R.id.bg_grid);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {

                // On a long tap, the add entry acts like a plain tap. Any other entry is selected
                // first and then passed to showBgEditMethod, which does nothing for embedded
                // backgrounds.
                final String bg = (String) parent.getAdapter().getItem(position);

                if (CUSTOM_SUBST.equals(bg)) {
                    showBgCreateMethod();
                } else {
                    mSelectedItem = position;
                    mAdapter.notifyDataSetChanged();

                    showBgEditMethod(bg);
                }
                return true;
            }
        });

        mGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                final String bg = (String) parent.getAdapter().getItem(position);

                if (CUSTOM_SUBST.equals(bg)) {
                    showBgCreateMethod();
                } else {
                    mSelectedItem = position;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Holds the ordered list of names; mSelectedItem and getSelected both index into it.
     */
    private class BackgroundsAdapter extends BaseAdapter {

        private List<String> mBgs = new LinkedList<String>();

        public BackgroundsAdapter() {
            update();
        }

        /**
         * Rebuilds the list from disk and assets on each call, in this order: add entry, custom
         * backgrounds newest first, then embedded ones. For example, two custom and three embedded
         * backgrounds give six entries, and position 1 is the newest custom background.
         */
        public void update() {
            mBgs.clear();
            mBgs.add(CUSTOM_SUBST);

            mBgs.addAll(getCustomBgs());
            mBgs.addAll(getEmbeddedBgs());

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBgs.size();
        }

        @Override
        public String getItem(int position) {
            return mBgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView thumb;
            // A recycled ImageView is reused. Every visual property below is set again on each
            // call, so a recycled view never keeps the look of the previous selection.
            if (convertView == null) {
                thumb = new ImageView(getActivity());
            } else {
                thumb = (ImageView) convertView;
            }
            thumb.setPadding(5, 5, 5, 5);
            thumb.setBackgroundColor(position == mSelectedItem ? Color.YELLOW : Color.TRANSPARENT);
            thumb.setAdjustViewBounds(true);

            // The selected entry shows at full colour on a yellow frame; the null filter also
            // clears a pale filter left on a recycled view.
            thumb.setColorFilter(position == mSelectedItem ? null : sPaleColorFilter);

            Bitmap bm = sMemoryCache.get(getItem(position));
            thumb.setImageBitmap(bm);
            return thumb;
        }

    }

    /**
     * Takes an "@:" name and deletes both the full image and its thumbnail. The results of
     * delete() are ignored, so missing files raise no error. The caller reloads the adapter
     * afterwards.
     */
    private void deleteBg(String bg) {
        String clean = bg.replace("@:", "");
        String path = Background.getCustomBgPath(clean);

        File file = new File(path);
        file.delete();

        path = Background.getCustomThumbPath(clean);
        file = new File(path);
        file.delete();
    }

    private void showBgEditMethod(final String bg) {
        // Only custom backgrounds, marked by "@:", can be deleted or redrawn; embedded ones get no
        // dialog.
        if (!bg.startsWith("@:")) {
            return;
        }

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.custom_bg_edit_method, null);
        final Button del = (Button) root.findViewById(R.id.method_bg_del);

        b.setView(root);

        final AlertDialog dialog = b.create();

        del.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteBg(bg);
                mAdapter.update();
                dialog.dismiss();
            }
        });

        final Button draw = (Button) root.findViewById(R.id.method_bg_draw);
        draw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The editor is given a fresh copy in UTIL_DIR rather than the stored file; any
                // old temp file is removed first.
                File dst = new File(RigidApp.UTIL_DIR, "~temp.jpg");
                dst.delete();

                String clean = bg.replace("@:", "");
                File src = new File(Background.getCustomBgPath(clean));

                // If the source is missing or the copy fails, nothing is launched and the dialog
                // stays open.
                if (!src.exists()) {
                    Log.e(TAG, "bg file not found " + bg);
                    return;
                }

                try {
                    FileUtils.copyFile(src, dst, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                Intent i = new Intent();
                // Starts the paint activity by class name within this package. The extras ask it
                // to draw a background saved into CUSTOM_BGS, starting from the temp copy, and its
                // result returns as REQUEST_DRAW_BG.
                i.setClassName(getActivity().getPackageName(), "ru.prinoto.stickman.editor2.raster.FingerPaint");
                i.putExtra("draw_bg", true);
                i.putExtra("save_dir", RigidApp.CUSTOM_BGS);
                i.putExtra("edit_bg", dst.getAbsolutePath());
                startActivityForResult(i, REQUEST_DRAW_BG);
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Offers two ways to add a background: pick an image from the gallery and then crop it, or
     * draw one.
     */
    private void showBgCreateMethod() {
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.custom_bg_create_method, null);
        final Button pick = (Button) root.findViewById(R.id.method_bg_pick);
        b.setView(root);

        final AlertDialog dialog = b.create();

        pick.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The selection moves to the new background only when the crop returns (CROPBG_REQUEST).
                launchGallery();
                dialog.dismiss();
            }
        });

        final Button draw = (Button) root.findViewById(R.id.method_bg_draw);
        draw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same launch as the redraw path but without the "edit_bg" extra.
                Intent i = new Intent();
                i.setClassName(getActivity().getPackageName(), "ru.prinoto.stickman.editor2.raster.FingerPaint");
                i.putExtra("draw_bg", true);
                i.putExtra("save_dir", RigidApp.CUSTOM_BGS);
                startActivityForResult(i, REQUEST_DRAW_BG);
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    private void launchGallery() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // The picked image's result comes back under PICKIMG_REQUEST and is forwarded to the crop
        // screen.
        startActivityForResult(i, EditActivity.PICKIMG_REQUEST);
    }

    /**
     * Returns the name at the selected position, such as "paper" or an "@:" name; it returns null
     * only when mSelectedItem is -1.
     */
    public String getSelected() {
        return mSelectedItem == -1 ? null : mAdapter.getItem(mSelectedItem);
    }

    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        // A cancelled or failed result leaves the list and the selection unchanged.
        if (Activity.RESULT_OK != result) {
            return;
        }
        // Gallery flow: PICKIMG_REQUEST is the image pick, whose URI goes to BgCropActivity as
        // CROPBG_REQUEST. When the crop returns, the list is reloaded and position 1, the newest
        // custom background, is selected.
        switch (reqCode) {
            case REQUEST_DRAW_BG:
                // After drawing, position 1 is selected; once update() runs, that position holds
                // the most recently modified custom background.
                mSelectedItem = 1;
                mAdapter.update();
                break;
            case EditActivity.PICKIMG_REQUEST:
                Intent i = new Intent(getActivity(), BgCropActivity.class);
                i.setData(data.getData());
                startActivityForResult(i, EditActivity.CROPBG_REQUEST);
                break;
            case EditActivity.CROPBG_REQUEST:
                // returned from BgCropActivity
                mAdapter.update();
                Analytics.event("content", "launch_bg_crop", "");
                mSelectedItem = 1;
                break;
        }
    }

    /**
     * Lists custom backgrounds as "@:" plus the file name without ".png", newest first, leaving
     * out thumbnail files. If the directory can't be listed, list() returns null and the result is
     * an empty list.
     */
    private static List<String> getCustomBgs() {
        List<String> bgs = new LinkedList<String>();
        String[] files = (new File(RigidApp.CUSTOM_BGS)).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return !name.startsWith("thumb_") && name.endsWith(".png");
            }
        });

        if (files != null) {

            Arrays.sort(files, new Comparator<String>() {
                @Override
                public int compare(String sfile1, String sfile2) {
                    File file1 = new File(RigidApp.CUSTOM_BGS, sfile1);
                    File file2 = new File(RigidApp.CUSTOM_BGS, sfile2);

                    // Sorts by last-modified time, newest first. For example, file1 at 1000 ms and
                    // file2 at 2000 ms give signum(1000) = 1, so file1 sorts after file2. Taking
                    // signum keeps a large long difference from wrapping when cast to int.
                    return (int) Math.signum((file2.lastModified() - file1.lastModified()));
                }
            });

            for (String bg : files) {
                bgs.add("@:" + bg.replaceAll(".png", ""));
            }
        }

        return bgs;
    }

    /**
     * Reads names from the assets "backgrounds" folder, skipping names that start with "~" or
     * "thumb_" and any non-png file. The extension is cut off by length, so "paper.png" becomes
     * "paper". On an exception it returns the names gathered so far.
     */
    public static List<String> getEmbeddedBgs() {
        List<String> list = new LinkedList<String>();
        try {
            String[] files = RigidApp.sInstance.getResources().getAssets().list("backgrounds");
            for (String file : files) {
                if (file.startsWith("~") || file.startsWith("thumb_") || !file.endsWith(".png")) {
                    continue;
                }
                file = file.substring(0, file.length() - ".png".length());
                list.add(file);
            }
        } catch (Exception e) {
            Log.e("bckg", "Failed to list available backgrounds.", e);
        }
        return list;
    }

    /**
     * Fills the cache for every custom and embedded background; the add entry is left to load on
     * first display. It is static, so it can run before any fragment exists.
     */
    public static void preload() {

        List<String> bgs = new LinkedList<String>();
        bgs.addAll(getCustomBgs());
        bgs.addAll(getEmbeddedBgs());

        for (final String bg : bgs) {
            sMemoryCache.get(bg);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Puts one fixed entry into outState before the superclass saves it, so the saved bundle
        // is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

}

/*
 * Lets the user pick a file by walking the folders of external storage in a grid, starting at its
 * root. open is the only step that moves between folders: it records mCurrent, shows the folder's
 * path in the title and hands the listing to FilesAdapter, which filters and sorts it. Tapping a
 * folder opens it, while tapping a file ends the activity with RESULT_OK and the file's path and
 * name. onBackPressed reads mCurrent to climb one level, and at mRoot, or at a folder with no
 * parent, it ends with RESULT_CANCELED instead. onCreate must set mTitle and mAdapter before the
 * first open, which uses both.
 */
package com.lansatro.rigid.util.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses external storage from its root and returns the tapped file as the String extras "path"
 * (absolute path) and "name" (file name). Back goes up a folder, and from the root cancels.
 */
public class ExFilePickerActivity extends Activity {
    private static final String TAG = "lansatro.ExFilePicker";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";

    /**
     * Starting folder; pressing Back here cancels instead of climbing further.
     */
    private File mRoot;
    /**
     * Folder being shown; only open sets it, and onBackPressed reads it to find the folder above.
     */
    private File mCurrent;
    private TextView mTitle;
    private FilesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efp__main_activity);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTypeface(RigidApp.getTypeface(false));

        GridView grid = (GridView) findViewById(R.id.gridview);
        // The empty folder text sits next to the grid and shows in its place.
        View empty = getLayoutInflater().inflate(R.layout.efp__empty, (ViewGroup) grid.getParent(), false);
        ((TextView) empty.findViewById(R.id.text_empty_folder)).setText(R.string.folder_empty);
        ((ViewGroup) grid.getParent()).addView(empty);
        grid.setEmptyView(empty);

        mAdapter = new FilesAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the adapter's sorted list, so this is the file shown in the
                // tapped cell.
                File f = mAdapter.getItem(position);
                if (f.isDirectory()) {
                    open(f);
                } else {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_PATH, f.getAbsolutePath());
                    result.putExtra(EXTRA_NAME, f.getName());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        // Comes after mTitle and mAdapter are set, because open uses both.
        mRoot = Environment.getExternalStorageDirectory();
        open(mRoot);
    }

    private void open(File dir) {
        mCurrent = dir;
        mTitle.setText(dir.getAbsolutePath());
        // dir.listFiles() gives null for a folder that cannot be read; setFiles treats that as no
        // entries, so the grid falls back to the empty view.
        mAdapter.setFiles(dir.listFiles());
    }

    @Override
    public void onBackPressed() {
        File parent = mCurrent.getParentFile();
        // Comparing with mRoot stops the climb at the starting folder, and a null parent covers a
        // root that has nothing above it. Example: from mRoot/Music, Back opens mRoot; a second
        // Back cancels.
        if (mCurrent.equals(mRoot) || parent == null) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            open(parent);
        }
    }

    private class FilesAdapter extends BaseAdapter {
        private List<File> mFiles = new ArrayList<File>();

        /**
         * Folders first, then files, each by name ignoring case; hidden ones are left out. A
         * folder that cannot be listed shows as empty.
         */
        void setFiles(File[] files) {
            mFiles.clear();
            if (files != null) {
                for (File f : files) {
                    if (!f.isHidden()) {
                        mFiles.add(f);
                    }
                }
            }
            // Example: [b.txt, Alpha/, a.mp3, zeta/] sorts to Alpha/, zeta/, a.mp3, b.txt.
            Collections.sort(mFiles, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            // Makes the grid redraw, and when the list has zero entries the grid shows its empty
            // view.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public File getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are reassigned every time a folder is opened.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled cell is reused when the grid supplies one; every field is set again
            // below, so nothing from an earlier file stays in it.
            if (view == null) {
                view = LayoutInflater.from(ExFilePickerActivity.this).inflate(R.layout.efp__grid_item, parent, false);
            }
            File f = getItem(position);
            ((ImageView) view.findViewById(R.id.thumbnail)).setImageResource(
                    f.isDirectory() ? R.drawable.folder : R.drawable.mus_file);
            TextView name = (TextView) view.findViewById(R.id.filename);
            name.setTypeface(RigidApp.getTypeface(false));
            name.setText(f.getName());
            return view;
        }
    }
}

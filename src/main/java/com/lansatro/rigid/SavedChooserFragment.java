/*
 * Lists the scene saves in SAVED_DIR as a grid of thumbnails with name, length and modification
 * time, and lets the user open, rename or delete each one. SavesAdapter rereads the directory on
 * each refresh: when the view is created, after a rename or delete, and whenever the local save
 * broadcast arrives. A tap starts EditActivity with the save's file name; a long tap opens a
 * three-entry dialog whose indices map to open, rename and delete. Renaming goes through SaveUtils
 * into a new random file name, so a renamed save then sorts by its new file's modification time.
 */
package com.lansatro.rigid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.util.FileUtils;
import com.lansatro.rigid.util.SaveUtils;
import com.lansatro.rigid.util.UIUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The saved scenes list in the landing screen's side drawer. A tap opens the scene in the editor,
 * a long tap offers open, rename and delete.
 */
public class SavedChooserFragment extends Fragment {
    private static final String TAG = "lansatro.SavedChooser";

    private GridView mGrid;
    private TextView mNoSaves;
    /**
     * Created in onCreate, before the receiver is registered and before any view exists, so a
     * broadcast can call update even while no grid is attached.
     */
    private SavesAdapter mAdapter;

    /**
     * The editor saves while the landing screen is behind it, so the receiver lives from onCreate
     * to onDestroy.
     */
    private BroadcastReceiver mSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read; the whole list is rebuilt from disk.
            mAdapter.update();
        }
    };

    /**
     * One list entry: the zip on disk plus the name, thumbnail and length read from it once per
     * update.
     */
    private static class Save {
        File file;
        SaveUtils.SaveMeta meta;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SavesAdapter();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSavedReceiver,
                new IntentFilter(LandingActivity.ACTION_ON_SAVED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager is a per-process singleton, so unregistering through it here
        // matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSavedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mNoSaves = (TextView) view.findViewById(R.id.no_saves);
        mNoSaves.setTypeface(RigidApp.getTypeface(false));

        mGrid = (GridView) view.findViewById(R.id.saved_grid);
        // The no-saves text shows whenever the adapter is empty, which also covers a SAVED_DIR
        // that cannot be listed.
        mGrid.setEmptyView(mNoSaves);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                open(mAdapter.getItem(position));
            }
        });
        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                showActions(mAdapter.getItem(position));
                return true;
            }
        });
        // First fill of the list, so items appear without waiting for a broadcast.
        mAdapter.update();
    }

    private void open(Save save) {
        // The editor reads the bare file name and prefixes it with SAVED_DIR itself.
        Intent i = new Intent(getActivity(), EditActivity.class);
        i.putExtra(EditActivity.EXTRA_SAVE_FILE, save.file.getName());
        startActivity(i);
    }

    private void showActions(final Save save) {
        // The order of these labels fixes the indices handled below: 0 opens, 1 renames, 2
        // deletes.
        String[] actions = { getString(R.string.open), getString(R.string.rename),
                getString(R.string.delete) };
        new AlertDialog.Builder(getActivity())
                .setTitle(save.meta.name)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                open(save);
                                break;
                            case 1:
                                showRename(save);
                                break;
                            case 2:
                                showDelete(save);
                                break;
                        }
                    }
                }).show();
    }

    private void showRename(final Save save) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine();
        nameEdit.setText(save.meta.name);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_scene_title)
                .setView(nameEdit)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leading and trailing spaces are trimmed before validation, so a name
                        // made only of spaces ends up empty and is rejected.
                        rename(save, nameEdit.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The name is the first line of the save's meta file, so it must be one non-empty line; the
     * same characters as in file names are allowed, and spaces too (it is not a file name).
     */
    private void rename(Save save, String name) {
        // Every character is checked and the &= keeps valid false once any check fails. A plain
        // space passes as a SPACE_SEPARATOR, while a tab does not, because its character type is
        // CONTROL.
        boolean valid = name.length() > 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            valid &= Character.getType(c) == Character.SPACE_SEPARATOR || FileUtils.fileNameChar(c);
        }
        if (!valid) {
            UIUtils.toast(getActivity(), getString(R.string.ill_filename));
            return;
        }
        // renameSave writes a new zip and removes the old one, so the save gets a fresh file name.
        File newFile = new File(RigidApp.SAVED_DIR, UUID.randomUUID() + ".zip");
        try {
            SaveUtils.renameSave(save.file, save.meta, newFile, name);
        } catch (IOException e) {
            Log.e(TAG, "Failed to rename " + save.file, e);
            // Whichever of the two files is intact stays listed.
            if (save.file.exists()) {
                // When the old zip still exists the rename counts as not done and a partly written
                // new zip is removed; when the old zip is gone, the new one is kept.
                newFile.delete();
            }
            UIUtils.toast(getActivity(), getString(R.string.rename_failed));
        }
        // Runs after success and failure alike, so the grid shows what is on disk after the
        // attempt.
        mAdapter.update();
    }

    private void showDelete(final Save save) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setMessage(save.meta.name)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is deleted directly; a false return, for a file already gone or
                        // one that cannot be removed, shows the failure toast, and the list is
                        // reread either way.
                        boolean deleted = save.file.delete();
                        UIUtils.toast(getActivity(),
                                getString(deleted ? R.string.deleted : R.string.delete_failed));
                        mAdapter.update();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static String formatLength(long millis) {
        // Integer division drops the milliseconds and minutes are not capped at 59: 125900 ms
        // gives 125 s and prints 2:05, and 3725000 ms prints 62:05.
        long secs = millis / 1000;
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    private class SavesAdapter extends BaseAdapter {
        /**
         * Holds only saves whose metadata was read; positions index this list and change on every
         * update.
         */
        private List<Save> mSaves = new ArrayList<Save>();

        /**
         * Rereads SAVED_DIR, newest first. Saves whose metadata cannot be read are left out.
         */
        void update() {
            // Cleared first, so a listing failure leaves an empty list rather than stale entries.
            mSaves.clear();
            File[] files = new File(RigidApp.SAVED_DIR).listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Only regular files ending in .zip count; subdirectories and other files in
                    // SAVED_DIR are ignored.
                    return f.isFile() && f.getName().endsWith(".zip");
                }
            });
            // listFiles returns null when the directory is missing or cannot be read, and the list
            // then stays empty.
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Comparing b to a sorts newest first: files last modified at 2000 ms and
                        // 1000 ms come out as 2000 then 1000. The object sort is stable, so ties
                        // keep the order listFiles gave.
                        return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
                    }
                });
                for (File f : files) {
                    // Catching every Exception, not only IOException, keeps one bad zip from
                    // aborting the update for the rest.
                    try {
                        Save save = new Save();
                        save.file = f;
                        save.meta = SaveUtils.getSaveMeta(f.getAbsolutePath());
                        mSaves.add(save);
                    } catch (Exception e) {
                        Log.w(TAG, "Skipping unreadable save " + f, e);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSaves.size();
        }

        @Override
        public Save getItem(int position) {
            return mSaves.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay the same across updates.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused as it is, and each of its fields is set again below so
            // nothing from the previous item remains.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scene_elem, parent, false);
            }
            Save save = getItem(position);

            ((ImageView) view.findViewById(R.id.save_thumb)).setImageBitmap(save.meta.thumb);

            TextView label = (TextView) view.findViewById(R.id.saved_label);
            label.setTypeface(RigidApp.getTypeface(false));
            label.setText(save.meta.name);

            TextView length = (TextView) view.findViewById(R.id.TextView01);
            length.setTypeface(RigidApp.getTypeface(false));
            length.setText(formatLength(save.meta.length));

            TextView modified = (TextView) view.findViewById(R.id.modified);
            modified.setTypeface(RigidApp.getTypeface(false));
            Date date = new Date(save.file.lastModified());
            // Date and time follow the device locale and its 12- or 24-hour setting, both taken
            // through the activity context.
            modified.setText(DateFormat.getDateFormat(getActivity()).format(date) + " "
                    + DateFormat.getTimeFormat(getActivity()).format(date));
            return view;
        }
    }
}

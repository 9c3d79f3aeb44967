/*
 * Shows a list of music choices and remembers which one is picked, exposing it through
 * getSelected. The list holds a microphone entry only when the device has a mic, a "no music"
 * entry, a labelled separator, built-in melodies and a ":pick" entry. Tapping ":pick" starts a
 * file picker, and a returned file is appended to the list and selected. Selection is stored as a
 * list index, and the adapter's getView highlights that index. Entry names act as keys:
 * colon-prefixed names for built-ins, a file path for picked songs.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.EnvUtils;
import com.lansatro.rigid.util.filepicker.ExFilePickerActivity;

import java.util.LinkedList;
import java.util.List;

public class SongChooserFragment extends Fragment {

    /**
     * Request code sent with the file-picker intent and matched again in onActivityResult.
     */
    private static final int PICK_MUSIC_REQUEST = 413652;
    
    private ListView mListView;
    private MusicAdapter mAdapter;
    private View mRoot;
    /**
     * Starts at 0, so the first entry is preselected: ":mic" when a microphone exists, else ":no".
     */
    private int mSelectedIndex = 0;
    
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle bndl) {
        mRoot = inf.inflate(R.layout.music_selector, null);
        return mRoot;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ((TextView)view.findViewById(R.id.init_header)).setTypeface(RigidApp.getTypeface(true));
        
        mAdapter = new MusicAdapter();
        
        // The order of these add calls sets the list positions, and mSelectedIndex refers to those
        // positions.
        if (EnvUtils.hasMic()) {
            mAdapter.add(":mic", R.drawable.music_mic, getString(R.string.music_mic));
        }

        mAdapter.add(":no", R.drawable.music_mic, getString(R.string.music_no));
        
        mAdapter.addSeparator(getString(R.string.separator_melodies));

        mAdapter.add(":excited", R.drawable.music_excited, getString(R.string.music_excited));
        mAdapter.add(":happy", R.drawable.music_happy, getString(R.string.music_happy));
        mAdapter.add(":mcdonald", R.drawable.music_excited, getString(R.string.music_old_mcd));
        mAdapter.add(":pick", R.drawable.music_pick, getString(R.string.music_pick));
        
        mListView = (ListView) mRoot.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                MusicIcon icon = (MusicIcon) parent.getItemAtPosition(position);
                // The ":pick" entry is never selected itself; it only launches the picker, and the
                // selection changes when the result comes back.
                if (icon.mName.equals(":pick")) {
                    Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
                    startActivityForResult(intent, PICK_MUSIC_REQUEST);
                } else if (!icon.mName.equals(":separator")) {
                    // Separators are skipped, so a separator position never becomes the selection;
                    // notifyDataSetChanged redraws the rows so the highlight moves.
                    mSelectedIndex = position;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        
    }
    
    /**
     * Returns the name key of the selected entry, for example ":no", ":happy" or the path of a
     * picked file; an index of -1 yields null.
     */
    public String getSelected() {
        String selected;
        if (mSelectedIndex == -1) {
            selected = null;
        } else {
            selected = mAdapter.getItem(mSelectedIndex).mName;
        }
        return selected;
    }

    /**
     * Holds the entries in insertion order in a list, with each position serving as both the row
     * index and its item id.
     */
    private class MusicAdapter extends BaseAdapter {
        List<MusicIcon> mIcons = new LinkedList<MusicIcon>();
        
        void add(String name, int resId, String humanName) {
            MusicIcon el = new MusicIcon();
            el.mName = name;
            el.mRes = resId;
            el.mHumanName = humanName;
            mIcons.add(el);
        }
        
        public void addSeparator(String string) {
            MusicIcon el = new MusicIcon();
            el.mName = ":separator";
            // A resource id of -1 marks separators, which have no icon.
            el.mRes = -1;
            el.mHumanName = " - "+string+" - ";
            mIcons.add(el);
            
        }

        @Override
        public int getCount() {
            return mIcons.size();
        }

        @Override
        public MusicIcon getItem(int position) {
            return mIcons.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup vg) {
            
            
            MusicIcon curr = getItem(pos);
            LinearLayout frame;
            // A recycled row is reused instead of inflating a new one; all styling below is
            // reapplied because the row may have shown another entry.
            if (view == null) {
                frame = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.music_elem, null);
            }else {
                frame = (LinearLayout)view;
            }
            
            TextView tv = (TextView)frame.findViewById(R.id.music_name);
            tv.setTypeface(RigidApp.getTypeface(false));
            tv.setText(curr.mHumanName);

            // Recycled rows are restyled on every branch, the background too, so a recycled row
            // that was selected keeps no highlight.
            if (curr.mName.equals(":separator")) {
                frame.setPadding(0, 0, 0, 0);
                tv.setTextColor(Color.parseColor("#44ffffff"));
                tv.setBackgroundColor(Color.TRANSPARENT);
            } else {
                frame.setPadding(8, 8, 8, 8);
                tv.setTextColor(Color.WHITE);
                // Only the row whose position equals mSelectedIndex gets the green background; the
                // others are cleared.
                tv.setBackgroundColor(pos == mSelectedIndex ? Color.parseColor("#99c93c") : Color.TRANSPARENT);
            }

            return frame;
    
        }
        
        
    }
    
    
    
    /**
     * One list entry: a key name, the text shown to the user, and an icon resource id.
     */
    private class MusicIcon {
        String mName;
        String mHumanName;
        int mRes;
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_MUSIC_REQUEST && resultCode == Activity.RESULT_OK) {
            // The picker returns the file's full path and its display name as string extras.
            String path = data.getStringExtra("path");
            String name = data.getStringExtra("name");
            
            // The regex drops the extension only, so "song.v2.mp3" is shown as "song.v2".
            mAdapter.add(path, R.drawable.music_custom, name.replaceFirst("\\.[^.]*$", ""));
            mAdapter.notifyDataSetChanged();
            // The new entry is last in the list, so its index is count minus one; for example,
            // with eight entries the picked song becomes index 8 once added.
            mSelectedIndex = mAdapter.getCount() - 1;
            mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
            
            // The analytics label is the file name with its extension still present.
            Analytics.event("content", "custom_song_picked", ""+name);
        }
    
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}

/*
 * Takes its two choosers, one for backgrounds and one for songs, from its layout as fragments.
 * When the ready button is pressed, it starts the editor with the pack, sub-pack, background and
 * sound. The pack names arrive as launch extras. The editor's result decides whether this screen
 * stays open or closes too. Analytics sessions follow onStart and onStop.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.lansatro.director.R;
import com.lansatro.rigid.util.Analytics;

public class BgSongChooserActivity extends Activity {

    public static final String EXTRA_PACK = "pack";
    public static final String EXTRA_SUBPACK = "subpack";

    /**
     * Request code for the editor launch, checked in onActivityResult.
     */
    private static final int START_EDIT_REQUEST = 42;

    private ImageButton mReady;
    private BackgroundChooserFragment mBgFragment;
    private SongChooserFragment mSongFragment;
     
    private String mPackName;
    private String mSubPackName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_bg_chooser);
        mReady = (ImageButton) findViewById(R.id.song_bg_ready);
        mBgFragment = (BackgroundChooserFragment) getFragmentManager().findFragmentById(R.id.bg_chooser_frag);
        mSongFragment = (SongChooserFragment) getFragmentManager().findFragmentById(R.id.song_chooser_frag);

        mReady.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(BgSongChooserActivity.this, EditActivity.class);

                // Both fragments are read when the button is pressed, not when their selections
                // change.
                String bg = mBgFragment.getSelected();
                String song = mSongFragment.getSelected();

                i.putExtra("pack_name", mPackName);
                i.putExtra("subpack_name", mSubPackName);
                i.putExtra("bg_name", bg);
                // ":mic" sets the voice flag, ":no" adds no sound extra at all, and any other
                // value is passed as song_name.
                if (song.equals(":mic")) {
                    i.putExtra("voice", true);
                } else if (!song.equals(":no")) {
                    i.putExtra("song_name", song);
                }
                
                startActivityForResult(i, START_EDIT_REQUEST);
                
                Analytics.event("content", "selected_song", ""+song);
                Analytics.event("content", "selected_bg", ""+bg);
            }
        });

        // The launch intent must carry an extras bundle. The pack defaults to "russkie" and the
        // sub-pack to an empty string.
        mPackName = getIntent().getExtras().getString(EXTRA_PACK, "russkie");
        mSubPackName = getIntent().getExtras().getString(EXTRA_SUBPACK, "");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the editor was cancelled, this screen closes as well; any other result returns the
        // user to the choosers.
        if (requestCode == START_EDIT_REQUEST && resultCode == Activity.RESULT_CANCELED ) {
            finish();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }

}

/*
 * A paged widget of scene backgrounds: its adapter lists a custom-pick entry followed by the
 * embedded backgrounds, shows each as a thumbnail with a frame layered on top, and passes the
 * tapped entry's name to the registered OnItemClickListener.
 */
package com.lansatro.rigid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lansatro.director.R;
import com.lansatro.rigid.BackgroundChooserFragment;
import com.lansatro.rigid.widget.pager.PagedAdapter;
import com.lansatro.rigid.widget.pager.PagedView;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class NewSceneChooser extends PagedView
{
    public boolean mFirstLaunch = false;
    private OnItemClickListener mItemListener;
    public SceneIconsAdapter mAdapter;

    public static interface OnItemClickListener
    {
        public abstract void onItemClicked(String background);
    }

    public NewSceneChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adapter setup is skipped in the layout editor, where the background list and assets are
        // not used.
        if (!isInEditMode()) {
        	init();
        }
    }
    
    private void init() {
        setAdapter(mAdapter = new SceneIconsAdapter());    	
    }

    /**
     * Must be set before any thumbnail is tapped; the click handler calls the listener without a
     * null check.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemListener = listener;
    }

    public class SceneIconsAdapter extends PagedAdapter
    {
        private List<String> mBgs = new LinkedList<String>();

        /**
         * update() lists the "~pick" entry, then the embedded backgrounds, whose thumbnails getThumb
         * shows.
         */
        SceneIconsAdapter() {
            update();
        }

        /**
         * Rebuilds the list from scratch and notifies the pager; the custom entry always sits at
         * position 0.
         */
        public void update() {
            mBgs.clear();
            mBgs.add(BackgroundChooserFragment.CUSTOM_SUBST);
            mBgs.addAll(BackgroundChooserFragment.getEmbeddedBgs());
            notifyDataSetChanged();
        }

        public int getCount() {
            return mBgs.size();
        }

        public Object getItem(int position) {
            return mBgs.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Recycled views are reused as they are; only the image and the click listener are
        	// replaced for the new position.
        	if (convertView == null) {
        		convertView = LayoutInflater.from(NewSceneChooser.this.getContext()).inflate(R.layout.new_scene_chooser, null);
        	}
            final String sceneName = getItem(position).toString();
            final ImageButton tButton = (ImageButton) convertView.findViewById(R.id.scene_icon);
            tButton.setImageDrawable(getThumb(sceneName));
            
            tButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The name captured is this position's entry, so a recycled view never reports
                    // its previous item.
                    mItemListener.onItemClicked(sceneName);
                }
            });
            return convertView;
        }

        /**
         * Returns a two-layer drawable with the frame drawn above the image; the "~pick" name uses
         * a bundled resource, and any other name loads backgrounds/thumb_big_<name>.png from
         * assets.
         */
        private Drawable getThumb(String bgName) {
            try {
                Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.frame);

                if ("~pick".equals(bgName)) {
                    Bitmap newBg = BitmapFactory.decodeResource(getResources(), R.drawable.new_bg_big);
                    return new LayerDrawable(new Drawable[] {
                            new BitmapDrawable(getResources(), newBg),
                            new BitmapDrawable(getResources(), frame),
                    });
                } else {
                    String prefix = "thumb_big_";
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 1;
                    InputStream in = getContext().getAssets().open("backgrounds/" + prefix + bgName + ".png");
                    Bitmap bm = BitmapFactory.decodeStream(in, null, opt);
                    in.close();
                    
                    return new LayerDrawable(new Drawable[] {
                            new BitmapDrawable(getResources(), bm),
                            new BitmapDrawable(getResources(), frame),
                    });
                }
            } catch (Exception e) {
                Log.e("bckg", "Failed to get background thumbnail.", e);
                return null;
            }
        }
    }
}

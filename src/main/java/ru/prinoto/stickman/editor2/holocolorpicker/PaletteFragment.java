/*
 * Shows a two-column grid of color swatches made of built-in colors, then custom colors kept as a
 * string set in the default shared preferences, then an add tile drawn with a plus icon. Tapping a
 * swatch makes it the current color, reports it to the brush listener with STROKE style and
 * redraws the grid so only that swatch has a white frame. Tapping the add tile calls the host
 * activity's addColor. A local broadcast receiver, live from onCreate to onDestroy, stores each
 * color announced under PickerFragment.ACTION_COLOR_CREATED and rebuilds the list. onCreate must
 * set mPrefs before it builds the adapter, because the adapter's constructor reads the
 * preferences.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.editor2.BrushSetupListener;
import ru.prinoto.stickman.editor2.R;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class PaletteFragment extends Fragment {

    /**
     * Sets the grid's column count and also enters the thumbnail width formula in onCreateView.
     */
    private static final int COLUMNS_NUM = 2;
    
    /**
     * Static, so every instance shares the value last computed in onCreateView; each swatch bitmap
     * is this wide and half as tall.
     */
    private static int THUMB_WIDTH = 1;
    
	/**
	 * Preference key for the saved custom colors, each stored as a signed decimal string of its
	 * int color.
	 */
	private static final String CUSTOM_COLORS_PREFS = "custom_colors";
    
    private BroadcastReceiver mColorCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, and 0 is also fully transparent black, so both are
            // ignored.
            int new_color = intent.getIntExtra(PickerFragment.EXTRA_COLOR_CREATED_EXTRA, 0);
            if (new_color != 0) {
                // Copied into a new set because the set returned by getStringSet must not be
                // modified; being a set, a color added twice is stored once.
                Set<String> set = new HashSet<String>(mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
                // For example, opaque red 0xFFFF0000 is stored as "-65536", which update parses
                // back with Integer.parseInt.
                set.add("" + new_color);
                mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, set).commit();
                // Re-reads the preferences, so the new color appears among the custom swatches
                // before the add tile.
                mAdapter.update();
            }
        }
    };
    
    private BrushSetupListener mBrushListener;
    private Activity mHost;
    /**
     * Gets the white frame in getView; it is compared to each swatch by exact int equality.
     */
    public int mCurrentColor;
    private View mRoot;
    private GridView mGrid;
    
    private ColorAdapter mAdapter;
    
    private SharedPreferences mPrefs;

    public PaletteFragment(BrushSetupListener bsl, Activity host) {
        mHost = host;
        mBrushListener = bsl;
    }

    /**
     * Used when the system re-creates the fragment; the host activity, which is then also the
     * listener, is taken in onAttach.
     */
    public PaletteFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fills the fields only when the no-argument constructor left them empty; the cast throws
        // ClassCastException if the activity does not implement BrushSetupListener.
        if (mHost == null) {
            mHost = activity;
            mBrushListener = (BrushSetupListener) activity;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mHost);
        mAdapter = new ColorAdapter();
        // The receiver stays registered while the view is torn down, so colors created then are
        // still saved.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorCreatedReceiver, new IntentFilter(PickerFragment.ACTION_COLOR_CREATED));
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorCreatedReceiver);
    }

    
    /**
     * Needs onCreate to have run first, because mAdapter is created there.
     */
    public void setCurrentColor(int color) {
        mCurrentColor = color;
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.palette, null);
        mGrid = (GridView)mRoot.findViewById(R.id.palette_grip);
        mGrid.setAdapter(mAdapter);
        mGrid.setNumColumns(COLUMNS_NUM);

        int width = (int)(getResources().getDimension(R.dimen.palette_width));
        int padding = (int)getResources().getDimension(R.dimen.palette_padding);
        // With two columns this is width minus three paddings minus 100 px; e.g. width 400,
        // padding 10 gives 400 - 20 - 10 - 100 = 270.
        THUMB_WIDTH = width - padding*2 - padding*(COLUMNS_NUM-1) - 100;
        // Continuing the example at density 2: 270 / 2 = 135, minus 1 gives 134, so swatches are
        // 134 by 67 px.
        THUMB_WIDTH = (int)(THUMB_WIDTH / ScrProps.sMetrics.density)-1;

        return mRoot;
    }

    
        
    
    /**
     * Holds Integer colors followed by one null entry, which stands for the add tile at the end of
     * the grid.
     */
    private class ColorAdapter extends BaseAdapter {

        private final String SUBST_ADD = "~add";
        
        private List<Integer> mColors = new LinkedList<Integer>();
        
        private String [] mDefaultColors = {"#FF0000", "#FF0033", "#FF7AAF", "#FF6600", "#FF8B3D", "#FFAF7A", "#FFCC00", "#FFD83D", "#FFE47A", "#009900", "#00994D", "#00D600", "#00FFB3", "#00CCFF", "#7AE4FF", "#3D3DFF", "#0080FF", "#7A7AFF", "#9900FF", "#B13DFF", "#CA7AFF", "#333333", "#525252", "#707070", "#C2C2C2", "#E0E0E0", "#FFFFFF"};
        
        ColorAdapter() {
            update();
            // The first default color is highlighted until the user picks another.
            mCurrentColor = mColors.get(0);
        }

        /**
         * Rebuilds the whole list in this order: defaults, saved custom colors in the set's
         * iteration order, then the null add entry; a stored string that is not an integer makes
         * parseInt throw.
         */
        private void update() {
            mColors.clear();
            
            // add default colors
            for (String def: mDefaultColors) {
                mColors.add(Color.parseColor(def));
            }
            
            // add custom colors
            Set<String> colors = mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>());
            for (String ccolor: colors) {
                mColors.add(Integer.parseInt(ccolor));
            }
            
            // add the button to create new color
            mColors.add(null);
            
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mColors.size();
        }

        @Override
        public Object getItem(int i) {
            return mColors.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ImageView imv = new ImageView(getActivity());
            imv.setPadding(3, 3, 3, 3);
            
            Object item = getItem(i);
            
             // A null item is the trailing add tile; every other item is an Integer color.
             if (item == null) {
                //create button
                 imv.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         ((BrushSetupListener)getActivity()).addColor();
                         // Opaque black is not among the defaults, so the highlight clears unless
                         // a custom opaque black was saved.
                         mCurrentColor = 0xFF000000;
                         notifyDataSetChanged();
                     }
                 });
                 // ARGB_8888 keeps the background transparent around the plus icon.
                 Bitmap bm = Bitmap.createBitmap(THUMB_WIDTH, THUMB_WIDTH/2, Bitmap.Config.ARGB_8888);
                 Canvas c = new Canvas(bm);
                 c.drawColor(Color.TRANSPARENT);
                 Bitmap plus = BitmapFactory.decodeResource(getResources(), R.drawable.small_plus);
                 int x = (THUMB_WIDTH - plus.getWidth()) / 2;
                 // Centers the icon; e.g. a 40 by 40 icon on a 134 by 67 tile is drawn at x = 47,
                 // y = 13.
                 int y = (THUMB_WIDTH/2 - plus.getHeight()) / 2;
                 c.drawBitmap(plus, x, y, null);
                 imv.setImageBitmap(bm);
             } else {
                 final int color = (Integer)item;
                 // RGB_565 has no alpha channel, so each swatch bitmap is opaque.
                 Bitmap bm = Bitmap.createBitmap(THUMB_WIDTH, THUMB_WIDTH/2, Bitmap.Config.RGB_565);
                 Canvas c = new Canvas(bm);
                 c.drawColor(color);
                 imv.setImageBitmap(bm);
                 imv.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         mCurrentColor = color;
                         // Colors picked from the palette are always reported with STROKE style.
                         if (mBrushListener != null)
                             mBrushListener.onColorChanged(color, Paint.Style.STROKE);
                         notifyDataSetChanged();
                     }
                 });
                 // The 3 px padding lets this background show as a frame around the swatch.
                 imv.setBackgroundColor( (mCurrentColor == color)?Color.WHITE:Color.TRANSPARENT);
             }
             
            return imv;
        }
        
    }
    
}

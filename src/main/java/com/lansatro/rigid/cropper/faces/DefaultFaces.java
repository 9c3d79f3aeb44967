/*
 * Lets the user choose a stock face image and a skin-tone background, or branch to camera or
 * gallery capture, before handing off to FaceCropActivity. FacesAdapter lists two sentinel entries
 * followed by the PNG files under the faces asset folder, and ColorsAdapter lists fixed color
 * swatches. Clicks on either list update the shared FacePreview and mBgColor. The apply button
 * encodes the previewed face as PNG bytes and sends them, with the color and the item name, to the
 * cropper. A local broadcast on "items_broadcast" closes this screen once an item has been
 * produced.
 */
package com.lansatro.rigid.cropper.faces;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.lansatro.director.R;
import com.lansatro.rigid.cropper.camera.CameraCropActivity;
import com.lansatro.rigid.cropper.pictures.FaceCropActivity;
import com.lansatro.rigid.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class DefaultFaces extends Activity {

	private ListView				mColors;
	private ListView				mFaces;
	private ImageButton				mApply;
	private ColorsAdapter			mColorsAdapter;
	private FacesAdapter			mFacesAdapter;
	private FacePreview				mFacePreview;
	private int						mBgColor;
	/**
	 * Replaced in onCreate by the "item" extra, which is null when the launching intent lacks it.
	 */
	private String mUnitname = "mg:spaceman";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnitname = getIntent().getStringExtra("item");
		
		setContentView(R.layout.create_face);
		mApply = (ImageButton) findViewById(R.id.face_ready);
		mFacePreview =(FacePreview) findViewById(R.id.face_preview);
		mFaces = (ListView) findViewById(R.id.list_faces);
		mColors = (ListView) findViewById(R.id.list_colors);
		mApply.setOnClickListener( new View.OnClickListener() {
			
			@Override public void onClick(View view) {
				Intent i = new Intent(DefaultFaces.this, FaceCropActivity.class);
				i.putExtra(FaceCropActivity.COLOR_EXTRA, mBgColor);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect; FaceCropActivity decodes
				// these bytes again and scales them.
				mFacePreview.getFace().compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				i.putExtra(FaceCropActivity.FACE_EXTRA, byteArray);
				i.putExtra(FaceCropActivity.EXTRA_NAME, mUnitname);
				startActivity(i);
			}
		});
		// The faces adapter must exist before the preview below reads a face from it.
		mFacesAdapter = new FacesAdapter();
		mColorsAdapter = new ColorsAdapter();
		mColors.setAdapter(mColorsAdapter);
		mColors.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override public void onItemClick(
					AdapterView<?> adapterView, View view, int i, long l) {
				// The color goes to both the preview and the face list, so transparent face images
				// show over the chosen tone.
				mBgColor = mColorsAdapter.getColor(i);
				mFacePreview.setBackgroundColor(mBgColor);
				mFaces.setBackgroundColor(mBgColor);
			}
		});
		mFaces.setAdapter(mFacesAdapter);
		mFaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The two sentinel names open a capture path instead of previewing. "~pick" sends
				// only the item name, so FaceCropActivity finds no face or color extras and starts
				// its own gallery pick.
				if ("~photo".equals(mFacesAdapter.getItem(i).toString())) {
					Intent intent = new Intent(DefaultFaces.this, CameraCropActivity.class);
					intent.putExtra(FaceCropActivity.EXTRA_NAME, mUnitname);
					startActivity(intent);
				} else if ("~pick".equals(mFacesAdapter.getItem(i).toString())) {
					Intent intent = new Intent(DefaultFaces.this, FaceCropActivity.class);
					intent.putExtra(FaceCropActivity.EXTRA_NAME, mUnitname);
					startActivity(intent);
				} else {
					mFacePreview.setFace(mFacesAdapter.getFace(i));
					mFacePreview.invalidate();
				}
			}
		});
		// Position 0 is the first swatch, so the screen opens with that color until the user picks
		// another.
		mBgColor = mColorsAdapter.getColor(0);
		mFaces.setBackgroundColor(mBgColor);
		mFacePreview.setBackgroundColor(mBgColor);
		// Index 3 is the second PNG asset, since positions 0 and 1 hold the "~photo" and "~pick"
		// sentinels; at least two PNG files must exist under faces for this lookup to succeed.
		mFacePreview.setFace(mFacesAdapter.getFace(3));
		mFacePreview.invalidate();
		SharedPreferences prefs = getSharedPreferences("face_method", MODE_PRIVATE);
		// The value is stored under the same key in a private preferences file named face_method,
		// and commit writes it synchronously.
		prefs.edit().putString("face_method", "face_method_pick").commit();
		// Paired with the unregister in onDestroy; FaceCropActivity sends this action after saving
		// an item.
		LocalBroadcastManager.getInstance(this). registerReceiver(mFinishReceiver, new IntentFilter("items_broadcast"));
	}

	BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);  
		super.onDestroy();
	}
	
	/**
	 * Item strings double as keys: the click handler and getView compare them against the two
	 * sentinel names.
	 */
	private class FacesAdapter extends BaseAdapter {
		/**
		 * Dimension in pixels, truncated to int and used as each cell's minimum width and height.
		 */
		final int				SIZE	= (int) getResources().getDimension(R.dimen.face_items_width);
		List<String>			mAssets	= new LinkedList<String>();

		private FacesAdapter() {
			mAssets.add("~photo");
			mAssets.add("~pick");
			try {
				// Names come back relative to faces, which is why getFace prefixes "faces/"; on
				// IOException the list keeps only the two sentinels.
				String[] assets = getAssets().list("faces");
				for (String asset : assets)
					if (asset.endsWith(".png")) {
						mAssets.add(asset);
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return mAssets.size();
		}

		@Override
		public Object getItem(int i) {
			return mAssets.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so positions, not ids, identify items.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ImageView imView;
			// Reuses the recycled view when the list offers one.
			if (view == null) {
				imView = new ImageView(DefaultFaces.this);
			} else {
				imView = (ImageView) view;
			}

			imView.setMinimumHeight(SIZE);
			imView.setMinimumWidth(SIZE);
			imView.setScaleType( ImageView.ScaleType.CENTER );
			imView.setPadding( 10, 0, 10, 10 );

			if ("~photo".equals(getItem(i).toString())) {
				imView.setImageResource(com.lansatro.director.R.drawable.cam_shot);
				// Sentinels get a translucent gray backing; faces get a fully transparent one so
				// the list's background color shows through.
				imView.setBackgroundColor(Color.parseColor("#b45b5b5b"));
			} else if ("~pick".equals(getItem(i).toString())) {
				imView.setImageResource(com.lansatro.director.R.drawable.albums);
				imView.setBackgroundColor(Color.parseColor("#b45b5b5b"));
			} else {
				imView.setImageBitmap(getFace(i));
				imView.setBackgroundColor(Color.parseColor("#00111111"));
			}
			return imView;
		}
		
		/**
		 * Decodes the asset on every call, with no caching. Returns null if the open fails.
		 */
		Bitmap getFace(int i) {
			String asset = (String) getItem(i);
			final AssetManager assetManager = getAssets();
			InputStream in = null;
			Bitmap bm = null;
			try {
				in = assetManager.open("faces/"+ asset );
				bm = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(in);
			}
			return bm;
		}
	}

	/**
	 * Backs the color list with a fixed set of swatches; getColor parses the hex string at a
	 * position, so position 0 yields the color written as "#f6d9cb".
	 */
	private class ColorsAdapter extends BaseAdapter {
		final int				SIZE	= (int) getResources().getDimension(R.dimen.face_colors_width);
		private String[]		mColors	= { "#f6d9cb", "#efc0a4", "#d68d6a", "#ffc058", "#edb886", "#c98558", "#5b3c28" };

		@Override
		public int getCount() {
			return mColors.length;
		}

		@Override
		public Object getItem(int i) {
			return mColors[i];
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		int getColor(int pos) {
			return Color.parseColor((String) getItem(pos));
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
			// Builds a fresh view and a SIZE-square RGB_565 bitmap on each call, filled solid with
			// the swatch color.
			ImageView imv = new ImageView(DefaultFaces.this);
			Bitmap bm = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.RGB_565);
			bm.eraseColor(getColor(pos));
			imv.setImageBitmap(bm);
			imv.setPadding(10, 0, 10, 10);
			return imv;
		}
	}
}

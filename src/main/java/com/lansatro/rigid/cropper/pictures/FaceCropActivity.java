/*
 * Crops a face into an item's picture. It loads the item's src.png and face_mask.png at double
 * size into FaceCropper, then shows either a face passed from DefaultFaces on a colored background
 * or a picture picked from the gallery. Applying crops the result, copies the item with the crop
 * as its custom source, refreshes the manifest and memory cache, and broadcasts the new item's
 * name.
 */
package com.lansatro.rigid.cropper.pictures;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.ItemChooserFragment;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.util.BitmapUtils;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.util.ZipUtils;

import java.io.IOException;

public class FaceCropActivity extends Activity implements View.OnClickListener {

	private FaceCropper	mCropper;
	private ImageButton	mApply;
	private Bitmap		mBm;
	
	private String 		mUnitname;
	
	/**
	 * Applied to the mask, the overlay and a passed-in face alike, e.g. 120 by 150 becomes 240 by
	 * 300.
	 */
	public static final float DEFAULT_SCALE = 2.0f;
	public static final String EXTRA_NAME = "item";
	public static final String FACE_EXTRA = "face_extra";
	public static final String COLOR_EXTRA = "color_extra";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Screen sizes must be known before the cropper centers bitmaps.
		ScrProps.initialize(this);

		setContentView(R.layout.face_cropper);

		mCropper = (FaceCropper) findViewById(R.id.face_cropper_widget);

		mApply = (ImageButton) findViewById(R.id.crop_face_apply);
		mApply.setOnClickListener(this);
		
		mUnitname = getIntent().getStringExtra(EXTRA_NAME);

		// setBitmaps may call finish, which does not return, so onCreate still runs to its end.
		setBitmaps();

		// Both extras mean DefaultFaces sent a face; otherwise the gallery path runs.
		if (getIntent().hasExtra(FACE_EXTRA) && getIntent().hasExtra(COLOR_EXTRA)) {
			mCropper.mFillColor = getIntent().getIntExtra(COLOR_EXTRA, 0);
			mCropper.setBackgroundColor(getIntent().getIntExtra(COLOR_EXTRA, 0));

			byte[] byteArray = getIntent().getByteArrayExtra(FACE_EXTRA);
			mBm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			mBm = Bitmap.createScaledBitmap(mBm, (int) ( mBm.getWidth() * DEFAULT_SCALE ),
					(int) ( mBm.getHeight() * DEFAULT_SCALE ), true);
		} else {
			// Hidden until a picture arrives; the icon drawable is shown meanwhile.
			mApply.setVisibility(View.GONE);
			mCropper.setBackgroundColor(Color.WHITE);

			mBm = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			try {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("image/*");
				// Request code 996 is matched in onActivityResult.
				startActivityForResult(i, 996);
			} catch (ActivityNotFoundException ignored) {
				Toast.makeText(this, "Cannot get any pictures", Toast.LENGTH_LONG).show();
			}
		}
		mCropper.setImageBitmap(mBm);
	}

	private void setBitmaps() {
		Manifest.Item item = Manifest.getInstance().findItemByFullName(mUnitname);
		try {
			Bitmap src = ZipUtils.getBitmap(item.getFullPath(), "src.png");
			Bitmap mask = ZipUtils.getBitmap(item.getFullPath(), "face_mask.png");

			// Scaled without filtering, unlike the passed-in face.
			mask = Bitmap.createScaledBitmap(mask, (int) ( mask.getWidth() * DEFAULT_SCALE ),
					(int) ( mask.getHeight() * DEFAULT_SCALE ), false);
			src = Bitmap.createScaledBitmap(src, (int) ( src.getWidth() * DEFAULT_SCALE ),
					(int) ( src.getHeight() * DEFAULT_SCALE ), false);
			
			mCropper.setMaskBitmap(mask);
			mCropper.setOverlayBitmap(src);
		} catch (Exception ex) {
			ex.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including cancelling the picker, closes the screen.
		if (requestCode == 996 && resultCode == RESULT_OK) {
			Uri ext = data.getData();
			mBm = BitmapUtils.getSafeOptimizedBitmap(this, ext, 
						ScrProps.screenWidth, ScrProps.screenHeight, false);
			if (mBm == null) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				mCropper.setImageBitmap(mBm);
				mApply.setVisibility(View.VISIBLE);
			}
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.crop_face_apply :
				Bitmap fbm = mCropper.crop();
				try {
					Manifest.Item item = ObjectsPack.copyWithCustomSrc(mUnitname, fbm);
					Manifest.getInstance().updateCustoms();
					ItemChooserFragment.sMemoryCache.createSync(item);
					Intent intent = new Intent("items_broadcast");
					intent.putExtra("item", item.getFullName());
					// DefaultFaces listens for this action and finishes itself.
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
				// Runs after both success and failure.
				finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles whichever bitmap was last assigned: the passed-in face or the picked picture.
		if (mBm != null) mBm.recycle();
		super.onDestroy();
	}

}

/*
 * Lets the user pick a square region of an image whose URI arrives as the intent data, then saves
 * it as a custom background. onCreate loads the bitmap and rejects images under THUMB_SIZE on
 * either side. The apply button checks the selected rectangle against the same minimum and then
 * runs doSaveBg on a background task. doSaveBg writes the full crop plus a centred thumbnail made
 * by makeThumb, and the activity finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.lansatro.rigid.cropper.bg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.cropper.bg.cropwindow.CropImageView;
import com.lansatro.rigid.util.BitmapUtils;
import com.lansatro.rigid.util.IOUtils;
import com.lansatro.rigid.util.ScrProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BgCropActivity extends Activity {
	public static int THUMB_SIZE = 256;

	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	/**
	 * Used for both the X and Y ratio, so the crop window is held to a square (24:24).
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 24;
	private static final int ROTATE_NINETY_DEGREES = 90;
	private static final int ON_TOUCH = 1;
	public static final String EXTRA_NAME = "name";
	
	private CropImageView mCropper;
	private ImageView mCrop;
	private Bitmap mBm;
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bg_cropper);
		mCropper = (CropImageView)findViewById(R.id.CropImageView);
		mCrop = (ImageView)findViewById(R.id.crop_bg_apply);
		Uri ext = getIntent().getData();
		mBm = BitmapUtils.getSafeOptimizedBitmap(this, ext,
				ScrProps.screenWidth, ScrProps.screenHeight, false);
		// With no bitmap from the URI the activity closes as cancelled before any view is wired
		// up.
		if (mBm == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// Either side under THUMB_SIZE is rejected here, since every saved background needs
			// room for the 256-pixel square thumbnail that makeThumb cuts.
			if (mBm.getHeight() < THUMB_SIZE || mBm.getWidth() < THUMB_SIZE) {
				Toast.makeText(BgCropActivity.this, R.string.bg_too_small, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
	        mCropper.setGuidelines(0);
	        mCropper.setAspectRatio(mAspectRatioX, mAspectRatioY);
	        mCropper.setImageBitmap(mBm);
	        
	        mCrop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RectF r = mCropper.getActualCropRect();
					// The same 256 minimum is checked on the selected rectangle, so makeThumb has
					// room for a centred cut. A selection that is too small only shows a toast and
					// leaves the activity open for another try.
					if (r.width() < THUMB_SIZE || r.height() < THUMB_SIZE) {
						Toast.makeText(BgCropActivity.this, R.string.too_small_bg, Toast.LENGTH_SHORT).show();
					} else {
						// Cropping and file writing run off the main thread. Only the IOException
						// path returns false, which becomes RESULT_CANCELED plus an error toast in
						// onPostExecute.
						new AsyncTask<Void, Void, Boolean>() {
							private ProgressDialog mPd = new ProgressDialog(BgCropActivity.this);
							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									doSaveBg(mCropper.getCroppedImage());
									return true;
								} catch (IOException e) {
									e.printStackTrace();
								}
								return false;
							}
							
							@Override
							protected void onPostExecute(Boolean res) {
								mPd.dismiss();
								if (!res) {
									Toast.makeText(BgCropActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
								}
								setResult(res ? RESULT_OK : RESULT_CANCELED);
								finish();
							}
							
							@Override
							protected void onPreExecute() {
								mPd.setMessage(getString(R.string.saving_bg));
								mPd.show();
								super.onPreExecute();
							}
						}.execute();

					}
				}
			});
		}
	}
	
	/**
	 * The thumbnail is cut from b first, because b is recycled after it is written and must still
	 * be live for makeThumb. Both files share the base name bg plus the current millis in
	 * RigidApp.CUSTOM_BGS; the thumbnail gets a thumb_ prefix. That base name is returned, and
	 * callers must not touch b afterwards. If the first file cannot be opened,
	 * FileNotFoundException is thrown before anything is recycled.
	 */
	public static String doSaveBg(Bitmap b) throws FileNotFoundException {
		Bitmap t = makeThumb(b);
		String name = "bg"+System.currentTimeMillis();
		File cf = new File(RigidApp.CUSTOM_BGS, name+".png");
		File ct = new File(RigidApp.CUSTOM_BGS, "thumb_"+name+".png");
		FileOutputStream out = new FileOutputStream(cf);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		IOUtils.closeQuietly(out);
		b.recycle();
		out = new FileOutputStream(ct);
		t.compress(Bitmap.CompressFormat.JPEG, 90, out);
		IOUtils.closeQuietly(out);
		t.recycle();
		return name;
	}
	
	/**
	 * Takes a centred THUMB_SIZE square. For a 600x400 source, x = (600-256)/2 = 172 and y =
	 * (400-256)/2 = 72. Both sides must be at least 256, otherwise an offset goes negative and
	 * Bitmap.createBitmap throws IllegalArgumentException.
	 */
	public static Bitmap makeThumb(Bitmap src) {
		int x = (src.getWidth() - THUMB_SIZE) / 2;
		int y = (src.getHeight() - THUMB_SIZE) / 2;
		return Bitmap.createBitmap(src, x, y, THUMB_SIZE, THUMB_SIZE);
	}
	
}

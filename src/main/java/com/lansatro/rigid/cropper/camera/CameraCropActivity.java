/*
 * Captures a face from the live camera to fit a template item named by the intent's "item" extra.
 * onCreate picks the camera from the "camera" extra and wires the flip and gallery buttons.
 * onResume opens the camera, chooses a preview size and builds a CameraFaceCropper laid out at
 * exactly that size. It then loads the template's mask and overlay, scaled by sTemplateScale. The
 * capture button asks the cropper for a masked face, stores it as a custom copy of the item,
 * broadcasts the new item's name and finishes. onPause releases the camera so each resume starts
 * fresh.
 */
package com.lansatro.rigid.cropper.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.ItemChooserFragment;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.cropper.faces.DefaultFaces;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.util.ZipUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraCropActivity extends Activity {

	private Camera mCamera;
	private CameraFaceCropper mCropper;
	private String mUnitname;
	private ImageButton mOpenImg, mTakePic, mFlipCamera;
	/**
	 * Camera id passed to Camera.open and Camera.getCameraInfo. onCreate fills it from the
	 * "camera" extra, defaulting to the front-facing constant when more than one camera exists and
	 * to the back-facing one otherwise.
	 */
	private int mCameraNum = 1;
	private static final String TAG = "CameraCropActivity";
	/**
	 * Scale applied to the template mask and overlay in setBitmaps. CameraFaceCropper divides the
	 * cropped face by the same factor, so a 100x120 template becomes 200x240 on screen and comes
	 * back as 100x120.
	 */
	static float sTemplateScale = 2f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.face_crop);
		
		ScrProps.initialize(CameraCropActivity.this);

		mOpenImg = (ImageButton) findViewById(R.id.pick_img);
		mTakePic = (ImageButton) findViewById(R.id.button_capture);
		mFlipCamera = (ImageButton) findViewById(R.id.button_ex);
		int camNum = Camera.getNumberOfCameras();
		if (Camera.getNumberOfCameras() == 1) {
			mFlipCamera.setVisibility(View.GONE);
			mCameraNum = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else {
			mFlipCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The other facing constant is stored in this activity's own intent before
					// recreate(). The new onCreate reads it back from the "camera" extra, and the
					// pause and resume cycle releases and reopens the camera with that id.
					getIntent().putExtra("camera", mCameraNum == Camera.CameraInfo.CAMERA_FACING_BACK
											? Camera.CameraInfo.CAMERA_FACING_FRONT
											: Camera.CameraInfo.CAMERA_FACING_BACK);
		    		recreate();
				}
			});
		}
		int defaultCameraNum = camNum > 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		mCameraNum = getIntent().getIntExtra("camera", defaultCameraNum);
		mUnitname = getIntent().getStringExtra("item");
		mOpenImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without an item name the gallery button only logs; otherwise DefaultFaces
				// receives the same "item" extra.
				if (TextUtils.isEmpty(mUnitname)) {
					Log.e(TAG, "unitname is empty");
				} else {
					Intent i = new Intent(CameraCropActivity.this,
							DefaultFaces.class);
					i.putExtra("item", mUnitname);
					startActivity(i);
				}
			}
		});
		
		// Records the camera as the chosen face method in the private "face_method" preferences;
		// commit() writes synchronously.
		getSharedPreferences("face_method", Context.MODE_PRIVATE).edit().putString("face_method", "face_method_camera").commit();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	private void stopPreviewAndFreeCamera() {

		if (mCamera != null) {
			// Call stopPreview() to stop updating the preview surface.
			mCamera.stopPreview();

			// Important: Call release() to release the camera for use by other
			// applications. Applications should release the camera immediately
			// during onPause() and re-open() it during onResume()).
			mCamera.lock();
			mCamera.release();

			mCamera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mCamera != null) {
				// Call stopPreview() to stop updating the preview surface.
				mCamera.stopPreview();
				// The preview callback is cleared before release, so no frame callback reaches a
				// released camera.
				mCamera.setPreviewCallback(null);

				// Important: Call release() to release the camera for use by
				// other
				// applications. Applications should release the camera
				// immediately
				// during onPause() and re-open() it during onResume()).
				mCamera.release();
			}

			// Nulling the field keeps onDestroy from releasing the same camera again and makes
			// onResume's open the only owner of the next instance.
			mCamera = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
	        // The camera, its parameters and the cropper view are rebuilt on every resume, because
	        // onPause released the previous camera.
	        mCamera = Camera.open(mCameraNum);

	        // findOptimalSize returns null when no preview size is smaller than the screen. The
	        // resulting exception lands in the catch below, which shows the error toast and
	        // finishes as cancelled.
	        Camera.Size ps = findOptimalSize(mCamera.getParameters().getSupportedPreviewSizes());
	        
	        Camera.Parameters pars = mCamera.getParameters();
	        pars.setPreviewSize(ps.width, ps.height);
	        // NV21 matches the format that CameraFaceCropper.shot uses to wrap preview bytes in a
	        // YuvImage.
	        pars.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(pars);
			
			mCropper = new CameraFaceCropper(this, mCamera);
			mCropper.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Tapping the preview only triggers autofocus; the focus result is ignored.
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
							}
						});
				}
			});
			mTakePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(mCameraNum, info);
					// Front-camera frames are mirrored by the cropper so the saved face matches
					// what the user saw.
					boolean flip = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
					mCropper.shot(flip, new CameraFaceCropper.OnCropped() {
						@Override
						public void onSuccess(Bitmap bm) {
							try {
								// The cropped face is saved as a custom copy of the item and the
								// customs list is refreshed. The copy's full name is then
								// broadcast as "items_broadcast" so local listeners can pick up
								// the new item.
								Manifest.Item item = ObjectsPack.copyWithCustomSrc(mUnitname, bm);
								ItemChooserFragment.sMemoryCache.get(item);
								Manifest.getInstance().updateCustoms();
								Intent intent = new Intent("items_broadcast");
								intent.putExtra("item", item.getFullName());
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The activity finishes even when saving threw IOException; in that
							// case no broadcast is sent.
							CameraCropActivity.this.finish();
						}

						@Override
						public void onFail(String msg) {
							Log.e(TAG, "error: cannot take a picture");
						}
					});
				}
			});

			FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
			// The view from any earlier resume is removed so only the cropper bound to the current
			// camera stays in the frame.
			preview.removeAllViews();
			preview.addView(mCropper);
			
			// Sizing the frame to the preview size and centring it keeps view coordinates equal to
			// preview-frame pixels. The cropper relies on this when it draws the captured frame at
			// 0,0 under the mask.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ps.width, ps.height);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			preview.setLayoutParams(rlp);

			// The centre and preview size must be set before setBitmaps, because setMaskBitmap
			// computes the mask offset and the dimming path from them.
			mCropper.mCenterX = ps.width/2;
			mCropper.mCenterY = ps.height/2;
			
			mCropper.setPreviewSize(ps.width, ps.height);

			setBitmaps();
		} catch (Exception e) {
			Log.e(TAG, "Error starting camera preview", e);
			Toast.makeText(CameraCropActivity.this, "Camera error",
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void setBitmaps() {
		Manifest.Item item = Manifest.getInstance().findItemByFullName(mUnitname);
		try {
			// Both images come from the item's archive path. A missing item or image makes a call
			// throw, which the catch turns into a cancelled finish.
			Bitmap src = ZipUtils.getBitmap(item.getFullPath(), "src.png");
			Bitmap mask = ZipUtils.getBitmap(item.getFullPath(), "face_mask.png");
			Bitmap smask = Bitmap.createScaledBitmap(mask, (int)(mask.getWidth() * sTemplateScale), (int)(mask.getHeight() * sTemplateScale), false);
			Bitmap ssrc = Bitmap.createScaledBitmap(src, (int)(src.getWidth() * sTemplateScale), (int)(src.getHeight() * sTemplateScale), false);
			mCropper.setMaskBitmap(smask);
			mCropper.setOverlayBitmap(ssrc);
		} catch (Exception ex) {
			ex.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Sorts sizes widest first and returns the first one strictly smaller than the screen in both
	 * width and height. For a 1080x1920 screen and sizes 1920x1080, 1280x720 and 640x480, the
	 * first two fail 1920<1080 and 1280<1080, so 640x480 is chosen. The sort reorders the passed
	 * list in place.
	 */
	private Camera.Size findOptimalSize(List<Camera.Size> sizes) {
        Camera.Size size = null;
        Collections.sort(sizes, new Comparator<Camera.Size>(){
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return (lhs.width < rhs.width ? 1 : (lhs.width > rhs.width ? -1 : 0));
			}
        	
        });
        for (int i = 0; i < sizes.size(); ++i) {
        	Camera.Size s = sizes.get(i);
        	if (s.width < ScrProps.screenWidth && s.height < ScrProps.screenHeight) {
        		size = s;
        		break;
        	}
        }
        return size;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases a camera only if onPause did not already release it and null the field.
		if (mCamera != null) {
			mCamera.release();
		}
	}
}

package com.lansatro.rigid.cropper.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface that shows the live preview of an already opened camera. The owner opens, configures
 * (preview size and format) and releases the camera; this view only attaches the preview to its
 * surface and restarts it when the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	protected Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
		// Subclasses draw their overlay in onDraw, which a SurfaceView skips by default.
		setWillNotDraw(false);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera must have a display before startPreview. A failure is only logged, so the
			// surface then stays empty.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error setting camera preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// This callback can come before a surface exists, and there is nothing to attach the
		// preview to yet.
		if (holder.getSurface() == null) {
			return;
		}
		// The preview size stays the one the activity set; only the display is re-attached.
		try {
			// The running preview is stopped before the display is set again, then started on the
			// new surface.
			mCamera.stopPreview();
		} catch (Exception e) {
			// The preview was not running.
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error restarting camera preview", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity stops and releases the camera in onPause.
	}
}

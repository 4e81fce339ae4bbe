package com.dalvelix.scanane.activity;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. Once the surface is sized it starts the preview with the given frame
 * callback and starts focusing. The owner releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("SCAN", "setPreviewDisplay", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Restarts the preview for the new size.
		mCamera.stopPreview();
		mCamera.setPreviewCallback(previewCallback);
		mCamera.startPreview();
		mCamera.autoFocus(autoFocusCallback);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}

/*
 * Shows a camera preview over the activity's content view and decodes barcodes from its frames
 * with a ZBar scanner. startScan opens the camera and adds the preview, and each frame goes
 * through previewCb, which on the first decode stops the preview, dispatches the text as SCAN_OK
 * and releases everything. The previewing flag is shared by the frame callback, the autofocus loop
 * and releaseCamera. Both stopScan and a successful scan end in releaseCamera, after which
 * startScan can open the camera again.
 */
package com.dalvelix.scanane.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvelix.scanane.EventDispatch;
import com.dalvelix.scanane.ScanContext;

import java.io.UnsupportedEncodingException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraScanManager {
	private Handler autoFocusHandler;

	private ImageScanner scanner;
	private ScanContext mFreContext;
	private Activity mActivity;

	private Camera mCamera;
	private CameraPreview mPreview;
	protected boolean previewing;

	public CameraScanManager(ScanContext ctx) {
		this.mFreContext = ctx;
		this.mActivity = mFreContext.getActivity();
		autoFocusHandler = new Handler();

		scanner = new ImageScanner();
		// Symbol 0 applies each setting to all symbol types; density 1 scans every pixel row and
		// column.
		scanner.setConfig(0, Config.X_DENSITY, 1);
		scanner.setConfig(0, Config.Y_DENSITY, 1);
		scanner.setConfig(0, Config.ENABLE, 1);

		Log.i("SCAN", "CameraScanManager init ");

	}

	public void startScan(int x, int y, int w, int h) {
		Log.e("SCAN", "startScan " + x + " " + y + " " + w + " " + h);

		// A second call while the camera is open does nothing, so the preview's position and size
		// change only after stopScan.
		if (mCamera == null) {

			// Reset below when getCameraInstance returns null, so a failed open leaves the manager
			// idle.
			previewing = true;

			mCamera = getCameraInstance();
			if (mCamera == null) {
				previewing = false;
				return;
			}
			mCamera.setDisplayOrientation(90); 
			mPreview = new CameraPreview(this.mActivity, mCamera, previewCb,
					autoFocusCB);
			
			// Translation needs API 11; on older devices the preview stays at the content view's
			// top-left corner.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPreview.setTranslationX(x);
				mPreview.setTranslationY(y);

			}
			
			// -1 means fill the parent; for example startScan(0, 100, -1, 400) gives a full-width,
			// 400-pixel-high preview moved down 100.
			w = (w == -1) ? FrameLayout.LayoutParams.MATCH_PARENT : w;
			h = (h == -1) ? FrameLayout.LayoutParams.MATCH_PARENT : h;

			mPreview.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.NO_GRAVITY));
			mPreview.setZOrderMediaOverlay(true);
			mPreview.setZOrderOnTop(true);

			((ViewGroup) mActivity.getWindow().getDecorView()
					.findViewById(android.R.id.content)).addView(mPreview);
		}
	}

	public void stopScan() {
		releaseCamera();
	}

	public String[] scanImage(Image myImage) throws Exception {
		// Stays null, not an empty array, when nothing is decoded; otherwise holds one string per
		// symbol in result order.
		String[] retVal = null;

		Log.e("SCAN", "scanImage");

		if (scanner.scanImage(myImage) != 0) {
			Log.e("jordan", "Found Codes");
			SymbolSet syms = scanner.getResults();
			if (syms.size() > 0) {
				retVal = new String[syms.size()];
				int ctr = 0;
				for (Symbol sym : syms) {
					Log.e("jordan", "Found....");
					retVal[ctr++] = sym.getData();
				}
			}
		}
		return retVal;
	}

	/**
	 * Acts only while a camera with a flash is open. Parameters are written only when the flash
	 * mode differs from the request.
	 */
	public void light(Boolean isOpen) {
		Log.e("SCAN", "light : " + isOpen + (mCamera != null));

		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			Log.e("SCAN", "light parameters : " + parameters.getFlashMode());
			// getFlashMode is null when the camera has no flash.
			if (parameters.getFlashMode() == null) {
				return;
			}
			if (isOpen && !parameters.getFlashMode().equalsIgnoreCase("torch")) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);

			} else if (!isOpen
					&& !parameters.getFlashMode().equalsIgnoreCase("off")) {

				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			}

		}
	}

	public Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			Log.e("SCAN", getClass().getName() + e);
		}
		return c;
	}

	private void releaseCamera() {

		if (mPreview != null) {

			((ViewGroup) mActivity.getWindow().getDecorView()
					.findViewById(android.R.id.content)).removeView(mPreview);

			mPreview = null;
		}
		if (mCamera != null) {

			// Cleared first so doAutoFocus stops rescheduling; the preview callback is removed
			// before release so no frame reaches previewCb afterward.
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}

	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Wraps the raw frame at the current preview size as an 8-bit grayscale Y800 image for
			// ZBar.
			Image barcode = new Image(size.width, size.height, "Y800");

			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			if (result != 0) {
				// Flag cleared and callback detached before dispatch so later frames are not
				// scanned and cannot report a second result.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// only the first decoded symbol is reported
				for (Symbol sym : syms) {
					String resultCode = "";
					try {
						byte[] b = sym.getDataBytes();
						// data starting with 0xE8 is re-encoded as Shift_JIS
						if (b[0]==-24) {
							b = sym.getData().getBytes("sjis");
						}
						
						// Decodes with the platform default charset; resultCode stays empty if
						// Shift_JIS is unavailable.
						resultCode = new String(b);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					EventDispatch.dispatch(EventDispatch.SCAN_OK, resultCode);
					releaseCamera();
					break;
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each focus completion, successful or not, schedules the next attempt a second later,
			// giving a refocus loop while previewing.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

}

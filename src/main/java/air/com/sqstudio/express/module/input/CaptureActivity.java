/*
 * Shows the camera preview inside capture_preview and hands each frame to a zbar ImageScanner set
 * up in onCreate. The camera is opened in onResume and released in onPause or on the first decoded
 * symbol. A one-second autofocus loop runs between autoFocusCb and doAutoFocus until release
 * cancels it.
 */
package air.com.sqstudio.express.module.input;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.ui.AppActivity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dalvelix.scanane.activity.CameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Scans a waybill code with the camera. A hit returns result code 1 with the text in the extra "result";
 * back returns nothing.
 */
public class CaptureActivity extends AppActivity {
    private final ImageScanner scanner = new ImageScanner();
    private FrameLayout previewFrame;
    private Camera camera;

    private final Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (camera != null) {
                camera.autoFocus(autoFocusCb);
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCb = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera cam) {
            // Schedules the next attempt one second later whether or not focusing succeeded, so
            // focusing repeats while the camera is open.
            previewFrame.postDelayed(doAutoFocus, 1000);
        }
    };

    private final Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera cam) {
            Camera.Size size = cam.getParameters().getPreviewSize();
            Image image = new Image(size.width, size.height, "Y800");
            image.setData(data);
            // scanImage returns the number of symbols found, so zero means this frame had none and
            // the next frame is tried.
            if (scanner.scanImage(image) != 0) {
                for (Symbol sym : scanner.getResults()) {
                    // Only the first symbol is used; the camera is released first so no more
                    // frames call back into the finishing activity.
                    releaseCamera();
                    setResult(1, new Intent().putExtra("result", sym.getData()));
                    finish();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        previewFrame = (FrameLayout) findViewById(R.id.capture_preview);
        // Symbol type 0 applies each setting to all symbologies; a density of 1 scans every row
        // and column.
        scanner.setConfig(0, Config.X_DENSITY, 1);
        scanner.setConfig(0, Config.Y_DENSITY, 1);
        scanner.setConfig(0, Config.ENABLE, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened on every resume to pair with the release in onPause.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        previewFrame.addView(new CameraPreview(this, camera, previewCb, autoFocusCb));
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // removeAllViews drops the preview view, so the next onResume adds exactly one fresh
            // view; the frame callback is cleared before the release.
            previewFrame.removeCallbacks(doAutoFocus);
            previewFrame.removeAllViews();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}

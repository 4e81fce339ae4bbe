/*
 * Feeds CaptureActivity one synthetic camera frame and checks that it hands back the decoded text.
 * The test registers a camera and builds the activity. It fires the preview surface callbacks by
 * hand, reads the camera the activity opened, and paints a Code 128 barcode into a frame sized to
 * that camera's preview size. It then delivers the frame through the shadow preview callback.
 */
package air.com.sqstudio.express.module.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.R;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Test
    public void decodedFrameReturnsTheNumber() throws Exception {
        // Registers camera 0 so the shadow camera layer has an entry for the activity to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.capture_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Robolectric creates no real surface, so the created and changed callbacks are called
            // directly, with a 480 by 640 size.
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode("YT9876543210", BarcodeFormat.CODE_128, size.width, size.height / 3);
        // One byte per pixel: only a luminance plane is built, with no chroma bytes.
        byte[] frame = new byte[size.width * size.height];
        for (int i = 0; i < frame.length; i++) {
            // Shifts rows so the barcode sits in the middle third of the frame. With a height of
            // 480, it covers rows 160 to 319, and every other row stays white (255).
            int y = i / size.width - size.height / 3;
            frame[i] = (byte) (y >= 0 && y < code.getHeight() && code.get(i % size.width, y) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The decode must finish the activity with result code 1 and the text in the "result"
        // extra, and it must release the camera.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("YT9876543210", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(shadowOf(camera).isReleased());
    }
}

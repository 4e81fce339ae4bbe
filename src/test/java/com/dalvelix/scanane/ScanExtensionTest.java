/*
 * Robolectric tests that drive the scanner extension through its function map, the way the host
 * would. setUp builds an empty activity, creates an extension context bound to it and records each
 * status event as "code level". Camera tests first start a scan and fire the preview surface's
 * callbacks by hand. They then feed synthetic preview frames or image files drawn from Code 128
 * barcodes rendered with ZXing.
 */
package com.dalvelix.scanane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode keeps real pixel data in Bitmap, so the pixels set in imageScanDecodesFile
 * survive PNG compression and can be decoded again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExtensionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each status event becomes "code level", so "[SCAN_OK ZT2024061801]" means exactly one event
     * with code SCAN_OK and the barcode text as its level.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;
    private FREContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // Registers camera id 0 with the shadow, so a camera exists for the scan to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        context = new ScanExtension().createContext(null);
        context.setActivity(activity);
        // The FREContext stub hands events to this listener on the calling thread, so they are
        // already recorded when a call or a preview callback returns.
        context.setStatusListener((code, level) -> events.add(code + " " + level));
    }

    @Test
    public void frameWithBarcodeGivesScanOkAndReleasesCamera() throws Exception {
        Camera camera = startScan();
        // Delivers the bytes to the preview callback on the camera object that the preview view
        // holds, as if the camera had produced a frame.
        shadowOf(camera).invokePreviewCallback(frame(bars("ZT2024061801")));
        assertEquals("[SCAN_OK ZT2024061801]", events.toString());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void frameWithoutBarcodeGivesNothing() {
        Camera camera = startScan();
        // An empty matrix yields an all-255 (white) frame with nothing to decode, so no event is
        // sent and the preview keeps running.
        shadowOf(camera).invokePreviewCallback(frame(new BitMatrix(640, 480)));
        assertEquals("[]", events.toString());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void imageScanDecodesFile() throws Exception {
        BitMatrix bars = bars("YT0987654321");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 640 * 480; i++) {
            // Index i maps to x = i % 640 and y = i / 640, so i = 641 gives (1, 1). Bar pixels
            // become opaque black and the others opaque white.
            bitmap.setPixel(i % 640, i / 640, bars.get(i % 640, i / 640) ? 0xff000000 : 0xffffffff);
        }
        File file = tmp.newFile("code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("imageScan", FREObject.newObject(file.getPath()));
        assertEquals("[SCAN_OK YT0987654321]", events.toString());
    }

    @Test
    public void lightSwitchesTorch() {
        Camera camera = startScan();
        call("light", FREObject.newObject(true));
        assertEquals("torch", camera.getParameters().getFlashMode());
        call("light", FREObject.newObject(false));
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void vibrateReachesVibrator() {
        call("vibrate", FREObject.newObject(300), FREObject.newObject(-1));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Android reads a pattern as a delay and then an on time, so this is 10 ms of waiting and
        // then 300 ms of vibration. A repeat of -1 means play once.
        assertArrayEquals(new long[] {10, 300}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void stopScanRemovesPreview() {
        Camera camera = startScan();
        call("stopScan");
        // The activity has no content view of its own, so zero children means the preview view was
        // removed.
        assertEquals(0, content.getChildCount());
        assertTrue(shadowOf(camera).isReleased());
    }

    private Camera startScan() {
        call("startScan", FREObject.newObject(0), FREObject.newObject(0), FREObject.newObject(-1), FREObject.newObject(-1));
        SurfaceView preview = (SurfaceView) content.getChildAt(0);
        // Robolectric never creates the surface by itself, so each callback gets surfaceCreated
        // and then surfaceChanged at 640x480, in the order the system uses. mCamera is read only
        // after these callbacks have run.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 640, 480);
        }
        // Reads the preview view's private mCamera field by reflection. The return type is
        // inferred as Camera.
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    private void call(String name, FREObject... args) {
        context.getFunctions().get(name).call(context, args);
    }

    private static BitMatrix bars(String code) throws Exception {
        // The matrix is 640x480, the same size as the frames, so bars.get covers every pixel index
        // that frame and the bitmap loop use.
        return new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 640, 480);
    }

    private static byte[] frame(BitMatrix bars) {
        // The 640*480*3/2 = 460800 bytes match a YUV 4:2:0 frame such as NV21: 307200 luminance
        // bytes followed by 153600 chroma bytes. The chroma bytes are left at 0.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            // A bar pixel becomes luminance 0 and a space becomes 255, which is stored as byte -1.
            frame[i] = (byte) (bars.get(i % 640, i / 640) ? 0 : 255);
        }
        return frame;
    }
}

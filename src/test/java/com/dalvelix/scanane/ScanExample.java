/*
 * Runs the scan extension the way a host would, printing what happens instead of asserting it. The
 * context is built with a null type and given a plain activity, and its status events are printed.
 * The context and the activity's content view are fields shared with two helpers. startScan calls
 * the named function, fires the new preview's surface callbacks and returns its camera. call looks
 * up a function by name and invokes it. After one scan that is fed a barcode frame, a second scan
 * runs, followed by the light, vibrate and stopScan functions.
 */
package com.dalvelix.scanane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AIR host's part: creates ScanExtension's context with an activity, calls startScan, lets the
 * preview surface come up, feeds the camera a 640x480 frame holding a Code 128 barcode of the code
 * and prints the status event; then startScan again, light, vibrate and stopScan.
 * Run: mvn -B test -Dtest=ScanExample [-Dcode=YOUR_NUMBER]
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    private FREContext context;
    private ViewGroup content;

    @Test
    public void scan() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // Registers camera 0 before any scan, so the shadow layer has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        context = new ScanExtension().createContext(null);
        context.setActivity(activity);
        context.setStatusListener((code, level) -> System.out.println("status event: " + code + " " + level));

        // The barcode text can be set with -Dcode. Without it, SF1234567890 is used.
        String code = System.getProperty("code", "SF1234567890");
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 640, 480);
        // Sized as an NV21 frame: 640 × 480 luminance bytes plus half as many for chroma. Only the
        // luminance part is painted, and the chroma bytes stay 0.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            // The barcode fills the whole frame. Bar pixels are 0 (black) and gaps are 255
            // (white).
            frame[i] = (byte) (bars.get(i % 640, i / 640) ? 0 : 255);
        }
        Camera camera = startScan();
        System.out.println("frame with Code 128 of " + code);
        shadowOf(camera).invokePreviewCallback(frame);
        // Shows whether the decode released the camera and whether a preview view is still in the
        // content view.
        System.out.println("camera released: " + shadowOf(camera).isReleased() + ", preview shown: " + (content.getChildCount() > 0));

        // A fresh scan is started, since the decode above may have ended the first one.
        camera = startScan();
        call("light", FREObject.newObject(true));
        System.out.println("light true: flash mode " + camera.getParameters().getFlashMode());
        call("vibrate", FREObject.newObject(300), FREObject.newObject(-1));
        System.out.println("vibrate 300: pattern " + Arrays.toString(
                shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));
        call("stopScan");
        System.out.println("stopScan: camera released: " + shadowOf(camera).isReleased() + ", preview shown: " + (content.getChildCount() > 0));
    }

    /**
     * Takes the last child of the content view as the preview that startScan just added, and fires
     * its surface callbacks by hand, because Robolectric creates no real surface.
     */
    private Camera startScan() {
        call("startScan", FREObject.newObject(0), FREObject.newObject(0), FREObject.newObject(-1), FREObject.newObject(-1));
        SurfaceView preview = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 640, 480);
        }
        // The camera is read from the preview view's mCamera field by reflection.
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        System.out.println("startScan: preview shown, camera previewing: " + shadowOf(camera).isPreviewing());
        return camera;
    }

    /**
     * getFunctions().get returns null for an unknown name, so a misspelled name fails here with a
     * NullPointerException.
     */
    private void call(String name, FREObject... args) {
        context.getFunctions().get(name).call(context, args);
    }
}

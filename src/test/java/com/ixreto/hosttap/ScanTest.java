/*
 * Checks the QR path from both ends. Pressing 扫描二维码 must start QrScannerActivity for a result. The
 * test then builds that scanner itself with camera permission granted and feeds it one preview
 * frame that encodes the receiver's pairing link. It expects an OK result carrying the link and
 * hands that result back to MainActivity, which must connect. Without the grant, the scanner asks
 * for CAMERA, and a denial ends it cancelled.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: 扫描二维码 opens the scanner, whose decoded frame connects the app. */
public class ScanTest extends RemoteTestBase {
    @Test
    public void scannedCodeConnects() throws Exception {
        launch();
        press("未连接电脑   ▼");
        press("扫描二维码");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6412, started.requestCode);
        assertEquals(QrScannerActivity.class.getName(), started.intent.getComponent().getClassName());

        // Granted before setup so the scanner opens the camera at once rather than asking, which
        // the second test covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, started.intent)
                .setup().get();
        Camera camera = scanner.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Makes the preview the camera reports agree with the 240 by 240 frame built below.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame(receiver.pairingLink(), 240));

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(receiver.pairingLink(),
                shadowOf(scanner).getResultIntent().getStringExtra("com.ixreto.hosttap.PAIRING_LINK"));
        // Robolectric does not deliver the scanner's result on its own, so it is passed to
        // MainActivity here.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitFor(() -> find(READY) != null);
        waitForReceiver("controller connected");
    }

    @Test
    public void deniedCameraReturnsNothing() {
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    /** An NV21 frame whose luminance plane holds the QR code. */
    private static byte[] frame(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        return frame;
    }
}

/*
 * Runs a full-screen camera preview and tries each preview frame as a QR code until one decodes.
 * The camera is opened only once the camera permission is held, from onResume or from the
 * permission result. The preview starts only when both the camera and the surface exist, so
 * whichever arrives second calls startPreview. On the first successful decode the text is stored
 * as the result, the camera is released and the activity finishes; onPause releases the camera
 * each time and onResume reopens it.
 */
package com.ixreto.hosttap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview full screen and decodes its frames as a QR code. The first decoded text
 * goes back to the caller under PAIRING_LINK with RESULT_OK. A denied permission, a missing camera
 * or back leaves the default RESULT_CANCELED.
 */
public final class QrScannerActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Extra key under which the decoded text goes back to the caller; it is package-private so the
     * caller can read it.
     */
    static final String EXTRA_PAIRING_LINK = "com.ixreto.hosttap.PAIRING_LINK";
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * One reader is reused for every frame, which is why it is reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView preview;
    /**
     * True between surfaceCreated and surfaceDestroyed; without it startPreview returns early and
     * waits for surfaceCreated.
     */
    private boolean surfaceReady;
    /**
     * Null means the camera is not held: openCamera sets it, releaseCamera clears it, and
     * onPreviewFrame drops frames while it is null.
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        // Without permission nothing opens here; a grant opens the camera and a denial finishes
        // the activity.
        if (!cameraAllowed()) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause released the camera, so each resume has to open it again.
        if (cameraAllowed()) openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is freed on every pause so it is not held while the activity is in the
        // background.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CAMERA) return;
        // An empty results array, as for a cancelled request, counts as a denial and ends the
        // activity.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // If the camera opened first, the preview actually starts here.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Only the preview stops and the camera is kept, so a later surfaceCreated can restart it.
        if (camera != null) camera.stopPreview();
    }

    /**
     * NV21 frames start with the full-resolution luminance plane, which is all the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // Frames can still arrive after releaseCamera has cleared the field; they are dropped.
        if (camera == null || data == null) return;
        Camera.Size size = source.getParameters().getPreviewSize();
        try {
            // The preview size gives the Y plane's dimensions, so a 640x480 frame reads its first
            // 307200 bytes as luminance, uncropped and not mirrored.
            String link = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height,
                            0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAIRING_LINK, link));
            // Releasing first removes the preview callback, so no later frame can reach this
            // method and replace the result.
            releaseCamera();
            finish();
        } catch (ReaderException | IllegalArgumentException ignored) {
            // No code in this frame: wait for the next one.
        } finally {
            // Runs after both hits and misses so each frame starts from a clean reader.
            reader.reset();
        }
    }

    private boolean cameraAllowed() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Guards against opening twice when both onResume and the permission result call this.
        if (camera != null) return;
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is busy or unavailable; both cases end the activity with no result.
            camera = Camera.open();
        } catch (RuntimeException error) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        // The callback is set before the preview starts, so every frame reaches onPreviewFrame.
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // The earlier of the camera and the surface returns here; the later one starts the
        // preview.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException error) {
            // If the surface cannot be attached, the camera is released and the activity ends
            // without a result.
            releaseCamera();
            finish();
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is removed before stopping, so no frame arrives for a camera that is being
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}

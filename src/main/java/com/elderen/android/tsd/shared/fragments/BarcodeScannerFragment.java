/*
 * Holds the device camera only while the dialog is resumed: onResume opens it or asks for the
 * permission, and onPause releases it. The preview starts when both the camera and the surface
 * exist, whichever of openCamera and surfaceCreated comes second. Each preview frame is decoded
 * with ZXing. The first text read sets scanned, dismisses the dialog and posts
 * OnCameraBarcodeScanned. A missing permission or a camera that cannot be opened or started shows
 * a toast and dismisses the dialog.
 */
package com.elderen.android.tsd.shared.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The camera scanner: shows the camera preview, decodes its frames and hands the first barcode read
 * to the screen that opened it as an OnCameraBarcodeScanned event, then closes itself.
 */
public class BarcodeScannerFragment extends OrmDialogFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Matched in onRequestPermissionsResult to pick out this dialog's own camera request.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 0;

    /**
     * One reader serves every frame; onCreate gives it its hints before any frame arrives, and
     * decode resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * Null whenever the camera is not held, which openCamera and releaseCamera rely on.
     */
    Camera camera;
    private SurfaceHolder surfaceHolder;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set in openCamera and read by decode to decide whether frames must be rotated before
     * reading.
     */
    private boolean portrait;
    /**
     * Drops frames that arrive after the first successful read; onResume clears it.
     */
    private boolean scanned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing search each frame more thoroughly, at a cost in speed per frame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_barcode_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_scan);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> dismissAllowingStateLoss());

        SurfaceView svPreview = view.findViewById(R.id.sv_preview);
        svPreview.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog resumed after a pause accepts frames again.
        scanned = false;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer comes to onRequestPermissionsResult, which opens the camera there.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty result, as from a cancelled request, counts as a refusal and closes the
            // dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the dialog is no longer resumed, the camera is not opened here; the next
                // onResume finds the permission granted and opens it.
                if (isResumed()) {
                    openCamera();
                }
            } else {
                closeUnavailable();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is held only while resumed; onResume opens it again.
        releaseCamera();
    }

    /**
     * Back closes the scanner without a read.
     */
    public boolean onBackPressed() {
        dismissAllowingStateLoss();
        return true;
    }

    private void openCamera() {
        // It may already be held, for example when a permission result arrives after onResume has
        // opened it.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null on a device without a back-facing camera and throws when
            // the camera is busy or fails; both cases end in closeUnavailable.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            closeUnavailable();
            return;
        }
        // Frames come in the sensor's landscape orientation; a portrait screen turns them a quarter.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        camera.setDisplayOrientation(portrait ? 90 : 0);
        Camera.Parameters parameters = camera.getParameters();
        // Continuous focus is set only where the camera lists it; otherwise the camera's own focus
        // mode stays.
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read after setParameters, so these are the dimensions the frames will have;
        // onPreviewFrame and decode use them as the size of the luminance plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setPreviewCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            closeUnavailable();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame once the
            // camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void closeUnavailable() {
        Toast.makeText(ElderenPlatform.instance().getContext(), R.string.msg_camera_unavailable, Toast.LENGTH_LONG).show();
        dismissAllowingStateLoss();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Kept so openCamera can start the preview if the camera opens after the surface exists.
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Only the preview stops; the camera itself stays held until onPause.
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame is used only if it holds at least the full luminance plane: a 640 by 480 preview
        // needs 307200 bytes.
        if (scanned || data == null || data.length < previewWidth * previewHeight) {
            return;
        }
        String text = decode(data);
        if (text == null) {
            return;
        }
        // Set before dismissing, so frames still queued on the same preview are dropped.
        scanned = true;
        // The screens drop scans while their dialog is visible, so the event is posted once this
        // dialog is gone.
        dismissAllowingStateLoss();
        new Handler(Looper.getMainLooper()).post(() -> ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(text)));
    }

    /**
     * The text of the barcode in the frame's luminance (the Y plane of an NV21 frame), or null.
     * On a portrait screen the frame is turned upright first, so a barcode read along the screen
     * is read along the frame.
     */
    private String decode(byte[] data) {
        int width = previewWidth;
        int height = previewHeight;
        byte[] luminance = data;
        // Turns the landscape frame a quarter clockwise: for a 4 by 2 frame, pixel x 0, y 0 lands
        // at index 0*2+2-1-0 = 1 (row 0, column 1), and x 3, y 1 at 3*2+2-1-1 = 6 (row 3, column
        // 0).
        if (portrait) {
            luminance = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    luminance[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // The turned image has rows as long as the old height, so width and height swap.
            width = previewHeight;
            height = previewWidth;
        }
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Clears the reader's state after every attempt, found or not, before the next frame.
            reader.reset();
        }
    }
}

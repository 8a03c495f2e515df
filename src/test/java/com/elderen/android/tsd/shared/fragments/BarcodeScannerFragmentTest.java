/*
 * Runs a full camera scan under Robolectric. With the camera permission and feature faked, the
 * slot item selection screen opens the scanner dialog from its scan menu. A synthetic preview
 * frame holding a QR code is then fed to the camera's preview callback, and the test expects the
 * dialog gone and the slot list filled. frame renders the code, numeral turns an id into the
 * decimal text that is encoded, and settle advances the main looper between steps.
 */
package com.elderen.android.tsd.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.slotitems.SlotItemSelectionActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerFragmentTest {

    @Test
    public void aCameraFrameShowingASlotLabelReachesTheScreensScanHandlerAndClosesTheScanner() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppRun.launch(AppRun.startAccount());
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        OrmActivity selection = AppRun.launch(new Intent(application, SlotItemSelectionActivity.class));

        shadowOf(selection).clickMenuItem(R.id.menu_action_scan);
        settle();
        // The scanner is the dialog fragment held by the screen's first fragment.
        BarcodeScannerFragment scanner = (BarcodeScannerFragment) ((OrmFragment) selection.getSupportFragmentManager().getFragments().get(0)).getDialogFragment();
        assertTrue(scanner.isVisible());
        // The encoded text is the id's 128-bit value in decimal, and the scan should add the slot
        // named A-01-1 to the list.
        shadowOf(scanner.camera).invokePreviewCallback(frame(numeral(UUID.fromString("519632a6-134e-4e00-9bc1-b98db2dfe716"))));
        settle();

        // A handled scan removes the scanner from the fragment manager.
        assertFalse(scanner.isAdded());
        assertEquals(List.of("A-01-1"), slots(selection));
    }

    /** A 640 x 480 preview frame (NV21) showing the code as a QR code on white. */
    private static byte[] frame(String code) throws Exception {
        int width = 640;
        int height = 480;
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution: 640
        // × 480 + 640 × 480 / 2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 makes the image white, and chroma 128 is neutral, so there is no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Dark modules are written as luma 0 at offset (170, 90), which centres the 300 ×
                // 300 code: (640 − 300) / 2 = 170 and (480 − 300) / 2 = 90.
                if (matrix.get(x, y)) frame[(y + 90) * width + x + 170] = 0;
            }
        }
        return frame;
    }

    private static String numeral(UUID id) {
        // Both halves are read unsigned and joined as high × 2^64 + low; for example, high 1 and
        // low 2 give 18446744073709551618.
        return new BigInteger(Long.toUnsignedString(id.getMostSignificantBits())).shiftLeft(64)
                .add(new BigInteger(Long.toUnsignedString(id.getLeastSignificantBits()))).toString();
    }

    private static List<String> slots(OrmActivity activity) {
        List<String> names = new ArrayList<>();
        // Reads the screen's slotItemList value and keeps each item's slot name in list order.
        for (SlotItem item : activity.<OrmCollection<SlotItem>>getValue("slotItemList")) names.add(item.getSlot().getName());
        return names;
    }

    private static void settle() {
        // Five 20 ms idles, 100 ms in all, also let work posted by earlier work run.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}

package com.elderen.android.tsd.shared.events;

/**
 * A barcode read by the camera scanner, or a hardware scan handed on as one, so that both sources
 * share one handler.
 */
public class OnCameraBarcodeScanned {

    private final String barcode;

    public OnCameraBarcodeScanned(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}

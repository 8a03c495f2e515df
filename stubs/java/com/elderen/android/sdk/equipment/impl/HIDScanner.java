// Stand-in for the maker's SDK: a keyboard-wedge (HID) scanner: the characters typed until Enter are one barcode.
package com.elderen.android.sdk.equipment.impl;

import android.view.KeyEvent;

import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public class HIDScanner extends ScannerEquipment {

    private final StringBuilder buffer = new StringBuilder();

    public HIDScanner(ProjectHelper projectHelper) {
        super(projectHelper);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /** Takes a key event of the resumed activity; returns whether the scanner consumed it. */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP && buffer.length() > 0) {
                String message = buffer.toString();
                buffer.setLength(0);
                onDataReceived(message);
            }
            return true;
        }
        int character = event.getUnicodeChar();
        if (character == 0) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            buffer.append((char) character);
        }
        return true;
    }
}

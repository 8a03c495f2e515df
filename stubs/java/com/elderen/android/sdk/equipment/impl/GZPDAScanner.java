// Stand-in for the maker's SDK: driver of the GZPDA terminal's built-in scanner. No such device is here, so it is never available.
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public class GZPDAScanner extends ScannerEquipment {

    public GZPDAScanner(ProjectHelper projectHelper) {
        super(projectHelper);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}

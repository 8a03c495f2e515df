// Stand-in for the maker's SDK: driver of a scanner on a serial (COM) port. No such device is here, so it is never available.
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public class COMScanner extends ScannerEquipment {

    public COMScanner(ProjectHelper projectHelper) {
        super(projectHelper);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}

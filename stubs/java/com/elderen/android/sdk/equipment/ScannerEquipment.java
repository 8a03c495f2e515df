// Stand-in for the maker's SDK: a barcode scanner; what it reads is posted on the platform event bus.
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public abstract class ScannerEquipment extends Equipment {

    /** One barcode read by an enabled scanner. */
    public static class OnDataReceived {
        private final String message;

        public OnDataReceived(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    protected ScannerEquipment(ProjectHelper projectHelper) {
        super(projectHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.SCANNER;
    }

    protected void onDataReceived(String message) {
        ElderenPlatform.instance().getEventBus().post(new OnDataReceived(message));
    }
}

// Stand-in for the maker's SDK: a piece of equipment the project can enable.
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.shared.context.ProjectHelper;

public abstract class Equipment {

    protected final ProjectHelper projectHelper;

    protected Equipment(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
    }

    public abstract EquipmentHelper.EquipmentType getType();

    /** Whether the device is present on this terminal. */
    public abstract boolean isAvailable();

    public void open() throws Exception {
    }

    public void close() {
    }
}

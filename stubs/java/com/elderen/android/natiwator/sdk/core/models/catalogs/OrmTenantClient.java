// Stand-in for the maker's SDK: the client (company) of the signed-in account.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;

public class OrmTenantClient extends OrmCatalog {

    @DatabaseField(columnName = "test_mode")
    private boolean testMode;

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        Object old = this.testMode;
        this.testMode = testMode;
        notifyFieldChanged("test_mode", old, testMode, false);
    }
}

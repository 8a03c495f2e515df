// Stand-in for the maker's SDK: the signed-in account (not stored).
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.sdk.core.models.core.OrmModel;

public class OrmTenantAccount extends OrmModel {

    private OrmTenantClient tenantClient;

    public OrmTenantClient getTenantClient() {
        return tenantClient;
    }

    public void setTenantClient(OrmTenantClient tenantClient) {
        this.tenantClient = tenantClient;
    }
}

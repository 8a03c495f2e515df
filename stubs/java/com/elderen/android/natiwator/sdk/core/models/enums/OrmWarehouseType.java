// Stand-in for the maker's SDK: the type of a warehouse.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmWarehouseType implements OrmEnumeration {
    Retail,
    Wholesale
}

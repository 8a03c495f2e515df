// Stand-in for the maker's SDK: the type of a warehouse slot.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmWarehouseSlotType implements OrmEnumeration {
    Storage,
    Acceptance,
    Dispatch
}

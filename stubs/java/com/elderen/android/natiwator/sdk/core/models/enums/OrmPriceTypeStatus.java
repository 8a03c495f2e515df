// Stand-in for the maker's SDK: the status of a price type.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmPriceTypeStatus implements OrmEnumeration {
    Valid,
    NotValid
}

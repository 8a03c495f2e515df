// Stand-in for the maker's SDK: how a product is accounted.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmProductAccountingOption implements OrmEnumeration {
    ByQuantity,
    ByWeight
}

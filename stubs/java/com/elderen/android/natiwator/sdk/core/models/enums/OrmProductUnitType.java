// Stand-in for the maker's SDK: the measure kinds of product units.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmProductUnitType implements OrmEnumeration {
    Weight,
    Volume,
    Length,
    Area
}

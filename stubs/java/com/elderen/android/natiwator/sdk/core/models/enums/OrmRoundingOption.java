// Stand-in for the maker's SDK: how a price type rounds its prices.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmRoundingOption implements OrmEnumeration {
    Mathematical,
    Up,
    Down
}

// Stand-in for the maker's SDK: the period choices of list filters.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmPeriod implements OrmEnumeration {
    Today,
    Yesterday,
    Week,
    Month,
    Period
}

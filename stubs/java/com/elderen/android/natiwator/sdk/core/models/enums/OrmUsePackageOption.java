// Stand-in for the maker's SDK: where a product takes its package units from.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmUsePackageOption implements OrmEnumeration {
    NotUsed,
    UseByPackageSet,
    UseByProduct
}

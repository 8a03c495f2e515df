// Stand-in for the maker's SDK: where a product takes its features from.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmUseFeatureOption implements OrmEnumeration {
    NotUsed,
    UseByProduct,
    UseByKind,
    UseByAnotherKind
}

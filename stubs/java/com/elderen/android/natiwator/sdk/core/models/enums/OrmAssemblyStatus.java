// Stand-in for the maker's SDK: the assembly status of a document.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmAssemblyStatus implements OrmEnumeration {
    Created,
    Assembled
}

// Stand-in for the maker's SDK: the kinds of partner contracts.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmContractType implements OrmEnumeration {
    WithCustomer, WithSupplier
}

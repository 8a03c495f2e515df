// Stand-in for the maker's SDK: the delivery status of a sale.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public enum OrmDeliveryStatus implements OrmEnumeration {
    Created
}

// Stand-in for the maker's SDK: the VAT rates.
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmDecimal;

public enum OrmVatRate implements OrmEnumeration {
    NoVat(null),
    Vat0("0"),
    Vat10("10"),
    Vat20("20");

    private final OrmDecimal percent;

    OrmVatRate(String percent) {
        this.percent = percent != null ? OrmDecimal.valueOf(percent) : null;
    }

    /** The rate in percent (20 for 20%); zero without VAT. */
    public OrmDecimal getPercent() {
        return percent != null ? percent : OrmDecimal.ZERO;
    }

    @Override
    public String getTitle() {
        return percent != null ? percent + "%" : "Без НДС";
    }
}

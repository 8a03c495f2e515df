// Stand-in for the maker's SDK: stores OrmCurrencyNumber fields as REAL columns.
package com.elderen.android.sdk.core.types;

import java.math.BigDecimal;

public class OrmCurrencyNumberPersister extends OrmDecimalPersister {

    private static final OrmCurrencyNumberPersister singleton = new OrmCurrencyNumberPersister();

    public static OrmCurrencyNumberPersister getSingleton() {
        return singleton;
    }

    private OrmCurrencyNumberPersister() {
        super(OrmCurrencyNumber.class);
    }

    @Override
    protected OrmDecimal toNumber(BigDecimal value) {
        return new OrmCurrencyNumber(value);
    }
}

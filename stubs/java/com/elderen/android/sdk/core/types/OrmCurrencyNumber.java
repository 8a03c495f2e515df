// Stand-in for the maker's SDK: the money amount of model fields (prices, amounts, VAT).
package com.elderen.android.sdk.core.types;

import java.math.BigDecimal;

public class OrmCurrencyNumber extends OrmDecimal {

    public static final OrmCurrencyNumber ZERO = new OrmCurrencyNumber("0");

    public OrmCurrencyNumber(String value) {
        super(value);
    }

    public OrmCurrencyNumber(BigDecimal value) {
        super(value);
    }

    public static OrmCurrencyNumber valueOf(long value) {
        return new OrmCurrencyNumber(BigDecimal.valueOf(value));
    }

    public static OrmCurrencyNumber valueOf(String value) {
        return new OrmCurrencyNumber(value);
    }

    @Override
    public OrmCurrencyNumber add(BigDecimal value) {
        return new OrmCurrencyNumber(super.add(value));
    }

    @Override
    public OrmCurrencyNumber subtract(BigDecimal value) {
        return new OrmCurrencyNumber(super.subtract(value));
    }

    @Override
    public OrmCurrencyNumber multiply(BigDecimal value) {
        return new OrmCurrencyNumber(super.multiply(value));
    }

    @Override
    public OrmCurrencyNumber min(BigDecimal value) {
        return compareTo(value) <= 0 ? this : new OrmCurrencyNumber(value);
    }

    @Override
    public OrmCurrencyNumber max(BigDecimal value) {
        return compareTo(value) >= 0 ? this : new OrmCurrencyNumber(value);
    }

    @Override
    public OrmCurrencyNumber stripTrailingZeros() {
        return new OrmCurrencyNumber(super.stripTrailingZeros());
    }
}

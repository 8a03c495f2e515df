// Stand-in for the maker's SDK: the decimal number of model fields (quantities, percents, weights).
package com.elderen.android.sdk.core.types;

import java.math.BigDecimal;

/** A BigDecimal whose arithmetic keeps the type and whose equality ignores the scale (1.0 equals 1). */
public class OrmDecimal extends BigDecimal {

    public static final OrmDecimal ZERO = new OrmDecimal("0");
    public static final OrmDecimal ONE = new OrmDecimal("1");

    public OrmDecimal(String value) {
        super(value);
    }

    public OrmDecimal(BigDecimal value) {
        super(value.unscaledValue(), value.scale());
    }

    public static OrmDecimal valueOf(long value) {
        return new OrmDecimal(BigDecimal.valueOf(value));
    }

    public static OrmDecimal valueOf(String value) {
        return new OrmDecimal(value);
    }

    public boolean isZero() {
        return signum() == 0;
    }

    @Override
    public OrmDecimal add(BigDecimal value) {
        return new OrmDecimal(super.add(value));
    }

    @Override
    public OrmDecimal subtract(BigDecimal value) {
        return new OrmDecimal(super.subtract(value));
    }

    @Override
    public OrmDecimal multiply(BigDecimal value) {
        return new OrmDecimal(super.multiply(value));
    }

    @Override
    public OrmDecimal min(BigDecimal value) {
        return compareTo(value) <= 0 ? this : new OrmDecimal(value);
    }

    @Override
    public OrmDecimal max(BigDecimal value) {
        return compareTo(value) >= 0 ? this : new OrmDecimal(value);
    }

    /** Trailing zeros go, but never below the units: 100.0 gives 100, not 1E+2. */
    @Override
    public OrmDecimal stripTrailingZeros() {
        BigDecimal value = super.stripTrailingZeros();
        return new OrmDecimal(value.scale() < 0 ? value.setScale(0) : value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BigDecimal && compareTo((BigDecimal) other) == 0;
    }

    @Override
    public int hashCode() {
        return super.stripTrailingZeros().hashCode();
    }

    /** Always plain digits (never 1E+2). */
    @Override
    public String toString() {
        return toPlainString();
    }
}

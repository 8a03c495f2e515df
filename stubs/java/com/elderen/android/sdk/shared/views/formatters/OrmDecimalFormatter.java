// Stand-in for the maker's SDK: shows a decimal grouped with up to three decimals; empty text reads as defaultValue().
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmDecimal;

public class OrmDecimalFormatter implements OrmValueFormatter<OrmDecimal> {

    public OrmDecimal defaultValue() {
        return OrmDecimal.ZERO;
    }

    @Override
    public String viewFormat(OrmDecimal value) {
        return value != null ? NumberHelper.roundFormat(value) : "";
    }

    @Override
    public String rawFormat(OrmDecimal value) {
        return value != null ? value.stripTrailingZeros().toPlainString() : "";
    }

    /** Accepts "1 234,5" as well as "1234.5". */
    @Override
    public OrmDecimal parse(String value) {
        String text = value.replaceAll("[\\s\\u00a0\\u202f%]", "").replace(',', '.');
        return text.isEmpty() ? defaultValue() : new OrmDecimal(text);
    }

    @Override
    public boolean isEmpty(OrmDecimal value) {
        return value == null;
    }
}

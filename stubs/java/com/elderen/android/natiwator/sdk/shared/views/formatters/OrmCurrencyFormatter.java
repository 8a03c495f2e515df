// Stand-in for the maker's SDK: shows a money amount with the currency that getCurrency() gives at format time.
package com.elderen.android.natiwator.sdk.shared.views.formatters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.math.RoundingMode;

public abstract class OrmCurrencyFormatter implements OrmValueFormatter<OrmCurrencyNumber> {

    public abstract OrmCurrency getCurrency();

    @Override
    public String viewFormat(OrmCurrencyNumber value) {
        return value != null ? NumberHelper.currencyFormat(value, getCurrency()) : "";
    }

    @Override
    public String rawFormat(OrmCurrencyNumber value) {
        return value != null ? value.setScale(2, RoundingMode.HALF_UP).toPlainString() : "";
    }

    /** Accepts "1 234,50" as well as "1234.5"; empty text reads as zero. */
    @Override
    public OrmCurrencyNumber parse(String value) {
        String text = value.replaceAll("[\\s\\u00a0\\u202f]", "").replace(',', '.');
        return text.isEmpty() ? OrmCurrencyNumber.ZERO : new OrmCurrencyNumber(text);
    }

    @Override
    public boolean isEmpty(OrmCurrencyNumber value) {
        return value == null;
    }
}

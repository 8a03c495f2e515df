// Stand-in for the maker's SDK: number texts (money with two decimals, quantities without trailing zeros).
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberHelper {

    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(new Locale("ru"));

    /** Two decimals with grouped thousands: 1 234,50. */
    public static String standartFormat(Object value) {
        return value == null ? "" : new DecimalFormat("#,##0.00", SYMBOLS).format(decimal(value));
    }

    /** At most three decimals, without trailing zeros: 1 234,5. */
    public static String roundFormat(Object value) {
        return value == null ? "" : new DecimalFormat("#,##0.###", SYMBOLS).format(decimal(value).setScale(3, RoundingMode.HALF_UP));
    }

    /** Money followed by the currency's name: 1 234,50 руб. (the number alone without a currency). */
    public static String currencyFormat(OrmCurrencyNumber value, OrmCurrency currency) {
        if (value == null || currency == null) return standartFormat(value);
        return standartFormat(value) + " " + currency;
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}

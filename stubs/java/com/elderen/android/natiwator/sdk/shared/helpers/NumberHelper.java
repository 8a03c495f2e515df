// Stand-in for the maker's SDK: number texts (money with two decimals, quantities without trailing zeros, roubles in words).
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

    private static final String[] ONES = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
    private static final String[] ONES_FEMININE = {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот", "восемьсот", "девятьсот"};
    private static final String[][] GROUPS = {{"", "", ""}, {"тысяча", "тысячи", "тысяч"}, {"миллион", "миллиона", "миллионов"}, {"миллиард", "миллиарда", "миллиардов"}};

    /** The amount in words, kopecks in figures: "Одна тысяча двести рублей 05 копеек". */
    public static String russianRubles(OrmCurrencyNumber value) {
        BigDecimal amount = (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP);
        long rubles = amount.abs().longValue();
        int kopecks = amount.abs().remainder(BigDecimal.ONE).movePointRight(2).intValue();
        StringBuilder words = new StringBuilder(amount.signum() < 0 ? "минус " : "");
        if (rubles == 0) words.append("ноль ");
        for (int group = GROUPS.length - 1; group >= 0; group--) {
            int triple = (int) (rubles / (long) Math.pow(1000, group) % 1000);
            if (triple == 0) continue;
            if (triple / 100 > 0) words.append(HUNDREDS[triple / 100]).append(' ');
            if (triple % 100 / 10 == 1) words.append(TEENS[triple % 10]).append(' ');
            else {
                if (triple % 100 / 10 > 1) words.append(TENS[triple % 100 / 10]).append(' ');
                if (triple % 10 > 0) words.append((group == 1 ? ONES_FEMININE : ONES)[triple % 10]).append(' ');
            }
            if (group > 0) words.append(plural(triple, GROUPS[group])).append(' ');
        }
        words.append(plural(rubles, new String[]{"рубль", "рубля", "рублей"}))
                .append(String.format(Locale.ROOT, " %02d ", kopecks)).append(plural(kopecks, new String[]{"копейка", "копейки", "копеек"}));
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** The form for one, two to four, or many: 1 рубль, 3 рубля, 11 рублей. */
    private static String plural(long number, String[] forms) {
        if (number % 100 / 10 == 1) return forms[2];
        return number % 10 == 1 ? forms[0] : number % 10 >= 2 && number % 10 <= 4 ? forms[1] : forms[2];
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}

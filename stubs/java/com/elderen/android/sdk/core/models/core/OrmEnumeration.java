// Stand-in for the maker's SDK: the common face of the SDK's enumerations (plain Java enums).
package com.elderen.android.sdk.core.models.core;

import java.util.Arrays;
import java.util.List;

public interface OrmEnumeration {

    /** Every constant of the enumeration, in declaration order. */
    static <E> List<E> enumListByType(Class<E> enumClass) {
        return Arrays.asList(enumClass.getEnumConstants());
    }

    String name();

    /** The constant in words: "PricingByAnotherPriceType" reads "Pricing by another price type". */
    default String getTitle() {
        String words = name().replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}

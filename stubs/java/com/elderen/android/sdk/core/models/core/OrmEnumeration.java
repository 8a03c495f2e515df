// Stand-in for the maker's SDK: the common face of the SDK's enumerations (plain Java enums).
package com.elderen.android.sdk.core.models.core;

import android.content.Context;

import com.elderen.android.sdk.ElderenPlatform;

import java.util.Arrays;
import java.util.List;

public interface OrmEnumeration {

    /** Every constant of the enumeration, in declaration order. */
    static <E> List<E> enumListByType(Class<E> enumClass) {
        return Arrays.asList(enumClass.getEnumConstants());
    }

    String name();

    /**
     * The constant's title: the string resource "enum_<Enumeration>_<Constant>" where there is one,
     * else the constant in words ("PricingByAnotherPriceType" reads "Pricing by another price type").
     */
    default String getTitle() {
        Context context = ElderenPlatform.instance() != null ? ElderenPlatform.instance().getContext() : null;
        if (context != null) {
            String resourceName = "enum_" + ((Enum<?>) this).getDeclaringClass().getSimpleName() + "_" + name();
            int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        String words = name().replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}

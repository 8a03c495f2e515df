// Stand-in for the maker's SDK: text of any value, with a fallback for null.
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.ElderenPlatform;

public class StringHelper {

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static String toString(Object value, int defaultResId) {
        return value == null ? ElderenPlatform.instance().getContext().getString(defaultResId) : value.toString();
    }
}

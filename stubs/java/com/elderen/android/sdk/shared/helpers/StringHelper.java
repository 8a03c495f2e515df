// Stand-in for the maker's SDK: text of any value (an enumeration's title), with a fallback for null or empty text.
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public class StringHelper {

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String defaultValue) {
        String text = value == null ? null : value instanceof OrmEnumeration ? ((OrmEnumeration) value).getTitle() : value.toString();
        return text == null || text.isEmpty() ? defaultValue : text;
    }

    public static String toString(Object value, int defaultResId) {
        return toString(value, ElderenPlatform.instance().getContext().getString(defaultResId));
    }
}

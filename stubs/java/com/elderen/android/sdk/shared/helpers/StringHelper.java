// Stand-in for the maker's SDK: text of any value (an enumeration's title), with a fallback for null.
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public class StringHelper {

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value instanceof OrmEnumeration ? ((OrmEnumeration) value).getTitle() : value.toString();
    }

    public static String toString(Object value, int defaultResId) {
        return toString(value, value == null ? ElderenPlatform.instance().getContext().getString(defaultResId) : null);
    }
}

// Stand-in for the maker's SDK: date and time texts.
package com.elderen.android.sdk.shared.helpers;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateTimeHelper {

    public static String dateFormat(DateTime value) {
        return value == null ? "" : DateTimeFormat.forPattern("dd.MM.yyyy").print(value);
    }
}

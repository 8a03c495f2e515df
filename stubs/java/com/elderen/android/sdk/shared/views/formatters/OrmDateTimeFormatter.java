// Stand-in for the maker's SDK: shows a moment as date and time (dd.MM.yyyy HH:mm:ss).
package com.elderen.android.sdk.shared.views.formatters;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OrmDateTimeFormatter implements OrmValueFormatter<DateTime> {

    private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

    @Override
    public String viewFormat(DateTime value) {
        return value != null ? FORMAT.print(value) : "";
    }

    @Override
    public String rawFormat(DateTime value) {
        return viewFormat(value);
    }

    @Override
    public DateTime parse(String value) {
        return value.trim().isEmpty() ? null : FORMAT.parseDateTime(value.trim());
    }

    @Override
    public boolean isEmpty(DateTime value) {
        return value == null;
    }
}

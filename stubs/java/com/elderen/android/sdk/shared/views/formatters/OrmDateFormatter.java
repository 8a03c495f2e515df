// Stand-in for the maker's SDK: shows a moment as its date (dd.MM.yyyy).
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.shared.helpers.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class OrmDateFormatter implements OrmValueFormatter<DateTime> {

    @Override
    public String viewFormat(DateTime value) {
        return DateTimeHelper.dateFormat(value);
    }

    @Override
    public String rawFormat(DateTime value) {
        return viewFormat(value);
    }

    @Override
    public DateTime parse(String value) {
        return value.trim().isEmpty() ? null : DateTimeFormat.forPattern("dd.MM.yyyy").parseDateTime(value.trim());
    }

    @Override
    public boolean isEmpty(DateTime value) {
        return value == null;
    }
}

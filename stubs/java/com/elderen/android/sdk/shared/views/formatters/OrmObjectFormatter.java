// Stand-in for the maker's SDK: shows any value by its text (also the formatter of controls registered without one).
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.shared.helpers.StringHelper;

public class OrmObjectFormatter<T> implements OrmValueFormatter<T> {

    @Override
    public String viewFormat(T value) {
        return StringHelper.toString(value);
    }

    @Override
    public String rawFormat(T value) {
        return StringHelper.toString(value);
    }

    /** Typed text is the value itself: right for text columns, refused by any other column. */
    @Override
    @SuppressWarnings("unchecked")
    public T parse(String value) {
        return (T) value;
    }

    @Override
    public boolean isEmpty(T value) {
        return value == null;
    }
}

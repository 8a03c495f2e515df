// Stand-in for the maker's SDK: how a control shows a value (viewFormat), edits it (rawFormat) and reads it back (parse).
package com.elderen.android.sdk.shared.views.formatters;

public interface OrmValueFormatter<T> {

    String viewFormat(T value);

    String rawFormat(T value);

    T parse(String value) throws Exception;

    boolean isEmpty(T value);
}

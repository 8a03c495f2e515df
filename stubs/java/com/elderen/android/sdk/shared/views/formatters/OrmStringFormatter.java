// Stand-in for the maker's SDK: the formatter of text values.
package com.elderen.android.sdk.shared.views.formatters;

public class OrmStringFormatter implements OrmValueFormatter<String> {

    @Override
    public String viewFormat(String value) {
        return value != null ? value : "";
    }

    @Override
    public String rawFormat(String value) {
        return value != null ? value : "";
    }

    @Override
    public String parse(String value) {
        return value;
    }

    @Override
    public boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

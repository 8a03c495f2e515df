// Stand-in for the maker's SDK: shows a flag as yes or no.
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;

public class OrmBooleanFormatter implements OrmValueFormatter<Boolean> {

    @Override
    public String viewFormat(Boolean value) {
        return ElderenPlatform.instance().getContext().getString(Boolean.TRUE.equals(value) ? R.string.sdk_controls_yes : R.string.sdk_controls_no);
    }

    @Override
    public String rawFormat(Boolean value) {
        return viewFormat(value);
    }

    @Override
    public Boolean parse(String value) {
        String text = value.trim();
        if (text.isEmpty()) return null;
        if (text.equalsIgnoreCase(viewFormat(true)) || text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase(viewFormat(false)) || text.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException(value);
    }

    @Override
    public boolean isEmpty(Boolean value) {
        return value == null;
    }
}

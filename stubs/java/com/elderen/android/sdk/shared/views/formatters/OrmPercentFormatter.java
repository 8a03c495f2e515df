// Stand-in for the maker's SDK: shows a decimal as a percent ("12,5 %").
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.types.OrmDecimal;

public class OrmPercentFormatter extends OrmDecimalFormatter {

    @Override
    public String viewFormat(OrmDecimal value) {
        return value != null ? super.viewFormat(value) + " %" : "";
    }
}

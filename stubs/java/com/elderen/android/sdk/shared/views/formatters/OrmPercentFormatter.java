// Stand-in for the maker's SDK: shows a stored fraction as a percent (0.125 as "12,5 %") and reads a typed percent back as a fraction.
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.types.OrmDecimal;

public class OrmPercentFormatter extends OrmDecimalFormatter {

    @Override
    public String viewFormat(OrmDecimal value) {
        return value != null ? super.viewFormat(new OrmDecimal(value.movePointRight(2))) + " %" : "";
    }

    @Override
    public String rawFormat(OrmDecimal value) {
        return value != null ? super.rawFormat(new OrmDecimal(value.movePointRight(2))) : "";
    }

    @Override
    public OrmDecimal parse(String value) {
        return new OrmDecimal(super.parse(value).movePointLeft(2)).stripTrailingZeros();
    }
}

// Stand-in for the maker's SDK: the LoopBack "inq" operator (the value is one of a list).
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;
import java.util.List;

public class LBOperatorInq {

    public static final String NAME = "inq";

    private final List<String> values = new ArrayList<>();

    public void add(String value) {
        values.add(value);
    }

    public List<String> getValues() {
        return values;
    }
}

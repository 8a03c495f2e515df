// Stand-in for the maker's SDK: the conditions of a LoopBack-style filter (a condition per field, or an operator).
package com.elderen.android.sdk.core.network.types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LBFilterWhere {

    private final Map<String, Object> conditions = new LinkedHashMap<>();

    /** The condition on a field. */
    public void put(String field, LBFilterWhere where) {
        conditions.put(field, where);
    }

    /** An operator applied to the field this condition is put under. */
    public void put(LBOperatorInq operator) {
        conditions.put(LBOperatorInq.NAME, operator);
    }

    /** The conditions and operators by field or operator name. */
    public Map<String, Object> getConditions() {
        return Collections.unmodifiableMap(conditions);
    }
}

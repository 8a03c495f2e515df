// Stand-in for the maker's SDK: a LoopBack-style query filter of a server request (related collections to include, conditions).
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;
import java.util.List;

public class LBFilter {

    private final List<LBFilterInclude> include = new ArrayList<>();
    private final LBFilterWhere where = new LBFilterWhere();

    public List<LBFilterInclude> getInclude() {
        return include;
    }

    public LBFilterWhere getWhere() {
        return where;
    }
}

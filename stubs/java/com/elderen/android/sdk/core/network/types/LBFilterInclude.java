// Stand-in for the maker's SDK: a related collection a LoopBack-style filter asks the server to include.
package com.elderen.android.sdk.core.network.types;

public class LBFilterInclude {

    private final String relation;

    public LBFilterInclude(String relation) {
        this.relation = relation;
    }
}

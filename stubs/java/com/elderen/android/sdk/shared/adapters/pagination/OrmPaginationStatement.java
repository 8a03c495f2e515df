// Stand-in for the maker's SDK: loads an adapter's rows a page at a time.
package com.elderen.android.sdk.shared.adapters.pagination;

public abstract class OrmPaginationStatement<Q> {

    private final long pageSize;
    private long skip;

    public OrmPaginationStatement(long pageSize) {
        this.pageSize = pageSize;
    }

    public long getSkip() {
        return skip;
    }

    /** Set by the adapter: 0 on reload, the number of rows shown when the next page is loaded. */
    public void setSkip(long skip) {
        this.skip = skip;
    }

    public long getLimit() {
        return pageSize;
    }

    public abstract Q paginate(Q query) throws Exception;
}

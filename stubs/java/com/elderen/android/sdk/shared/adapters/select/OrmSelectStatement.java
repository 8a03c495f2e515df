// Stand-in for the maker's SDK: builds the base query (or list) an adapter shows.
package com.elderen.android.sdk.shared.adapters.select;

@FunctionalInterface
public interface OrmSelectStatement<Q> {

    /** Returns the query to run, or null for no rows. */
    Q select(Q query) throws Exception;
}

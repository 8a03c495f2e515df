// Stand-in for the maker's SDK: the totals shown in the footer of a table.
package com.elderen.android.sdk.shared.adapters.result;

import java.util.List;

public abstract class OrmListResultStatement<T> {

    /** The rows shown, set by the adapter before the footer is built. */
    public List<T> toResult;

    public abstract int getResultCount();

    public abstract String getResult(int column) throws Exception;
}

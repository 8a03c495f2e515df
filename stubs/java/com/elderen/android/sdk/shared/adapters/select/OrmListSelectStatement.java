// Stand-in for the maker's SDK: the select statement of a list adapter.
package com.elderen.android.sdk.shared.adapters.select;

import java.util.List;

public interface OrmListSelectStatement<T> extends OrmSelectStatement<List<T>> {
}

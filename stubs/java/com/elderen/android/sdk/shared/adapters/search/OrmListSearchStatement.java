// Stand-in for the maker's SDK: the search statement of a list adapter.
package com.elderen.android.sdk.shared.adapters.search;

import java.util.List;

public abstract class OrmListSearchStatement<T> extends OrmSearchStatement<List<T>> {
}

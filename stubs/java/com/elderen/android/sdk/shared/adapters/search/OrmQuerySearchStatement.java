// Stand-in for the maker's SDK: the search statement of a query adapter.
package com.elderen.android.sdk.shared.adapters.search;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.UUID;

/**
 * The query adapter hands it a fresh query of the same model that selects only "id"; the rows whose
 * id the returned query selects are kept (ANDed into the adapter's own query as "id IN (...)").
 */
public abstract class OrmQuerySearchStatement<T> extends OrmSearchStatement<QueryBuilder<T, UUID>> {
}

// Stand-in for the maker's SDK: the select statement of a query adapter.
package com.elderen.android.sdk.shared.adapters.select;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.UUID;

public interface OrmQuerySelectStatement<T> extends OrmSelectStatement<QueryBuilder<T, UUID>> {
}

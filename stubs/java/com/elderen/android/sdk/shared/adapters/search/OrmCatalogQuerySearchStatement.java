// Stand-in for the maker's SDK: the search of catalogs by name.
package com.elderen.android.sdk.shared.adapters.search;

import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.UUID;

/** Keeps catalogs whose search name holds the words typed, in that order ("red cup" matches "%red%cup%"). */
public class OrmCatalogQuerySearchStatement<T> extends OrmQuerySearchStatement<T> {

    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> query) throws Exception {
        if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
            String pattern = "%" + conditions.text().toLowerCase().replace(" ", "%") + "%";
            OrmQueryRecyclerAdapter.andWhere(query).like("search_name", new SelectArg(pattern));
        }
        return query;
    }
}

package com.elderen.android.tsd.products.shared.adapters;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;

import java.util.UUID;

/**
 * Search by name, article or code (sequence number). The words typed are matched in their order,
 * so "red cup" finds "red tea cup".
 */
public class ProductQuerySearchStatement<T extends OrmProduct> extends OrmQuerySearchStatement<T> {

    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> queryBuilder) throws Exception {
        // Null or empty text leaves the builder unchanged.
        if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
            String pattern = "%" + conditions.text().toLowerCase().replace(" ", "%") + "%";
            Where<T, UUID> where = queryBuilder.where();
            where.or(where.like("search_name", new SelectArg(pattern)),
                    where.like("article", new SelectArg(pattern)),
                    where.like("sequence_number", new SelectArg(pattern)));
        }
        return queryBuilder;
    }
}

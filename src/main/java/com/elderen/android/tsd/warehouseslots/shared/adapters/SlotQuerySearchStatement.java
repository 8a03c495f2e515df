/*
 * Replaces a warehouse slot query's filter with a text match when search text is present. It keeps
 * only elements whose sequence number or search name contains the typed words in order, sorted by
 * search name.
 */
package com.elderen.android.tsd.warehouseslots.shared.adapters;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;

import java.util.UUID;

public class SlotQuerySearchStatement<T extends OrmWarehouseSlot> extends OrmQuerySearchStatement<T> {

    //<editor-fold defaultstate="collapsed" desc="PUBLIC OVERRIDE:SearchStatement METHODS">

    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> queryBuilder) throws Exception {
        // With null conditions or empty text, the builder is returned unchanged with no ordering
        // added.
        if ((conditions != null && conditions.text() != null && !conditions.text().isEmpty())) {
            queryBuilder.orderBy("search_name", true);
            // reset() discards conditions already added to this Where, so the text filter replaces
            // them. Each space becomes %, so "a 12" becomes "%a%12%" and matches both parts in
            // that order with anything between them. SelectArg binds the pattern as a parameter.
            Where<T, UUID> where = queryBuilder.where();
            where.reset();
            where.and(
                    where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                    where.or(where.like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")),
                            where.like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"))
                    )
            );
        }
        return queryBuilder;
    }

    //</editor-fold>
}

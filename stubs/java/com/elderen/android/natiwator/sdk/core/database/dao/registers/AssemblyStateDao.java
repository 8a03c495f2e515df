// Stand-in for the maker's SDK: the DAO of OrmAssemblyState.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.UUID;

public class AssemblyStateDao extends ModelDao<OrmAssemblyState> {

    public AssemblyStateDao(Class<OrmAssemblyState> dataClass) throws SQLException {
        super(dataClass);
    }

    public AssemblyStateDao(ConnectionSource connectionSource, Class<OrmAssemblyState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The document's latest state row as of the slice date (null: the latest of all), or null when it has none. */
    public OrmAssemblyState fetchState(DateTime slice, OrmDocument document) throws SQLException {
        if (document == null || document.getId() == null) return null;
        QueryBuilder<OrmAssemblyState, UUID> builder = queryBuilder();
        Where<OrmAssemblyState, UUID> where = builder.where()
                .eq("document_type", new SelectArg(document.getClass().getSimpleName()))
                .and().eq("document_id", new SelectArg(document.getId()));
        if (slice != null) where.and().le("period", new SelectArg(slice));
        return builder.orderBy("period", false).queryForFirst();
    }

    /** The document's latest assembly status as of the slice date (null: the latest of all), or the default when it has none. */
    public OrmAssemblyStatus fetchStatus(DateTime slice, OrmDocument document, OrmAssemblyStatus defaultStatus) throws SQLException {
        OrmAssemblyState state = fetchState(slice, document);
        return state != null && state.getStatus() != null ? state.getStatus() : defaultStatus;
    }
}

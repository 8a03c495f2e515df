// Stand-in for the maker's SDK: the DAO of OrmDeliveryState.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmDeliveryStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.UUID;

public class DeliveryStateDao extends ModelDao<OrmDeliveryState> {

    public DeliveryStateDao(Class<OrmDeliveryState> dataClass) throws SQLException {
        super(dataClass);
    }

    public DeliveryStateDao(ConnectionSource connectionSource, Class<OrmDeliveryState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The sale's latest delivery status as of the slice date (null: the latest of all), or the default when it has none. */
    public OrmDeliveryStatus fetchStatus(DateTime slice, OrmSaleOfProducts document, OrmDeliveryStatus defaultStatus) throws SQLException {
        if (document == null || document.getId() == null) return defaultStatus;
        QueryBuilder<OrmDeliveryState, UUID> builder = queryBuilder();
        Where<OrmDeliveryState, UUID> where = builder.where().eq("document", document.getId());
        if (slice != null) where.and().le("period", slice);
        OrmDeliveryState state = builder.orderBy("period", false).queryForFirst();
        return state != null && state.getStatus() != null ? state.getStatus() : defaultStatus;
    }
}

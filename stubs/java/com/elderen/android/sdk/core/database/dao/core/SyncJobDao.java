// Stand-in for the maker's SDK: the DAO of the queue of objects waiting to be pushed to the server.
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class SyncJobDao extends ModelDao<OrmSyncJob> {

    public SyncJobDao(Class<OrmSyncJob> dataClass) throws SQLException {
        super(dataClass);
    }

    public SyncJobDao(ConnectionSource connectionSource, Class<OrmSyncJob> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Queues the object (model type and id) unless it is queued already. */
    public void enqueue(OrmModel object) throws SQLException {
        if (!isQueued(object)) {
            OrmSyncJob job = new OrmSyncJob();
            job.setValue("model_type", object.getClass().getSimpleName());
            job.setValue("model_id", object.getId());
            create(job);
        }
    }

    public boolean isQueued(OrmModel object) throws SQLException {
        QueryBuilder<OrmSyncJob, UUID> builder = queryBuilder();
        builder.where().eq("model_type", new SelectArg(object.getClass().getSimpleName()))
                .and().eq("model_id", new SelectArg(object.getId()));
        return builder.countOf() > 0;
    }
}

// Stand-in for the maker's SDK: a queued synchronization of one stored model.
package com.elderen.android.sdk.core.models.core;

import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "sync_job", daoClass = SyncJobDao.class)
public class OrmSyncJob extends OrmModel {

    /** Simple class name of the model to synchronize. */
    @DatabaseField(columnName = "model_type")
    private String modelType;

    @DatabaseField(columnName = "model_id")
    private UUID modelId;
}

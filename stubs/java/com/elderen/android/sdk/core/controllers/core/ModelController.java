// Stand-in for the maker's SDK: controller of one model (its DAO, its server repository, its sync).
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.j256.ormlite.misc.TransactionManager;

import org.joda.time.DateTime;

import java.util.List;

public class ModelController<T extends OrmModel> {

    protected final ClientHelper clientHelper;
    private final Class<T> modelClass;
    private final ModelDao<T> dao;
    private ModelRepository<T> repository;
    private boolean synchronize;

    public ModelController(ClientHelper clientHelper, Class<T> modelClass, ModelDao<T> dao, ModelRepository<T> repository) {
        this.clientHelper = clientHelper;
        this.modelClass = modelClass;
        this.dao = dao;
        this.repository = repository;
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    public ModelDao<T> getDao() {
        return dao;
    }

    public ModelRepository<T> getRepository() {
        return repository;
    }

    public void setRepository(ModelRepository<T> repository) {
        this.repository = repository;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public boolean canPerformSync() {
        return synchronize && repository != null;
    }

    /** Pulls what the server changed after the cutoff into the database; returns the count. */
    public long synchronize(DateTime cutoff) throws Exception {
        List<T> items = repository.pull(cutoff);
        bulkUpsert(items);
        return items.size();
    }

    public List<T> bulkUpsert(List<T> items) throws Exception {
        TransactionManager.callInTransaction(dao.getConnectionSource(), () -> {
            for (T item : items) {
                dao.createOrUpdate(item);
            }
            return null;
        });
        return items;
    }
}

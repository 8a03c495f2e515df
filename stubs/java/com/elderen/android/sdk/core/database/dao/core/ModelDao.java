// Stand-in for the maker's SDK: the OrmLite DAO of a model, with create/edit rights and validation.
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.UUID;

public class ModelDao<T extends OrmModel> extends BaseDaoImpl<T, UUID> {

    private boolean canCreate;
    private boolean canEdit;

    public ModelDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public ModelDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public boolean canCreate() {
        return canCreate;
    }

    public void setCanCreate(boolean canCreate) {
        this.canCreate = canCreate;
    }

    public boolean canEdit(T object) {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public OrmValueValidator.ValidationResult validate(T object) throws SQLException {
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /** Stamps a new row with its id and creation time; the stored object is no longer dirty. */
    @Override
    public int create(T object) throws SQLException {
        if (object.getId() == null) {
            object.setId(UUID.randomUUID());
        }
        if (object.getCreatedAt() == null) {
            object.setCreatedAt(DateTime.now());
        }
        object.setUpdatedAt(DateTime.now());
        int result = super.create(object);
        object.resetDirty();
        return result;
    }

    @Override
    public int update(T object) throws SQLException {
        if (object.getCreatedAt() == null) {
            object.setCreatedAt(DateTime.now());
        }
        object.setUpdatedAt(DateTime.now());
        int result = super.update(object);
        object.resetDirty();
        return result;
    }
}

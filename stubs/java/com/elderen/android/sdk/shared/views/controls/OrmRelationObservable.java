// Stand-in for the maker's SDK: a control's value that is the model of another table, kept by id in one column.
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;

public class OrmRelationObservable<T> extends OrmValueObservable<T> {

    private final OrmModel model;
    private final Class<T> modelClass;
    private final String idColumn;
    private final OrmModel.FieldObserver fieldObserver;
    private T loaded;

    public OrmRelationObservable(OrmModel model, Class<T> modelClass, String idColumn) {
        this.model = model;
        this.modelClass = modelClass;
        this.idColumn = idColumn;
        this.fieldObserver = (source, column, oldValue, newValue) -> {
            if (idColumn.equals(column)) changed();
        };
    }

    /** The related model, loaded by the id in the column (the column may also hold the model itself). */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object id = model.getValue(idColumn);
        if (id == null || modelClass.isInstance(id)) return (T) id;
        if (loaded == null || !id.equals(OrmHelper.extractId(loaded))) {
            try {
                loaded = (T) ProjectHelper.instance().getDao(modelClass).queryForId(OrmHelper.extractId(id));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return loaded;
    }

    @Override
    void set(T value) {
        model.setValue(idColumn, OrmHelper.extractId(value));
    }

    @Override
    void attach() {
        model.addFieldObserver(fieldObserver);
    }

    @Override
    void detach() {
        model.removeFieldObserver(fieldObserver);
    }
}

// Stand-in for the maker's SDK: a control's value that is a model of any table, kept as type name and id columns.
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;

public class OrmPolymorphicModelObservable<T> extends OrmValueObservable<T> {

    private final OrmModel model;
    private final String typeColumn;
    private final String idColumn;
    private final OrmModel.FieldObserver fieldObserver;
    private T loaded;

    public OrmPolymorphicModelObservable(OrmModel model, String typeColumn, String idColumn) {
        this.model = model;
        this.typeColumn = typeColumn;
        this.idColumn = idColumn;
        this.fieldObserver = (source, column, oldValue, newValue) -> {
            if (typeColumn.equals(column) || idColumn.equals(column)) changed();
        };
    }

    /** The model named by the type column (a simple class name), loaded by the id column. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object type = model.getValue(typeColumn);
        Object id = model.getValue(idColumn);
        if (type == null || id == null) return null;
        if (loaded == null || !loaded.getClass().getSimpleName().equals(type) || !id.equals(OrmHelper.extractId(loaded))) {
            try {
                ProjectHelper helper = ProjectHelper.instance();
                loaded = (T) helper.getDao(helper.parseModelName(type.toString())).queryForId(OrmHelper.extractId(id));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return loaded;
    }

    @Override
    void set(T value) {
        model.setValue(typeColumn, value != null ? value.getClass().getSimpleName() : null);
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

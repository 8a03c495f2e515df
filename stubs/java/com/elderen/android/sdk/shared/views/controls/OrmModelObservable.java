// Stand-in for the maker's SDK: a control's value kept in one column of a model.
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.models.core.OrmModel;

public class OrmModelObservable<T> extends OrmValueObservable<T> {

    private final OrmModel model;
    private final String column;
    private final OrmModel.FieldObserver fieldObserver;

    public OrmModelObservable(OrmModel model, String column) {
        this.model = model;
        this.column = column;
        this.fieldObserver = (source, changedColumn, oldValue, newValue) -> {
            if (column.equals(changedColumn)) changed();
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) model.getValue(column);
    }

    @Override
    void set(T value) {
        model.setValue(column, value);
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

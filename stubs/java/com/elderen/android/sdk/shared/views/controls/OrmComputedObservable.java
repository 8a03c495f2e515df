// Stand-in for the maker's SDK: a read-only control value computed by get(), recomputed when the control refreshes.
package com.elderen.android.sdk.shared.views.controls;

public abstract class OrmComputedObservable<T> extends OrmValueObservable<T> {

    @Override
    void set(T value) {
        throw new UnsupportedOperationException("A computed value cannot be set");
    }

    @Override
    void attach() {
    }

    @Override
    void detach() {
    }
}

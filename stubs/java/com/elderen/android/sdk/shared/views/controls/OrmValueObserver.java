// Stand-in for the maker's SDK: told of each change of a value bound to a control.
package com.elderen.android.sdk.shared.views.controls;

@FunctionalInterface
public interface OrmValueObserver<T> {
    void onChange(T oldValue, T newValue);
}

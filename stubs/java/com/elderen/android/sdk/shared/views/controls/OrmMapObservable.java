// Stand-in for the maker's SDK: a control's value kept under one key of an observable map (a screen's data holder).
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.types.ObservableMap;

public class OrmMapObservable<T> extends OrmValueObservable<T> {

    private final ObservableMap<String, Object> map;
    private final String key;
    private final ObservableMap.MapObserver<String, Object> mapObserver;

    public OrmMapObservable(ObservableMap<String, Object> map, String key) {
        this.map = map;
        this.key = key;
        this.mapObserver = new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onPut(String changedKey, Object oldValue, Object newValue) {
                changed();
            }

            @Override
            public void onRemove(String changedKey, Object oldValue) {
                changed();
            }

            @Override
            public void onChange(String changedKey, Object oldValue, Object newValue) {
                changed();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) map.get(key);
    }

    @Override
    void set(T value) {
        map.put(key, value);
    }

    @Override
    void attach() {
        map.addObserver(mapObserver);
    }

    @Override
    void detach() {
        map.removeObserver(mapObserver);
    }
}

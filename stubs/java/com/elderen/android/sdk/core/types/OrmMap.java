// Stand-in for the maker's SDK: the observable key-value map (screen data holders, fragment results).
package com.elderen.android.sdk.core.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class OrmMap<K, V> extends LinkedHashMap<K, V> implements ObservableMap<K, V> {

    private transient List<MapObserver<K, V>> observers = new ArrayList<>();

    @Override
    public void addObserver(MapObserver<K, V> observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    @Override
    public void removeObserver(MapObserver<K, V> observer) {
        observers.remove(observer);
    }

    /** The value under the key, cast to whatever the caller expects. */
    @SuppressWarnings("unchecked")
    public <X> X unsafeGet(Object key) {
        return (X) get(key);
    }

    @Override
    public V put(K key, V value) {
        boolean existed = containsKey(key);
        V old = super.put(key, value);
        for (MapObserver<K, V> observer : watching(key)) {
            if (!existed) observer.onPut(key, old, value);
            else if (!Objects.equals(old, value)) observer.onChange(key, old, value);
        }
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        if (!containsKey(key)) return null;
        V old = super.remove(key);
        for (MapObserver<K, V> observer : watching(key)) observer.onRemove((K) key, old);
        return old;
    }

    private List<MapObserver<K, V>> watching(Object key) {
        List<MapObserver<K, V>> result = new ArrayList<>();
        for (MapObserver<K, V> observer : observers) {
            if (observer.getKey() == null || Objects.equals(observer.getKey(), key)) result.add(observer);
        }
        return result;
    }
}

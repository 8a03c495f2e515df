// Stand-in for the maker's SDK: a map that reports put, changed and removed keys.
package com.elderen.android.sdk.core.types;

import java.util.Map;

public interface ObservableMap<K, V> extends Map<K, V>, Observable {

    void addObserver(MapObserver<K, V> observer);

    void removeObserver(MapObserver<K, V> observer);

    /** Watches one key (getKey()), or every key when getKey() returns null. */
    interface MapObserver<K, V> {
        K getKey();

        void onPut(K key, V oldValue, V newValue);

        void onRemove(K key, V oldValue);

        void onChange(K key, V oldValue, V newValue);
    }
}

// Stand-in for the maker's SDK: told of each field change of an observed object (getKey() filters one field).
package com.elderen.android.sdk.shared.views.controls;

public abstract class OrmKeyValueObserver<O, V> {
    public abstract void onChange(O source, String key, V oldValue, V newValue);

    public String getKey() {
        return null;
    }
}

// Stand-in for the maker's SDK: passes live objects between screens through bundles (an in-memory reference store).
package com.elderen.android.sdk.shared.helpers;

import android.content.Context;
import android.os.Bundle;

import com.elderen.android.sdk.core.types.OrmMap;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BundleHelper {

    /** What a bundle holds in place of the value: the key of the value in the store. */
    private static class Token implements Serializable {
        final long id;

        Token(long id) {
            this.id = id;
        }
    }

    private static final Map<Long, Object> store = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong();

    /** Keeps the value in memory and puts its token into the bundle under the key; null stays null. */
    public static void put(Context context, Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putSerializable(key, null);
            return;
        }
        long id = nextId.incrementAndGet();
        store.put(id, value);
        bundle.putSerializable(key, new Token(id));
    }

    /** Every key of the bundle with its value: tokens give back the objects that were put. */
    public static OrmMap<String, Object> toMap(Bundle bundle) {
        OrmMap<String, Object> map = new OrmMap<>();
        if (bundle == null) return map;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Token ? store.get(((Token) value).id) : value);
        }
        return map;
    }
}

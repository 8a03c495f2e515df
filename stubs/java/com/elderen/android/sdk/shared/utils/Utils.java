// Stand-in for the maker's SDK: small shared utilities (snack bars, first non-null value, grouping into a multimap).
package com.elderen.android.sdk.shared.utils;

import android.view.View;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Function;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

public class Utils {

    public static Snackbar makeSnackBar(View view, @StringRes int text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static Snackbar makeSnackBar(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        for (T value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /** Groups the values by key, keeping the order of keys and values; the result can be changed. */
    public static <K, V> ListMultimap<K, V> indexMutable(Iterable<V> values, Function<V, K> keyFunction) {
        ListMultimap<K, V> result = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        for (V value : values) {
            result.put(keyFunction.apply(value), value);
        }
        return result;
    }
}

// Stand-in for the maker's SDK: the common base of the values a control binds (model column, map key, computed).
package com.elderen.android.sdk.shared.views.controls;

import java.util.Objects;

/**
 * A value that one control reads, writes and watches. Helper members stay package-private, so the
 * app's anonymous subclasses still reach their outer class's methods by plain names.
 */
public abstract class OrmValueObservable<T> {

    private OrmValueObserver<T> listener;
    private T last;

    public abstract T get();

    abstract void set(T value);

    /** Starts watching the source; changes then reach {@link #changed()}. */
    abstract void attach();

    abstract void detach();

    void bind(OrmValueObserver<T> listener) {
        unbind();
        this.listener = listener;
        last = get();
        attach();
    }

    void unbind() {
        if (listener != null) detach();
        listener = null;
    }

    boolean isBound() {
        return listener != null;
    }

    /** The value last read. */
    T value() {
        return last;
    }

    /** Re-reads the value and tells the listener when it differs from the one last read. */
    void changed() {
        T old = last;
        last = get();
        if (listener != null && !Objects.equals(old, last)) listener.onChange(old, last);
    }
}

// Stand-in for the maker's SDK: a list that reports inserted, removed and replaced elements.
package com.elderen.android.sdk.core.types;

import java.util.Collection;
import java.util.List;

public interface ObservableList<T> extends List<T>, Observable {

    void addObserver(ListObserver<T> observer);

    void removeObserver(ListObserver<T> observer);

    /** One element that changed, with its position in the list at the time of the change. */
    class Change<T> {
        public T value;
        public int index;

        public Change(T value, int index) {
            this.value = value;
            this.index = index;
        }
    }

    interface ListObserver<T> {
        void onInsert(Collection<Change<T>> changes);

        void onRemove(Collection<Change<T>> changes);

        void onChange(Collection<Change<T>> changes);
    }
}

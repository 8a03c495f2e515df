// Stand-in for the maker's SDK: the observable list of models used by documents and screens.
package com.elderen.android.sdk.core.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class OrmCollection<T> extends ArrayList<T> implements ObservableList<T> {

    private transient List<ListObserver<T>> observers = new ArrayList<>();

    public OrmCollection() {
    }

    public OrmCollection(int initialCapacity) {
        super(initialCapacity);
    }

    /** A copy of the items; null (a list never stored) makes an empty collection. */
    public OrmCollection(Collection<? extends T> items) {
        super(items != null ? items : Collections.emptyList());
    }

    public OrmCollection(Iterable<? extends T> items) {
        for (T item : items) super.add(item);
    }

    @Override
    public void addObserver(ListObserver<T> observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    @Override
    public void removeObserver(ListObserver<T> observer) {
        observers.remove(observer);
    }

    /** True when the item is the last element of the list. */
    public boolean isLast(T item) {
        return !isEmpty() && java.util.Objects.equals(get(size() - 1), item);
    }

    @Override
    public boolean add(T item) {
        super.add(item);
        notifyInsert(Collections.singletonList(new Change<>(item, size() - 1)));
        return true;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyInsert(Collections.singletonList(new Change<>(item, index)));
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        return addAll(size(), items);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> items) {
        List<Change<T>> changes = new ArrayList<>();
        for (T item : items) changes.add(new Change<>(item, index + changes.size()));
        super.addAll(index, items);
        notifyInsert(changes);
        return !changes.isEmpty();
    }

    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        List<Change<T>> changes = Collections.singletonList(new Change<>(item, index));
        for (ListObserver<T> observer : new ArrayList<>(observers)) observer.onChange(changes);
        return old;
    }

    @Override
    public T remove(int index) {
        T old = super.remove(index);
        notifyRemove(Collections.singletonList(new Change<>(old, index)));
        return old;
    }

    @Override
    public boolean remove(Object item) {
        int index = indexOf(item);
        if (index < 0) return false;
        remove(index);
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        return removeIf(items::contains);
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        List<Change<T>> changes = new ArrayList<>();
        for (int i = 0; i < size(); ) {
            if (filter.test(get(i))) changes.add(new Change<>(super.remove(i), i));
            else i++;
        }
        notifyRemove(changes);
        return !changes.isEmpty();
    }

    @Override
    public void clear() {
        List<Change<T>> changes = new ArrayList<>();
        for (int i = size() - 1; i >= 0; i--) changes.add(new Change<>(get(i), i));
        super.clear();
        notifyRemove(changes);
    }

    private void notifyInsert(List<Change<T>> changes) {
        if (changes.isEmpty()) return;
        for (ListObserver<T> observer : new ArrayList<>(observers)) observer.onInsert(changes);
    }

    private void notifyRemove(List<Change<T>> changes) {
        if (changes.isEmpty()) return;
        for (ListObserver<T> observer : new ArrayList<>(observers)) observer.onRemove(changes);
    }
}

// Stand-in for the maker's SDK: the observers a screen registers, dropped together when it pauses.
package com.elderen.android.sdk.shared.activities;

import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObserverRegistry {

    private static class Entry {
        final Object source;
        final Object observer;
        final Runnable detach;

        Entry(Object source, Object observer, Runnable detach) {
            this.source = source;
            this.observer = observer;
            this.detach = detach;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** Attaches the observer to the object itself, once per pair. */
    public void register(Object source, Object observer) {
        if (source == null || observer == null) return;
        for (Entry entry : entries) {
            if (entry.source == source && entry.observer == observer) return;
        }
        entries.add(new Entry(source, observer, attach(source, observer)));
    }

    /** Attaches the observer to each element of the list. */
    public void registerEach(List<?> list, Object observer) {
        if (list == null) return;
        for (Object element : new ArrayList<>(list)) register(element, observer);
    }

    public void unregister(Object source, Object observer) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.source == source && entry.observer == observer) {
                entry.detach.run();
                it.remove();
            }
        }
    }

    public void clear() {
        for (Entry entry : entries) entry.detach.run();
        entries.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Runnable attach(Object source, Object observer) {
        if (source instanceof OrmPreference && observer instanceof OrmValueObserver) {
            OrmPreference preference = (OrmPreference) source;
            OrmValueObserver valueObserver = (OrmValueObserver) observer;
            OrmPreference.Listener listener = valueObserver::onChange;
            preference.addListener(listener);
            return () -> preference.removeListener(listener);
        }
        if (source instanceof ObservableList && observer instanceof ObservableList.ListObserver) {
            ObservableList list = (ObservableList) source;
            list.addObserver((ObservableList.ListObserver) observer);
            return () -> list.removeObserver((ObservableList.ListObserver) observer);
        }
        if (source instanceof ObservableMap && observer instanceof ObservableMap.MapObserver) {
            ObservableMap map = (ObservableMap) source;
            map.addObserver((ObservableMap.MapObserver) observer);
            return () -> map.removeObserver((ObservableMap.MapObserver) observer);
        }
        if (source instanceof OrmModel) {
            OrmModel model = (OrmModel) source;
            OrmModel.FieldObserver fieldObserver;
            if (observer instanceof OrmKeyValueObserver) {
                OrmKeyValueObserver keyValueObserver = (OrmKeyValueObserver) observer;
                fieldObserver = (changed, column, oldValue, newValue) -> {
                    String key = keyValueObserver.getKey();
                    if (key == null || key.equals(column)) keyValueObserver.onChange(changed, column, oldValue, newValue);
                };
            } else if (observer instanceof OrmValueObserver) {
                fieldObserver = (changed, column, oldValue, newValue) -> ((OrmValueObserver) observer).onChange(oldValue, newValue);
            } else {
                throw new IllegalArgumentException("A model takes field observers only: " + observer.getClass().getName());
            }
            model.addFieldObserver(fieldObserver);
            return () -> model.removeFieldObserver(fieldObserver);
        }
        throw new IllegalArgumentException("Cannot observe " + source.getClass().getName() + " with " + observer.getClass().getName());
    }
}

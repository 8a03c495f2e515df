// Stand-in for the maker's SDK: typed preferences stored in the open account's SharedPreferences.
package com.elderen.android.sdk.core.models;

import android.content.SharedPreferences;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class OrmPreference<T> {

    /** Told of every value that {@link #set} stores. */
    public interface Listener<T> {
        void onChange(T oldValue, T newValue);
    }

    private final String key;
    private final T defaultValue;
    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

    protected OrmPreference(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    public T get() {
        ProjectHelper helper = ProjectHelper.instance();
        if (helper == null) {
            return defaultValue;
        }
        SharedPreferences preferences = helper.getPreferences();
        return preferences.contains(key) ? read(preferences) : defaultValue;
    }

    public void set(T value) {
        set(ProjectHelper.instance(), value);
    }

    public void set(ProjectHelper helper, T value) {
        T oldValue = get();
        SharedPreferences.Editor editor = helper.getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            write(editor, value);
        }
        editor.commit();
        for (Listener<T> listener : listeners) {
            listener.onChange(oldValue, value);
        }
    }

    public void reset(ProjectHelper helper) {
        set(helper, defaultValue);
    }

    protected abstract T read(SharedPreferences preferences);

    protected abstract void write(SharedPreferences.Editor editor, T value);

    public static class OrmBooleanPreference extends OrmPreference<Boolean> {
        public OrmBooleanPreference(String key, boolean defaultValue) {
            super(key, defaultValue);
        }

        @Override
        protected Boolean read(SharedPreferences preferences) {
            return preferences.getBoolean(getKey(), false);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Boolean value) {
            editor.putBoolean(getKey(), value);
        }
    }

    public static class OrmIntPreference extends OrmPreference<Integer> {
        public OrmIntPreference(String key, int defaultValue) {
            super(key, defaultValue);
        }

        @Override
        protected Integer read(SharedPreferences preferences) {
            return preferences.getInt(getKey(), 0);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Integer value) {
            editor.putInt(getKey(), value);
        }
    }

    public static class OrmDateTimePreference extends OrmPreference<DateTime> {
        public OrmDateTimePreference(String key, DateTime defaultValue) {
            super(key, defaultValue);
        }

        @Override
        protected DateTime read(SharedPreferences preferences) {
            return new DateTime(preferences.getLong(getKey(), 0));
        }

        @Override
        protected void write(SharedPreferences.Editor editor, DateTime value) {
            editor.putLong(getKey(), value.getMillis());
        }
    }

    public static class OrmStringSetPreference extends OrmPreference<Set<String>> {
        public OrmStringSetPreference(String key, Set<String> defaultValue) {
            super(key, defaultValue);
        }

        @Override
        protected Set<String> read(SharedPreferences preferences) {
            return new HashSet<>(preferences.getStringSet(getKey(), new HashSet<>()));
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Set<String> value) {
            editor.putStringSet(getKey(), new HashSet<>(value));
        }
    }

    public static class OrmEnumerationPreference<E extends Enum<E>> extends OrmPreference<E> {
        private final Class<E> enumClass;

        public OrmEnumerationPreference(Class<E> enumClass, String key, E defaultValue) {
            super(key, defaultValue);
            this.enumClass = enumClass;
        }

        @Override
        protected E read(SharedPreferences preferences) {
            return Enum.valueOf(enumClass, preferences.getString(getKey(), null));
        }

        @Override
        protected void write(SharedPreferences.Editor editor, E value) {
            editor.putString(getKey(), value.name());
        }
    }

    public static class OrmEnumSetPreference<E extends Enum<E>> extends OrmPreference<Set<E>> {
        private final Class<E> enumClass;

        public OrmEnumSetPreference(Class<E> enumClass, String key, Set<E> defaultValue) {
            super(key, defaultValue);
            this.enumClass = enumClass;
        }

        @Override
        protected Set<E> read(SharedPreferences preferences) {
            Set<E> result = new HashSet<>();
            for (String name : preferences.getStringSet(getKey(), new HashSet<>())) {
                result.add(Enum.valueOf(enumClass, name));
            }
            return result;
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Set<E> value) {
            Set<String> names = new HashSet<>();
            for (E item : value) {
                names.add(item.name());
            }
            editor.putStringSet(getKey(), names);
        }
    }

    /** A stored model is kept as "SimpleClassName:id" and loaded again from its DAO. */
    public static class OrmModelPreference<M extends OrmModel> extends OrmPreference<M> {
        public OrmModelPreference(String key, M defaultValue) {
            super(key, defaultValue);
        }

        @Override
        protected M read(SharedPreferences preferences) {
            return load(preferences.getString(getKey(), ""));
        }

        @Override
        protected void write(SharedPreferences.Editor editor, M value) {
            editor.putString(getKey(), reference(value));
        }
    }

    public static class OrmModelListPreference<M extends OrmModel> extends OrmPreference<List<M>> {
        public OrmModelListPreference(String key, List<M> defaultValue) {
            super(key, defaultValue);
        }

        @Override
        protected List<M> read(SharedPreferences preferences) {
            List<M> result = new ArrayList<>();
            for (String item : preferences.getString(getKey(), "").split(",")) {
                M model = load(item);
                if (model != null) {
                    result.add(model);
                }
            }
            return result;
        }

        @Override
        protected void write(SharedPreferences.Editor editor, List<M> value) {
            StringBuilder builder = new StringBuilder();
            for (M model : value) {
                builder.append(builder.length() == 0 ? "" : ",").append(reference(model));
            }
            editor.putString(getKey(), builder.toString());
        }
    }

    static String reference(OrmModel model) {
        return model.getClass().getSimpleName() + ":" + model.getId();
    }

    @SuppressWarnings("unchecked")
    static <M> M load(String reference) {
        int colon = reference.indexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            ProjectHelper helper = ProjectHelper.instance();
            Class<?> modelClass = helper.parseModelName(reference.substring(0, colon));
            return (M) helper.getDao(modelClass).queryForId(UUID.fromString(reference.substring(colon + 1)));
        } catch (SQLException | IllegalArgumentException e) {
            return null;
        }
    }
}

// Stand-in for the maker's SDK: the base of every stored model (id, sync state, dates, change tracking).
package com.elderen.android.sdk.core.models.core;

import android.content.Context;

import com.elderen.android.sdk.ElderenPlatform;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class OrmModel {

    public enum SyncState {
        LOCAL, VERIFIED
    }

    /** Told of every change of a column value made through a setter or {@link #setValue}. */
    public interface FieldObserver {
        void onFieldChanged(OrmModel model, String column, Object oldValue, Object newValue);
    }

    private static final Map<Class<?>, Map<String, Field>> columnFields = new ConcurrentHashMap<>();

    @DatabaseField(columnName = "id", id = true)
    private UUID id;

    @DatabaseField(columnName = "deleted")
    private boolean deleted;

    @DatabaseField(columnName = "sync_state", dataType = DataType.ENUM_STRING)
    private SyncState syncState = SyncState.LOCAL;

    @DatabaseField(columnName = "created_at", dataType = DataType.DATE_TIME)
    private DateTime createdAt;

    @DatabaseField(columnName = "updated_at", dataType = DataType.DATE_TIME)
    private DateTime updatedAt;

    private transient boolean dirty;
    private transient List<FieldObserver> fieldObservers;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        Object old = this.id;
        this.id = id;
        notifyFieldChanged("id", old, id, false);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        Object old = this.deleted;
        this.deleted = deleted;
        notifyFieldChanged("deleted", old, deleted, false);
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        Object old = this.syncState;
        this.syncState = syncState;
        notifyFieldChanged("sync_state", old, syncState, false);
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        Object old = this.createdAt;
        this.createdAt = createdAt;
        notifyFieldChanged("created_at", old, createdAt, false);
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        Object old = this.updatedAt;
        this.updatedAt = updatedAt;
        notifyFieldChanged("updated_at", old, updatedAt, false);
    }

    /** A model is new until the DAO first stores it (and sets created_at). */
    public boolean isNew() {
        return createdAt == null;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public void addFieldObserver(FieldObserver observer) {
        if (fieldObservers == null) fieldObservers = new ArrayList<>();
        if (!fieldObservers.contains(observer)) fieldObservers.add(observer);
    }

    public void removeFieldObserver(FieldObserver observer) {
        if (fieldObservers != null) fieldObservers.remove(observer);
    }

    /** Marks the model dirty and tells the observers when the value changed or when forced. */
    public void notifyFieldChanged(String column, Object oldValue, Object newValue, boolean force) {
        if (!force && Objects.equals(oldValue, newValue)) return;
        dirty = true;
        if (fieldObservers == null) return;
        for (FieldObserver observer : new ArrayList<>(fieldObservers)) {
            observer.onFieldChanged(this, column, oldValue, newValue);
        }
    }

    /** The value of a stored field, found by column name or else by field name. */
    public Object getValue(String column) {
        try {
            return field(column).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a stored field found by column name or field name, and notifies like a setter. */
    public void setValue(String column, Object value) {
        Field field = field(column);
        try {
            Object old = field.get(this);
            field.set(this, value);
            notifyFieldChanged(column, old, value, false);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String column) {
        Map<String, Field> fields = columnFields.computeIfAbsent(getClass(), type -> {
            Map<String, Field> map = new ConcurrentHashMap<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    DatabaseField annotation = f.getAnnotation(DatabaseField.class);
                    if (annotation == null) continue;
                    f.setAccessible(true);
                    String name = annotation.columnName().isEmpty() ? f.getName() : annotation.columnName();
                    map.putIfAbsent(name, f);
                    map.putIfAbsent(f.getName(), f);
                }
            }
            return map;
        });
        Field field = fields.get(column);
        if (field == null) throw new IllegalArgumentException(getClass().getSimpleName() + " has no column " + column);
        return field;
    }

    /**
     * The kind of a model in titles: the string resource "model_<Model>" where there is one
     * ("OrmPriceType" reads "Тип цен"), else the class name in words ("Price type").
     */
    static String kindName(Class<?> type) {
        Context context = ElderenPlatform.instance() != null ? ElderenPlatform.instance().getContext() : null;
        if (context != null) {
            int id = context.getResources().getIdentifier("model_" + type.getSimpleName(), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        String words = type.getSimpleName().replaceFirst("^Orm", "").replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").toLowerCase();
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        return id != null && other instanceof OrmModel && id.equals(((OrmModel) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}

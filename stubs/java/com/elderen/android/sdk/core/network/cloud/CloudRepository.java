// Stand-in for the maker's SDK: the client of one model on the cloud server (objects as JSON by column, references by id).
package com.elderen.android.sdk.core.network.cloud;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.FieldType;

import org.joda.time.DateTime;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CloudRepository<T extends OrmModel> implements ModelRepository<T> {

    private static final Gson gson = new Gson();

    private final ModelDao<T> dao;

    public CloudRepository(ModelDao<T> dao) {
        this.dao = dao;
    }

    @Override
    public void push(T object) throws Exception {
        CloudServer.instance().put(dao.getDataClass().getSimpleName(), toJson(object).toString());
    }

    @Override
    public List<T> pull(DateTime cutoff) throws Exception {
        List<T> objects = new ArrayList<>();
        long since = cutoff != null ? cutoff.getMillis() : Long.MIN_VALUE;
        for (String json : CloudServer.instance().changedSince(dao.getDataClass().getSimpleName(), since)) {
            objects.add(fromJson(JsonParser.parseString(json).getAsJsonObject()));
        }
        return objects;
    }

    /** Each column's value as the database stores it (a flag as true or false); a reference is the referenced object's id. */
    private JsonObject toJson(T object) throws SQLException {
        JsonObject json = new JsonObject();
        for (FieldType field : dao.getTableInfo().getFieldTypes()) {
            Object value = field.extractJavaFieldValue(object);
            json.add(field.getColumnName(), gson.toJsonTree(value instanceof Boolean ? value : field.convertJavaFieldToSqlArgValue(value)));
        }
        return json;
    }

    /** A model from its columns; a reference becomes an object holding only the id, as a stored row loads it. */
    private T fromJson(JsonObject json) throws Exception {
        T object = dao.createObjectInstance();
        for (FieldType field : dao.getTableInfo().getFieldTypes()) {
            JsonElement value = json.get(field.getColumnName());
            if (value == null || value.isJsonNull()) {
                continue;
            }
            Object javaValue;
            if (field.isForeign()) {
                Constructor<?> constructor = field.getType().getDeclaredConstructor();
                constructor.setAccessible(true);
                OrmModel reference = (OrmModel) constructor.newInstance();
                reference.setId(UUID.fromString(value.getAsString()));
                reference.resetDirty();
                javaValue = reference;
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                javaValue = value.getAsBoolean();
            } else {
                javaValue = field.convertStringToJavaField(value.getAsString(), 0);
            }
            field.getField().setAccessible(true);
            field.getField().set(object, javaValue);
        }
        object.resetDirty();
        return object;
    }
}

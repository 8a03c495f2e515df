// Stand-in for the maker's SDK: JSON of models column by column (a reference as the referenced object's id), shared by the converters.
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.FieldType;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

abstract class ModelConverter<T extends OrmModel> {

    private static final Gson gson = new Gson();

    private final ProjectHelper projectHelper;
    private final Class<T> modelClass;

    ModelConverter(ProjectHelper projectHelper, Class<T> modelClass) {
        this.projectHelper = projectHelper;
        this.modelClass = modelClass;
    }

    private ModelDao<T> dao() throws SQLException {
        return projectHelper.getDao(modelClass);
    }

    public JsonArray serialize(List<T> list) {
        JsonArray array = new JsonArray();
        try {
            for (T object : list) {
                JsonObject json = new JsonObject();
                for (FieldType field : dao().getTableInfo().getFieldTypes()) {
                    Object value = field.extractJavaFieldValue(object);
                    json.add(field.getColumnName(), gson.toJsonTree(value instanceof Boolean ? value : field.convertJavaFieldToSqlArgValue(value)));
                }
                array.add(json);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /** The models of the array; a reference holds only the id of the referenced object. */
    public List<T> deserialize(JsonArray array) throws SQLException {
        List<T> list = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject json = element.getAsJsonObject();
            T object = dao().createObjectInstance();
            for (FieldType field : dao().getTableInfo().getFieldTypes()) {
                JsonElement value = json.get(field.getColumnName());
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                Object javaValue;
                if (field.isForeign()) {
                    javaValue = reference(field.getType(), UUID.fromString(value.getAsString()));
                } else if (value.getAsJsonPrimitive().isBoolean()) {
                    javaValue = value.getAsBoolean();
                } else {
                    javaValue = field.convertStringToJavaField(value.getAsString(), 0);
                }
                try {
                    field.getField().setAccessible(true);
                    field.getField().set(object, javaValue);
                } catch (IllegalAccessException e) {
                    throw new SQLException(e);
                }
            }
            object.resetDirty();
            list.add(object);
        }
        return list;
    }

    private static OrmModel reference(Class<?> type, UUID id) throws SQLException {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            OrmModel reference = (OrmModel) constructor.newInstance();
            reference.setId(id);
            reference.resetDirty();
            return reference;
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }
}

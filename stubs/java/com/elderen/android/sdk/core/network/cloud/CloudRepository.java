// Stand-in for the maker's SDK: the client of one model on the cloud server (objects as JSON by column, references by id, a document's lines nested).
package com.elderen.android.sdk.core.network.cloud;

import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

    /** The columns; a document also carries each of its line lists as an array of lines under the list's name. */
    private JsonObject toJson(T object) throws SQLException {
        JsonObject json = toJson(dao, object);
        if (dao instanceof DocumentDao) {
            for (Class<?> lineClass : ((DocumentDao<?>) dao).lineClasses()) {
                ModelDao<OrmModel> lineDao = ProjectHelper.instance().getDao(lineClass);
                JsonArray lines = new JsonArray();
                for (OrmModel line : DocumentDao.lineList((OrmDocument) object, lineClass)) lines.add(toJson(lineDao, line));
                json.add(listKey(lineClass), lines);
            }
        }
        return json;
    }

    /** A document's lines come back into its lists (then stored with it); lists the server did not send stay as stored. */
    private T fromJson(JsonObject json) throws Exception {
        T object = fromJson(dao, json);
        if (dao instanceof DocumentDao) {
            for (Class<?> lineClass : ((DocumentDao<?>) dao).lineClasses()) {
                JsonElement lines = json.get(listKey(lineClass));
                if (lines == null || !lines.isJsonArray()) continue;
                ModelDao<OrmModel> lineDao = ProjectHelper.instance().getDao(lineClass);
                List<OrmModel> list = DocumentDao.lineList((OrmDocument) object, lineClass);
                for (JsonElement line : lines.getAsJsonArray()) list.add(fromJson(lineDao, line.getAsJsonObject()));
            }
            object.resetDirty();
        }
        return object;
    }

    /** "productItemList" travels as "product_item_list". */
    private static String listKey(Class<?> lineClass) {
        return DocumentDao.listName(lineClass).replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    /** Each column's value as the database stores it (a flag as true or false); a reference is the referenced object's id. */
    private static <M extends OrmModel> JsonObject toJson(ModelDao<M> dao, M object) throws SQLException {
        JsonObject json = new JsonObject();
        for (FieldType field : dao.getTableInfo().getFieldTypes()) {
            Object value = field.extractJavaFieldValue(object);
            json.add(field.getColumnName(), gson.toJsonTree(value instanceof Boolean ? value : field.convertJavaFieldToSqlArgValue(value)));
        }
        return json;
    }

    /** A model from its columns; a reference becomes an object holding only the id, as a stored row loads it. */
    private static <M extends OrmModel> M fromJson(ModelDao<M> dao, JsonObject json) throws Exception {
        M object = dao.createObjectInstance();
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

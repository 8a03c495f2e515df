// Stand-in for the maker's SDK: the DAO of a catalog (elements and groups, predefined rows, name check).
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.UUID;

public class CatalogDao<T extends OrmCatalog> extends ModelDao<T> {

    public CatalogDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public CatalogDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Runs each time the project opens; a catalog with predefined rows makes sure they exist. */
    public void setup() throws SQLException {
    }

    /** Stores the element under a fixed id made from the predefined name, unless it is stored already. */
    public void predefine(String predefinedName, T element) throws SQLException {
        UUID id = predefinedId(predefinedName);
        if (queryForId(id) == null) {
            element.setId(id);
            create(element);
        }
    }

    public T getPredefined(String predefinedName) throws SQLException {
        return queryForId(predefinedId(predefinedName));
    }

    private UUID predefinedId(String predefinedName) {
        return UUID.nameUUIDFromBytes((getDataClass().getName() + ":" + predefinedName).getBytes(StandardCharsets.UTF_8));
    }

    public T newElement() throws SQLException {
        return newInstance(OrmCatalog.ElementType.ELEMENT);
    }

    public T newGroup() throws SQLException {
        return newInstance(OrmCatalog.ElementType.GROUP);
    }

    private T newInstance(OrmCatalog.ElementType elementType) throws SQLException {
        try {
            T object = getDataClass().getDeclaredConstructor().newInstance();
            object.setId(UUID.randomUUID());
            object.setElementType(elementType);
            object.resetDirty();
            return object;
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    /** Elements that are not deleted, by name. */
    public QueryBuilder<T, UUID> defaultBuilder() throws SQLException {
        QueryBuilder<T, UUID> builder = queryBuilder();
        builder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
        builder.orderBy("name", true);
        return builder;
    }

    @Override
    public OrmValueValidator.ValidationResult validate(T object) throws SQLException {
        if (object.getName() == null || object.getName().trim().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }
        return super.validate(object);
    }

    @Override
    public int create(T object) throws SQLException {
        trimName(object);
        return super.create(object);
    }

    @Override
    public int update(T object) throws SQLException {
        trimName(object);
        return super.update(object);
    }

    private void trimName(T object) {
        if (object.getName() != null && Boolean.TRUE.equals(OrmCatalog.TrimWhiteSpaces.get())) {
            object.setName(object.getName().trim());
        }
    }
}

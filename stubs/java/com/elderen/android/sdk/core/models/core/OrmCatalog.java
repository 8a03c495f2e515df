// Stand-in for the maker's SDK: the base of catalogs (named elements and groups in a tree).
package com.elderen.android.sdk.core.models.core;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.UUID;

public abstract class OrmCatalog extends OrmModel {

    public static final OrmPreference.OrmBooleanPreference TrimWhiteSpaces = new OrmPreference.OrmBooleanPreference("TrimWhiteSpaces", true);

    public enum ElementType {
        ELEMENT, GROUP
    }

    @DatabaseField(columnName = "element_type", dataType = DataType.ENUM_STRING)
    private ElementType elementType = ElementType.ELEMENT;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "display_name")
    private String displayName;

    /** The name in lower case, for case-insensitive LIKE search. */
    @DatabaseField(columnName = "search_name")
    private String searchName;

    @DatabaseField(columnName = "sequence_number")
    private String sequenceNumber;

    @DatabaseField(columnName = "parent_id")
    private UUID parentId;

    @DatabaseField(columnName = "priority", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal priority = OrmDecimal.ZERO;

    private transient OrmCatalog parent;

    public ElementType getElementType() {
        return elementType;
    }

    public void setElementType(ElementType elementType) {
        Object old = this.elementType;
        this.elementType = elementType;
        notifyFieldChanged("element_type", old, elementType, false);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        Object old = this.name;
        this.name = name;
        this.searchName = name != null ? name.toLowerCase() : null;
        notifyFieldChanged("name", old, name, false);
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        Object old = this.sequenceNumber;
        this.sequenceNumber = sequenceNumber;
        notifyFieldChanged("sequence_number", old, sequenceNumber, false);
    }

    /** The parent group, loaded by id from this catalog's DAO. */
    public OrmCatalog getParent() throws SQLException {
        if (parentId == null) return null;
        if (parent == null || !parentId.equals(parent.getId())) {
            ModelDao dao = ProjectHelper.instance().getDao(getClass());
            parent = (OrmCatalog) dao.queryForId(parentId);
        }
        return parent;
    }

    public void setParent(OrmCatalog parent) {
        Object old = this.parentId;
        this.parent = parent;
        this.parentId = parent != null ? parent.getId() : null;
        notifyFieldChanged("parent_id", old, parentId, false);
    }

    /** The kind of catalog, e.g. "Тип цен" (used in the titles of new items). */
    public String getCanonicalName() {
        return kindName(getClass());
    }

    /** Binding the name column goes through setName, so search_name follows it. */
    @Override
    public void setValue(String column, Object value) {
        if ("name".equals(column)) setName((String) value);
        else super.setValue(column, value);
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}

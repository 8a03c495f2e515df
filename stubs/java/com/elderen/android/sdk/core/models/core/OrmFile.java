// Stand-in for the maker's SDK: a stored file (an image of a product) kept in a folder catalog.
package com.elderen.android.sdk.core.models.core;

import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "file", daoClass = FileDao.class)
public class OrmFile extends OrmCatalog {

    /** Simple class name of the owning model. */
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;

    /** Where the content lies (a content:, file: or http: uri). */
    @DatabaseField(columnName = "uri")
    private String uri;

    public void setOwner(OrmModel owner) {
        Object old = this.ownerId;
        this.ownerType = owner != null ? owner.getClass().getSimpleName() : null;
        this.ownerId = owner != null ? owner.getId() : null;
        notifyFieldChanged("owner_id", old, ownerId, false);
    }

    /** The uri of the content; one stored variant serves every size ("medium", "large"). */
    public String getUri(String size) {
        return uri;
    }

    public void setUri(String uri) {
        Object old = this.uri;
        this.uri = uri;
        notifyFieldChanged("uri", old, uri, false);
    }
}

// Stand-in for the maker's SDK: the DAO of a document's line model.
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DocumentItemDao<P extends OrmDocument, T extends OrmModel> extends ModelDao<T> {

    private final Class<P> ownerClass;

    public DocumentItemDao(Class<P> ownerClass, Class<T> dataClass) throws SQLException {
        super(dataClass);
        this.ownerClass = ownerClass;
    }

    public DocumentItemDao(ConnectionSource connectionSource, Class<P> ownerClass, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        this.ownerClass = ownerClass;
    }

    public Class<P> getOwnerClass() {
        return ownerClass;
    }
}

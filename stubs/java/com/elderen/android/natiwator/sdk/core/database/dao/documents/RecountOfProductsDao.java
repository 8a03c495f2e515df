// Stand-in for the maker's SDK: the DAO of the recount-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RecountOfProductsDao extends DocumentDao<OrmRecountOfProducts> {

    public RecountOfProductsDao(Class<OrmRecountOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public RecountOfProductsDao(ConnectionSource connectionSource, Class<OrmRecountOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

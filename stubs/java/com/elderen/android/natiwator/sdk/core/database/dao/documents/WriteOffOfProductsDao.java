// Stand-in for the maker's SDK: the DAO of the write-off-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class WriteOffOfProductsDao extends DocumentDao<OrmWriteOffOfProducts> {

    public WriteOffOfProductsDao(Class<OrmWriteOffOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public WriteOffOfProductsDao(ConnectionSource connectionSource, Class<OrmWriteOffOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

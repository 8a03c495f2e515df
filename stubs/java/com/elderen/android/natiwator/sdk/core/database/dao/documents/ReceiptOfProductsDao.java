// Stand-in for the maker's SDK: the DAO of the receipt-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ReceiptOfProductsDao extends DocumentDao<OrmReceiptOfProducts> {

    public ReceiptOfProductsDao(Class<OrmReceiptOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public ReceiptOfProductsDao(ConnectionSource connectionSource, Class<OrmReceiptOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

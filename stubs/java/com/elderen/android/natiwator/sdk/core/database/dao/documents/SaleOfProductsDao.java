// Stand-in for the maker's SDK: the DAO of the sale-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SaleOfProductsDao extends DocumentDao<OrmSaleOfProducts> {

    public SaleOfProductsDao(Class<OrmSaleOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public SaleOfProductsDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

// Stand-in for the maker's SDK: the DAO of the refund-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RefundOfProductsDao extends DocumentDao<OrmRefundOfProducts> {

    public RefundOfProductsDao(Class<OrmRefundOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public RefundOfProductsDao(ConnectionSource connectionSource, Class<OrmRefundOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

// Stand-in for the maker's SDK: the DAO of the refund-of-products document's product lines.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RefundOfProductsProductItemDao extends DocumentItemDao<OrmRefundOfProducts, OrmRefundOfProducts.OrmProductItem> {

    public RefundOfProductsProductItemDao(Class<OrmRefundOfProducts.OrmProductItem> dataClass) throws SQLException {
        super(OrmRefundOfProducts.class, dataClass);
    }

    public RefundOfProductsProductItemDao(ConnectionSource connectionSource, Class<OrmRefundOfProducts.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, OrmRefundOfProducts.class, dataClass);
    }
}

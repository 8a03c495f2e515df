// Stand-in for the maker's SDK: the DAO of the refund-of-products document (stock back in on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RefundOfProductsDao extends DocumentDao<OrmRefundOfProducts> {

    public RefundOfProductsDao(Class<OrmRefundOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public RefundOfProductsDao(ConnectionSource connectionSource, Class<OrmRefundOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The returned goods come back into the document's warehouse. */
    @Override
    protected List<OrmProductInStock> fetchStockMovements(OrmRefundOfProducts document) {
        List<OrmProductInStock> movements = new ArrayList<>();
        for (OrmRefundOfProducts.OrmProductItem item : document.getProductItemList()) {
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(), document.getWarehouse(), item.getQuantity(), BigDecimal.ZERO));
        }
        return movements;
    }
}

// Stand-in for the maker's SDK: the DAO of the receipt-of-products document (stock in on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReceiptOfProductsDao extends DocumentDao<OrmReceiptOfProducts> {

    public ReceiptOfProductsDao(Class<OrmReceiptOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public ReceiptOfProductsDao(ConnectionSource connectionSource, Class<OrmReceiptOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Each line comes into its warehouse (else the document's). */
    @Override
    protected List<OrmProductInStock> fetchStockMovements(OrmReceiptOfProducts document) {
        List<OrmProductInStock> movements = new ArrayList<>();
        for (OrmReceiptOfProducts.OrmProductItem item : document.getProductItemList()) {
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(),
                    item.getWarehouse() != null ? item.getWarehouse() : document.getWarehouse(), item.getQuantity(), BigDecimal.ZERO));
        }
        return movements;
    }
}

// Stand-in for the maker's SDK: the DAO of the sale-of-products document (stock out, or reserved, on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SaleOfProductsDao extends DocumentDao<OrmSaleOfProducts> {

    public SaleOfProductsDao(Class<OrmSaleOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public SaleOfProductsDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The reserved part of each line stays in its warehouse (else the document's) as reserve; the rest goes out. */
    @Override
    protected List<OrmProductInStock> fetchStockMovements(OrmSaleOfProducts document) {
        List<OrmProductInStock> movements = new ArrayList<>();
        for (OrmSaleOfProducts.OrmProductItem item : document.getProductItemList()) {
            BigDecimal reserve = item.getReserve() != null ? item.getReserve() : BigDecimal.ZERO;
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(),
                    item.getWarehouse() != null ? item.getWarehouse() : document.getWarehouse(), reserve.subtract(item.getQuantity()), reserve));
        }
        return movements;
    }
}

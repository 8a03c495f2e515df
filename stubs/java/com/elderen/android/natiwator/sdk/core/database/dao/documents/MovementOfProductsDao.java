// Stand-in for the maker's SDK: the DAO of the movement-of-products document (stock from one warehouse to another on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MovementOfProductsDao extends DocumentDao<OrmMovementOfProducts> {

    public MovementOfProductsDao(Class<OrmMovementOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public MovementOfProductsDao(ConnectionSource connectionSource, Class<OrmMovementOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Each line leaves the sender and comes into the recipient. */
    @Override
    protected List<OrmProductInStock> fetchStockMovements(OrmMovementOfProducts document) {
        List<OrmProductInStock> movements = new ArrayList<>();
        for (OrmMovementOfProducts.OrmProductItem item : document.getProductItemList()) {
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(), document.getWarehouseSender(), item.getQuantity().negate(), BigDecimal.ZERO));
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(), document.getWarehouseRecipient(), item.getQuantity(), BigDecimal.ZERO));
        }
        return movements;
    }
}

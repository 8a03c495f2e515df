// Stand-in for the maker's SDK: the DAO of the write-off-of-products document (shortage out of stock on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WriteOffOfProductsDao extends DocumentDao<OrmWriteOffOfProducts> {

    public WriteOffOfProductsDao(Class<OrmWriteOffOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public WriteOffOfProductsDao(ConnectionSource connectionSource, Class<OrmWriteOffOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Each line leaves the document's warehouse. */
    @Override
    protected List<OrmProductInStock> fetchStockMovements(OrmWriteOffOfProducts document) {
        List<OrmProductInStock> movements = new ArrayList<>();
        for (OrmWriteOffOfProducts.OrmProductItem item : document.getProductItemList()) {
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(), document.getWarehouse(), item.getQuantity().negate(), BigDecimal.ZERO));
        }
        return movements;
    }

    /**
     * A new write-off (not stored) of what the recount counted under the accounting quantity, in the
     * recount's organization and warehouse, priced by the employee's price type.
     */
    public OrmWriteOffOfProducts createFor(OrmRecountOfProducts recountOfProducts) throws SQLException {
        ProjectHelper helper = ProjectHelper.instance();
        OrmEmployee employee = helper.<EmployeeDao>getDao(OrmEmployee.class).fetchEmployee();
        ProductPriceDao priceDao = helper.getDao(OrmProductPrice.class);
        OrmWriteOffOfProducts document = new OrmWriteOffOfProducts();
        document.setRecountOfProducts(recountOfProducts);
        document.setOrganization(recountOfProducts.getOrganization());
        document.setWarehouse(recountOfProducts.getWarehouse());
        if (employee != null) {
            document.setResponsible(employee);
            document.setPriceType(employee.getPriceType());
            document.setCurrency(employee.getCurrency());
        }
        for (OrmRecountOfProducts.OrmProductItem line : recountOfProducts.getProductItemList()) {
            BigDecimal shortage = line.getQuantityAccounting().subtract(line.getQuantity());
            if (shortage.signum() <= 0) continue;
            OrmWriteOffOfProducts.OrmProductItem item = new OrmWriteOffOfProducts.OrmProductItem();
            item.setId(UUID.randomUUID());
            item.setProduct(line.getProduct());
            item.setFeature(line.getFeature());
            item.setUnit(line.getUnit());
            item.setSeries(line.getSeries());
            item.setSerialNumber(line.getSerialNumber());
            item.setQuantity(new OrmDecimal(shortage));
            item.setPrice(priceDao.fetchPrice(document, item));
            OrmWriteOffOfProducts.OrmProductItem.updateProductItemAmount(item);
            document.getProductItemList().add(item);
        }
        document.setAmount(OrmWriteOffOfProducts.OrmProductItem.fetchAmount(document.getProductItemList()));
        return document;
    }
}

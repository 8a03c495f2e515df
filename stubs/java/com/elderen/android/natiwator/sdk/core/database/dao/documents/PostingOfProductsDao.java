// Stand-in for the maker's SDK: the DAO of the posting-of-products document (surplus into stock on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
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

public class PostingOfProductsDao extends DocumentDao<OrmPostingOfProducts> {

    public PostingOfProductsDao(Class<OrmPostingOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public PostingOfProductsDao(ConnectionSource connectionSource, Class<OrmPostingOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Each line comes into the document's warehouse. */
    @Override
    protected List<OrmProductInStock> fetchStockMovements(OrmPostingOfProducts document) {
        List<OrmProductInStock> movements = new ArrayList<>();
        for (OrmPostingOfProducts.OrmProductItem item : document.getProductItemList()) {
            movements.add(newStockMovement(item.getProduct(), item.getFeature(), item.getUnit(), document.getWarehouse(), item.getQuantity(), BigDecimal.ZERO));
        }
        return movements;
    }

    /**
     * A new posting (not stored) of what the recount counted over the accounting quantity, in the
     * recount's organization and warehouse, priced by the employee's price type.
     */
    public OrmPostingOfProducts createFor(OrmRecountOfProducts recountOfProducts) throws SQLException {
        ProjectHelper helper = ProjectHelper.instance();
        OrmEmployee employee = helper.<EmployeeDao>getDao(OrmEmployee.class).fetchEmployee();
        ProductPriceDao priceDao = helper.getDao(OrmProductPrice.class);
        OrmPostingOfProducts document = new OrmPostingOfProducts();
        document.setRecountOfProducts(recountOfProducts);
        document.setOrganization(recountOfProducts.getOrganization());
        document.setWarehouse(recountOfProducts.getWarehouse());
        if (employee != null) {
            document.setResponsible(employee);
            document.setPriceType(employee.getPriceType());
            document.setCurrency(employee.getCurrency());
        }
        for (OrmRecountOfProducts.OrmProductItem line : recountOfProducts.getProductItemList()) {
            BigDecimal surplus = line.getQuantity().subtract(line.getQuantityAccounting());
            if (surplus.signum() <= 0) continue;
            OrmPostingOfProducts.OrmProductItem item = new OrmPostingOfProducts.OrmProductItem();
            item.setId(UUID.randomUUID());
            item.setProduct(line.getProduct());
            item.setFeature(line.getFeature());
            item.setUnit(line.getUnit());
            item.setSeries(line.getSeries());
            item.setSerialNumber(line.getSerialNumber());
            item.setQuantity(new OrmDecimal(surplus));
            item.setPrice(priceDao.fetchPrice(document, item));
            OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(item);
            document.getProductItemList().add(item);
        }
        document.setAmount(OrmPostingOfProducts.OrmProductItem.fetchAmount(document.getProductItemList()));
        return document;
    }
}

// Stand-in for the maker's SDK: the DAO of the setting-prices-of-products document (prices into the price register on posting).
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.UUID;

public class SettingPricesOfProductsDao extends DocumentDao<OrmSettingPricesOfProducts> {

    public SettingPricesOfProductsDao(Class<OrmSettingPricesOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public SettingPricesOfProductsDao(ConnectionSource connectionSource, Class<OrmSettingPricesOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Writes the document; a posted one then holds each line's price in the register from the document's date on. */
    @Override
    public void makePosted(OrmSettingPricesOfProducts document, PostMode mode) throws Exception {
        TransactionManager.callInTransaction(getConnectionSource(), () -> {
            super.makePosted(document, mode);
            ModelDao<OrmProductPrice> priceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
            deletePrices(priceDao, document);
            if (document.isPosted()) {
                for (OrmSettingPricesOfProducts.OrmProductItem item : document.getProductItemList()) {
                    if (item.getProduct() == null || item.getPriceType() == null) continue;
                    OrmProductPrice price = new OrmProductPrice();
                    price.setRecorder(document);
                    price.setPeriod(document.getPeriodAt());
                    price.setPriceType(item.getPriceType());
                    price.setProduct(item.getProduct());
                    price.setFeature(item.getFeature());
                    price.setUnit(item.getUnit());
                    price.setPrice(item.getPrice());
                    priceDao.create(price);
                }
            }
            return null;
        });
    }

    /** Deleted documents take their prices with them. */
    @Override
    public int delete(Collection<OrmSettingPricesOfProducts> documents) throws SQLException {
        return TransactionManager.callInTransaction(getConnectionSource(), () -> {
            ModelDao<OrmProductPrice> priceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
            for (OrmSettingPricesOfProducts document : documents) deletePrices(priceDao, document);
            return super.delete(documents);
        });
    }

    private static void deletePrices(ModelDao<OrmProductPrice> priceDao, OrmSettingPricesOfProducts document) throws SQLException {
        DeleteBuilder<OrmProductPrice, UUID> builder = priceDao.deleteBuilder();
        builder.where().eq("recorder_id", new SelectArg(document.getId()));
        builder.delete();
    }
}

// Stand-in for the maker's SDK: the DAO of OrmProductFeature.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class ProductFeatureDao extends CatalogDao<OrmProductFeature> {

    public ProductFeatureDao(Class<OrmProductFeature> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductFeatureDao(ConnectionSource connectionSource, Class<OrmProductFeature> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The features of the product: its own or its kind's, as its feature option says; none when it uses none. */
    public QueryBuilder<OrmProductFeature, UUID> builderByProduct(OrmProduct product) throws SQLException {
        QueryBuilder<OrmProductFeature, UUID> builder = queryBuilder();
        whereByProduct(builder, product);
        builder.orderBy("name", true);
        return builder;
    }

    /** The features of the product in stock in the warehouse (in any warehouse when none is given). */
    public QueryBuilder<OrmProductFeature, UUID> builderByProductWithInStock(OrmProduct product, OrmWarehouse warehouse) throws SQLException {
        ModelDao<OrmProductInStock> inStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
        QueryBuilder<OrmProductInStock, UUID> inStock = inStockDao.queryBuilder();
        inStock.selectColumns("feature");
        Where<OrmProductInStock, UUID> inStockWhere = inStock.where().eq("product", new SelectArg(product.getId()));
        if (warehouse != null) {
            inStockWhere.and().eq("warehouse", new SelectArg(warehouse.getId()));
        }
        inStock.groupBy("feature");
        inStock.having("total(in_stock) > 0");

        QueryBuilder<OrmProductFeature, UUID> builder = queryBuilder();
        whereByProduct(builder, product).and().in("id", inStock);
        builder.orderBy("name", true);
        return builder;
    }

    private static Where<OrmProductFeature, UUID> whereByProduct(QueryBuilder<OrmProductFeature, UUID> builder, OrmProduct product) throws SQLException {
        String ownerType = null;
        UUID ownerId = null;
        OrmUseFeatureOption option = product != null ? product.getUseFeatureOption() : null;
        if (option == OrmUseFeatureOption.UseByProduct) {
            ownerType = OrmProduct.class.getSimpleName();
            ownerId = product.getId();
        } else if ((option == OrmUseFeatureOption.UseByKind || option == OrmUseFeatureOption.UseByAnotherKind) && product.getKind() != null) {
            ownerType = OrmProductKind.class.getSimpleName();
            ownerId = product.getKind().getId();
        }
        Where<OrmProductFeature, UUID> where = builder.where().eq("deleted", false);
        if (ownerType == null) {
            // Without an owner there is no feature (no row has a null id).
            return where.and().isNull("id");
        }
        return where.and().eq("owner_type", new SelectArg(ownerType)).and().eq("owner_id", new SelectArg(ownerId));
    }
}

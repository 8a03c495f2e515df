// Stand-in for the maker's SDK: the DAO of OrmProductUnit.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class ProductUnitDao extends CatalogDao<OrmProductUnit> {

    public ProductUnitDao(Class<OrmProductUnit> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductUnitDao(ConnectionSource connectionSource, Class<OrmProductUnit> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The units a product is counted in: its base unit and its package units, owned by the product
     * itself or by its package set as its package option says.
     */
    public QueryBuilder<OrmProductUnit, UUID> builderForProduct(OrmProduct product) throws SQLException {
        String ownerType = null;
        UUID ownerId = null;
        if (product.getUsePackageOption() == OrmUsePackageOption.UseByProduct) {
            ownerType = OrmProduct.class.getSimpleName();
            ownerId = product.getId();
        } else if (product.getUsePackageOption() == OrmUsePackageOption.UseByPackageSet && product.getPackageSet() != null) {
            ownerType = OrmProductUnitPackageSet.class.getSimpleName();
            ownerId = product.getPackageSet().getId();
        }
        QueryBuilder<OrmProductUnit, UUID> builder = queryBuilder();
        Where<OrmProductUnit, UUID> where = builder.where();
        where.eq("deleted", false);
        if (product.getUnit() != null) {
            where.eq("id", new SelectArg(product.getUnit().getId()));
        } else {
            where.isNull("id");
        }
        if (ownerType != null) {
            where.and(where.eq("owner_type", new SelectArg(ownerType)), where.eq("owner_id", new SelectArg(ownerId)));
            where.or(2);
        }
        where.and(2);
        builder.orderBy("coefficient", true).orderBy("name", true);
        return builder;
    }
}

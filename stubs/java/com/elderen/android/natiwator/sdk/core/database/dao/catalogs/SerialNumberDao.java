// Stand-in for the maker's SDK: the DAO of OrmSerialNumber.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class SerialNumberDao extends CatalogDao<OrmSerialNumber> {

    public SerialNumberDao(Class<OrmSerialNumber> dataClass) throws SQLException {
        super(dataClass);
    }

    public SerialNumberDao(ConnectionSource connectionSource, Class<OrmSerialNumber> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The serial numbers the product owns, by name. */
    public QueryBuilder<OrmSerialNumber, UUID> builderForProduct(OrmProduct product) throws SQLException {
        QueryBuilder<OrmSerialNumber, UUID> builder = queryBuilder();
        builder.where().eq("deleted", false)
                .and().eq("owner_type", new SelectArg(OrmProduct.class.getSimpleName()))
                .and().eq("owner_id", new SelectArg(product.getId()));
        builder.orderBy("name", true);
        return builder;
    }
}

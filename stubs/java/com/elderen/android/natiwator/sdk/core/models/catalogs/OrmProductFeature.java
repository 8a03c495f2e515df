// Stand-in for the maker's SDK: the catalog of product features (owned by a product or a product kind).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "product_feature", daoClass = ProductFeatureDao.class)
public class OrmProductFeature extends OrmCatalog {

    /** Simple class name of the owning model. */
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;
}

// Stand-in for the maker's SDK: the catalog of package sets (sets of package units).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product_unit_package_set", daoClass = ProductUnitPackageSetDao.class)
public class OrmProductUnitPackageSet extends OrmCatalog {
}

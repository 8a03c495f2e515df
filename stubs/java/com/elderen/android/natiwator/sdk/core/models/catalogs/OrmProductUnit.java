// Stand-in for the maker's SDK: the catalog of product units (owned by a product or a package set).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;
import java.util.UUID;

@DatabaseTable(tableName = "product_unit", daoClass = ProductUnitDao.class)
public class OrmProductUnit extends OrmCatalog implements Comparable<OrmProductUnit> {

    /** Simple class name of the owning model. */
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;

    /** Units compare equal when they are the same unit (same id). */
    @Override
    public int compareTo(OrmProductUnit other) {
        if (other == null) return 1;
        return Objects.equals(getId(), other.getId()) ? 0 : String.valueOf(getId()).compareTo(String.valueOf(other.getId()));
    }
}

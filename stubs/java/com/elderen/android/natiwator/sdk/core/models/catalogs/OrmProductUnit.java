// Stand-in for the maker's SDK: the catalog of product units (owned by a product or a package set).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

@DatabaseTable(tableName = "product_unit", daoClass = ProductUnitDao.class)
public class OrmProductUnit extends OrmCatalog implements Comparable<OrmProductUnit> {

    /** The measure of a base unit (weight, volume...); none for a piece unit. */
    @DatabaseField(columnName = "unit_type")
    private OrmProductUnitType unitType;

    /** How many base units a package unit holds. */
    @DatabaseField(columnName = "coefficient", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal coefficient = OrmDecimal.ONE;

    /** Simple class name of the owning model. */
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;

    public OrmDecimal getCoefficient() {
        return coefficient;
    }

    /** The owning model, loaded through its DAO. */
    public OrmCatalog getOwner() throws SQLException {
        if (ownerId == null) return null;
        ModelDao dao = ProjectHelper.instance().getDao(ProjectHelper.instance().parseModelName(ownerType));
        return (OrmCatalog) dao.queryForId(ownerId);
    }

    public void setOwner(OrmCatalog owner) {
        Object old = this.ownerId;
        this.ownerType = owner != null ? owner.getClass().getSimpleName() : null;
        this.ownerId = owner != null ? owner.getId() : null;
        notifyFieldChanged("owner_id", old, ownerId, false);
    }

    /** Units compare equal when they are the same unit (same id). */
    @Override
    public int compareTo(OrmProductUnit other) {
        if (other == null) return 1;
        return Objects.equals(getId(), other.getId()) ? 0 : String.valueOf(getId()).compareTo(String.valueOf(other.getId()));
    }
}

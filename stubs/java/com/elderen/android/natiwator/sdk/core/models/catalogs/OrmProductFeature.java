// Stand-in for the maker's SDK: the catalog of product features (owned by a product or a product kind).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(tableName = "product_feature", daoClass = ProductFeatureDao.class)
public class OrmProductFeature extends OrmCatalog {

    /** Simple class name of the owning model. */
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;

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
}

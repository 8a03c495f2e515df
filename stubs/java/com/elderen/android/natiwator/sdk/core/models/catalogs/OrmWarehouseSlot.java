// Stand-in for the maker's SDK: the catalog of warehouse slots (owned by a warehouse).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseSlotType;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(tableName = "warehouse_slot", daoClass = WarehouseSlotDao.class)
public class OrmWarehouseSlot extends OrmCatalog {

    @DatabaseField(columnName = "type")
    private OrmWarehouseSlotType type;

    @DatabaseField(columnName = "section")
    private String section;

    @DatabaseField(columnName = "rack")
    private String rack;

    @DatabaseField(columnName = "tier")
    private String tier;

    @DatabaseField(columnName = "line")
    private String line;

    @DatabaseField(columnName = "position")
    private String position;

    @DatabaseField(columnName = "separator")
    private String separator;

    @DatabaseField(columnName = "traversal_order", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal traversalOrder = OrmDecimal.ZERO;

    /** Simple class name of the owning model. */
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;

    public OrmWarehouseSlotType getType() {
        return type;
    }

    public String getSection() {
        return section;
    }

    public String getRack() {
        return rack;
    }

    public String getTier() {
        return tier;
    }

    public String getLine() {
        return line;
    }

    public String getPosition() {
        return position;
    }

    public OrmDecimal getTraversalOrder() {
        return traversalOrder;
    }

    /** The owning model, loaded through its DAO. */
    public OrmCatalog getOwner() throws SQLException {
        if (ownerId == null) return null;
        ModelDao dao = ProjectHelper.instance().getDao(ProjectHelper.instance().parseModelName(ownerType));
        return (OrmCatalog) dao.queryForId(ownerId);
    }
}

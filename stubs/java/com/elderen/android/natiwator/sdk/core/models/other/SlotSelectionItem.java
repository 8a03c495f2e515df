// Stand-in for the maker's SDK: a slot row of the slot selection screen.
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "warehouse_slot", daoClass = CatalogDao.class)
public class SlotSelectionItem extends OrmWarehouseSlot {
}

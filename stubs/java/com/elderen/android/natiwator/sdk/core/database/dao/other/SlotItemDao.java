// Stand-in for the maker's SDK: the DAO of SlotItem.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SlotItemDao extends ModelDao<SlotItem> {

    public SlotItemDao(Class<SlotItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public SlotItemDao(ConnectionSource connectionSource, Class<SlotItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

// Stand-in for the maker's SDK: the DAO of PackageBarcodeItem.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PackageBarcodeItemDao extends ModelDao<PackageBarcodeItem> {

    public PackageBarcodeItemDao(Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PackageBarcodeItemDao(ConnectionSource connectionSource, Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

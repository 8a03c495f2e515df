// Stand-in for the maker's SDK: the DAO of ProductSelectionItem.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ProductSelectionItemDao extends CatalogDao<ProductSelectionItem> {

    public ProductSelectionItemDao(Class<ProductSelectionItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductSelectionItemDao(ConnectionSource connectionSource, Class<ProductSelectionItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

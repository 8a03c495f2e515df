// Stand-in for the maker's SDK: the DAO of the setting-prices-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SettingPricesOfProductsDao extends DocumentDao<OrmSettingPricesOfProducts> {

    public SettingPricesOfProductsDao(Class<OrmSettingPricesOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public SettingPricesOfProductsDao(ConnectionSource connectionSource, Class<OrmSettingPricesOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

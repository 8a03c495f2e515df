// Stand-in for the maker's SDK: the DAO of the posting-of-products document.
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PostingOfProductsDao extends DocumentDao<OrmPostingOfProducts> {

    public PostingOfProductsDao(Class<OrmPostingOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public PostingOfProductsDao(ConnectionSource connectionSource, Class<OrmPostingOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}

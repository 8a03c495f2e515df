// Stand-in for the maker's SDK: the DAO of stored files (product images live in a predefined group).
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class FileDao extends CatalogDao<OrmFile> {

    public FileDao(Class<OrmFile> dataClass) throws SQLException {
        super(dataClass);
    }

    public FileDao(ConnectionSource connectionSource, Class<OrmFile> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The folder of product images. */
    @Override
    public void setup() throws SQLException {
        OrmFile productImages = newGroup();
        productImages.setName(ElderenPlatform.instance().getContext().getString(R.string.catalog_file_product_images));
        predefine("ProductImages", productImages);
    }
}

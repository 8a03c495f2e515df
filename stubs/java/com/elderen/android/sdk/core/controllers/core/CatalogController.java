// Stand-in for the maker's SDK: controller of a catalog model.
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class CatalogController<T extends OrmCatalog> extends ModelController<T> {

    public CatalogController(ClientHelper clientHelper, Class<T> modelClass, CatalogDao<T> dao, ModelRepository<T> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}

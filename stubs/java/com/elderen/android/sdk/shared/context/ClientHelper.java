// Stand-in for the maker's SDK: one client's database with its registry of model controllers and DAOs.
package com.elderen.android.sdk.shared.context;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.DatabaseHelper;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientHelper {

    protected DatabaseHelper databaseHelper;
    private final Map<Class<?>, ModelController> controllers = new LinkedHashMap<>();
    private final Map<Class<?>, ModelDao> daos = new LinkedHashMap<>();

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void registerController(ModelController controller) {
        controllers.put(controller.getModelClass(), controller);
        daos.put(controller.getModelClass(), controller.getDao());
        DaoManager.registerDao(databaseHelper.getConnectionSource(), controller.getDao());
    }

    /** Registers a controller with the default DAO and controller kind for the model class. */
    @SuppressWarnings("unchecked")
    public void registerModel(Class<?> modelClass) throws SQLException {
        ModelDao dao = getDao(modelClass);
        registerController(OrmCatalog.class.isAssignableFrom(modelClass)
                ? new CatalogController(this, modelClass, (CatalogDao) dao, null)
                : new ModelController(this, modelClass, dao, null));
    }

    @SuppressWarnings("unchecked")
    public <C extends ModelController> C getController(Class<?> modelClass) {
        return (C) controllers.get(modelClass);
    }

    public List<ModelController> getControllerList() {
        return new ArrayList<>(controllers.values());
    }

    @SuppressWarnings("unchecked")
    public <D extends ModelDao> D getDao(Class<?> modelClass) throws SQLException {
        ModelDao dao = daos.get(modelClass);
        if (dao == null) {
            dao = createDao(databaseHelper.getConnectionSource(), modelClass);
            daos.put(modelClass, dao);
        }
        return (D) dao;
    }

    /** The model's own DAO class where its table names one, else the default DAO of its kind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ModelDao createDao(ConnectionSource source, Class modelClass) throws SQLException {
        DatabaseTable table = (DatabaseTable) modelClass.getAnnotation(DatabaseTable.class);
        if (table != null && table.daoClass() != Void.class) {
            return (ModelDao) DaoManager.createDao(source, modelClass);
        }
        ModelDao dao;
        if (OrmCatalog.class.isAssignableFrom(modelClass)) {
            dao = new CatalogDao(source, modelClass);
        } else if (OrmDocument.class.isAssignableFrom(modelClass)) {
            dao = new DocumentDao(source, modelClass);
        } else {
            dao = new ModelDao(source, modelClass);
        }
        DaoManager.registerDao(source, dao);
        return dao;
    }
}

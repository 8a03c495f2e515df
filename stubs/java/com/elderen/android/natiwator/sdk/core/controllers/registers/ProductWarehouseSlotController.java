// Stand-in for the maker's SDK: the controller of OrmProductWarehouseSlot (bindings are destroyed on the server too).
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;

public class ProductWarehouseSlotController extends ModelController<OrmProductWarehouseSlot> {

    public ProductWarehouseSlotController(ClientHelper clientHelper, ModelDao<OrmProductWarehouseSlot> dao, ModelRepository<OrmProductWarehouseSlot> repository) {
        super(clientHelper, OrmProductWarehouseSlot.class, dao, repository);
    }

    /** Removes the bindings here and marks them deleted on the server. */
    public void bulkDestroy(List<OrmProductWarehouseSlot> items) throws Exception {
        TransactionManager.callInTransaction(getDao().getConnectionSource(), () -> {
            for (OrmProductWarehouseSlot item : items) {
                item.setDeleted(true);
                if (getRepository() != null) {
                    getRepository().push(item);
                }
                getDao().delete(item);
            }
            return null;
        });
    }

    /** Bindings the server holds as deleted are removed here rather than stored. */
    @Override
    public List<OrmProductWarehouseSlot> bulkUpsert(List<OrmProductWarehouseSlot> items) throws Exception {
        List<OrmProductWarehouseSlot> kept = new ArrayList<>();
        for (OrmProductWarehouseSlot item : items) {
            if (item.isDeleted()) {
                getDao().deleteById(item.getId());
            } else {
                kept.add(item);
            }
        }
        return super.bulkUpsert(kept);
    }
}

/*
 * A catalog controller for print templates that switches synchronisation off: canPerformSync
 * reports false, and synchronize and bulkUpsert throw a RuntimeException carrying the message
 * "unsupported operation" instead of running the inherited logic.
 */
package com.elderen.android.tsd.core.controllers;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;

import java.util.List;

import org.joda.time.DateTime;

public class PrintTemplateController extends CatalogController<OrmPrintTemplate> {

    public PrintTemplateController(ClientHelper cltHelper, Class<OrmPrintTemplate> clazz, CatalogDao<OrmPrintTemplate> dao) {
        super(cltHelper, clazz, dao, null);
    }

    @Override
    public long synchronize(DateTime cutoff) throws Exception {
        // Every call fails, so templates never come in through a sync pass on this controller.
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public boolean canPerformSync() {
        // Code that checks this flag before syncing will not reach synchronize.
        return false;
    }

    @Override
    public List<OrmPrintTemplate> bulkUpsert(List<OrmPrintTemplate> items) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }
}

/*
 * Checks a movement of products end to end: it creates a second warehouse, adds a movement from
 * the list, sets both warehouses on the edited document, scans tea onto the lines and sets 3, then
 * posts, prints and exits back to the list.
 */
package com.elderen.android.tsd.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.movementsofproducts.movementsofproductslist.MovementOfProductsListFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class MovementOfProductsTest extends SalesScreens {

    @Test
    public void movesStockBetweenTwoWarehousesAndPrintsTheInvoice() throws Exception {
        WarehouseDao warehouses = ProjectHelper.instance().getDao(OrmWarehouse.class);
        OrmWarehouse main = warehouse(WAREHOUSE);
        OrmWarehouse shop = warehouses.newElement();
        shop.setName("Shop");
        warehouses.create(shop);

        Opened list = openList(MovementOfProductsListFragment.class);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        // The document the form edits; the warehouses are set on it directly rather than through
        // the header's fields.
        OrmMovementOfProducts movement = form.object();
        movement.setWarehouseSender(main);
        movement.setWarehouseRecipient(shop);
        tab(form.activity, 1);
        scan(form.activity, "4600000000011");
        tapRow(root(form.activity), "Tea");
        type(dialog(form.activity), R.id.et_quantity, "3");
        closeDialog(form.activity);
        assertEquals(Collections.singletonList(Arrays.asList("Tea", "3 pc")), rows(root(form.activity)));

        menu(form.activity, R.id.action_make_posted);
        assertTrue(movement.isPosted());
        // Tea is created fresh before each test with no stock, so moving 3 leaves 0 - 3 = -3 at
        // the sender and 3 at the recipient.
        assertEquals(-3, inStock(tea, main));
        assertEquals(3, inStock(tea, shop));

        menu(form.activity, R.id.action_print);
        // Picks the template from the print dialog's list; the shadowed print framework records
        // the job's title and HTML.
        tapText(dialog(form.activity), "Накладная на перемещение");
        assertEquals(movement.toString(), printJobs.get(0)[0]);
        String html = printJobs.get(0)[1];
        assertTrue(html, html.contains("Накладная на перемещение № " + movement.getSequenceNumber() + " от "));
        assertTrue(html, html.contains("Отправитель: Основной склад") && html.contains("Получатель: Shop"));
        assertTrue(html, html.contains("<td>1</td><td>Tea</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>3</td>"));

        menu(form.activity, R.id.action_exit);
        giveBack(list, form);
        // After the result comes back the list reloads and shows the one saved movement.
        assertEquals(1, rows(root(list.activity)).size());
    }
}

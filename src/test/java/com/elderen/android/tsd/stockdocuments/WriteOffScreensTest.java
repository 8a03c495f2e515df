/*
 * Tests the write-off screens through the list and form. One test scans tea three times into a new
 * write-off, posts it to take stock from 10 to 7, checks that the posted form refuses another
 * scan, and unposts it to restore 10. The other posts a write-off of one coffee, copies it in the
 * list's selection mode, and deletes the copy.
 */
package com.elderen.android.tsd.stockdocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.writeoffsofproducts.writeoffsofproductslist.WriteOffOfProductsListFragment;

import org.junit.Test;

import java.util.List;

public class WriteOffScreensTest extends StockScreens {

    @Test
    public void writtenOffByScanningAndBackInStockWhenUnposted() throws Exception {
        receive(tea, 10);
        Opened list = openList(WriteOffOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        // The bar title shows that the list's add action opened a write-off form.
        assertEquals("Списание товаров", form.activity.getSupportActionBar().getTitle().toString());
        tab(form.activity, 1);
        // Each scan of tea's barcode adds a piece to the same line, so three scans give one row of
        // 3 pc.
        for (int i = 0; i < 3; i++) scan(form.activity, "4600000000011");
        assertEquals(List.of(List.of("Tea", "3 pc", "0,00")), rows(root(form.activity)));

        // Posting takes the 3 pieces from the 10 received, leaving 7.
        menu(form.activity, R.id.action_make_posted);
        assertEquals(7, inStock(tea));
        // A posted write-off takes no more scans.
        scan(form.activity, "4600000000011");
        assertTrue(texts(root(form.activity)).contains(text(R.string.msg_prohibited_from_editing)));
        // The refused scan leaves the line at 3 pc.
        assertEquals(List.of(List.of("Tea", "3 pc", "0,00")), rows(root(form.activity)));

        menu(form.activity, R.id.action_make_unposted);
        // Unposting returns the 3 pieces, bringing stock back to 10.
        assertEquals(10, inStock(tea));
    }

    @Test
    public void theListCopiesAndDeletesWriteOffs() throws Exception {
        Opened list = openList(WriteOffOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        tab(form.activity, 1);
        // Coffee was never received, so this write-off drives its stock below zero.
        scan(form.activity, "4600000000028");
        // Posting and exiting finishes the form, and giveBack brings the list back with the new
        // row.
        menu(form.activity, R.id.action_make_posted_and_exit);
        giveBack(list, form);

        longTapRow(root(list.activity), "№ 1");
        // The copy gets the next sequence number, 2, and keeps coffee on its line.
        selectionAction(list.activity, R.id.action_copy);
        ModelDao<OrmWriteOffOfProducts> dao = ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class);
        // The sequence number is looked up by its column name, with the value given as text.
        OrmWriteOffOfProducts copy = dao.queryForEq("sequence_number", "2").get(0);
        assertEquals(coffee, copy.getProductItemList().get(0).getProduct());
        // Stock stays at -1 from the first write-off, so the copy moved no stock.
        assertEquals(-1, inStock(coffee));

        longTapRow(root(list.activity), "№ 2");
        selectionAction(list.activity, R.id.action_delete);
        // Deleting the copy leaves one write-off, both in the database and on the list.
        assertEquals(1, dao.countOf());
        assertEquals(1, rows(root(list.activity)).size());
    }
}

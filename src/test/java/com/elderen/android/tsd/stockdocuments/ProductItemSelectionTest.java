/*
 * Checks the product selection screen opened from a stock document's lines tab. In a write-off
 * after tea is received, each card shows the stock, and a picked line keeps its typed quantity. In
 * a new receipt, tapped products come back as one-piece lines at zero price. Each test opens the
 * list, adds a document, goes to tab 1 and ends the selection with giveBack.
 */
package com.elderen.android.tsd.stockdocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderen.android.tsd.R;
import com.elderen.android.tsd.receiptofproducts.receiptofproductslist.ReceiptOfProductsListFragment;
import com.elderen.android.tsd.writeoffsofproducts.writeoffsofproductslist.WriteOffOfProductsListFragment;

import org.junit.Test;

import java.util.List;

public class ProductItemSelectionTest extends StockScreens {

    @Test
    public void linesPickedWithTheirStockReturnToTheDocument() throws Exception {
        // Ten pieces of tea are received first, so the write-off selection has stock to show.
        receive(tea, 10);
        Opened list = openList(WriteOffOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        tab(form.activity, 1);
        action(root(form.activity), R.string.action_selection);
        Opened selection = next(form.activity);
        // Each card shows the product's stock in the document's warehouse.
        assertTrue(rows(root(selection.activity)).contains(List.of("Tea", text(R.string.msg_price_not_defined) + " (н/д)", "10,00\npc")));

        // The first tap adds a line (the card turns over), the next one opens the line's dialog.
        tapRow(root(selection.activity), "Tea");
        tapRow(root(selection.activity), "Tea");
        // The line dialog names the warehouse together with the quantity in stock, 10.
        assertTrue(texts(dialog()).contains("Основной склад (в наличии: 10)"));
        type(dialog(), R.id.et_quantity, "3");
        closeDialog();
        click(root(selection.activity), R.id.bn_complete);
        giveBack(form, selection);

        // The returned line keeps the typed 3 pc, and its amount shows 0,00.
        assertEquals(List.of(List.of("Tea", "3 pc", "0,00")), rows(root(form.activity)));
    }

    @Test
    public void productsPickedWithoutStockReturnAsLinesOfANewReceipt() throws Exception {
        Opened list = openList(ReceiptOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        tab(form.activity, 1);
        action(root(form.activity), R.string.action_selection);
        Opened selection = next(form.activity);
        tapRow(root(selection.activity), "Tea");
        tapRow(root(selection.activity), "Coffee");
        click(root(selection.activity), R.id.bn_complete);
        giveBack(form, selection);
        // With no stock and no price, each single tap returns a line of 1 pc at 0,00.
        assertEquals(List.of(List.of("Tea", "1 pc x 0,00", "0,00"), List.of("Coffee", "1 pc x 0,00", "0,00")), rows(root(form.activity)));
    }
}

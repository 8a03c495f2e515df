/*
 * Tests a recount of products driven through its screens and the documents made from it.
 * newRecount fills a recount from stock (tea 10, coffee 5), counts tea as 12 and coffee as 4, and
 * posts it. basedOn then opens the recount's "based on" chooser to make a posting, which takes the
 * surplus, or a write-off, which takes the shortage. Each test checks the stock register after the
 * new document is posted, and checks that the stored document points back to the single recount
 * through recountId.
 */
package com.elderen.android.tsd.stockdocuments;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.postingsofproducts.postingsofproductslist.PostingOfProductsListFragment;
import com.elderen.android.tsd.recountsofproducts.recountofproductslist.RecountOfProductsListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecountScreensTest extends StockScreens {

    @Test
    public void aRecountFilledByStockFindsTheSurplusThatAPostingBringsIn() throws Exception {
        // These receipts set the stock that the recount's fill copies into both of its quantity
        // columns.
        receive(tea, 10);
        receive(coffee, 5);
        Opened recount = newRecount();

        // Choice 0 is the posting. It holds only tea, 12 counted less 10 in stock giving 2 pc;
        // coffee's shortage has no line on a posting.
        Opened posting = basedOn(recount, 0);
        tab(posting.activity, 1);
        assertEquals(List.of(List.of("Tea", "2 pc", "0,00")), rows(root(posting.activity)));
        // Posting the 2 surplus pieces onto the 10 received gives the 12 in stock.
        menu(posting.activity, R.id.action_make_posted_and_exit);
        assertEquals(12, inStock(tea));

        // The list row's second text joins the posted status and the warehouse name with a middle
        // dot.
        Opened postings = openList(PostingOfProductsListFragment.class, false);
        assertEquals("Проведён · Основной склад", rows(root(postings.activity)).get(0).get(1));
        // get(0) relies on this posting being the only one in the database.
        OrmPostingOfProducts stored = ProjectHelper.instance().<ModelDao<OrmPostingOfProducts>>getDao(OrmPostingOfProducts.class).queryForAll().get(0);
        assertEquals(recountId(), stored.getRecountOfProducts().getId());
    }

    @Test
    public void aWriteOffBasedOnTheRecountTakesTheShortageAndPicksItsRecountInTheList() throws Exception {
        receive(tea, 10);
        receive(coffee, 5);
        // The recount is opened again from its list, so the write-off starts from a form opened as
        // a user opens it. "№ 1" matches by prefix the first numbered recount.
        newRecount();
        Opened recounts = openList(RecountOfProductsListFragment.class, false);
        tapRow(root(recounts.activity), "№ 1");
        Opened recount = next(recounts.activity);

        // Choice 1 is the write-off, and its recount field is filled at once with the recount's
        // toString.
        Opened writeOff = basedOn(recount, 1);
        assertEquals(recountTitle(), shown(root(writeOff.activity), R.id.et_recount_of_products));
        // The field opens a picker list. Tapping a row there must finish the picker, because
        // giveBack asserts that it is finishing before it hands the result back.
        click(root(writeOff.activity), R.id.et_recount_of_products);
        Opened picker = next(writeOff.activity);
        tapRow(root(picker.activity), "№ 1");
        giveBack(writeOff, picker);
        menu(writeOff.activity, R.id.action_make_posted_and_exit);

        // Coffee was counted 4 of 5, so writing off the shortage of 1 leaves 4.
        assertEquals(4, inStock(coffee));
        OrmWriteOffOfProducts stored = ProjectHelper.instance().<ModelDao<OrmWriteOffOfProducts>>getDao(OrmWriteOffOfProducts.class).queryForAll().get(0);
        assertEquals(recountId(), stored.getRecountOfProducts().getId());
    }

    /** A recount filled by the stock, then counted: tea 12 of 10, coffee 4 of 5; posted. */
    private static Opened newRecount() throws Exception {
        // The add action of the list's button opens a new recount form, which next picks up.
        Opened list = openList(RecountOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened recount = next(list.activity);
        // The fill dialog's check box makes the counted quantity equal to the accounting one, so
        // each row reads the same quantity twice, for example "10 pc", "10 pc".
        menu(recount.activity, R.id.action_fill_by_in_stock);
        click(dialog(), R.id.cb_fill_quantity_by_accounting_quantity);
        click(dialog(), R.id.bn_fill);
        tab(recount.activity, 1);
        // The rows are compared as a set because the test does not fix their order.
        assertEquals(Set.of(List.of("Tea", "10 pc", "10 pc"), List.of("Coffee", "5 pc", "5 pc")), new HashSet<>(rows(root(recount.activity))));
        tapRow(root(recount.activity), "Tea");
        // type confirms the quantity with the keyboard's done action before the line dialog is
        // dismissed.
        type(dialog(), R.id.et_quantity, "12");
        closeDialog();
        tapRow(root(recount.activity), "Coffee");
        type(dialog(), R.id.et_quantity, "4");
        closeDialog();
        // action_make_posted leaves the form open, unlike the _and_exit action, so the returned
        // screen can still show its "based on" menu.
        menu(recount.activity, R.id.action_make_posted);
        return recount;
    }

    /** Makes a document based on the recount: 0 a posting, 1 a write-off. */
    private static Opened basedOn(Opened recount, int choice) throws Exception {
        // The chooser is taken as the latest dialog and clicked by list position.
        // getChildAt(choice) needs that item's view to be laid out.
        menu(recount.activity, R.id.action_based_on);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(choices.getListView().getChildAt(choice), choice, choice);
        // Settling lets the click start the new document's activity before next reads the started
        // intent.
        settle();
        return next(recount.activity);
    }

    /**
     * The stored recount's toString, which is the text the write-off's recount field shows. get(0)
     * assumes there is a single recount.
     */
    private static String recountTitle() throws Exception {
        return ProjectHelper.instance().<ModelDao<OrmRecountOfProducts>>getDao(OrmRecountOfProducts.class).queryForAll().get(0).toString();
    }

    /**
     * The id of the single stored recount, compared with Object equality against the documents'
     * links.
     */
    private static Object recountId() throws Exception {
        return ProjectHelper.instance().<ModelDao<OrmRecountOfProducts>>getDao(OrmRecountOfProducts.class).queryForAll().get(0).getId();
    }
}

/*
 * Drives the receipt document screens. One test creates a receipt with a calendar date, a partner
 * and two typed lines, posts it from the form, then checks the list row, the stored document, the
 * stock and the printout. The other shows a scanned product refused while prices may not change,
 * and accepted once a price exists. addLine fills the line dialog by picking the product from the
 * product list, then choosing the unit and typing quantity and price.
 */
package com.elderen.android.tsd.stockdocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.receiptofproducts.receiptofproductslist.ReceiptOfProductsListFragment;
import com.elderen.android.tsd.sales.SalesScreens;
import com.elderen.android.tsd.shared.OrmPreferences;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;

public class ReceiptScreensTest extends StockScreens {

    @Test
    @Config(shadows = {SalesScreens.LoadingWebView.class, SalesScreens.PrintJobs.class})
    public void goodsComeInByAReceiptPostedFromTheList() throws Exception {
        Opened list = openList(ReceiptOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        // The date is picked on the calendar.
        click(root(form.activity), R.id.et_period_at);
        ((DatePicker) findOfClass(dialog(), DatePicker.class)).updateDate(2024, 0, 15);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // DatePicker months are zero-based, so month 0 above matches month 1 in the DateTime check
        // further down; settle lets the dialog's result reach the form.
        settle();
        // The partner's contract comes with the partner.
        click(root(form.activity), R.id.et_partner);
        Opened partners = next(form.activity);
        tapRow(root(partners.activity), "ООО Покупатель");
        // Only the partner is picked here, and the stored contract's name is checked after
        // posting.
        giveBack(form, partners);
        tab(form.activity, 1);
        addLine(form, "Tea", "10", "100");
        addLine(form, "Coffee", "5", "50");
        // Amounts are quantity × price: 10 × 100 = 1 000,00 and 5 × 50 = 250,00.
        assertEquals(List.of(List.of("Tea", "10 pc x 100,00", "1 000,00"), List.of("Coffee", "5 pc x 50,00", "250,00")), rows(root(form.activity)));

        menu(form.activity, R.id.action_make_posted_and_exit);
        giveBack(list, form);

        // The list row shows number and date, the posted state with the partner, and the total 1
        // 000 + 250 = 1 250,00.
        assertEquals(List.of(List.of("№ 1 от 15.01.2024", "Проведён · ООО Покупатель", "1 250,00 руб.")), rows(root(list.activity)));
        OrmReceiptOfProducts stored = ProjectHelper.instance().<ModelDao<OrmReceiptOfProducts>>getDao(OrmReceiptOfProducts.class).queryForAll().get(0);
        assertTrue(stored.isPosted());
        assertEquals("Договор № 1", stored.getContract().getName());
        assertEquals(new DateTime(2024, 1, 15, 0, 0).toLocalDate(), stored.getPeriodAt().toLocalDate());
        assertEquals(2, stored.getProductItemList().size());
        // Posting the receipt adds its quantities to stock.
        assertEquals(10, inStock(tea));
        assertEquals(5, inStock(coffee));

        tapRow(root(list.activity), 0);
        // Tapping the first list row opens the document's form, which is printed by the name of
        // its print form.
        String html = SalesScreens.print(next(list.activity).activity, "Приходная накладная");
        // In the printout, thousands are separated by a non-breaking space.
        assertTrue(html, html.contains("<td>Tea</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>10</td><td>100,00</td><td>1\u00a0000,00</td>"));
        assertTrue(html, html.contains("<td>Coffee</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>5</td><td>50,00</td><td>250,00</td>"));
        assertTrue(html, html.contains("Итого: 1\u00a0250,00") && html.contains("Одна тысяча двести пятьдесят рублей 00 копеек"));
    }

    @Test
    public void aScannedProductWithoutPriceIsRefusedWhenPricesMayNotChange() throws Exception {
        // With this preference off, a scanned product needs a price already set for it.
        OrmPreferences.AllowProductItemChangePrice.set(false);
        Opened list = openList(ReceiptOfProductsListFragment.class, false);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        tab(form.activity, 1);

        scan(form.activity, "4600000000011");
        // The scan shows the price type not found message and adds no line.
        assertTrue(texts(root(form.activity)).contains(text(R.string.msg_price_type_not_found)));
        assertEquals(List.of(), rows(root(form.activity)));

        OrmProductPrice price = new OrmProductPrice();
        price.setPeriod(DateTime.now().minusDays(1));
        // A price dated the day before is stored for tea under the price type with this id.
        price.setPriceType(ProjectHelper.instance().<ModelDao<OrmPriceType>>getDao(OrmPriceType.class)
                .queryForId(UUID.fromString("070b0a66-e5ff-4d71-9de3-185ceddc71b5")));
        price.setProduct(tea);
        price.setPrice(OrmCurrencyNumber.valueOf(120));
        ProjectHelper.instance().getDao(OrmProductPrice.class).create(price);
        scan(form.activity, "4600000000011");
        // Scanning the same code twice gives one line of 2 pc: 2 × 120 = 240,00.
        scan(form.activity, "4600000000011");
        assertEquals(List.of(List.of("Tea", "2 pc x 120,00", "240,00")), rows(root(form.activity)));
    }

    /** Adds a line in the line dialog: the product picked from the product list, quantity and price typed. */
    private static void addLine(Opened form, String product, String quantity, String price) throws Exception {
        action(root(form.activity), R.string.action_add);
        // The product field opens the product list as the next screen, and the tapped product
        // comes back through giveBack before the rest of the dialog is filled.
        click(dialog(), R.id.et_product);
        Opened products = next(form.activity);
        tapRow(root(products.activity), product);
        giveBack(form, products);
        choose(dialog(), R.id.sp_unit, "pc");
        type(dialog(), R.id.et_quantity, quantity);
        type(dialog(), R.id.et_price, price);
        closeDialog();
    }
}

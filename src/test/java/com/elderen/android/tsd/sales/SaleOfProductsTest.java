/*
 * End-to-end tests of sales through their screens: a sale entered by scanning and the line dialog,
 * refunds created from a posted sale by based-on, and the printed invoice of a sale. Two tests
 * build their sale straight in the database with postedSale from saleLine rows, then open it with
 * openForm. Refunds are reached by refundBasedOn, which runs the sale form's based-on action and
 * takes the first choice. Printed output is checked as the HTML the print shadow recorded.
 */
package com.elderen.android.tsd.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.refundsofproducts.refundsofproductslist.RefundOfProductsListFragment;
import com.elderen.android.tsd.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.android.tsd.salesofproducts.salesofproductslist.SaleOfProductsListFragment;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SaleOfProductsTest extends SalesScreens {

    @Test
    public void sellsTwoProductsWithADiscount() throws Exception {
        // Prices dated a day earlier than the sale the form creates now.
        setPrices(DateTime.now().minusDays(1), tea, "100.00", coffee, "50.00");

        Opened list = openList(SaleOfProductsListFragment.class);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        tab(form.activity, 1);
        scan(form.activity, "4600000000011");
        // Each scan adds a line for the product with that barcode, so the lines are tea and coffee
        // at one piece each until the dialog changes tea.
        scan(form.activity, "4600000000028");
        tapRow(root(form.activity), "Tea");
        type(dialog(form.activity), R.id.et_quantity, "2");
        type(dialog(form.activity), R.id.et_manual_discount_percent, "10");
        closeDialog(form.activity);
        // Tea: 2 × 100,00 = 200,00, less 10% = 180,00; coffee 1 × 50,00 = 50,00; amounts are shown
        // with a decimal comma.
        assertEquals(Arrays.asList(Arrays.asList("Tea", "2 pc x 100,00", "180,00"), Arrays.asList("Coffee", "1 pc x 50,00", "50,00")), rows(root(form.activity)));

        // Amounts include VAT (the organization's way): 250 before the 10% discount of 20 on tea;
        // VAT inside 180 and 50 at 20% is 30 + 8.33.
        tab(form.activity, 0);
        // The header as a flat list of visible texts, each value right after its label.
        List<String> header = AppRun.visibleTexts(root(form.activity));
        assertEquals("250,00 руб.", after(header, "Сумма"));
        assertEquals("20,00 руб.", after(header, "Скидка"));
        assertEquals("38,33 руб.", after(header, "НДС (в том числе)"));
        assertEquals("230,00 руб.", after(header, "Всего"));

        menu(form.activity, R.id.action_make_posted);
        // Reloaded from the database, so the checks see what posting stored rather than the form's
        // object.
        OrmSaleOfProducts sale = saleDao().queryForId(form.<OrmSaleOfProducts>object().getId());
        assertTrue(sale.isPosted());
        assertEquals(0, new OrmCurrencyNumber("230.00").compareTo(sale.getAmount()));
        // The reservation constant is on: the sold goods stay in stock, reserved as typed in the line dialog.
        assertEquals(2, ProjectHelper.instance().<ProductInStockDao>getDao(OrmProductInStock.class).getInStock(tea, null, warehouse(WAREHOUSE))[1].intValueExact());
        closeForm(list, form);
        // The list reloads and shows the one posted sale.
        assertEquals(1, rows(root(list.activity)).size());
    }

    @Test
    public void refundsBasedOnASaleTakeOnlyWhatPostedRefundsLeft() throws Exception {
        // 5 tea at 90,00 after the discount, 450,00, and 2 coffee, 100,00.
        OrmSaleOfProducts sale = postedSale();
        // A draft refund of tea does not count.
        OrmRefundOfProducts draft = new OrmRefundOfProducts();
        draft.setDocumentBase(sale);
        draft.getProductItemList().add(refundLine(sale.getProductItemList().get(0), "4"));
        // WRITE saves the refund without posting it, so it stays a draft.
        refundDao().makePosted(draft, DocumentDao.PostMode.WRITE);

        Opened saleForm = openForm(SaleOfProductsActivity.class, saleDao().queryForId(sale.getId()));
        Opened refund = refundBasedOn(saleForm);
        // The whole sale is offered, since the unposted refund of 4 tea is ignored; tea shows its
        // discounted price of 90,00.
        assertEquals(Arrays.asList(Arrays.asList("Tea", "5 pc x 90,00", "450,00"), Arrays.asList("Coffee", "2 pc x 50,00", "100,00")), rows(root(refund.activity)));
        tapRow(root(refund.activity), "Tea");
        type(dialog(refund.activity), R.id.et_quantity, "3");
        closeDialog(refund.activity);
        tapRow(root(refund.activity), "Coffee");
        type(dialog(refund.activity), R.id.et_quantity, "1");
        closeDialog(refund.activity);
        // Posts 3 tea and 1 coffee: 3 × 90,00 + 1 × 50,00 = 320,00, the printed total.
        menu(refund.activity, R.id.action_make_posted);
        String html = print(refund.activity, "Накладная на возврат");
        assertTrue(html, html.contains("<td>Tea</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>3</td><td>90,00</td><td>270,00</td>"));
        assertTrue(html, html.contains("<td>Coffee</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>1</td><td>50,00</td><td>50,00</td>"));
        assertTrue(html, html.contains("Итого: 320,00") && html.contains("Триста двадцать рублей 00 копеек"));

        Opened rest = refundBasedOn(saleForm);
        // What remains: 5 - 3 = 2 tea and 2 - 1 = 1 coffee, so 2 × 90,00 + 50,00 = 230,00.
        assertEquals(Arrays.asList(Arrays.asList("Tea", "2 pc x 90,00", "180,00"), Arrays.asList("Coffee", "1 pc x 50,00", "50,00")), rows(root(rest.activity)));
        assertEquals(0, new OrmCurrencyNumber("230.00").compareTo(rest.<OrmRefundOfProducts>object().getAmount()));
        menu(rest.activity, R.id.action_make_posted);

        menu(saleForm.activity, R.id.action_based_on);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        // Both products are fully refunded, so choosing refund again starts no screen.
        assertNull(shadowOf(saleForm.activity).getNextStartedActivity());
        // The draft and the two posted refunds.
        assertEquals(3, rows(root(openList(RefundOfProductsListFragment.class).activity)).size());
        // The draft points at the sale too, but only the two posted refunds match.
        assertEquals(2, refundDao().queryBuilder().where().eq("posted", true).and().eq("document_base_id", sale.getId()).countOf());
    }

    @Test
    public void printsThroughThePredefinedInvoiceWithTheAmountInWords() throws Exception {
        OrmSaleOfProducts sale = postedSale();
        Opened form = openForm(SaleOfProductsActivity.class, saleDao().queryForId(sale.getId()));
        assertEquals("Реализация товаров № " + sale.getSequenceNumber() + " от " + sale.getPeriodAt().toString("dd.MM.yyyy"),
                form.activity.getSupportActionBar().getTitle().toString());
        String html = print(form.activity, "Расходная накладная");
        assertEquals(sale.toString(), printJobs.get(0)[0]);
        assertTrue(html, html.contains("<td>1</td><td>Tea</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>5</td><td>100,00</td><td>450,00</td>"));
        assertTrue(html, html.contains("<td>2</td><td>Coffee</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>2</td><td>50,00</td><td>100,00</td>"));
        // 550,00 includes VAT at 20%, so the VAT inside is 550 / 6 = 91,67.
        assertTrue(html, html.contains("Итого: 550,00") && html.contains("НДС 20%: 91,67") && html.contains("Пятьсот пятьдесят рублей 00 копеек"));
    }

    /** A posted sale of 5 tea at 100 less 10% and 2 coffee at 50 (amounts include VAT). */
    private OrmSaleOfProducts postedSale() throws Exception {
        OrmSaleOfProducts sale = new OrmSaleOfProducts();
        sale.setOrganization(organization());
        sale.setWarehouse(warehouse(WAREHOUSE));
        sale.setPriceType(retail());
        sale.setCurrency(retail().getCurrency());
        sale.getProductItemList().add(saleLine(tea, "5", "100.00", "0.1"));
        sale.getProductItemList().add(saleLine(coffee, "2", "50.00", "0"));
        // Amount taken from the lines: 450,00 + 100,00 = 550,00.
        sale.setAmount(OrmSaleOfProducts.OrmProductItem.fetchAmountWithVat(sale.getProductItemList(), sale.isAmountIncludeVat()));
        saleDao().makePosted(sale, DocumentDao.PostMode.POST);
        return sale;
    }

    private OrmSaleOfProducts.OrmProductItem saleLine(OrmProduct product, String quantity, String price, String discount) {
        OrmSaleOfProducts.OrmProductItem line = new OrmSaleOfProducts.OrmProductItem();
        line.setId(UUID.randomUUID());
        line.setProduct(product);
        line.setUnit(product.getUnit());
        line.setVatRate(product.getVatRate());
        line.setQuantity(OrmDecimal.valueOf(quantity));
        line.setPrice(new OrmCurrencyNumber(price));
        line.setManualDiscountPercent(OrmDecimal.valueOf(discount));
        // Fills the line's amount from quantity, price and discount: 5, 100.00 and 0.1 give
        // 450,00.
        OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(line, true);
        return line;
    }

    private OrmRefundOfProducts.OrmProductItem refundLine(OrmSaleOfProducts.OrmProductItem sold, String quantity) {
        // Only product, unit and quantity are set, enough for the draft that must not count.
        OrmRefundOfProducts.OrmProductItem line = new OrmRefundOfProducts.OrmProductItem();
        line.setId(UUID.randomUUID());
        line.setProduct(sold.getProduct());
        line.setUnit(sold.getUnit());
        line.setQuantity(OrmDecimal.valueOf(quantity));
        return line;
    }

    /** "Based on" → refund: the refund form, on its lines. */
    private Opened refundBasedOn(Opened saleForm) throws Exception {
        menu(saleForm.activity, R.id.action_based_on);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        Opened refund = next(saleForm.activity);
        // The refund form the based-on choice started, switched to its lines.
        tab(refund.activity, 1);
        return refund;
    }

    private void closeForm(Opened list, Opened form) {
        menu(form.activity, R.id.action_exit);
        giveBack(list, form);
    }

    private static String after(List<String> texts, String label) {
        // A missing label makes indexOf return -1, so the first text comes back and the check
        // fails as a mismatch rather than an exception.
        return texts.get(texts.indexOf(label) + 1);
    }

    private static OrmOrganization organization() throws Exception {
        // The first organization in the catalog; get(0) throws when there is none.
        return ProjectHelper.instance().<CatalogDao<OrmOrganization>>getDao(OrmOrganization.class).queryForAll().get(0);
    }

    private static SaleOfProductsDao saleDao() throws Exception {
        return ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
    }

    private static RefundOfProductsDao refundDao() throws Exception {
        return ProjectHelper.instance().getDao(OrmRefundOfProducts.class);
    }
}

/*
 * Drives the price-setting document end to end. Documents written through setPrices take effect in
 * the product price register from their date. The form's filter dialog, product selection and
 * nested price type and unit screens add and edit rows, which are then posted, printed and read
 * back through ProductPriceDao.fetchPrice. Each screen is opened with next and handed back to the
 * one below with giveBack, so a nested edit must be completed, given back and its dialog closed
 * before the outer screen shows the new price. The two helpers build a form with its header's
 * price type chosen.
 */
package com.elderen.android.tsd.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import android.view.ViewGroup;
import android.widget.ListView;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts.SettingPricesOfProductsActivity;
import com.elderen.android.tsd.settingspricesofproducts.settingspricesofproductslist.SettingPricesOfProductsListFragment;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.Arrays;

public class SettingPricesOfProductsTest extends SalesScreens {

    @Test
    public void postedDocumentChangesThePriceFromItsDate() throws Exception {
        ProductPriceDao prices = ProjectHelper.instance().getDao(OrmProductPrice.class);
        // Both documents are dated in the past, so the later one, two days on, is already in force
        // when the register is queried with no date.
        DateTime monday = DateTime.now().minusDays(7);
        setPrices(monday, tea, "100.00");
        OrmSettingPricesOfProducts newPrices = setPrices(monday.plusDays(2), tea, "120.00");

        // One day after the first document only 100.00 applies, and from the second document's own
        // date 120.00 does; the register returns plain dot decimals, unlike the comma-formatted
        // screens.
        assertEquals("100.00", prices.fetchPrice(monday.plusDays(1), tea, retail(), tea.getUnit(), null, true, null).toPlainString());
        assertEquals("120.00", prices.fetchPrice(monday.plusDays(2), tea, retail(), tea.getUnit(), null, true, null).toPlainString());
        // With a null date the query gives the latest price in force, here 120.00.
        assertEquals("120.00", prices.fetchPrice(null, tea, retail(), tea.getUnit(), null, true, null).toPlainString());

        // Unposting the second document withdraws its price, so the undated query falls back to
        // the first document's 100.00.
        ProjectHelper.instance().<SettingPricesOfProductsDao>getDao(OrmSettingPricesOfProducts.class).makePosted(newPrices, DocumentDao.PostMode.UNPOST);
        assertEquals("100.00", prices.fetchPrice(null, tea, retail(), tea.getUnit(), null, true, null).toPlainString());
    }

    @Test
    public void setsNewPricesOfAPriceTypeThatANewSaleTakes() throws Exception {
        // Both products are priced the day before, so the filter dialog on a new document fills
        // their current prices.
        setPrices(DateTime.now().minusDays(1), tea, "100.00", coffee, "50.00");

        Opened form = newDocumentOfRetail();
        action(root(form.activity), R.string.action_add_by_filter);
        click(dialog(form.activity), R.id.bn_add);
        assertEquals(Arrays.asList(Arrays.asList("Tea", "100,00"), Arrays.asList("Coffee", "50,00")), rows(root(form.activity)));
        // Changing the price of tea by 10 %: one field per price type.
        longTapRow(root(form.activity), "Tea");
        click(root(form.activity), R.id.action_change_by_percent);
        // The dialog's content container holds one group per price type; the first group's second
        // child is the percent field, so 10 turns 100,00 into 110,00 while coffee stays at 50,00.
        ViewGroup percent = (ViewGroup) ((ViewGroup) dialog(form.activity).findViewById(R.id.content_container)).getChildAt(0);
        type(percent, percent.getChildAt(1).getId(), "10");
        click(dialog(form.activity), R.id.bn_apply);
        assertEquals(Arrays.asList(Arrays.asList("Tea", "110,00"), Arrays.asList("Coffee", "50,00")), rows(root(form.activity)));
        tapRow(root(form.activity), "Tea");
        click(dialog(form.activity), R.id.bn_product_item_composition);
        Opened composition = next(form.activity);
        assertEquals("Tea", AppRun.visibleTexts(root(composition.activity)).get(0));
        // The composition screen lists one row per price type of the tapped product, with its
        // price in currency format.
        assertEquals(Arrays.asList(Arrays.asList("Розничная", "110,00 руб.")), rows(root(composition.activity)));
        tapRow(root(composition.activity), "Розничная");
        type(dialog(composition.activity), R.id.et_price, "130");
        closeDialog(composition.activity);
        click(root(composition.activity), R.id.bn_complete);
        // The typed 130 reaches the form only after the composition screen is completed and given
        // back, and then the row shows 130,00 instead of 110,00.
        giveBack(form, composition);
        closeDialog(form.activity);
        assertEquals(Arrays.asList(Arrays.asList("Tea", "130,00"), Arrays.asList("Coffee", "50,00")), rows(root(form.activity)));
        menu(form.activity, R.id.action_make_posted);
        // Posting goes through the form's menu, and the document object read back from the form
        // must then be marked posted.
        assertTrue(form.<OrmSettingPricesOfProducts>object().isPosted());
        // Written rows leave nothing unsaved, so printing is not refused.
        assertFalse(((SettingPricesOfProductsActivity) form.activity).isDirty());
        String html = print(form.activity, "Цены товаров");
        // Each printed row holds the name, the unavailable text, the unit, the price type and the
        // price.
        assertTrue(html, html.contains("<td>Tea</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>Розничная</td><td>130,00</td>"));
        assertTrue(html, html.contains("<td>Coffee</td><td>" + text(R.string.unavailable) + "</td><td>pc</td><td>Розничная</td><td>50,00</td>"));

        // A new sale takes the new price of tea, the old one of coffee.
        ProductPriceDao prices = ProjectHelper.instance().getDao(OrmProductPrice.class);
        OrmSaleOfProducts sale = new OrmSaleOfProducts();
        // The sale carries the price type and the VAT setting that fetchPrice(sale, line) uses,
        // and the line carries the product and unit.
        sale.setPriceType(retail());
        sale.setAmountIncludeVat(true);
        OrmSaleOfProducts.OrmProductItem line = new OrmSaleOfProducts.OrmProductItem();
        line.setProduct(tea);
        line.setUnit(tea.getUnit());
        assertEquals("130.00", prices.fetchPrice(sale, line).toPlainString());
        // The same line object is reused with both product and unit replaced, so the lookup sees
        // coffee in coffee's own unit.
        line.setProduct(coffee);
        line.setUnit(coffee.getUnit());
        assertEquals("50.00", prices.fetchPrice(sale, line).toPlainString());
    }

    @Test
    public void productsPickedInTheSelectionGetARowOfTheDocumentsPriceType() throws Exception {
        // Only tea is priced, and the product picked in the selection returns as a row at the
        // document's price type, 100,00.
        setPrices(DateTime.now().minusDays(1), tea, "100.00");

        Opened form = newDocumentOfRetail();
        action(root(form.activity), R.string.action_selection);
        Opened selection = next(form.activity);
        // A single tap on the product's row picks it in the selection screen.
        tapRow(root(selection.activity), "Tea");
        click(root(selection.activity), R.id.bn_complete);
        giveBack(form, selection);
        assertEquals(Arrays.asList(Arrays.asList("Tea", "100,00")), rows(root(form.activity)));
    }

    @Test
    public void keepsBothUnitsOfAPriceTypeAndTheirPricesThroughEdits() throws Exception {
        // Two rows for tea at 100.00 and 200.00; moving the second to coffee's unit gives one
        // product and price type in two units.
        OrmSettingPricesOfProducts document = setPrices(DateTime.now().minusDays(1), tea, "100.00", tea, "200.00");
        document.getProductItemList().get(1).setUnit(coffee.getUnit());

        Opened form = openForm(SettingPricesOfProductsActivity.class, document);
        // Tab 1 is the lines tab and tab 0, used later, is the header.
        tab(form.activity, 1);
        tapRow(root(form.activity), "Tea");
        click(dialog(form.activity), R.id.bn_product_item_composition);
        Opened priceTypes = next(form.activity);
        tapRow(root(priceTypes.activity), "Розничная");
        click(dialog(priceTypes.activity), R.id.bn_product_item_composition);
        Opened units = next(priceTypes.activity);
        // One row per unit, each with its own price.
        String none = text(R.string.unavailable);
        assertEquals(Arrays.asList(Arrays.asList(none, "100,00 руб."), Arrays.asList(none, "200,00 руб.")), rows(root(units.activity)));
        // The row is found by its price text, because both rows show the same unavailable label.
        tapRow(root(units.activity), "200,00");
        type(dialog(units.activity), R.id.et_price, "250");
        closeDialog(units.activity);
        click(root(units.activity), R.id.bn_complete);
        giveBack(priceTypes, units);
        closeDialog(priceTypes.activity);
        click(root(priceTypes.activity), R.id.bn_complete);
        giveBack(form, priceTypes);
        closeDialog(form.activity);
        // Taking the price type into the header recomputes every row's price, each in its unit.
        tab(form.activity, 0);
        // The price type is chosen again in the header, and the register checks below show that
        // each unit kept its own price through it.
        choosePriceType(form);
        menu(form.activity, R.id.action_make_posted);

        ProductPriceDao prices = ProjectHelper.instance().getDao(OrmProductPrice.class);
        // After posting, the register holds 100.00 for tea's own unit and the edited 250.00 for
        // coffee's unit.
        assertEquals("100.00", prices.fetchPrice(null, tea, retail(), tea.getUnit(), null, true, null).toPlainString());
        assertEquals("250.00", prices.fetchPrice(null, tea, retail(), coffee.getUnit(), null, true, null).toPlainString());
    }

    /** A new document's form with the retail price type chosen, on its lines tab. */
    private static Opened newDocumentOfRetail() throws Exception {
        // Adding from the list opens the new document's form as the next screen.
        Opened list = openList(SettingPricesOfProductsListFragment.class);
        action(root(list.activity), R.string.action_add);
        Opened form = next(list.activity);
        choosePriceType(form);
        // The price type is chosen on the header before switching to the lines tab, so rows added
        // later take its prices.
        tab(form.activity, 1);
        return form;
    }

    /** Checks the retail price type in the header's price type dialog and applies it. */
    private static void choosePriceType(Opened form) throws Exception {
        click(root(form.activity), R.id.bn_price_type_list);
        ListView priceTypes = dialog(form.activity).findViewById(R.id.lv_price_types);
        // Position 0 is clicked, so the chosen price type is whichever comes first in the dialog's
        // list; Apply then takes it.
        priceTypes.performItemClick(priceTypes.getChildAt(0), 0, 0);
        click(dialog(form.activity), R.id.bn_apply);
    }
}

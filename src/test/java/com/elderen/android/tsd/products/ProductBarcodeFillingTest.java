/*
 * Tests the barcode filling list: products with their barcode count, a dialog that stores a
 * barcode for a product and unit, scans, and filters. Before each test, a piece unit, a package
 * set with one box unit, and three products are written, one of them sold by that package set.
 * Three units of milk are put in stock at the first warehouse, and then the list is opened.
 * Barcodes are read back from the register sorted, as "product unit barcode", so the asserts do
 * not depend on insertion order. The tests fill barcodes through the dialog, with unit and product
 * pickers whose results are handed back to the list. They also scan codes through the shared
 * helper and the camera event, and narrow the list with the no-barcode and in-stock filters.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingListFragment;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The barcode filling tool: products listed with their barcode count, the barcode dialog, scans and filters. */
public class ProductBarcodeFillingTest extends ProductScreens {

    private static final String MARKING_CODE = "0104601234567893215Ab!cd\u001D91EE06\u001D92c2Vsb2dhbg==";

    private Opened list;
    private OrmProduct milk;

    /** "Молоко" in pieces (in stock), "Сыр" packed by the set "Коробки" of "Коробка", and "Кефир". */
    @Before
    public void products() throws Exception {
        ProductUnitDao unitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        OrmProductUnit piece = unitDao.newElement();
        piece.setName("шт");
        unitDao.createOrUpdate(piece);
        ProductUnitPackageSetDao setDao = ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
        OrmProductUnitPackageSet boxes = setDao.newElement();
        boxes.setName("Коробки");
        setDao.createOrUpdate(boxes);
        OrmProductUnit box = unitDao.newElement();
        box.setName("Коробка");
        // The box unit belongs to the package set, so the unit picker for a product sold by that
        // set offers it.
        box.setOwner(boxes);
        unitDao.createOrUpdate(box);

        ProductDao productDao = ProjectHelper.instance().getDao(OrmProduct.class);
        for (String name : new String[]{"Молоко", "Сыр", "Кефир"}) {
            OrmProduct product = productDao.newElement();
            product.setName(name);
            product.setUnit(piece);
            if (name.equals("Сыр")) {
                // Sets the package option by its column name, and sets the package set so the
                // product's units come from it.
                product.setValue("use_package_option", OrmUsePackageOption.UseByPackageSet);
                product.setPackageSet(boxes);
            }
            productDao.createOrUpdate(product);
        }
        // Milk is read back from the database, so the stock row refers to a stored product.
        milk = productDao.queryForEq("name", "Молоко").get(0);
        OrmProductInStock inStock = new OrmProductInStock();
        inStock.setValue("product", milk);
        // Uses the first stored warehouse; with none stored, get(0) throws before the list opens.
        inStock.setValue("warehouse", ProjectHelper.instance().getDao(OrmWarehouse.class).queryForAll().get(0));
        inStock.setValue("in_stock", OrmDecimal.valueOf(3));
        ProjectHelper.instance().<ModelDao<OrmProductInStock>>getDao(OrmProductInStock.class).create(inStock);
        list = openList(ProductBarcodeFillingListFragment.class);
    }

    private static List<String> barcodes() throws Exception {
        return ProjectHelper.instance().<ProductBarcodeDao>getDao(OrmProductBarcode.class).queryForAll().stream()
                .map(b -> b.getProduct().getName() + " " + b.getUnit().getName() + " " + b.getBarcode()).sorted().collect(Collectors.toList());
    }

    /**
     * Types the code into the shown dialog's barcode field, then presses its fill button to store
     * it.
     */
    private void fill(String barcode) {
        type(shownDialog(list.activity), R.id.et_barcode, barcode);
        shownDialog(list.activity).findViewById(R.id.bn_fill_barcode).performClick();
        settle();
    }

    @Test
    public void barcodesAreFilledFromTheListAndTheFilterKeepsProductsWithoutOne() throws Exception {
        assertEquals(List.of("Молоко", "Сыр", "Кефир"), rows(list.activity));
        tapRow(list.activity, "Молоко");
        // No unit is chosen for milk, and the stored barcode carries its piece unit.
        fill("4601234567893");

        tapRow(list.activity, "Сыр");
        // The unit picker for the packed product lists only the box unit of its package set.
        shownDialog(list.activity).findViewById(R.id.et_product_unit).performClick();
        Opened units = next(list.activity);
        assertEquals(List.of("Коробка"), rows(units.activity));
        tapRow(units.activity, "Коробка");
        giveBack(list, units);
        fill("4607000000004");

        assertEquals(List.of("Молоко шт 4601234567893", "Сыр Коробка 4607000000004"), barcodes());
        menu(list.activity, R.id.menu_action_filter);
        // Ticking the filter leaves only the product that has no barcode yet.
        shownDialog(list.activity).findViewById(R.id.cb_show_only_product_without_barcode).performClick();
        settle();
        assertEquals(List.of("Кефир"), rows(list.activity));
    }

    @Test
    public void scansOfAnUnknownCodeAndAMarkingCodeOpenANewBarcodeAndStockFiltersTheList() throws Exception {
        // Scanning an unknown code opens the dialog with that code filled in, and no product is
        // set.
        scan(list.activity, "4600000000017");
        assertEquals("4600000000017", shown(shownDialog(list.activity), R.id.et_barcode));
        hosted(list.activity).dismissDialog();
        settle();

        // The camera scan arrives as an event on the platform's event bus rather than through the
        // scan helper.
        ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(MARKING_CODE));
        settle();
        assertEquals("04601234567893", shown(shownDialog(list.activity), R.id.et_barcode));
        // The code is unknown, so a product is picked before filling.
        shownDialog(list.activity).findViewById(R.id.et_product).performClick();
        Opened products = next(list.activity);
        tapRow(products.activity, "Молоко");
        giveBack(list, products);
        shownDialog(list.activity).findViewById(R.id.bn_fill_barcode).performClick();
        settle();
        assertEquals(List.of("Молоко шт 04601234567893"), barcodes());

        // Scanning a stored barcode opens the dialog in update mode with its product shown.
        scan(list.activity, "4601234567893");
        assertEquals(text(R.string.msg_update_barcode), shown(shownDialog(list.activity), R.id.bn_fill_barcode));
        assertEquals(View.VISIBLE, shownDialog(list.activity).findViewById(R.id.et_product).getVisibility());
        assertEquals("Молоко", shown(shownDialog(list.activity), R.id.et_product));
        hosted(list.activity).dismissDialog();

        // The in-stock filter is a static flag; once it is set, only the product with stock
        // remains listed.
        ProductBarcodeFillingListFragment.FilterShowOnlyInStock.set(true);
        settle();
        assertEquals(List.of("Молоко"), rows(list.activity));
    }
}

/*
 * Covers the product list screen. The first test creates a group and a product inside it with a
 * newly made unit, then finds the product by its article through search. The second test simulates
 * scanner input on the list. An unregistered code opens a dialog offering to create a barcode, and
 * a registered code opens the form of its product. Both tests use the screen helpers from
 * ProductScreens.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.productlist.ProductListFragment;

import org.junit.Test;

import java.util.List;

/**
 * Tests of the product list screen, run through the shared screen helpers of ProductScreens.
 */
public class ProductListTest extends ProductScreens {

    /**
     * Returns the first row with that exact name; get(0) throws if none is stored, which fails the
     * test.
     */
    private static OrmProduct stored(String name) throws Exception {
        return ProjectHelper.instance().<ProductDao>getDao(OrmProduct.class).queryForEq("name", name).get(0);
    }

    @Test
    public void productIsCreatedInAGroupWithANewUnitAndFoundBySearch() throws Exception {
        Opened list = openList(ProductListFragment.class);
        action(list.activity, R.string.msg_create_group);
        Opened groupForm = next(list.activity);
        // The group form comes from the SDK, so its field and save action use the SDK's resource
        // ids and a menu title instead of an app menu id.
        type(groupForm.activity, com.elderen.android.sdk.R.id.sdk_group_name, "Молочные");
        menuTitled(groupForm.activity, text(com.elderen.android.sdk.R.string.sdk_action_save));
        giveBack(list, groupForm);
        // Tapping the group enters it, so the product created next gets the group as its parent.
        tapRow(list.activity, "Молочные");

        action(list.activity, R.string.msg_create_element);
        Opened form = next(list.activity);
        type(form.activity, R.id.et_name, "Молоко");
        type(form.activity, R.id.et_article, "M-1");
        click(form.activity, R.id.et_product_unit);
        Opened units = next(form.activity);
        action(units.activity, R.string.msg_create_element);
        Opened unitForm = next(units.activity);
        type(unitForm.activity, R.id.et_name, "шт");
        menu(unitForm.activity, R.id.action_make_writed_and_exit);
        giveBack(units, unitForm);
        tapRow(units.activity, "шт");
        giveBack(form, units);
        assertEquals("шт", shown(form.activity.getWindow().getDecorView(), R.id.et_product_unit));
        menu(form.activity, R.id.action_make_writed_and_exit);
        giveBack(list, form);

        OrmProduct milk = stored("Молоко");
        assertEquals(stored("Молочные"), milk.getParent());
        assertEquals("шт", milk.getUnit().getName());
        assertEquals(List.of("Молоко"), rows(list.activity));
        // The row's second line is built from the article and unit through
        // format_article_with_unit.
        assertTrue(texts(list.activity.getWindow().getDecorView()).contains(text(R.string.format_article_with_unit, "M-1", "шт")));
        // The lower-case query "m-1" still finds article "M-1", so search here ignores case.
        search(list.activity, "m-1");
        assertEquals(List.of("Молоко"), rows(list.activity));
    }

    @Test
    public void hidScanOpensTheProductOfAKnownBarcodeAndOffersANewBarcodeForAnUnknownOne() throws Exception {
        ProductDao productDao = ProjectHelper.instance().getDao(OrmProduct.class);
        OrmProduct milk = productDao.newElement();
        milk.setName("Молоко");
        productDao.createOrUpdate(milk);
        OrmProductBarcode barcode = new OrmProductBarcode();
        barcode.setBarcode("4601234567893");
        barcode.setProduct(milk);
        ProjectHelper.instance().<ProductBarcodeDao>getDao(OrmProductBarcode.class).createOrUpdate(barcode);
        Opened list = openList(ProductListFragment.class);

        // This code has no barcode row, so the list opens a dialog holding the scanned code and a
        // create-barcode button, not a form.
        scan(list.activity, "2000000000017");
        assertEquals("2000000000017", shown(shownDialog(list.activity), R.id.et_barcode));
        assertEquals(text(R.string.msg_create_barcode), shown(shownDialog(list.activity), R.id.bn_fill_barcode));
        // The dialog is dismissed and the main looper settled before the next scan, so the second
        // scan is handled by the list and not by the open dialog.
        hosted(list.activity).dismissDialog();
        settle();

        scan(list.activity, "4601234567893");
        Opened form = next(list.activity);
        // The form's "object" value is the product found through the registered barcode.
        assertEquals(milk, ((OrmActivity) form.activity).getValue("object"));
        assertEquals("Молоко", shown(form.activity.getWindow().getDecorView(), R.id.et_name));
    }
}

/*
 * Drives the product form through the UI helpers of ProductScreens as a user would: creating a
 * product from the list, choosing units, and opening its sub-catalogs. These are package sets and
 * packages, features, serial numbers, kinds and barcodes. Each test begins with newProduct, which
 * seeds two base units and leaves the form open with a name and the "шт" unit chosen. Each test
 * then checks both what the screens show and what ends up in the database. The Opened handles for
 * the list and form are fields, so helpers and tests share the same open screens.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.packagesets.packageset.PackageSetActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;

import org.junit.Test;

import java.util.List;

/** The product form with its sub-catalogs, each reached from the form as a user reaches it. */
public class ProductFormTest extends ProductScreens {

    /**
     * Set by newProduct; tests that call openSubList or use form depend on newProduct having run
     * first.
     */
    private Opened list;
    private Opened form;

    /** Base units "шт" and "кг" (a weight), and a new product named in the form from the list. */
    private void newProduct(String name) throws Exception {
        // Only "кг" gets the Weight unit type. The unit picker then lists both units, while the
        // weight-unit picker lists "кг" alone, as the weighed-product test checks.
        ProductUnitDao unitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        for (String unitName : new String[]{"шт", "кг"}) {
            OrmProductUnit unit = unitDao.newElement();
            unit.setName(unitName);
            unit.setValue("unit_type", unitName.equals("кг") ? OrmProductUnitType.Weight : null);
            unitDao.createOrUpdate(unit);
        }
        list = openList(ProductListFragment.class);
        action(list.activity, R.string.msg_create_element);
        form = next(list.activity);
        type(form.activity, R.id.et_name, name);
        click(form.activity, R.id.et_product_unit);
        Opened units = next(form.activity);
        // The picker shows both base units, with "кг" sorted before "шт".
        assertEquals(List.of("кг", "шт"), rows(units.activity));
        tapRow(units.activity, "шт");
        // Returns the picked unit to the form, which is still unwritten at this point.
        giveBack(form, units);
    }

    private static <T> T stored(Class<T> type, String name) throws Exception {
        // Finds a row by exact name and takes the first match. get() throws NoSuchElementException
        // when no row has that name, which fails the test.
        return ProjectHelper.instance().<CatalogDao<?>>getDao(type).queryForEq("name", name).stream().map(type::cast).findFirst().get();
    }

    /**
     * Depth-first search of a view tree that returns the first EditText in child order, or null if
     * there is none. It is used to reach the input field of the serial-number dialog, which has no
     * id used here.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A sub-list button of a changed product first asks to write it. */
    private Opened openSubList(int buttonId) throws Exception {
        click(form.activity, buttonId);
        // The positive button writes the product, so the sub-list opens with a stored owner.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        return next(form.activity);
    }

    @Test
    public void weighedProductGetsAPackageSetWithItsPackageUnit() throws Exception {
        newProduct("Сыр");
        click(form.activity, R.id.cb_use_weight);
        type(form.activity, R.id.et_weight, "0.5");
        click(form.activity, R.id.et_weight_unit);
        Opened weightUnits = next(form.activity);
        // Only units of the Weight type are offered as a weight unit, so "шт" is absent.
        assertEquals(List.of("кг"), rows(weightUnits.activity));
        tapRow(weightUnits.activity, "кг");
        giveBack(form, weightUnits);

        choose(form.activity, R.id.sp_use_package_option, OrmUsePackageOption.UseByPackageSet);
        click(form.activity, R.id.et_package_set);
        Opened sets = next(form.activity);
        action(sets.activity, R.string.msg_create_element);
        Opened setForm = next(sets.activity);
        type(setForm.activity, R.id.et_name, "Коробки");
        action(setForm.activity, R.string.msg_create_element);
        Opened packageForm = next(setForm.activity);
        type(packageForm.activity, R.id.et_name, "Коробка");
        type(packageForm.activity, R.id.et_coefficient, "12");
        menu(packageForm.activity, R.id.action_make_writed_and_exit);
        giveBack(setForm, packageForm);
        assertEquals(List.of("Коробка"), rows(setForm.activity));
        menu(setForm.activity, R.id.action_make_writed_and_exit);
        giveBack(sets, setForm);
        tapRow(sets.activity, "Коробки");
        giveBack(form, sets);
        menu(form.activity, R.id.action_make_writed);
        // A long click on the filled package-set field opens that set's own screen instead of the
        // picker.
        form.activity.findViewById(R.id.et_package_set).performLongClick();
        assertTrue(next(form.activity).activity instanceof PackageSetActivity);

        OrmProduct cheese = stored(OrmProduct.class, "Сыр");
        assertTrue(cheese.isUseWeight());
        // compareTo checks numeric equality of the stored weight, so the test does not depend on
        // the decimal's scale.
        assertEquals(0, new OrmDecimal("0.5").compareTo(cheese.getWeight()));
        assertEquals("кг", cheese.getWeightUnit().getName());
        assertEquals("Коробки", cheese.getPackageSet().getName());
        OrmProductUnit box = stored(OrmProductUnit.class, "Коробка");
        assertEquals(cheese.getPackageSet(), box.getOwner());
        assertEquals(0, new OrmDecimal("12").compareTo(box.getCoefficient()));
        // The units offered for the product are its base unit plus the units of its package set,
        // sorted here by name.
        assertEquals(List.of("Коробка", "шт"), ProjectHelper.instance().<ProductUnitDao>getDao(OrmProductUnit.class)
                .builderForProduct(cheese).query().stream().map(OrmProductUnit::getName).sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void productGetsFeaturesAndSerialNumbers() throws Exception {
        newProduct("Футболка");
        choose(form.activity, R.id.sp_use_feature_option, OrmUseFeatureOption.UseByProduct);
        Opened features = openSubList(R.id.bn_product_feature_list);
        action(features.activity, R.string.msg_create_element);
        Opened featureForm = next(features.activity);
        type(featureForm.activity, R.id.et_name, "Красная");
        menu(featureForm.activity, R.id.action_make_writed_and_exit);
        giveBack(features, featureForm);
        assertEquals(List.of("Красная"), rows(features.activity));

        click(form.activity, R.id.cb_use_serial_number);
        Opened serials = openSubList(R.id.bn_serial_number_list);
        action(serials.activity, R.string.msg_create_element);
        // The new serial number is typed into a dialog instead of a separate form.
        EditText number = findEditText(dialog().getWindow().getDecorView());
        number.setText("SN-001");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("SN-001"), rows(serials.activity));
        form.returnTo();
        assertEquals(text(R.string.format_feature_list, 1L), shown(form.activity.getWindow().getDecorView(), R.id.bn_product_feature_list));
        assertEquals(text(R.string.format_serial_number_list, 1L), shown(form.activity.getWindow().getDecorView(), R.id.bn_serial_number_list));

        OrmProduct shirt = stored(OrmProduct.class, "Футболка");
        assertEquals(shirt, stored(OrmProductFeature.class, "Красная").getOwner());
        assertEquals(shirt, stored(OrmSerialNumber.class, "SN-001").getOwner());
        // The product is re-read by id to confirm that the serial-number flag chosen in the form
        // was written, not only held on the form's object.
        assertTrue(ProjectHelper.instance().<ProductDao>getDao(OrmProduct.class).queryForId(shirt.getId()).isUseSerialNumbers());
    }

    @Test
    public void featuresOfTheKindAreListedOnceTheKindIsChosen() throws Exception {
        newProduct("Брюки");
        click(form.activity, R.id.et_product_kind);
        Opened kinds = next(form.activity);
        action(kinds.activity, R.string.msg_create_element);
        Opened kindForm = next(kinds.activity);
        type(kindForm.activity, R.id.et_name, "Одежда");
        menu(kindForm.activity, R.id.action_make_writed_and_exit);
        giveBack(kinds, kindForm);
        tapRow(kinds.activity, "Одежда");
        giveBack(form, kinds);
        // With UseByKind and a kind chosen, the feature-list button stays visible, and new
        // features belong to the kind, not the product.
        choose(form.activity, R.id.sp_use_feature_option, OrmUseFeatureOption.UseByKind);
        assertEquals(View.VISIBLE, form.activity.findViewById(R.id.bn_product_feature_list).getVisibility());

        Opened features = openSubList(R.id.bn_product_feature_list);
        action(features.activity, R.string.msg_create_element);
        Opened featureForm = next(features.activity);
        type(featureForm.activity, R.id.et_name, "XL");
        menu(featureForm.activity, R.id.action_make_writed_and_exit);
        giveBack(features, featureForm);

        assertEquals(stored(OrmProductKind.class, "Одежда"), stored(OrmProductFeature.class, "XL").getOwner());
        assertEquals(stored(OrmProductKind.class, "Одежда"), stored(OrmProduct.class, "Брюки").getKind());
    }

    @Test
    public void barcodesAreAddedFromTheFormAndAUsedCodeIsRefused() throws Exception {
        newProduct("Кефир");
        Opened barcodes = openSubList(R.id.bn_product_barcode_list);
        // Writes the same code twice. The first pass returns to the list; the second is refused by
        // the uniqueness rule, and the form stays open with an error dialog.
        for (int i = 0; i < 2; i++) {
            action(barcodes.activity, R.string.msg_create_barcode);
            Opened barcodeForm = next(barcodes.activity);
            // The barcode form opens with the owning product already filled in.
            assertEquals("Кефир", shown(barcodeForm.activity.getWindow().getDecorView(), R.id.et_product));
            type(barcodeForm.activity, R.id.et_barcode, "4607000000004");
            menu(barcodeForm.activity, R.id.action_make_writed_and_exit);
            if (i == 0) {
                giveBack(barcodes, barcodeForm);
            } else {
                // The dialog message wraps the DAO's reason inside the general write-error format.
                assertEquals(text(R.string.format_error_while_writing, text(R.string.msg_barcode_not_unique)),
                        shown(dialog().getWindow().getDecorView(), android.R.id.message));
            }
        }
        // Only one row exists after the refused second write.
        assertEquals(List.of("4607000000004"), rows(barcodes.activity));
        OrmProductBarcode stored = ProjectHelper.instance().<ProductBarcodeDao>getDao(OrmProductBarcode.class).queryForAll().get(0);
        assertEquals(stored(OrmProduct.class, "Кефир"), stored.getProduct());
        // A barcode added from the form gets the product's base unit chosen in newProduct.
        assertEquals("шт", stored.getUnit().getName());
    }
}

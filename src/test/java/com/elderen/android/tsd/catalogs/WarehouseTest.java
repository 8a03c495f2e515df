/*
 * Creates two warehouses through the list's create action and the form. A plain one is saved,
 * stays open, and exits with RESULT_OK. A retail one is refused until a retail price type is
 * picked, then saved by answering yes to the prompt shown on back. The test then checks the stored
 * type and price type, the list order, and search by name fragments.
 */
package com.elderen.android.tsd.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WarehouseTest extends ScreenTest {

    /**
     * Returns the first stored warehouse with that name; when there is none, get(0) throws.
     */
    private static OrmWarehouse stored(String name) throws Exception {
        return ProjectHelper.instance().<WarehouseDao>getDao(OrmWarehouse.class).queryForEq("name", name).get(0);
    }

    @Test
    public void wholesaleAndRetailWarehousesAreSavedAndFoundBySearch() throws Exception {
        Opened<Activity> list = openEntry(main(), R.string.catalog_warehouse_plural);

        action(list.activity, R.string.msg_create_element);
        Opened<Activity> form = next(list.activity);
        type(form.activity, R.id.et_name, "Склад опта");
        menu(form.activity, R.id.action_make_writed);
        // A plain save keeps the form open and shows a success text, found among all texts under
        // the screen's content.
        assertTrue(texts(form.activity).contains(text(R.string.msg_successful_writed)));
        // Exiting after a save reports RESULT_OK to the list.
        menu(form.activity, R.id.action_exit);
        assertEquals(Activity.RESULT_OK, shadowOf(form.activity).getResultCode());
        giveBack(list, form);

        action(list.activity, R.string.msg_create_element);
        form = next(list.activity);
        type(form.activity, R.id.et_name, "Магазин");
        // Choosing Retail shows the retail price type field, which must be filled before a save
        // succeeds.
        choose(form.activity, R.id.sp_type, OrmWarehouseType.Retail);
        assertEquals(View.VISIBLE, form.activity.findViewById(R.id.et_retail_price_type).getVisibility());
        menu(form.activity, R.id.action_make_writed);
        assertEquals(text(R.string.format_error_while_writing, text(R.string.msg_retail_price_type_not_defined)), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);

        form.activity.findViewById(R.id.et_retail_price_type).performClick();
        Opened<Activity> picker = next(form.activity);
        tapRow(picker.activity, "Розничная");
        // Tapping a row in the picker sets RESULT_OK at once.
        assertEquals(Activity.RESULT_OK, shadowOf(picker.activity).getResultCode());
        giveBack(form, picker);
        assertEquals("Розничная", shown(form.activity, R.id.et_retail_price_type));
        // Back with the unsaved price type asks to save; the positive button saves and closes the
        // form with RESULT_OK.
        back(form.activity);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(form.activity).getResultCode());
        giveBack(list, form);

        assertEquals(OrmWarehouseType.Retail, stored("Магазин").getType());
        OrmPriceType retail = ProjectHelper.instance().<PriceTypeDao>getDao(OrmPriceType.class).queryForEq("name", "Розничная").get(0);
        assertEquals(retail, stored("Магазин").getRetailPriceType());
        assertEquals(List.of("Основной склад", "Склад опта", "Магазин"), rows(list.activity));
        search(list.activity, "склад");
        // Compared as a set, so the order of the search results is not checked.
        assertEquals(Set.of("Основной склад", "Склад опта"), new HashSet<>(rows(list.activity)));
        search(list.activity, "Магаз");
        assertEquals(List.of("Магазин"), rows(list.activity));
    }
}

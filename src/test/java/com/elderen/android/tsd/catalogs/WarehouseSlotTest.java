/*
 * Opens an existing warehouse slot in an editable form after granting edits on its DAO. It checks
 * that the priority field takes numbers, that the name is rebuilt as the line and separator
 * change, that the saved name is stored, and that search finds the slot by a lowercase fragment of
 * it.
 */
package com.elderen.android.tsd.catalogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;

import org.junit.Test;

import java.util.List;

public class WarehouseSlotTest extends ScreenTest {

    @Test
    public void slotNameIsMadeOfItsPartsAndSeparator() throws Exception {
        Opened<Activity> list = openEntry(main(), R.string.catalog_warehouse_slot_plural);
        // The app grants no edits of slots; an account with that right gets the editable form.
        WarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
        dao.setCanEdit(true);
        tapRow(list.activity, "A-01-1");
        Opened<Activity> form = next(list.activity);
        // Masking with TYPE_MASK_CLASS keeps only the input class, so flags such as decimal or
        // signed do not change the check.
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                ((EditText) form.activity.findViewById(R.id.et_priority)).getInputType() & InputType.TYPE_MASK_CLASS);

        type(form.activity, R.id.et_line, "02");
        // Typing the line makes the form rebuild the whole name from the slot's parts.
        assertEquals("A-02-01-1", shown(form.activity, R.id.et_name));
        choose(form.activity, R.id.sp_separator, ".");
        // Changing the separator rewrites every joint of the name.
        assertEquals("A.02.01.1", shown(form.activity, R.id.et_name));
        menu(form.activity, R.id.action_make_writed_and_exit);

        // The slot is found by its line, then reloaded by id to read the stored name.
        assertEquals("A.02.01.1", dao.queryForId(dao.queryForEq("line", "02").get(0).getId()).getName());
        list.returnTo();
        search(list.activity, "a.02");
        assertEquals(List.of("A.02.01.1"), rows(list.activity));
    }
}

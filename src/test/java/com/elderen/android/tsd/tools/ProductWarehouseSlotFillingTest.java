package com.elderen.android.tsd.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productwarehouseslotfilling.ProductWarehouseSlotFillingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class ProductWarehouseSlotFillingTest extends ToolScreens {

    @Test
    public void productsAreBoundToASlotByScanningOnceEachAndSeenByProduct() throws Exception {
        ProductWarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmProductWarehouseSlot.class);
        Opened filling = openList(ProductWarehouseSlotFillingFragment.class);

        scan(filling.activity, numeral(SLOT_1));
        scan(filling.activity, "4600000000011");
        scan(filling.activity, "4600000000028");
        // The slot already holds the tea: the second scan adds nothing.
        scan(filling.activity, "4600000000011");

        assertEquals(2, dao.countOf());
        assertEquals(List.of("Tea", "Coffee"), titles(filling));
        assertTrue(dao.queryForEq("product", tea.getId()).get(0).isPrimarySlot());

        // By product: the scanned product shows its slots.
        fillByProduct(filling);
        scan(filling.activity, "4600000000011");
        assertEquals(List.of("A-01-1"), titles(filling));

        // A second slot picked in the slot selection is bound too, not as the primary one.
        click(filling.activity, R.id.fab_action);
        Opened selection = next(filling);
        tapRow(selection.activity, "A-01-2");
        click(selection.activity, R.id.bn_complete);
        giveBack(filling, selection);
        assertEquals(List.of("A-01-1", "A-01-2"), titles(filling));
        assertFalse(dao.queryForEq("slot", SLOT_2).get(0).isPrimarySlot());

        // Unbinding the selected row removes its binding, on the server too: a sync brings it not back.
        longTapRow(filling.activity, "A-01-2");
        click(filling.activity, R.id.action_delete);
        assertEquals(List.of("A-01-1"), titles(filling));
        assertTrue(SyncService.instance().sync());
        assertEquals(2, dao.countOf());

        // A slot scanned in the selection is added, and the message names it.
        // The snack bar shown before times out: one queued behind it is held only weakly and a GC would lose it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        click(filling.activity, R.id.fab_action);
        selection = next(filling);
        scan(selection.activity, numeral(SLOT_2));
        assertTrue(AppRun.visibleTexts(root(selection.activity)).contains("Ячейка добавлена: A-01-2"));
    }

    @Test
    public void productsPickedInTheSelectionAreBoundToTheScannedSlot() throws Exception {
        ProductWarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmProductWarehouseSlot.class);
        Opened filling = openList(ProductWarehouseSlotFillingFragment.class);
        scan(filling.activity, numeral(SLOT_1));

        click(filling.activity, R.id.fab_action);
        Opened selection = next(filling);
        tapRow(selection.activity, "Tea");
        tapRow(selection.activity, "Coffee");
        click(selection.activity, R.id.bn_complete);
        giveBack(filling, selection);

        assertEquals(List.of("Tea", "Coffee"), titles(filling));
        assertEquals(2, dao.countOf());
        assertTrue(dao.queryForEq("product", tea.getId()).get(0).isPrimarySlot());
        assertTrue(dao.queryForEq("product", coffee.getId()).get(0).isPrimarySlot());

        // The next slot's code: a product scanned then is bound to that slot.
        scan(filling.activity, numeral(SLOT_2));
        scan(filling.activity, "4600000000011");
        assertEquals(List.of("Tea"), titles(filling));
        assertEquals(1, dao.queryForEq("slot", SLOT_2).size());
    }

    @Test
    public void twoSlotsPickedForAProductWithoutSlotsGiveOnePrimary() throws Exception {
        ProductWarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmProductWarehouseSlot.class);
        Opened filling = openList(ProductWarehouseSlotFillingFragment.class);
        fillByProduct(filling);
        scan(filling.activity, "4600000000011");

        click(filling.activity, R.id.fab_action);
        Opened selection = next(filling);
        tapRow(selection.activity, "A-01-1");
        tapRow(selection.activity, "A-01-2");
        click(selection.activity, R.id.bn_complete);
        giveBack(filling, selection);

        assertEquals(List.of("A-01-1", "A-01-2"), titles(filling));
        assertEquals(1, dao.queryForEq("product", tea.getId()).stream().filter(OrmProductWarehouseSlot::isPrimarySlot).count());
    }

    /** Switches the filling screen to binding slots to a scanned product. */
    private static void fillByProduct(Opened filling) {
        menu(filling.activity, R.id.menu_view_mode);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        modes.getListView().performItemClick(null, ProductWarehouseSlotFillingFragment.FILL_MODE_BY_PRODUCT, 0);
        modes.dismiss();
        settle();
    }

    private static List<String> titles(Opened opened) {
        return rows(opened.activity).stream().map(row -> row.get(0)).collect(java.util.stream.Collectors.toList());
    }
}

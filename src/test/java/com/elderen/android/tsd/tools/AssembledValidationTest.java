/*
 * Tests the screen that checks sale orders by scanning before marking them assembled. Each test
 * creates sales with sale() for the first partner and warehouse, opens the list and a sale's
 * validation screen, and scans barcodes. checked() reads the checked quantities from the
 * activity's productItemList. Completion refuses over-checked lines, lines left unchecked and
 * marked lines without codes. When it succeeds, the sale is posted and its state in the assembly
 * register, read through AssemblyStateDao, becomes Assembled. Other steps release a bound order,
 * filter the list by partner or by status, and search it.
 */
package com.elderen.android.tsd.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.assembledvalidation.AssembledValidationListFragment;
import com.elderen.android.tsd.catalogs.ScreenTest;
import com.elderen.android.tsd.productitems.ProductItemValidationActivity;
import com.elderen.android.tsd.salesofproducts.saleofproducts.SaleOfProductsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class AssembledValidationTest extends ToolScreens {

    /**
     * sale() takes the first partner in the database, and the tests expect its name to be this
     * one.
     */
    private static final String BUYER = "ООО Покупатель";

    @Test
    public void aSaleIsValidatedByScanningCompletedAssembledAndPostedThenFilteredOut() throws Exception {
        // Tea 2 and coffee 1. The sale is created but not posted, and completion posts it later.
        OrmSaleOfProducts sale = sale(new OrmProduct[]{tea, coffee}, new int[]{2, 1});
        Opened list = openList(AssembledValidationListFragment.class);
        // The new sale shows as a row named by its buyer.
        assertTrue(row(list.activity, BUYER) != null);

        // The slot's label chooses where the order is assembled.
        scan(list.activity, numeral(SLOT_1));
        tapRow(list.activity, BUYER);
        Opened validation = next(list);
        // Two tea scans fill tea's line of 2, and one coffee scan fills coffee's line of 1.
        scan(validation.activity, "4600000000011");
        scan(validation.activity, "4600000000011");
        scan(validation.activity, "4600000000028");
        // Closed and opened again, the screen restores the checks made.
        validation.activity.finish();
        list.controller.resume();
        tapRow(list.activity, BUYER);
        validation = next(list);
        assertEquals(List.of("2", "1"), checked(validation));
        // One coffee more than the sale holds goes to its line, shown over-checked.
        scan(validation.activity, "4600000000028");
        assertEquals(List.of("2", "2"), checked(validation));
        // The over-checked coffee row shows its back card in card_red.
        assertEquals(ContextCompat.getColor(validation.activity, R.color.card_red),
                ((CardView) row(validation.activity, "Coffee").findViewById(R.id.vw_back)).getCardBackgroundColor().getDefaultColor());
        // A tap on a full line is refused.
        tapRow(validation.activity, "Tea");
        // The alert names the refused line, and the counts stay at 2 and 2.
        assertTrue(alert().contains("Tea"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(List.of("2", "2"), checked(validation));
        // Completion reports the over-checked line and assembles nothing.
        click(validation.activity, R.id.bn_complete);
        // The over-checked message comes first and names Coffee, and the screen stays open.
        assertTrue(alert().startsWith(text(R.string.msg_over_validated_product_item_list)));
        assertTrue(alert().contains("Coffee"));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(validation.activity.isFinishing());
        // Its count cleared and scanned again, the sale is complete.
        row(validation.activity, "Coffee").findViewById(R.id.bn_back_remove).performClick();
        scan(validation.activity, "4600000000028");
        assertEquals(List.of("2", "1"), checked(validation));

        click(validation.activity, R.id.bn_complete);
        // The successful completion finished the validation screen, which giveBack requires.
        giveBack(list, validation);

        AssemblyStateDao states = ProjectHelper.instance().getDao(OrmAssemblyState.class);
        OrmSaleOfProducts stored = ProjectHelper.instance().<ModelDao<OrmSaleOfProducts>>getDao(OrmSaleOfProducts.class).queryForId(sale.getId());
        assertTrue(stored.isPosted());
        // The default passed as the last argument is Created, and the status is Assembled now.
        assertEquals(OrmAssemblyStatus.Assembled, states.fetchStatus(null, sale, OrmAssemblyStatus.Created));
        // The extra coffee scan added no line, so the sale still has its 2 lines.
        assertEquals(2, stored.getProductItemList().size());
        // The list row now joins the assembled status and the slot text formatted with
        // format_slot.
        assertTrue(AppRunTexts.of(row(list.activity, BUYER)).contains(text(R.string.msg_assembly_status_assembled) + " · " + text(R.string.format_slot, "A-01-1")));

        // A long tap opens the sale itself.
        longTapRow(list.activity, BUYER);
        // A long tap starts the sale's own form and passes the sale in the extras under "object".
        Intent open = shadowOf(list.activity).getNextStartedActivity();
        assertEquals(SaleOfProductsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(sale, BundleHelper.toMap(open.getExtras()).get("object"));

        // Only the orders not yet assembled: the sale leaves the list.
        menu(list.activity, R.id.menu_action_filter);
        ((OrmFragment) listFragment(list)).getDialogFragment().getDialog().findViewById(R.id.cb_show_only_not_validated).performClick();
        settle();
        // The only sale is now assembled, so no rows remain.
        assertEquals(0, rows(list.activity).size());
    }

    @Test
    public void completionIsRefusedWhileAMarkedLineLacksItsCodesAndTheOrderCanBeReleased() throws Exception {
        // Tea is marked as needing codes and saved before the sale is built, so the sale's line
        // uses the marked product.
        tea.setValue("marking", true);
        ProjectHelper.instance().<ModelDao<OrmProduct>>getDao(OrmProduct.class).update(tea);
        OrmSaleOfProducts sale = sale(new OrmProduct[]{tea}, new int[]{1});
        Opened list = openList(AssembledValidationListFragment.class);
        tapRow(list.activity, BUYER);
        Opened validation = next(list);

        // With nothing scanned, the first message is about missing package codes.
        click(validation.activity, R.id.bn_complete);
        assertTrue(alert().startsWith(text(R.string.msg_not_validated_package_barcode_item_list)));
        assertFalse(validation.activity.isFinishing());
        AssemblyStateDao states = ProjectHelper.instance().getDao(OrmAssemblyState.class);
        // Opening the validation bound the order, while its status stays Created.
        assertEquals(OrmAssemblyStatus.Created, states.fetchStatus(null, sale, OrmAssemblyStatus.Created));
        assertTrue(states.fetchState(null, sale).isBound());
        ShadowDialog.getLatestDialog().dismiss();
        // A marking code scanned, then "Очистить": the same code is taken again.
        scan(validation.activity, "0104600000000011215serial");
        // Clearing resets the checks, so the rescan counts 1 rather than 2.
        menu(validation.activity, R.id.menu_action_clear);
        scan(validation.activity, "0104600000000011215serial");
        assertEquals(List.of("1"), checked(validation));

        // Released from assembly by the list's action.
        validation.activity.finish();
        list.controller.resume();
        settle();
        // The menu item with this title starts selection on the list, then the tap selects the
        // buyer's row for the unbind action.
        menuTitled(list.activity, text(com.elderen.android.sdk.R.string.sdk_action_select));
        tapRow(list.activity, BUYER);
        click(list.activity, R.id.action_unbind);
        // Unbinding clears the bound flag, and the row no longer shows the bound status.
        assertFalse(states.fetchState(null, sale).isBound());
        assertFalse(AppRunTexts.of(row(list.activity, BUYER)).toString().contains(text(R.string.msg_assembly_status_bound)));
    }

    @Test
    public void scanningASalesCodeBindsItAndOpensItsValidationWhoseClearUnchecksEveryLine() throws Exception {
        OrmSaleOfProducts sale = sale(new OrmProduct[]{tea, coffee}, new int[]{2, 1});
        Opened list = openList(AssembledValidationListFragment.class);

        // Scanning the code made from the sale's id opens its validation at once and binds the
        // order.
        scan(list.activity, numeral(sale.getId()));
        Opened validation = next(list);
        assertEquals(ProductItemValidationActivity.class, validation.activity.getClass());
        // A freshly opened validation has nothing checked.
        assertEquals(List.of("0", "0"), checked(validation));
        assertTrue(ProjectHelper.instance().<AssemblyStateDao>getDao(OrmAssemblyState.class).fetchState(null, sale).isBound());

        // Tea checked in full and once past it, then "Очистить": every line is to check again.
        for (int i = 0; i < 3; i++) scan(validation.activity, "4600000000011");
        // Scanning accepts tea past its quantity of 2, while a tap on a full line is refused.
        assertEquals(List.of("3", "0"), checked(validation));
        // Clearing resets every line, not only the over-checked one.
        menu(validation.activity, R.id.menu_action_clear);
        settle();
        assertEquals(List.of("0", "0"), checked(validation));
        // A line with nothing checked shows its face card again, not the checked count.
        for (String product : new String[]{"Tea", "Coffee"}) {
            assertEquals(View.GONE, row(validation.activity, product).findViewById(R.id.vw_back).getVisibility());
        }
        click(validation.activity, R.id.bn_complete);
        // The message lists every line still unchecked, here both Tea and Coffee.
        assertTrue(alert().startsWith(text(R.string.msg_not_validated_product_item_list)));
        assertTrue(alert().contains("Tea") && alert().contains("Coffee"));
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(validation.activity, "Tea");
        scan(validation.activity, "4600000000011");
        // After the tap and one scan, tea reads 2.
        assertEquals(List.of("2", "0"), checked(validation));
    }

    @Test
    public void aPartnerPickedInTheFilterShowsItsChipAndOnlyItsOrders() throws Exception {
        // Both sales go to the same first partner until the second is moved to the new shop.
        sale(new OrmProduct[]{tea}, new int[]{1});
        OrmSaleOfProducts other = sale(new OrmProduct[]{coffee}, new int[]{1});
        PartnerDao partners = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner shop = partners.newElement();
        shop.setName("ИП Оптов");
        partners.create(shop);
        other.setPartner(shop);
        ProjectHelper.instance().<ModelDao<OrmSaleOfProducts>>getDao(OrmSaleOfProducts.class).update(other);
        Opened list = openList(AssembledValidationListFragment.class);
        assertEquals(2, rows(list.activity).size());
        // The search text finds the order by its partner's name.
        ScreenTest.search(list.activity, "оптов");
        assertEquals(1, rows(list.activity).size());
        ScreenTest.search(list.activity, "");
        assertEquals(2, rows(list.activity).size());

        menu(list.activity, R.id.menu_action_filter);
        Dialog filter = ((OrmFragment) listFragment(list)).getDialogFragment().getDialog();
        // The chip opens the partner list as a picker, and the partner tapped there comes back
        // through giveBack.
        filter.findViewById(R.id.cp_add_partner).performClick();
        Opened partnerList = next(list);
        tapRow(partnerList.activity, BUYER);
        giveBack(list, partnerList);
        // The picked partner shows as a chip in the filter, and the list keeps only that partner's
        // sale.
        assertTrue(AppRunTexts.of(filter.findViewById(R.id.cg_partner_list)).contains(BUYER));
        List<List<String>> shown = rows(list.activity);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains(BUYER));
    }

    /** A sale of today to the buyer from the main warehouse, with a line per product. */
    private static OrmSaleOfProducts sale(OrmProduct[] products, int[] quantities) throws Exception {
        // Line i pairs products[i] with quantities[i], so both arrays need the same length. The
        // sale is created, not posted.
        ProjectHelper helper = ProjectHelper.instance();
        OrmSaleOfProducts sale = new OrmSaleOfProducts();
        sale.setPartner(helper.<ModelDao<OrmPartner>>getDao(OrmPartner.class).queryForAll().get(0));
        sale.setWarehouse(helper.<WarehouseDao>getDao(OrmWarehouse.class).queryForAll().get(0));
        for (int i = 0; i < products.length; i++) {
            OrmSaleOfProducts.OrmProductItem line = new OrmSaleOfProducts.OrmProductItem();
            line.setProduct(products[i]);
            // Each line takes its product's own unit.
            line.setUnit(products[i].getUnit());
            line.setQuantity(OrmDecimal.valueOf(quantities[i]));
            sale.getProductItemList().add(line);
        }
        helper.<ModelDao<OrmSaleOfProducts>>getDao(OrmSaleOfProducts.class).create(sale);
        return sale;
    }

    private static List<String> checked(Opened validation) {
        List<String> checked = new ArrayList<>();
        for (ProductItem item : validation.activity.<OrmCollection<ProductItem>>getValue("productItemList")) {
            // Trailing zeros are stripped and the value written without an exponent, so a checked
            // quantity like 2.000 reads "2".
            checked.add(item.getCheckedQuantity().stripTrailingZeros().toPlainString());
        }
        return checked;
    }

    private static Fragment listFragment(Opened list) {
        // The list fragment hosted in the container's fragment_container.
        return list.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The message of the alert shown last. */
    private static String alert() {
        // The text of the standard message view in the latest dialog, read after settling so a
        // newly shown alert is found.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static final class AppRunTexts {
        static List<String> of(View view) {
            // The visible texts under the view, as AppRun.visibleTexts collects them.
            return com.elderen.android.tsd.AppRun.visibleTexts(view);
        }
    }
}

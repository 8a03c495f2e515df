/*
 * Builds the main menu at run time. After the layout and toolbar are set up, onCreate adds one
 * button per list screen to the main_entries container. addListEntry puts the fragment class name
 * and two false flags into extras for ContainerActivity. addEntry turns each intent into a button
 * that starts it. The buttons appear in the order of the calls, so moving a call moves its button.
 */
package com.elderen.android.tsd.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.assembledvalidation.AssembledValidationListFragment;
import com.elderen.android.tsd.movementsofproducts.movementsofproductslist.MovementOfProductsListFragment;
import com.elderen.android.tsd.organizations.organizationlist.OrganizationListFragment;
import com.elderen.android.tsd.partners.partnerlist.PartnerListFragment;
import com.elderen.android.tsd.postingsofproducts.postingsofproductslist.PostingOfProductsListFragment;
import com.elderen.android.tsd.pricetypes.pricetypelist.PriceTypeListFragment;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingListFragment;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.productwarehouseslotfilling.ProductWarehouseSlotFillingFragment;
import com.elderen.android.tsd.receiptofproducts.receiptofproductslist.ReceiptOfProductsListFragment;
import com.elderen.android.tsd.recountsofproducts.recountofproductslist.RecountOfProductsListFragment;
import com.elderen.android.tsd.refundsofproducts.refundsofproductslist.RefundOfProductsListFragment;
import com.elderen.android.tsd.salesofproducts.salesofproductslist.SaleOfProductsListFragment;
import com.elderen.android.tsd.settingspricesofproducts.settingspricesofproductslist.SettingPricesOfProductsListFragment;
import com.elderen.android.tsd.warehouses.warehouselist.WarehouseListFragment;
import com.elderen.android.tsd.warehouseslots.warehouseslotlist.WarehouseSlotListFragment;
import com.elderen.android.tsd.writeoffsofproducts.writeoffsofproductslist.WriteOffOfProductsListFragment;

/**
 * The hub that the account start opens: one entry for each screen that nothing else opens.
 */
public class MainActivity extends OrmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar_1);
        setSupportActionBar(toolbar);
        // setSupportActionBar just received the toolbar, so the action bar is used here without a
        // null check.
        getSupportActionBar().setTitle(R.string.app_name);

        // Seventeen entries follow, each passing a string resource for the button text and the
        // list fragment class to open.
        LinearLayout entries = findViewById(R.id.main_entries);
        addListEntry(entries, R.string.catalog_organization_plural, OrganizationListFragment.class);
        addListEntry(entries, R.string.menu_item_partner_list, PartnerListFragment.class);
        addListEntry(entries, R.string.catalog_price_type_plural, PriceTypeListFragment.class);
        addListEntry(entries, R.string.catalog_warehouse_plural, WarehouseListFragment.class);
        addListEntry(entries, R.string.catalog_warehouse_slot_plural, WarehouseSlotListFragment.class);
        addListEntry(entries, R.string.menu_item_product_list, ProductListFragment.class);
        addListEntry(entries, R.string.document_receipt_of_products_plural, ReceiptOfProductsListFragment.class);
        addListEntry(entries, R.string.menu_item_write_off_of_products_list, WriteOffOfProductsListFragment.class);
        addListEntry(entries, R.string.document_recount_of_products_plural, RecountOfProductsListFragment.class);
        addListEntry(entries, R.string.document_posting_of_products_plural, PostingOfProductsListFragment.class);
        addListEntry(entries, R.string.document_movement_of_products_plural, MovementOfProductsListFragment.class);
        addListEntry(entries, R.string.document_sale_of_products_plural, SaleOfProductsListFragment.class);
        addListEntry(entries, R.string.document_refund_of_products_plural, RefundOfProductsListFragment.class);
        addListEntry(entries, R.string.document_setting_prices_of_products_plural, SettingPricesOfProductsListFragment.class);
        addListEntry(entries, R.string.menu_item_product_barcode_filling, ProductBarcodeFillingListFragment.class);
        addListEntry(entries, R.string.menu_item_product_warehouse_slot_filling, ProductWarehouseSlotFillingFragment.class);
        addListEntry(entries, R.string.menu_item_assembled_validation, AssembledValidationListFragment.class);
    }

    /** An entry that opens a list in ContainerActivity for browsing. */
    private void addListEntry(LinearLayout entries, @StringRes int title, Class<?> listClass) {
        Bundle extras = new Bundle();
        // The fragment is passed as its fully qualified class name string under "fragmentClasses",
        // not as a Class object.
        BundleHelper.put(this, extras, "fragmentClasses", listClass.getName());
        // Both flags go in as false: pagination is off, and selection is off, so the list is
        // opened for browsing rather than for picking a value.
        BundleHelper.put(this, extras, "pagination", false);
        BundleHelper.put(this, extras, "selection", false);
        // The intent is built once per entry and captured by the button's listener, so every tap
        // starts the same intent.
        addEntry(entries, title, new Intent(this, ContainerActivity.class).putExtras(extras));
    }

    private void addEntry(LinearLayout entries, @StringRes int title, Intent intent) {
        // A plain Button that shows only the title, added at the end of the container.
        Button button = new Button(this);
        button.setText(title);
        // Started with startActivity rather than for a result, so nothing the container returns
        // reaches this activity.
        button.setOnClickListener(v -> startActivity(intent));
        entries.addView(button);
    }
}

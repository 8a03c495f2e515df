/*
 * Edits one price-setting document in a two-tab form: a detail tab, and a tab of product rows
 * where each product holds one child price row per price type. On creation, the document's product
 * item list is regrouped into that aggregated list and kept in the activity's value store, next to
 * both fragments and the tab index. While the activity is resumed, an observer on the document's
 * price type list adds or drops child rows so every product follows the chosen price types.
 * Saving, posting and unposting validate both fragments, flatten the aggregated rows back into the
 * document and pass it to the document DAO. A nested dialog lists print templates for the document
 * and prints the chosen one.
 */
package com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList.Change;
import com.elderen.android.sdk.core.types.ObservableList.ListObserver;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.database.dao.SettingPricesOfProductsAggregatedProductItemDao;
import com.elderen.android.tsd.core.helpers.PrintHelper;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;
import com.elderen.android.tsd.core.models.SettingPricesOfProductsAggregatedProductItem;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Screen state goes through getValue/setValue with string keys rather than fields. The private
 * accessors below are how the code here reaches the document, the aggregated list, the two
 * fragments and the tab index.
 */
public class SettingPricesOfProductsActivity extends OrmActivity {

    /**
     * Returns the detail fragment that createFragment stored for page 0; it is null until the
     * pager has created that page.
     */
    private SettingPricesOfProductsDetailFragment getSettingPricesOfProductsDetailFragment() {

        return (SettingPricesOfProductsDetailFragment) getValue("settingPricesOfProductsDetailFragment");
    }

    private void setSettingPricesOfProductsDetailFragment(SettingPricesOfProductsDetailFragment settingPricesOfProductsDetailFragment) {

        setValue("settingPricesOfProductsDetailFragment", settingPricesOfProductsDetailFragment);
    }

    /**
     * Returns the product rows fragment that createFragment stored for page 1; it is null until
     * that page has been created.
     */
    private SettingPricesOfProductsAggregatedProductItemListFragment getSettingPricesOfProductsProductItemListFragment() {

        return (SettingPricesOfProductsAggregatedProductItemListFragment) getValue("settingPricesOfProductsProductItemListFragment");
    }

    private void setSettingPricesOfProductsProductItemListFragment(SettingPricesOfProductsAggregatedProductItemListFragment settingPricesOfProductsProductItemListFragment) {

        setValue("settingPricesOfProductsProductItemListFragment", settingPricesOfProductsProductItemListFragment);
    }

    /**
     * The starting tab for the pager, which is 0 (the detail tab) when nothing is stored under
     * "tabIndex".
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int tabIndex) {
        setValue("tabIndex", tabIndex);
    }

    /**
     * The document being edited, read under the key "object". onCreate finishes the screen when
     * this is null, so the rest of the class calls methods on it without null checks.
     */
    private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
        return (OrmSettingPricesOfProducts) getValue("object");
    }

    /**
     * Product rows grouped by product, each with one child row per price type. The list is built
     * from the document in onCreate and turned back into the document's product items in
     * makePosted.
     */
    @SuppressWarnings("unchecked")
    private OrmCollection<SettingPricesOfProductsAggregatedProductItem> getSettingPricesOfProductsAggregatedProductItemList() {
        return (OrmCollection<SettingPricesOfProductsAggregatedProductItem>) getValue("settingPricesOfProductsAggregatedProductItemList");
    }

    private void setSettingPricesOfProductsAggregatedProductItemList(OrmCollection<SettingPricesOfProductsAggregatedProductItem> settingPricesOfProductsAggregatedProductItemList) {
        setValue("settingPricesOfProductsAggregatedProductItemList", settingPricesOfProductsAggregatedProductItemList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Without a document there is nothing to edit, so a message is shown and the activity
        // finishes before any view or pager setup runs.
        if (getSettingPricesOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The aggregated list is built only when the value store holds none. An existing list,
        // with any unsaved edits in it, is reused rather than rebuilt from the document.
        if (getSettingPricesOfProductsAggregatedProductItemList() == null) {
            OrmCollection<SettingPricesOfProductsAggregatedProductItem> settingPricesOfProductsAggregatedProductItemList = SettingPricesOfProductsAggregatedProductItemDao.aggregateProductItemList(SettingPricesOfProductsAggregatedProductItemDao.fromProductItemList(getSettingPricesOfProducts().getProductItemList()));
            // Marks the freshly built rows as clean. Otherwise isDirty would report changes right
            // after opening, and back would always ask whether to save.
            SettingPricesOfProductsAggregatedProductItem.resetDirty(settingPricesOfProductsAggregatedProductItemList);

            setSettingPricesOfProductsAggregatedProductItemList(settingPricesOfProductsAggregatedProductItemList);
        }

        // Keeps the soft keyboard hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            // The title is the document's text form, or the "unavailable" string when that text is
            // empty.
            getSupportActionBar().setTitle(StringHelper.toString(getSettingPricesOfProducts(), R.string.unavailable));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager2 = findViewById(R.id.view_pager);

        // The pager has exactly two pages: position 0 is the detail fragment and position 1 is the
        // product rows fragment. Any other position returns null.
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        // Reuses the fragment held in the value store, so the same instance is
                        // returned each time; a new one is created and stored only the first time.
                        // Page 1 follows the same pattern.
                        SettingPricesOfProductsDetailFragment settingPricesOfProductsDetailFragment = getSettingPricesOfProductsDetailFragment();

                        if (settingPricesOfProductsDetailFragment == null) {
                            settingPricesOfProductsDetailFragment = new SettingPricesOfProductsDetailFragment();
                            // Asks the fragment manager to keep this instance across configuration
                            // changes, matching the reference kept in the value store.
                            settingPricesOfProductsDetailFragment.setRetainInstance(true);

                            setSettingPricesOfProductsDetailFragment(settingPricesOfProductsDetailFragment);
                        }

                        return settingPricesOfProductsDetailFragment;
                    }
                    case 1: {
                        SettingPricesOfProductsAggregatedProductItemListFragment settingPricesOfProductsProductItemListFragment = getSettingPricesOfProductsProductItemListFragment();

                        if (settingPricesOfProductsProductItemListFragment == null) {
                            settingPricesOfProductsProductItemListFragment = new SettingPricesOfProductsAggregatedProductItemListFragment();
                            settingPricesOfProductsProductItemListFragment.setRetainInstance(true);

                            setSettingPricesOfProductsProductItemListFragment(settingPricesOfProductsProductItemListFragment);
                        }

                        return settingPricesOfProductsProductItemListFragment;
                    }
                }

                return null;
            }
        });
        // Opens on the stored tab index, which defaults to 0.
        viewPager2.setCurrentItem(getTabIndex());

        // The offscreen limit equals the page count (2), so both fragments are created and kept
        // alive. Back handling and makePosted call methods on both fragments.
        viewPager2.setOffscreenPageLimit(viewPager2.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // Tabs are attached only when the layout has a tab strip. Each position gets its title
        // from a string resource, falling back to "unavailable".
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager2,
                    (tab, position) -> {
                        String title = null;

                        switch (position) {
                            case 0: {
                                title = getResources().getString(R.string.document_setting_prices_of_products);
                                break;
                            }
                            case 1: {
                                title = getResources().getString(R.string.document_setting_prices_of_products_product_item_plural);
                                break;
                            }
                        }

                        tab.setText(StringHelper.toString(title, R.string.unavailable));
                    }).attach();
        }
    }

    @Override
    public void handleBackPressed() {

        // Each fragment first gets a chance to consume the back press. The detail fragment is
        // asked first; if it consumes the press, the list fragment is not asked at all.
        if (getSettingPricesOfProductsDetailFragment().onBackPressed() || getSettingPricesOfProductsProductItemListFragment().onBackPressed()) {
            return;
        }

        OrmSettingPricesOfProducts settingPricesOfProducts = getSettingPricesOfProducts();

        // With unsaved changes in the document or in any aggregated row, a dialog offers save,
        // don't save, or cancel; cancel only closes the dialog. With no changes, the screen closes
        // as cancelled.
        if (isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(settingPricesOfProducts)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(settingPricesOfProducts)));
            builder.setPositiveButton(R.string.action_save, (dialog, id) -> {
                try {
                    // Save stores the document without posting, then returns RESULT_OK through
                    // exit. If the DAO forbids editing, only a snackbar appears and the screen
                    // stays open.
                    if (((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(getSettingPricesOfProducts())) {
                        makePosted(DocumentDao.PostMode.WRITE);

                        exit();
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    // Validation failures and DAO errors thrown by makePosted end up here. exit is
                    // not reached, and the message is shown in an error dialog.
                    e.printStackTrace();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    alertDialogBuilder.setTitle(R.string.error);
                    alertDialogBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                    alertDialogBuilder.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, id) -> {

                // Discards the edits: the caller gets RESULT_CANCELED and no document.
                setResult(RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_prices_of_products_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            // Print is shown only if at least one template with internal = false matches the
            // target_model_list filter for this document type. The count is run again each time
            // the menu is prepared.
            QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = ((PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class)).queryBuilder();

            queryBuilder.where()
                    .eq("internal", false)
                    .and()
                    .like("target_model_list", new String[]{"OrmSettingPricesOfProducts"});

            menu.findItem(R.id.action_print).setVisible(queryBuilder.countOf() != 0);
        } catch (SQLException e) {
            // On a query error, the print item keeps the visibility it was inflated with.
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The up arrow is routed through the back dispatcher, the same route a system back press
        // takes.
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        if (itemId == R.id.action_print) {

            // Printing is refused while the document is unposted, and then while anything is
            // dirty. Each refusal shows a snackbar and still consumes the click.
            if (!getSettingPricesOfProducts().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG)
                        .show();

                return true;
            }

            if (isDirty()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG)
                        .show();

                return true;
            }

            // The dialog receives the document itself; it queries the templates and prints on its
            // own.
            LayoutTemplateSelectionDialog layoutTemplateSelectionDialog = LayoutTemplateSelectionDialog.newInstance(getSettingPricesOfProducts());
            showDialog(layoutTemplateSelectionDialog);

            return true;
        }

        // The five save actions share one shape: clear focus, check canEdit through the DAO, call
        // makePosted with a mode, then show a success snackbar or exit. They differ only in the
        // mode (POST, UNPOST or WRITE) and in whether exit follows.
        if (itemId == R.id.action_make_posted) {
            // Focus is cleared before makePosted reads and validates the fragments.
            clearFocus();

            try {
                if (((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(getSettingPricesOfProducts())) {
                    makePosted(DocumentDao.PostMode.POST);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                // Any exception, including a validation failure thrown by makePosted, is reported
                // in a dialog, and the screen stays open.
                e.printStackTrace();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }

            return true;
        }

        if (itemId == R.id.action_make_posted_and_exit) {
            clearFocus();

            try {
                if (((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(getSettingPricesOfProducts())) {
                    // exit hands the document back with RESULT_OK, and it runs only when
                    // makePosted returns without throwing.
                    makePosted(DocumentDao.PostMode.POST);

                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }

            return true;
        }

        if (itemId == R.id.action_make_unposted) {
            clearFocus();

            try {
                if (((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(getSettingPricesOfProducts())) {
                    // In makePosted, UNPOST schedules a sync just as POST does; only WRITE does
                    // not.
                    makePosted(DocumentDao.PostMode.UNPOST);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_unposting, e.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }

            return true;
        }

        if (itemId == R.id.action_make_writed) {
            clearFocus();

            try {
                if (((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(getSettingPricesOfProducts())) {
                    // WRITE stores the document without scheduling a sync, and the screen stays
                    // open.
                    makePosted(DocumentDao.PostMode.WRITE);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }

            return true;
        }

        if (itemId == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                if (((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(getSettingPricesOfProducts())) {
                    makePosted(DocumentDao.PostMode.WRITE);

                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }

            return true;
        }

        if (itemId == R.id.action_exit) {
            try {
                // Leaves with RESULT_OK and the document as it currently is. This action writes
                // nothing, so unsaved edits are not stored. Exceptions from exit are only printed.
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void exit() {

        // Puts the document in the result bundle under "object", the same key this activity reads
        // it from, and finishes with RESULT_OK.
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getSettingPricesOfProducts());

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume so that changes to the document's price type list reach the
        // aggregated rows while the screen is in the foreground.
        registerObserver((Observable) getSettingPricesOfProducts().getPriceTypeItemList(), priceTypeItemListObserver);
    }

    /**
     * Keeps the aggregated rows in step with the document's price type list. Only inserts and
     * removals change rows.
     */
    private ListObserver<OrmSettingPricesOfProducts.OrmPriceTypeItem> priceTypeItemListObserver = new ListObserver<OrmSettingPricesOfProducts.OrmPriceTypeItem>() {

        // Adds an empty price row for each newly added price type to every product, then refreshes prices
        @Override
        public void onInsert(Collection<Change<OrmSettingPricesOfProducts.OrmPriceTypeItem>> items) {

            // Each product row gets one new child per inserted price type. For example, with 3
            // product rows and 2 inserted types, 6 child rows are added. Changes with no value or
            // no price type are skipped.
            List<SettingPricesOfProductsAggregatedProductItem> productItemList = getSettingPricesOfProductsAggregatedProductItemList();

            for (SettingPricesOfProductsAggregatedProductItem productItem : productItemList) {

                for (Change<OrmSettingPricesOfProducts.OrmPriceTypeItem> item : items) {

                    OrmPriceType priceType = (item.value != null) ? item.value.getPriceType() : null;

                    if (priceType != null) {
                        SettingPricesOfProductsAggregatedProductItem settingPricesOfProductsAggregatedProductItem = new SettingPricesOfProductsAggregatedProductItem();

                        settingPricesOfProductsAggregatedProductItem.setId(UUID.randomUUID());
                        settingPricesOfProductsAggregatedProductItem.setProduct(productItem.getProduct());
                        // The unit comes from the product row when it is set. When it is null and
                        // a product exists, the product's own unit is used; with no product, the
                        // null unit stays.
                        settingPricesOfProductsAggregatedProductItem.setUnit((productItem.getUnit() != null || productItem.getProduct() == null) ? productItem.getUnit() : productItem.getProduct().getUnit());
                        settingPricesOfProductsAggregatedProductItem.setPriceType(priceType);
                        // A new child starts with no price and is not marked as changed by hand.
                        // updateProductItemListPrices then runs over the whole list.
                        settingPricesOfProductsAggregatedProductItem.setPrice(null);
                        settingPricesOfProductsAggregatedProductItem.setPriceChangedManually(false);

                        productItem.getAggregatedProductItemList().add(settingPricesOfProductsAggregatedProductItem);
                    }
                }
            }

            // Prices are recomputed for the document's period. When the document has no
            // organization, amounts are treated as VAT-inclusive.
            OrmOrganization organization = getSettingPricesOfProducts().getOrganization();
            boolean amountIncludeVat = (organization != null) ? organization.isAmountIncludeVat() : true;

            SettingPricesOfProductsAggregatedProductItemDao.updateProductItemListPrices(getSettingPricesOfProducts().getPeriodAt(), productItemList, amountIncludeVat);
        }

        // Drops the price rows of removed price types from every product
        @Override
        public void onRemove(Collection<Change<OrmSettingPricesOfProducts.OrmPriceTypeItem>> items) {

            // Removal matches child rows by price type equality across every product. Products
            // whose child list is null or empty are passed over, and no price update follows.
            List<SettingPricesOfProductsAggregatedProductItem> productItemList = getSettingPricesOfProductsAggregatedProductItemList();

            for (Change<OrmSettingPricesOfProducts.OrmPriceTypeItem> item : items) {

                OrmPriceType priceType = (item.value != null) ? item.value.getPriceType() : null;

                if (priceType != null) {
                    for (SettingPricesOfProductsAggregatedProductItem productItem : productItemList) {
                        if (productItem.getAggregatedProductItemList() != null && !productItem.getAggregatedProductItemList().isEmpty()) {

                            Iterator<SettingPricesOfProductsAggregatedProductItem> iterator = productItem.getAggregatedProductItemList().iterator();

                            while (iterator.hasNext()) {
                                SettingPricesOfProductsAggregatedProductItem settingPricesOfProductsAggregatedProductItem = iterator.next();

                                if (priceType.equals(settingPricesOfProductsAggregatedProductItem.getPriceType())) {
                                    // Removing through the iterator avoids a
                                    // ConcurrentModificationException while the list is being
                                    // walked.
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Edits to an existing price type entry cause no row changes.
        @Override
        public void onChange(Collection<Change<OrmSettingPricesOfProducts.OrmPriceTypeItem>> items) {
        }
    };

    /**
     * Returns true when the document itself or any aggregated row is dirty. The aggregated list is
     * checked on its own because row edits stay there until makePosted copies them into the
     * document.
     */
    public boolean isDirty() {

        if (getSettingPricesOfProducts().isDirty()) {
            return true;
        }

        if (SettingPricesOfProductsAggregatedProductItem.isDirty(getSettingPricesOfProductsAggregatedProductItemList())) {
            return true;
        }

        return false;
    }

    public void makePosted(DocumentDao.PostMode postMode) throws Exception {

        // Both fragments must validate before anything is written. The first failure throws a
        // RuntimeException carrying its reason, so the document is not changed.
        OrmValueValidator.ValidationResult settingPricesOfProductsDetailValidationResult = getSettingPricesOfProductsDetailFragment().validate();
        if (!settingPricesOfProductsDetailValidationResult.isSuccess()) {
            throw new RuntimeException(settingPricesOfProductsDetailValidationResult.getReason());
        }

        OrmValueValidator.ValidationResult settingPricesOfProductsProductItemListValidationResult = getSettingPricesOfProductsProductItemListFragment().validate();
        if (!settingPricesOfProductsProductItemListValidationResult.isSuccess()) {
            throw new RuntimeException(settingPricesOfProductsProductItemListValidationResult.getReason());
        }

        try {
            OrmSettingPricesOfProducts settingPricesOfProducts = getSettingPricesOfProducts();
            // The edited aggregated rows are flattened back into the document's product item list,
            // and the DAO then stores the document in the requested mode.
            settingPricesOfProducts.setProductItemList(SettingPricesOfProductsAggregatedProductItemDao.toSettingOfProductsProductItemList(getSettingPricesOfProductsAggregatedProductItemList()));

            ((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).makePosted(settingPricesOfProducts, postMode);
            // Rows are marked clean only after the DAO call returns, so a failed write leaves
            // isDirty true.
            SettingPricesOfProductsAggregatedProductItem.resetDirty(getSettingPricesOfProductsAggregatedProductItemList());

            // The title is refreshed from the stored document's text.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(StringHelper.toString(settingPricesOfProducts, R.string.unavailable));
            }

            // POST and UNPOST queue the document for a sync job; WRITE schedules nothing.
            if (!postMode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmSettingPricesOfProducts[]{settingPricesOfProducts});
            }
        } catch (SQLException e) {
            // An SQLException passes through unchanged, while any other failure is wrapped in a
            // RuntimeException with the same message. Callers therefore see one of these two
            // types.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Dialog listing the printable templates for one document. Tapping a template compiles it
     * against the document and prints the resulting HTML.
     */
    public static class LayoutTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * The document travels in the fragment arguments under "settingPricesOfProducts", which
         * getSettingPricesOfProducts reads back.
         */
        public static LayoutTemplateSelectionDialog newInstance(OrmSettingPricesOfProducts settingPricesOfProducts) {
            LayoutTemplateSelectionDialog layoutTemplateSelectionDialog = new LayoutTemplateSelectionDialog();

            Bundle bundle = new Bundle();
            BundleHelper.put(null, bundle, "settingPricesOfProducts", settingPricesOfProducts);
            layoutTemplateSelectionDialog.setArguments(bundle);

            return layoutTemplateSelectionDialog;
        }

        private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
            return (OrmSettingPricesOfProducts) getValue("settingPricesOfProducts");
        }

        private void setSettingPricesOfProducts(OrmSettingPricesOfProducts settingPricesOfProducts) {
            setValue("settingPricesOfProducts", settingPricesOfProducts);
        }

        /**
         * Templates are cached in the dialog's value store so the query does not run again. An
         * empty list is treated like no list and is queried again.
         */
        @SuppressWarnings("unchecked")
        private List<OrmPrintTemplate> getLayoutTemplateList() {
            return (List<OrmPrintTemplate>) getValue("layoutTemplateList");
        }

        private void setLayoutTemplateList(List<OrmPrintTemplate> layoutTemplateList) {
            setValue("layoutTemplateList", layoutTemplateList);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Tapping the toolbar or its back icon both dismiss the dialog.
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setOnClickListener(v -> {
                getOrmActivity().dismissDialog();
            });
            toolbar.setNavigationOnClickListener(v -> {
                getOrmActivity().dismissDialog();
            });

            List<OrmPrintTemplate> printTemplateList = getLayoutTemplateList();

            // Uses the same filter as the menu's visibility check, ordered by search_name
            // ascending. On a query error, a toast is shown and the adapter stays empty.
            if (printTemplateList == null || printTemplateList.isEmpty()) {
                try {
                    QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = ((PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class)).queryBuilder();

                    queryBuilder.where()
                            .eq("internal", false)
                            .and()
                            .like("target_model_list", new String[]{"OrmSettingPricesOfProducts"});

                    queryBuilder.orderBy("search_name", true);

                    printTemplateList = queryBuilder.query();

                    setLayoutTemplateList(printTemplateList);

                } catch (SQLException e) {
                    e.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // The adapter gets one row per template, in list order. This lets the click handler
            // use the position directly as an index into the stored list.
            ArrayAdapter<String> layoutTemplateListAdapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);

            if (printTemplateList != null && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplateList) {
                    layoutTemplateListAdapter.add(StringHelper.toString(printTemplate));
                }
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(layoutTemplateListAdapter);
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                try {
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    OrmPrintTemplate selectedPrintTemplate = getLayoutTemplateList().get(position);

                    // The template receives the document under the key "object". The compiled HTML
                    // is passed to PrintHelper together with the document's text form.
                    HashMap<String, Object> context = new HashMap<>();
                    context.put("object", getSettingPricesOfProducts());

                    String html = printTemplateDao.compile(selectedPrintTemplate, context);

                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getSettingPricesOfProducts()), html);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }
}

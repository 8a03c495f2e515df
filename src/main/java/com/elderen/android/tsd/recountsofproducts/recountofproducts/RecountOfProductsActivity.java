/*
 * Edits one recount-of-products document, read from the activity's value store under "object",
 * across two ViewPager2 tabs: a detail fragment and a product-item list fragment. Both fragments
 * are cached in the same store so that back handling and saving always reach the instances the
 * pager shows. The menu writes, posts or unposts the document through makePosted. makePosted
 * validates both fragments, then the DAO, before saving, and schedules a sync unless the mode is
 * WRITE. The menu can also create a posting or write-off document from a posted recount. The
 * nested FilterFillDialog replaces the document's product items with stock balances for its
 * warehouse, optionally narrowed to chosen product groups and to positive stock.
 */
package com.elderen.android.tsd.recountsofproducts.recountofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.postingsofproducts.postingofproducts.PostingOfProductsActivity;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.writeoffsofproducts.writeoffofproducts.WriteOffOfProductsActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class RecountOfProductsActivity extends OrmActivity {

    /**
     * Returns the detail fragment cached under "detailFragment", or null until createFragment for
     * page 0 has stored one.
     */
    private RecountOfProductsDetailFragment getDetailFragment() {
        return (RecountOfProductsDetailFragment) getValue("detailFragment");
    }

    private void setDetailFragment(RecountOfProductsDetailFragment fragment) {
        setValue("detailFragment", fragment);
    }

    /**
     * Returns the product-item list fragment cached under "productItemsFragment", or null until
     * createFragment for page 1 has stored one.
     */
    private RecountOfProductsProductItemListFragment getProductItemsFragment() {
        return (RecountOfProductsProductItemListFragment) getValue("productItemsFragment");
    }

    private void setProductItemsFragment(RecountOfProductsProductItemListFragment fragment) {
        setValue("productItemsFragment", fragment);
    }

    /**
     * Page to show first, defaulting to 0 (the detail tab) when the store holds no "tabIndex".
     */
    private int getTabIndex() {
        return (int) getValue("tabIndex", 0);
    }

    private void setTabIndex(int value) {
        setValue("tabIndex", value);
    }

    /**
     * The document being edited. onCreate finishes the activity when it is null, so every later
     * method dereferences it without a check.
     */
    private OrmRecountOfProducts getRecountOfProducts() {
        return (OrmRecountOfProducts) getValue("object");
    }

    /**
     * Aborts with a toast when no document was supplied; otherwise builds the toolbar, the
     * two-page pager and the tab titles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // Without a document there is nothing to show, and the return keeps the view setup below
        // from running.
        if (getRecountOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Keeps the soft keyboard closed on entry, so it only appears once the user touches an
        // input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is the document's string form, with the "unavailable" text as the fallback
            // when that is null.
            getSupportActionBar().setTitle(StringHelper.toString(getRecountOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // The adapter hands out cached fragments, so a page the pager recreates is the same object
        // later used for validation and back handling.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Must stay equal to the number of cases in createFragment and in the tab-title
                // switch below.
                return 2;
            }

            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        // Reuses the stored instance when there is one. A fresh fragment is stored
                        // immediately so getDetailFragment returns it from then on.
                        RecountOfProductsDetailFragment fragment = getDetailFragment();
                        if (fragment == null) {
                            fragment = new RecountOfProductsDetailFragment();
                            // A retained fragment survives configuration changes, which keeps the
                            // cached reference pointing at a live instance.
                            fragment.setRetainInstance(true);
                            setDetailFragment(fragment);
                        }
                        return fragment;
                    }
                    case 1: {
                        RecountOfProductsProductItemListFragment fragment = getProductItemsFragment();
                        if (fragment == null) {
                            fragment = new RecountOfProductsProductItemListFragment();
                            fragment.setRetainInstance(true);
                            setProductItemsFragment(fragment);
                        }
                        return fragment;
                    }
                    default:
                        // The item count is 2, so only positions 0 and 1 are requested.
                        return null;
                }
            }
        });
        // Opens the stored tab, or the detail tab by default.
        viewPager.setCurrentItem(getTabIndex());
        // Setting the limit to the item count (2) keeps both pages created and alive.
        // handleBackPressed and makePosted call both fragments without null checks.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Titles each tab by position. The positions match the fragment order in
            // createFragment.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String text = null;
                switch (position) {
                    case 0:
                        text = getResources().getString(R.string.document_recount_of_products);
                        break;
                    case 1:
                        text = getResources().getString(R.string.document_recount_of_products_product_item_plural);
                        break;
                }
                // Falls back to the "unavailable" text if a position had no title.
                tab.setText(StringHelper.toString(text, R.string.unavailable));
            }).attach();
        }
    }

    /**
     * Each fragment gets the back event first. Because of short-circuit evaluation, the list
     * fragment is asked only when the detail fragment returned false. Only when neither consumes
     * it does the unsaved-changes check run.
     */
    @Override
    public void handleBackPressed() {
        if ((!getDetailFragment().onBackPressed())
                && (!getProductItemsFragment().onBackPressed())) {
            // Проверка на изменения.
            OrmRecountOfProducts document = getRecountOfProducts();
            // A dirty document triggers a three-way prompt: save and leave, discard and leave, or
            // stay. For example, after editing a quantity, isDirty is true and the dialog shows
            // instead of closing.
            if (document.isDirty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(document)));
                builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(document)));
                builder.setPositiveButton(R.string.action_save, (dlg, result) -> {
                    try {
                        // Save uses WRITE mode, which stores without scheduling a sync. exit then
                        // returns the document with RESULT_OK. If validation or the write fails,
                        // the activity stays open and shows a snackbar.
                        makePosted(DocumentDao.PostMode.WRITE);
                        exit();
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
                    }
                });
                // Discarding leaves with RESULT_CANCELED and no result data, so the caller
                // receives nothing.
                builder.setNegativeButton(R.string.action_dont_save, (dlg, result) -> {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                });
                // A null listener just closes the dialog, leaving the activity and its unsaved
                // edits as they are.
                builder.setNeutralButton(R.string.action_cancel, null);
                builder.show();
                return;
            }
            // A clean document closes straight away with RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies the post, unpost, write, based-on, fill and exit actions
        // handled below.
        getMenuInflater().inflate(R.menu.recount_of_products_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches menu actions. Every branch that handles an id returns true, and unknown ids go to
     * the superclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is routed through the back dispatcher, so it follows the same unsaved-changes path as
        // the system back key.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        // Each save action shares one guard: a posted document is blocked unless
        // AllowChangeVerifiedObjects is set. For example, posted with the flag false shows
        // "prohibited"; unposted always proceeds. The guard also covers unposting, so a posted
        // document can only be unposted with the flag on.
        if (id == R.id.action_make_posted) {
            if (getRecountOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get())
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            else try {
                // POST mode posts the document and schedules a sync. The activity stays open
                // afterwards.
                makePosted(DocumentDao.PostMode.POST);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_posting, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // Same as the post action, but exit runs only after makePosted returns without throwing.
        if (id == R.id.action_make_posted_and_exit) {
            if (getRecountOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get())
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            else try {
                makePosted(DocumentDao.PostMode.POST);
                exit();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_posting, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // UNPOST also schedules a sync, since makePosted skips scheduling only for WRITE.
        if (id == R.id.action_make_unposted) {
            if (getRecountOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get())
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            else try {
                makePosted(DocumentDao.PostMode.UNPOST);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_unposting, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // WRITE stores the document without posting and without scheduling a sync.
        if (id == R.id.action_make_writed) {
            if (getRecountOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get())
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            else try {
                makePosted(DocumentDao.PostMode.WRITE);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // Writes, then returns the document to the caller. A failure keeps the activity open.
        if (id == R.id.action_make_writed_and_exit) {
            if (getRecountOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get())
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            else try {
                makePosted(DocumentDao.PostMode.WRITE);
                exit();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        // Creating a derived document requires the recount to be posted and to have no unsaved
        // edits. The two checks show different messages.
        if (id == R.id.action_based_on) {
            try {
                if (!getRecountOfProducts().isPosted()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_you_must_post_document, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                if (getRecountOfProducts().isDirty()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_you_must_write_changes, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.action_based_on);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
                arrayAdapter.add(getString(R.string.document_posting_of_products));
                arrayAdapter.add(getString(R.string.document_write_off_of_products));
                builder.setNegativeButton(R.string.action_cancel, (dlg, which) -> dlg.dismiss());
                // The index `which` follows the adapter order: 0 is the posting document, 1 is the
                // write-off document.
                builder.setAdapter(arrayAdapter, (dlg, which) -> {
                    try {
                        switch (which) {
                            case 0:
                                // The DAO builds a new document from this recount. It is passed
                                // under "object" to its own editor, started without waiting for a
                                // result.
                                OrmPostingOfProducts postingOfProducts = ((PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class)).createFor(getRecountOfProducts());
                                Bundle args = new Bundle();
                                BundleHelper.put(null, args, "object", postingOfProducts);
                                Intent intent = new Intent(this, PostingOfProductsActivity.class);
                                intent.putExtras(args);
                                startActivity(intent);
                                break;
                            case 1:
                                OrmWriteOffOfProducts writeOffOfProducts = ((WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class)).createFor(getRecountOfProducts());
                                args = new Bundle();
                                BundleHelper.put(null, args, "object", writeOffOfProducts);
                                intent = new Intent(this, WriteOffOfProductsActivity.class);
                                intent.putExtras(args);
                                startActivity(intent);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
                    }
                });
                builder.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
        // Opens the fill dialog. It reads the document through its parent's "object" value.
        if (id == R.id.action_fill_by_in_stock) {
            showDialog(FilterFillDialog.newInstance());
            return true;
        }
        if (id == R.id.action_exit) {
            try {
                // Errors from exit are logged and swallowed, so the item still reports as handled.
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the document to the caller under "object" with RESULT_OK, then closes. This is used
     * by the save-and-exit paths.
     */
    @Override
    public void exit() {
        Bundle data = new Bundle();
        BundleHelper.put(null, data, "object", getRecountOfProducts());
        Intent intent = new Intent();
        intent.putExtras(data);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Validation runs in a fixed order: detail fragment, product-item fragment, then the DAO. The
     * first failure throws a RuntimeException carrying its reason, and nothing is saved. The
     * callers show that reason through their generic Exception branch.
     */
    public void makePosted(DocumentDao.PostMode mode) throws Exception {
        OrmValueValidator.ValidationResult validationResults;
        validationResults = getDetailFragment().validate();
        if (!validationResults.isSuccess())
            throw new RuntimeException(validationResults.getReason());
        validationResults = getProductItemsFragment().validate();
        if (!validationResults.isSuccess())
            throw new RuntimeException(validationResults.getReason());
        RecountOfProductsDao dao = (RecountOfProductsDao) ProjectHelper.instance().getDao(OrmRecountOfProducts.class);
        OrmRecountOfProducts document = getRecountOfProducts();
        // The DAO check runs last, so it only sees a document whose form fields already passed.
        validationResults = dao.validate(document);
        if (!validationResults.isSuccess())
            throw new RuntimeException(validationResults.getReason());
        try {
            // Sync is scheduled only after the DAO call succeeded, and only for POST and UNPOST.
            dao.makePosted(document, mode);
            if ((!mode.equals(DocumentDao.PostMode.WRITE)))
                SyncJob.schedule(document);
        } catch (SQLException e) {
            // SQLException passes through unwrapped, so callers can tell database failures apart
            // and show the save-changes message.
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped but keep their message, which callers show in the
            // format_error_while_* text.
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Dialog that rebuilds the document's product items from the current stock balance. Its state
     * is the chosen product groups plus two flags, all held in the fragment's value store and
     * reset each time its view is created.
     */
    @SuppressWarnings("unchecked")
    public static class FilterFillDialog extends OrmDialogFragment {

        public static FilterFillDialog newInstance() {
            return new FilterFillDialog();
        }

        /**
         * Reads the host activity's "object" value, which is the recount being edited.
         */
        private OrmRecountOfProducts getRecountOfProducts() {
            return (OrmRecountOfProducts) getParentValue("object");
        }

        /**
         * Observable list of chosen product groups. The chips mirror it through the observer
         * registered in onResume.
         */
        private OrmCollection<OrmProduct> getProductGroupList() {
            return (OrmCollection<OrmProduct>) getValue("productGroupList");
        }

        private void setProductGroupList(OrmCollection<OrmProduct> value) {
            setValue("productGroupList", value);
        }

        /**
         * Unboxes the stored flag, so it must be set first, as onViewCreated does, before the fill
         * button can read it.
         */
        public boolean isAddOnlyInStock() {
            return (boolean) getValue("addOnlyInStock");
        }

        public void setAddOnlyInStock(boolean value) {
            setValue("addOnlyInStock", value);
        }

        /**
         * When true, each new item's counted quantity starts at the accounting quantity, floored
         * at zero.
         */
        public boolean isFillQuantityByAccountingQuantity() {
            return (boolean) getValue("fillQuantityByAccountingQuantity");
        }

        public void setFillQuantityByAccountingQuantity(boolean value) {
            setValue("fillQuantityByAccountingQuantity", value);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_recount_of_products_fill, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Every view creation starts with an empty group list and both options off.
            setProductGroupList(new OrmCollection<>());
            setAddOnlyInStock(false);
            setFillQuantityByAccountingQuantity(false);
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.action_fill_by_in_stock);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // The navigation icon closes the dialog without changing the document.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
            cgProductGroupList = view.findViewById(R.id.cg_product_group_list);
            cpAddProductGroup = view.findViewById(R.id.cp_add_product_group);
            bnFill = view.findViewById(R.id.bn_fill);
            cbAddOnlyInStock = view.findViewById(R.id.cb_add_only_in_stock);
            cbFillQuantityByAccountingQuantity = view.findViewById(R.id.cb_fill_quantity_by_accounting_quantity);
            // Opens group selection for the product catalog with request code 0. The chosen group
            // arrives in onFragmentResult.
            cpAddProductGroup.setOnClickListener(v -> {
                Bundle args = new Bundle();
                BundleHelper.put(getActivity(), args, "modelClass", OrmProduct.class.getName());
                Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, 0);
            });
            // Builds a chip for each group already in the list, using the same layout as onInsert.
            for (OrmProduct productGroup : getProductGroupList()) {
                Chip chip = new Chip(getOrmActivity());
                // The chip id is the group's hashCode. onChange and onRemove find the chip again
                // by that id.
                chip.setId(productGroup.hashCode());
                chip.setText(StringHelper.toString(productGroup, R.string.unavailable));
                chip.setCloseIconVisible(true);
                chip.setCloseIconTintResource(R.color.white);
                // The close icon removes the group from the list, not the view. The onRemove
                // observer then drops the chip.
                chip.setOnCloseIconClickListener(v -> getProductGroupList().remove(productGroup));
                chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
                chip.setChipBackgroundColorResource(R.color.accent);
                // Tapping a chip opens that group in the product editor.
                chip.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", productGroup);
                    Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                });
                // Index 0 puts the chip at the front of the group, so later additions appear
                // first.
                cgProductGroupList.addView(chip, 0);
            }
            bnFill.setOnClickListener(v -> {
                // The balance query filters by warehouse, so a document without one is rejected
                // before any work starts.
                if (getRecountOfProducts().getWarehouse() == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_warehouse_not_defined, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Builds the new item list off the main thread and emits it as one value, or the
                // exception if anything fails.
                Single single = Single.create(emitter -> {
                    try {
                        ProjectHelper projectHelper = ProjectHelper.instance();
                        ProductDao productDao = (ProductDao) projectHelper.getDao(OrmProduct.class);
                        ProductInStockDao productInStockDao = (ProductInStockDao) projectHelper.getDao(OrmProductInStock.class);
                        // The balance as of the current moment is the base query, grouped so that
                        // the HAVING clauses below apply to totals.
                        QueryBuilder<OrmProductInStock, UUID> qb = productInStockDao.balanceBuilder(new DateTime());
                        // A balance as of now carries no conditions, so the warehouse filter
                        // starts the where clause.
                        Where<OrmProductInStock, UUID> where = qb.where();
                        where.eq("warehouse", getRecountOfProducts().getWarehouse());
                        // With groups chosen, a subquery keeps only ELEMENT products whose direct
                        // parent is one of them. For example, if group A holds product p1 and
                        // subgroup B holds p2, choosing A matches p1 but not p2.
                        if (getProductGroupList() != null && (!getProductGroupList().isEmpty())) {
                            List<UUID> productGroupIds = new ArrayList<>(getProductGroupList().size());
                            for (OrmProduct productGroup : getProductGroupList())
                                productGroupIds.add(productGroup.getId());
                            QueryBuilder<OrmProduct, UUID> productQueryBuilder = productDao.queryBuilder();
                            productQueryBuilder.selectColumns("id");
                            productQueryBuilder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT).and().in("parent_id", productGroupIds);
                            where.and().in("product", productQueryBuilder);
                        }
                        if (isAddOnlyInStock()) {
                            // The reservation constant decides whether reserved stock counts as
                            // available. It defaults to false when the constant is not defined.
                            final boolean allowReserve = ConstantDao.getPredefinedConstant("AllowProductReservation", false);
                            // With reservation on, stock 5 with 5 reserved gives 0 and the row is
                            // dropped. With it off, the same row stays because 5 > 0.
                            if (allowReserve)
                                qb.having("total(in_stock) - total(in_reserve) > 0");
                            else
                                qb.having("total(in_stock) > 0");
                        }
                        OrmCollection<OrmRecountOfProducts.OrmProductItem> productItemList = new OrmCollection<>();
                        // The built statement runs as a raw query mapped back to balance rows. The
                        // finally block closes the iterator even if mapping a row throws.
                        CloseableIterator<OrmProductInStock> iterator = productInStockDao.queryRaw(qb.prepareStatementString(), productInStockDao.getRawRowMapper()).closeableIterator();
                        try {
                            while (iterator.hasNext()) {
                                OrmProductInStock productInStock = iterator.next();
                                OrmRecountOfProducts.OrmProductItem productItem = new OrmRecountOfProducts.OrmProductItem();
                                // Each item gets a fresh random id, so repeated fills never reuse
                                // ids.
                                productItem.setId(UUID.randomUUID());
                                productItem.setProduct(productInStock.getProduct());
                                productItem.setFeature(productInStock.getFeature());
                                // The unit is copied from the product only when the balance row
                                // has one, otherwise it stays unset.
                                if (productItem.getProduct() != null) {
                                    productItem.setUnit(productItem.getProduct().getUnit());
                                }
                                // Counted quantity from accounting is floored at zero: a balance
                                // of -3 gives 0, and 7 gives 7. Without the option it starts at 0.
                                if (isFillQuantityByAccountingQuantity())
                                    productItem.setQuantity(productInStock.getInStock().max(OrmDecimal.ZERO));
                                else
                                    productItem.setQuantity(OrmDecimal.ZERO);
                                // The accounting quantity keeps the raw balance, negative values
                                // included.
                                productItem.setQuantityAccounting(productInStock.getInStock());
                                productItemList.add(productItem);
                            }
                        } finally {
                            iterator.closeQuietly();
                        }
                        emitter.onSuccess(productItemList);
                    } catch (Exception ex) {
                        emitter.onError(ex);
                    }
                });
                // The query runs on the io scheduler and results arrive on the main thread. A
                // progress dialog appears on subscription, and doFinally closes this fill dialog
                // after success or error.
                single.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((disposable) -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_handling, R.string.msg_please_wait_a_bit)))
                        .doFinally(this::dismiss)
                        .subscribe(new DisposableSingleObserver<OrmCollection<OrmRecountOfProducts.OrmProductItem>>() {

                            @Override
                            public void onSuccess(OrmCollection<OrmRecountOfProducts.OrmProductItem> value) {
                                // Replaces rather than merges. A document with 3 items whose query
                                // returns 5 ends with exactly those 5, and a query with no rows
                                // leaves the list empty.
                                getRecountOfProducts().getProductItemList().clear();
                                getRecountOfProducts().getProductItemList().addAll(value);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                // The activity may be gone by the time the error arrives, and then
                                // the error is only logged.
                                if (getOrmActivity() != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    builder.setTitle(com.elderen.android.sdk.R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
            });
            // Bind
            cbAddOnlyInStock.register(new OrmMapObservable(getDataHolder(), "addOnlyInStock"), null, null);
            // Each checkbox writes its state into the data holder under the key its getter reads,
            // so the fill button sees the current choice.
            cbFillQuantityByAccountingQuantity.register(new OrmMapObservable(getDataHolder(), "fillQuantityByAccountingQuantity"), null, null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResume() {
            super.onResume();
            // Keeps the chip group in step with the group list while the dialog is resumed,
            // handling edits, insertions and removals.
            registerObserver(getProductGroupList(), new ObservableList.ListObserver<OrmProduct>() {
                @Override
                public void onChange(Collection<ObservableList.Change<OrmProduct>> changes) {
                    for (ObservableList.Change<OrmProduct> change : changes) {
                        // Finds the chip through the hashCode id given at creation. Changes with
                        // no matching chip are ignored.
                        Chip chip = cgProductGroupList.findViewById(change.value.hashCode());
                        if (chip != null) {
                            chip.setText(StringHelper.toString(change.value, R.string.unavailable));
                            // The listeners are rebound so close and tap act on the changed value
                            // rather than the old one.
                            chip.setOnCloseIconClickListener(v -> getProductGroupList().remove(change.value));
                            chip.setOnClickListener(v -> {
                                Bundle args = new Bundle();
                                BundleHelper.put(null, args, "object", change.value);
                                Intent intent = new Intent(getContext(), ProductActivity.class);
                                intent.putExtras(args);
                                startActivity(intent);
                            });
                        }
                    }
                }

                @Override
                public void onInsert(Collection<ObservableList.Change<OrmProduct>> changes) {
                    // New groups get chips built like those in onViewCreated, inserted at the
                    // front.
                    for (ObservableList.Change<OrmProduct> change : changes) {
                        Chip chip = new Chip(getOrmActivity());
                        chip.setId(change.value.hashCode());
                        chip.setText(StringHelper.toString(change.value, R.string.unavailable));
                        chip.setCloseIconVisible(true);
                        chip.setCloseIconTintResource(R.color.white);
                        chip.setOnCloseIconClickListener(v -> getProductGroupList().remove(change.value));
                        chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
                        chip.setChipBackgroundColorResource(R.color.accent);
                        chip.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            BundleHelper.put(null, args, "object", change.value);
                            Intent intent = new Intent(getContext(), ProductActivity.class);
                            intent.putExtras(args);
                            startActivity(intent);
                        });
                        cgProductGroupList.addView(chip, 0);
                    }
                }

                @Override
                public void onRemove(Collection<ObservableList.Change<OrmProduct>> changes) {
                    // Removes the chip whose id matches the removed group's hashCode, if it is
                    // present.
                    for (ObservableList.Change<OrmProduct> change : changes) {
                        Chip chip = cgProductGroupList.findViewById(change.value.hashCode());
                        if (chip != null)
                            cgProductGroupList.removeView(chip);
                    }
                }
            });
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> outData) {
            // Only a successful result for request 0 that actually carries an "object" adds a
            // group.
            if ((requestCode == 0) && (resultCode == Activity.RESULT_OK) && (outData.containsKey("object"))) {
                OrmProduct productGroup = (OrmProduct) outData.unsafeGet("object");
                // A group already in the filter is rejected with a toast, so each group appears at
                // most once.
                if (getProductGroupList().contains(productGroup))
                    Toast.makeText(getOrmActivity(), getString(R.string.format_msg_group_already_added_in_filter, StringHelper.toString(productGroup)), Toast.LENGTH_LONG).show();
                else {
                    // Adding to the observable list triggers onInsert, which creates the chip.
                    getProductGroupList().add(productGroup);
                }
            }
        }

        /**
         * Same value as the literal 0 used as the request code for group selection.
         */
        private static final int FRAGMENT_REQUEST_PRODUCT_GROUP = 0;

        /**
         * Chip container bound in onViewCreated, where chips are added and removed by hashCode id.
         */
        private ChipGroup cgProductGroupList;

        private Chip cpAddProductGroup;

        private Button bnFill;

        /**
         * Checkbox bound to the "addOnlyInStock" entry of the data holder.
         */
        private OrmCheckBoxView cbAddOnlyInStock;

        private OrmCheckBoxView cbFillQuantityByAccountingQuantity;
    }
}

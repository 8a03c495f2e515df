/*
 * Edits one refund-of-products document, read from the activity's "object" value, in a two-tab
 * pager: a detail page and a product item list page. Each write, post or unpost menu action first
 * asks the DAO whether the document may be edited. It then calls makePosted, which validates both
 * fragments, recomputes the amount and saves with the chosen mode; POST and UNPOST also schedule a
 * sync. Back navigation lets each fragment consume the press first, then offers to save unsaved
 * changes, and exit returns the document to the caller with RESULT_OK. The nested dialog lists
 * print templates for this document type and compiles the chosen one with a context map before
 * printing.
 */
package com.elderen.android.tsd.refundsofproducts.refundofproducts;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.helpers.PrintHelper;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class RefundOfProductsActivity extends OrmActivity {

    /**
     * The fragment instances are kept as activity values so that the pager, the back handler and
     * makePosted all reach the same objects.
     */
    private RefundOfProductsDetailFragment getRefundOfProductsDetailFragment() {
        return (RefundOfProductsDetailFragment) getValue("refundOfProductsDetailFragment");
    }

    private void setRefundOfProductsDetailFragment(RefundOfProductsDetailFragment refundOfProductsDetailFragment) {
        setValue("refundOfProductsDetailFragment", refundOfProductsDetailFragment);
    }

    private RefundOfProductsProductItemListFragment getRefundOfProductsProductItemListFragment() {
        return (RefundOfProductsProductItemListFragment) getValue("refundOfProductsProductItemListFragment");
    }

    private void setRefundOfProductsProductItemListFragment(RefundOfProductsProductItemListFragment refundOfProductsProductItemListFragment) {
        setValue("refundOfProductsProductItemListFragment", refundOfProductsProductItemListFragment);
    }

    /**
     * Index of the tab to open at start; getValue returns 0 when nothing is stored.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int tabIndex) {
        setValue("tabIndex", tabIndex);
    }

    private OrmRefundOfProducts getRefundOfProducts() {
        return (OrmRefundOfProducts) getValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Without a document there is nothing to edit, so the activity reports it and closes
        // before any view or pager setup runs.
        if (getRefundOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Builds binding keys between the document's package barcode items and its product items
        // before either fragment is created.
        OrmRefundOfProducts.OrmPackageBarcodeItem.buildBindingKeys(getRefundOfProducts().getPackageBarcodeItemList(), getRefundOfProducts().getProductItemList());

        // The soft keyboard stays hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The title shows the document's text form, or the unavailable string as a fallback.
            getSupportActionBar().setTitle(StringHelper.toString(getRefundOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 v = findViewById(R.id.view_pager);

        v.setAdapter(new FragmentStateAdapter(this) {

            @Override
            public int getItemCount() {
                // Exactly two pages: position 0 is the detail fragment, position 1 is the product
                // item list.
                return 2;
            }

            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        // A fragment is created only on the first request. After that the cached
                        // instance is returned, so repeated page creation does not replace the
                        // object the activity later validates.
                        RefundOfProductsDetailFragment refundOfProductsDetailFragment = getRefundOfProductsDetailFragment();
                        if (refundOfProductsDetailFragment == null) {
                            refundOfProductsDetailFragment = new RefundOfProductsDetailFragment();
                            // The instance is retained and stored under its key, which is why
                            // handleBackPressed and makePosted can call it directly.
                            refundOfProductsDetailFragment.setRetainInstance(true);
                            setRefundOfProductsDetailFragment(refundOfProductsDetailFragment);
                        }
                        return refundOfProductsDetailFragment;
                    case 1:
                        RefundOfProductsProductItemListFragment refundOfProductsProductItemListFragment = getRefundOfProductsProductItemListFragment();
                        if (refundOfProductsProductItemListFragment == null) {
                            refundOfProductsProductItemListFragment = new RefundOfProductsProductItemListFragment();
                            refundOfProductsProductItemListFragment.setRetainInstance(true);
                            setRefundOfProductsProductItemListFragment(refundOfProductsProductItemListFragment);
                        }
                        return refundOfProductsProductItemListFragment;
                }
                // Not reached for the two valid positions, since getItemCount bounds them to 0 and
                // 1.
                return null;
            }
        });

        v.setCurrentItem(getTabIndex());
        // With the offscreen limit equal to the item count (2), both pages stay alive. The item
        // list fragment exists for validation and back handling even if the user never opens that
        // tab.
        v.setOffscreenPageLimit(v.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Tab titles follow the same position order as createFragment.
            new TabLayoutMediator(tabLayout, v, (tab, position) -> {
                String s = null;
                switch (position) {
                    case 0:
                        s = getResources().getString(R.string.document_refund_of_products);
                        break;
                    case 1:
                        s = getResources().getString(R.string.document_refund_of_products_product_item_plural);
                        break;
                }
                // If the position matches neither case, s stays null and the tab shows the
                // unavailable string.
                tab.setText(StringHelper.toString(s, R.string.unavailable));
            }).attach();
        }
    }

    /**
     * This handler expects both fragments to have been created by the pager.
     */
    @Override
    public void handleBackPressed() {
        // Each fragment gets the press first; a true result means it consumed it, for example by
        // closing an inner state, and the activity stays open.
        if (getRefundOfProductsDetailFragment().onBackPressed()) {
            return;
        }

        if (getRefundOfProductsProductItemListFragment().onBackPressed()) {
            return;
        }

        OrmRefundOfProducts refundOfProducts = getRefundOfProducts();

        // With unsaved changes a three-way dialog appears. Save writes and exits with RESULT_OK,
        // Don't save finishes with RESULT_CANCELED, and Cancel only closes the dialog.
        if (refundOfProducts.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(refundOfProducts)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(refundOfProducts)));
            builder.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                try {
                    // The DAO decides whether this document may be edited. When it refuses, a
                    // snackbar says so and the activity stays open with the changes still pending.
                    if (!((RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class)).canEdit(getRefundOfProducts())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // WRITE mode saves without posting, so no sync is scheduled.
                    makePosted(DocumentDao.PostMode.WRITE);

                    exit();
                } catch (Exception e) {
                    e.printStackTrace();

                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(RefundOfProductsActivity.this, R.style.DialogStyle);
                    errorBuilder.setTitle(R.string.error);
                    errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    errorBuilder.setNeutralButton(R.string.action_ok, null);
                    errorBuilder.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            // A clean document leaves with RESULT_CANCELED and no result data.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refund_of_products_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is routed through the back dispatcher so it follows the same fragment-first
        // and save-prompt path as the back key.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        // Printing needs a posted document with no unsaved changes, so the printout matches the
        // stored state. The posted check runs first, so an unposted dirty document gets only the
        // posting message.
        if (item.getItemId() == R.id.action_print) {
            if (!getRefundOfProducts().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
                return true;
            }

            if (getRefundOfProducts().isDirty()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
                return true;
            }

            // The dialog receives the document through its arguments.
            showDialog(PrintTemplateSelectionDialog.newInstance(getRefundOfProducts()));

            return true;
        }

        // The five save actions below share one pattern: clear focus, check canEdit, call
        // makePosted with a mode, then either show a success snackbar or exit. POST serves both
        // posting actions, UNPOST serves unposting, and WRITE serves the two write actions.
        if (item.getItemId() == R.id.action_make_posted) {
            clearFocus();

            try {
                if (!((RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class)).canEdit(getRefundOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.POST);

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        // Same as posting, but on success exit returns the document to the caller instead of
        // showing a snackbar.
        if (item.getItemId() == R.id.action_make_posted_and_exit) {
            clearFocus();

            try {
                if (!((RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class)).canEdit(getRefundOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.POST);

                exit();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        // UNPOST also schedules a sync, because makePosted skips it only for WRITE.
        if (item.getItemId() == R.id.action_make_unposted) {
            clearFocus();

            try {
                if (!((RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class)).canEdit(getRefundOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.UNPOST);

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_unposting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        if (item.getItemId() == R.id.action_make_writed) {
            clearFocus();

            try {
                if (!((RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class)).canEdit(getRefundOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.WRITE);

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        if (item.getItemId() == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                if (!((RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class)).canEdit(getRefundOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.WRITE);

                exit();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        // Plain exit returns the document with RESULT_OK whatever its dirty state; a failure is
        // only logged.
        if (item.getItemId() == R.id.action_exit) {
            try {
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
        // The current document is packed under "object" so the calling screen receives the edited
        // instance as its result.
        Bundle bundle = new Bundle();

        BundleHelper.put(null, bundle, "object", getRefundOfProducts());

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Validation runs in order: detail fragment, then item list. The first failure throws a
     * RuntimeException carrying its reason, before anything is changed or saved.
     */
    public void makePosted(DocumentDao.PostMode postMode) throws Exception {
        OrmValueValidator.ValidationResult validationResult = getRefundOfProductsDetailFragment().validate();

        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }

        validationResult = getRefundOfProductsProductItemListFragment().validate();

        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }

        // Past validation, the work runs inside this try so that exceptions other than
        // SQLException reach callers wrapped with their message.
        try {
            RefundOfProductsDao dao = (RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class);
            OrmRefundOfProducts doc = getRefundOfProducts();

            // The amount is recomputed from the current product items and the VAT-inclusion flag
            // before saving, so the stored total follows the item list.
            doc.setAmount(OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat(doc.getProductItemList(), doc.isAmountIncludeVat()));

            // The DAO performs the write, post or unpost for the given mode.
            dao.makePosted(doc, postMode);

            if (getSupportActionBar() != null) {
                // The title is rebuilt from the saved document so it shows its current text form.
                getSupportActionBar().setTitle(StringHelper.toString(doc, R.string.unavailable));
            }

            // Only POST and UNPOST schedule a sync job for this single document; plain writes
            // schedule none.
            if (!postMode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmRefundOfProducts[]{doc});
            }
        } catch (SQLException sqlEx) {
            // SQLException passes through unchanged, while any other exception is wrapped. Callers
            // catch Exception either way and show getLocalizedMessage.
            throw sqlEx;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Lets the user pick a print template, renders it for the document and sends the result to
     * printing.
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * The document is put under "refundOfProducts", the same key getRefundOfProducts reads
         * with getValue.
         */
        public static PrintTemplateSelectionDialog newInstance(OrmRefundOfProducts refundOfProducts) {
            PrintTemplateSelectionDialog fragment = new PrintTemplateSelectionDialog();

            Bundle args = new Bundle();

            BundleHelper.put(null, args, "refundOfProducts", refundOfProducts);

            fragment.setArguments(args);

            return fragment;
        }

        private OrmRefundOfProducts getRefundOfProducts() {
            return (OrmRefundOfProducts) getValue("refundOfProducts");
        }

        private void setRefundOfProducts(OrmRefundOfProducts refundOfProducts) {
            setValue("refundOfProducts", refundOfProducts);
        }

        /**
         * The loaded template list is kept under "printTemplateList". Click positions index into
         * it, so it must stay in the same order as the adapter rows.
         */
        private List<OrmPrintTemplate> getPrintTemplateList() {
            return (List<OrmPrintTemplate>) getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> printTemplateList) {
            setValue("printTemplateList", printTemplateList);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Both the back icon and a tap on the toolbar close the dialog through the hosting
            // activity.
            toolbar.setNavigationOnClickListener(_view -> getOrmActivity().dismissDialog());
            toolbar.setOnClickListener(_view -> getOrmActivity().dismissDialog());

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();

            // The query runs only when no non-empty list is stored yet, so a recreated view reuses
            // templates already loaded.
            if (printTemplateList == null || printTemplateList.isEmpty()) {
                try {
                    QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = ((PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class)).queryBuilder();
                    // Selects templates not marked internal whose target_model_list matches
                    // "OrmRefundOfProducts", ordered by search_name ascending.
                    queryBuilder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmRefundOfProducts"});
                    queryBuilder.orderBy("search_name", true);
                    printTemplateList = queryBuilder.query();
                    setPrintTemplateList(printTemplateList);
                } catch (SQLException sqlEx) {
                    // On a query failure the list stays as it was, so the dialog may show no
                    // choices, and a message tells of the error.
                    sqlEx.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + sqlEx.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // One row per template, added in list order, so row i is template i.
            ArrayAdapter<String> printTemplateListAdapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);

            // With a null or empty list the adapter stays empty and the dialog shows no rows.
            if (printTemplateList != null && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate ormPrintTemplate : printTemplateList) {
                    printTemplateListAdapter.add(StringHelper.toString(ormPrintTemplate));
                }
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(printTemplateListAdapter);
            listView.setOnItemClickListener((adapterView, _view, i, l) -> {
                try {
                    PrintTemplateDao dao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    // The clicked position selects from the stored list; this relies on the
                    // adapter rows having been built from that same list.
                    OrmPrintTemplate ormPrintTemplate = getPrintTemplateList().get(i);

                    // The map supplies the template's variables. "object" is the document,
                    // "amountInWords" is its amount formatted by NumberHelper.russianRubles, and
                    // "useVat" depends on the document's organization. "vatAmountByRate" holds the
                    // entry set of VAT amounts grouped by rate, computed from the product items
                    // and the VAT-inclusion flag.
                    HashMap<String, Object> contextMap = new HashMap<>();
                    contextMap.put("object", getRefundOfProducts());
                    contextMap.put("amountInWords", NumberHelper.russianRubles(getRefundOfProducts().getAmount()));
                    contextMap.put("useVat", VatRateHelper.isUseVat(getRefundOfProducts().getOrganization()));
                    contextMap.put("vatAmountByRate", OrmRefundOfProducts.OrmProductItem.fetchVatAmountByRate(getRefundOfProducts().getProductItemList(), getRefundOfProducts().isAmountIncludeVat()).entrySet());

                    // The DAO compiles the template against the context map into the content that
                    // is printed.
                    String content = dao.compile(ormPrintTemplate, contextMap);

                    // The document's text form is passed as the print job's name, together with
                    // the compiled content.
                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getRefundOfProducts()), content);
                } catch (SQLException sqlEx) {
                    // Only SQLException is caught here; it is logged and shown in a toast.
                    sqlEx.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + sqlEx.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // The dialog closes after every click, whether printing succeeded or failed.
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }
}

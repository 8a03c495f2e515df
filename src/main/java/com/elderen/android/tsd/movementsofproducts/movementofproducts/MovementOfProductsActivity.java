/*
 * Edits one movement-of-products document that the activity keeps in its value store under
 * "object". A ViewPager2 shows two pages: the header page (detail fragment) and the lines page
 * (item list fragment). Each fragment is created on first demand and cached in the same value
 * store, so later calls get the same instance. Every save action from the menu or the back prompt
 * goes through makePosted, which validates both fragments and then the DAO before persisting.
 * Posting and unposting also schedule a sync. exit hands the document back to the caller with
 * RESULT_OK, and a print action opens a template picker dialog.
 */
package com.elderen.android.tsd.movementsofproducts.movementofproducts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.LayoutInflater;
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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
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
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Edit form of a movement of products between two warehouses: the header and the lines on two
 * tabs, write, post, unpost and print through a template (the predefined invoice among them).
 */
public class MovementOfProductsActivity extends OrmActivity {

    /**
     * The fragments live in the activity's value store rather than in fields, so createFragment
     * can reuse an existing instance. The getter returns null until page 0 has been created once.
     */
    private MovementOfProductsDetailFragment getDetailFragment() { return (MovementOfProductsDetailFragment) getValue("detailFragment"); }
    private void setDetailFragment(MovementOfProductsDetailFragment fragment) { setValue("detailFragment", fragment); }

    private MovementOfProductsProductItemListFragment getProductItemsFragment() { return (MovementOfProductsProductItemListFragment) getValue("productItemsFragment"); }
    private void setProductItemsFragment(MovementOfProductsProductItemListFragment fragment) { setValue("productItemsFragment", fragment); }

    /**
     * With no stored index, this falls back to 0, which is the header page.
     */
    private int getTabIndex() { return getValue("tabIndex", Integer.valueOf(0)); }
    private void setTabIndex(int index) { setValue("tabIndex", index); }

    /**
     * The document being edited. It may be null, and onCreate checks for that before anything else
     * runs.
     */
    private OrmMovementOfProducts getMovementOfProducts() { return (OrmMovementOfProducts) getValue("object"); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // With no document there is nothing to edit, so the activity shows a message and finishes.
        // The return keeps the rest of onCreate from wiring views against a null document.
        if (getMovementOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is the document's string form, with the "unavailable" resource as the
            // fallback.
            getSupportActionBar().setTitle(StringHelper.toString(getMovementOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(
                new FragmentStateAdapter(this) {
                    @Override
                    public int getItemCount() { return 2; }

                    @Override
                    public Fragment createFragment(int position) {
                        switch (position) {
                            case 0:
                                MovementOfProductsDetailFragment detailFragment = getDetailFragment();
                                // A cached fragment is reused. Otherwise a new one is created,
                                // marked retained and stored, so that handleBackPressed and
                                // makePosted can reach it through the getter.
                                if (detailFragment == null)
                                {
                                    detailFragment = new MovementOfProductsDetailFragment();
                                    detailFragment.setRetainInstance(true);
                                    setDetailFragment(detailFragment);
                                }
                                return detailFragment;

                            case 1:
                                MovementOfProductsProductItemListFragment listFragment = getProductItemsFragment();
                                if (listFragment == null)
                                {
                                    listFragment = new MovementOfProductsProductItemListFragment();
                                    listFragment.setRetainInstance(true);
                                    setProductItemsFragment(listFragment);
                                }
                                return listFragment;

                            default:
                                return null;
                        }
                    }
                });

        // Opens on the stored tab, or on page 0 by default.
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the page count, 2, so both pages are built and kept alive while the
        // other tab is shown. handleBackPressed and makePosted call methods on both fragment
        // getters without null checks.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Labels each tab by its position. An unknown position gets the "unavailable" text.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                switch (position) {
                    case 0:
                        tab.setText(StringHelper.toString(getResources().getString(R.string.document_movement_of_products), R.string.unavailable));
                        break;

                    case 1:
                        tab.setText(StringHelper.toString(getResources().getString(R.string.document_movement_of_products_product_item_plural), R.string.unavailable));
                        break;

                    default:
                        tab.setText(StringHelper.toString((String) null, R.string.unavailable));
                        break;
                }
            }).attach();
        }
    }

    @Override
    public void handleBackPressed() {
        // The back press goes first to the detail fragment and then to the list fragment; a true
        // result means that fragment consumed it. Only when neither consumes it does the document
        // handling below run.
        if (!getDetailFragment().onBackPressed()) {
            if (!getProductItemsFragment().onBackPressed()){
                OrmMovementOfProducts document = getMovementOfProducts();
                // An unchanged document closes at once with RESULT_CANCELED and no prompt.
                if (!document.isDirty()){
                    setResult(RESULT_CANCELED);
                    this.finish();
                    return;
                }

                // Three choices. Save writes without posting and leaves through exit with
                // RESULT_OK. Don't save closes with RESULT_CANCELED. Cancel has a null listener,
                // so it only closes the dialog and the form stays open.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(document)));
                dialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(document)));
                dialog.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                    try
                    {
                        // If makePosted throws, exit is never reached, so the form stays open and
                        // shows the error.
                        this.makePosted(DocumentDao.PostMode.WRITE);
                        this.exit();
                    }
                    catch (SQLException ex)
                    {
                        // Database failures get a fixed message. This catch must stay ahead of the
                        // general Exception catch, or it would never be reached.
                        ex.printStackTrace();
                        Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
                    }
                    catch (Exception ex)
                    {
                        // Any other failure, such as a validation reason thrown by makePosted, is
                        // shown formatted into the message.
                        ex.printStackTrace();
                        Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
                    }
                });
                dialog.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                    setResult(RESULT_CANCELED);
                    this.finish();
                });
                dialog.setNeutralButton(R.string.action_cancel, null);
                dialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movement_of_products_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow is sent to the back-press dispatcher instead of finishing directly.
        if (id == android.R.id.home){
            this.getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else if (id == R.id.action_print)
        {
            // Printing needs a posted document without unsaved edits, so the output is what is
            // stored.
            if (!getMovementOfProducts().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
            } else if (getMovementOfProducts().isDirty()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
            } else {
                // The dialog receives the document it will compile templates against.
                showDialog(PrintTemplateSelectionDialog.newInstance(getMovementOfProducts()));
            }
            return true;
        }
        else if (id == R.id.action_make_posted)
        {
            try
            {
                // POST validates, stores and schedules a sync. The form stays open afterwards.
                this.makePosted(DocumentDao.PostMode.POST);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_posting, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == R.id.action_make_posted_and_exit)
        {
            try
            {
                // exit runs only when posting did not throw.
                this.makePosted(DocumentDao.PostMode.POST);
                exit();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_posting, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == R.id.action_make_unposted)
        {
            try
            {
                // UNPOST also schedules a sync, because makePosted skips the sync only for WRITE.
                this.makePosted(DocumentDao.PostMode.UNPOST);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_unposting, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == R.id.action_make_writed)
        {
            try
            {
                // WRITE stores the document without posting it and without scheduling a sync.
                this.makePosted(DocumentDao.PostMode.WRITE);
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == R.id.action_make_writed_and_exit)
        {
            try
            {
                this.makePosted(DocumentDao.PostMode.WRITE);
                this.exit();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == R.id.action_exit)
        {
            try
            {
                // Leaves without saving but still returns RESULT_OK with the current in-memory
                // document.
                this.exit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void exit()
    {
        // The caller reads the edited document back from the result extras under "object".
        Bundle paramsBundle = new Bundle();
        BundleHelper.put(null, paramsBundle, "object", getMovementOfProducts());

        Intent intent = new Intent();
        intent.putExtras(paramsBundle);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Checks run in a fixed order: detail fragment, item list fragment, then the DAO. The first
     * failure throws a plain Exception carrying its reason, and nothing is persisted.
     */
    public void makePosted(DocumentDao.PostMode mode) throws Exception {

        OrmValueValidator.ValidationResult vr1 = getDetailFragment().validate();
        if (!vr1.isSuccess()){
            throw new Exception(vr1.getReason());
        }

        OrmValueValidator.ValidationResult vr2 = getProductItemsFragment().validate();
        if (!vr2.isSuccess()){
            throw new Exception(vr2.getReason());
        }

        // Fragment validation runs first, so the DAO is consulted only for input that passed the
        // form checks.
        MovementOfProductsDao dao = (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
        OrmMovementOfProducts document = getMovementOfProducts();

        // A document the DAO forbids editing is refused before its own validation runs.
        if (!dao.canEdit(document)) {
            throw new Exception(getString(R.string.msg_prohibited_from_editing));
        }

        // Document-level validation by the DAO. Its reason becomes the message of the thrown
        // Exception.
        OrmValueValidator.ValidationResult vr = dao.validate(document);
        if (!vr.isSuccess()){
            throw new Exception(vr.getReason());
        }

        try
        {
            dao.makePosted(document, mode);
            // Only POST and UNPOST schedule a sync. For example, WRITE stores the document locally
            // and returns without calling SyncJob.
            if (!mode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmMovementOfProducts[]{document});
            }
        }
        catch (SQLException ex)
        {
            // A SQLException is rethrown unchanged, so callers show their database message.
            // Anything else is wrapped with its message kept, which the callers' general catch
            // then displays.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Lists the print templates of movements and prints the one picked, with the document under
     * "object".
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * The document is stored under "movementOfProducts", the key getMovementOfProducts reads.
         */
        public static PrintTemplateSelectionDialog newInstance(OrmMovementOfProducts movementOfProducts) {
            PrintTemplateSelectionDialog dialog = new PrintTemplateSelectionDialog();

            Bundle arguments = new Bundle();
            BundleHelper.put(null, arguments, "movementOfProducts", movementOfProducts);
            dialog.setArguments(arguments);

            return dialog;
        }

        private OrmMovementOfProducts getMovementOfProducts() {
            return getValue("movementOfProducts");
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
            // A tap on the toolbar and a tap on the navigation icon both close the dialog.
            toolbar.setOnClickListener(v -> getOrmActivity().dismissDialog());
            toolbar.setNavigationOnClickListener(v -> getOrmActivity().dismissDialog());

            // If the query fails, the list stays null: a toast is shown and the dialog opens with
            // an empty list.
            List<OrmPrintTemplate> printTemplateList = null;
            try {
                PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                QueryBuilder<OrmPrintTemplate, UUID> builder = printTemplateDao.queryBuilder();
                // Keeps templates that are not internal and whose target_model_list passes a like
                // test for "OrmMovementOfProducts". Results are sorted ascending by search_name.
                builder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmMovementOfProducts"});
                builder.orderBy("search_name", true);
                printTemplateList = builder.query();
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            ArrayAdapter<OrmPrintTemplate> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);
            if (printTemplateList != null) {
                adapter.addAll(printTemplateList);
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            // The picked template is compiled with a map whose "object" key holds the document,
            // then printed with the document's string form as the title. The finally block closes
            // the dialog whether or not a SQLException occurred.
            listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                try {
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);

                    Map<String, Object> data = new HashMap<>();
                    data.put("object", getMovementOfProducts());

                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getMovementOfProducts()), printTemplateDao.compile(adapter.getItem(i), data));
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

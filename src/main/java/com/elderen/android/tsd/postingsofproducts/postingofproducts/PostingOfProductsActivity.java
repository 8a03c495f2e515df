/*
 * Edits one posting-of-products document, which the activity reads from its keyed state under
 * "object", across two ViewPager2 tabs: a detail form and a product item list. Each tab's fragment
 * is created on first request, stored with setValue under a fixed key and reused after that. The
 * back handler and every save menu action go through makePosted. makePosted validates both
 * fragments and the document, recalculates the amount from the item list, stores the document in
 * the requested mode and schedules a sync unless the mode is WRITE. exit hands the document back
 * to the caller with RESULT_OK.
 */
package com.elderen.android.tsd.postingsofproducts.postingofproducts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;

import java.sql.SQLException;

/**
 * Everything this activity keeps between calls lives in the getValue/setValue store inherited from
 * OrmActivity, under the keys "object", "detailFragment", "productItemsFragment" and "tabIndex".
 */
public class PostingOfProductsActivity extends OrmActivity {

    /**
     * Null until the adapter first builds page 0; handleBackPressed and makePosted call methods on
     * it without a null check, so they expect the page to exist already.
     */
    private PostingOfProductsDetailFragment getDetailFragment() { return (PostingOfProductsDetailFragment) getValue("detailFragment"); }
    private void setDetailFragment(PostingOfProductsDetailFragment fragment) { setValue("detailFragment", fragment); }

    private PostingOfProductsProductItemListFragment getProductItemsFragment() { return (PostingOfProductsProductItemListFragment) getValue("productItemsFragment"); }
    private void setProductItemsFragment(PostingOfProductsProductItemListFragment fragment) { setValue("productItemsFragment", fragment); }

    /**
     * Falls back to 0, the detail tab, when no index has been stored.
     */
    private int getTabIndex() { return getValue("tabIndex", Integer.valueOf(0)); }
    private void setTabIndex(int index) { setValue("tabIndex", index); }

    /**
     * The document being edited; when it is null there is nothing to show, and onCreate closes the
     * screen.
     */
    private OrmPostingOfProducts getPostingOfProducts() { return (OrmPostingOfProducts) getValue("object"); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Checked right after the layout is set and before any view is wired, so a missing
        // document only shows a toast and finishes.
        if (getPostingOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Keeps the soft keyboard hidden when the form opens, until the user focuses a field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is the document's string form, or the "unavailable" text when that comes
            // out empty.
            getSupportActionBar().setTitle(StringHelper.toString(getPostingOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // Two fixed pages: position 0 is the detail form and position 1 is the product item list.
        viewPager.setAdapter(
                new FragmentStateAdapter(this) {
                    @Override
                    public int getItemCount() { return 2; }

                    @Override
                    public Fragment createFragment(int position) {
                        switch (position) {
                            case 0:
                                // If a fragment is already stored, that same instance is returned,
                                // so a page that gets recreated keeps its edits; setRetainInstance
                                // also keeps it across configuration changes.
                                PostingOfProductsDetailFragment detailFragment = getDetailFragment();
                                if (detailFragment == null)
                                {
                                    detailFragment = new PostingOfProductsDetailFragment();
                                    detailFragment.setRetainInstance(true);
                                    setDetailFragment(detailFragment);
                                }
                                return detailFragment;

                            case 1:
                                PostingOfProductsProductItemListFragment listFragment = getProductItemsFragment();
                                if (listFragment == null)
                                {
                                    listFragment = new PostingOfProductsProductItemListFragment();
                                    listFragment.setRetainInstance(true);
                                    setProductItemsFragment(listFragment);
                                }
                                return listFragment;

                            // getItemCount returns 2, so only positions 0 and 1 are ever asked
                            // for.
                            default:
                                return null;
                        }
                    }
                });

        // Reopens the tab whose index is stored, or tab 0 by default.
        viewPager.setCurrentItem(getTabIndex());
        // With a limit equal to the item count (2), both pages are created and kept alive. This
        // lets both fragments hold their state while the other tab is showing, and it is what lets
        // the validation code reach them.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // The mediator builds one tab per adapter position and labels it; nothing appears
            // until attach() is called.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                switch (position) {
                    case 0:
                        tab.setText(StringHelper.toString(getResources().getString(R.string.document_posting_of_products), R.string.unavailable));
                        break;

                    case 1:
                        tab.setText(StringHelper.toString(getResources().getString(R.string.document_posting_of_products_product_item_plural), R.string.unavailable));
                        break;

                    default:
                        // The cast picks the String overload, so the tab gets the "unavailable"
                        // text.
                        tab.setText(StringHelper.toString((String) null, R.string.unavailable));
                        break;
                }
            }).attach();
        }
    }

    @Override
    public void handleBackPressed() {
        // Each fragment may consume the back press itself by returning true, checked in order:
        // detail first, then the item list. Only when neither does is the document itself
        // considered.
        if (!getDetailFragment().onBackPressed()) {
            if (!getProductItemsFragment().onBackPressed()){
                OrmPostingOfProducts document = getPostingOfProducts();
                // An unchanged document closes at once with RESULT_CANCELED, and no prompt is
                // shown.
                if (!document.isDirty()){
                    setResult(RESULT_CANCELED);
                    this.finish();
                    return;
                }

                // A dirty document gets a three-way prompt: save and exit, discard and exit, or
                // stay on the screen.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(document)));
                dialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(document)));
                // Saves with WRITE, not POST, so the document is stored but not posted and no sync
                // is scheduled. exit runs only when makePosted returns normally; if validation or
                // storing fails, a snackbar shows and the activity stays open.
                dialog.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                    try
                    {
                        this.makePosted(DocumentDao.PostMode.WRITE);
                        this.exit();
                    }
                    catch (SQLException ex)
                    {
                        ex.printStackTrace();
                        // Database failures show a generic save error. Any other exception, such
                        // as a validation reason, is shown through the format string with its
                        // message.
                        Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
                    }
                });
                dialog.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                    setResult(RESULT_CANCELED);
                    this.finish();
                });
                // A null listener only dismisses the dialog, leaving the activity and its edits as
                // they are.
                dialog.setNeutralButton(R.string.action_cancel, null);
                dialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.posting_of_products_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button goes through the back dispatcher instead of finishing directly, so the
        // same dirty-document prompt applies.
        if (id == android.R.id.home){
            this.getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else if (id == R.id.action_make_posted)
        {
            try
            {
                // POST stores and posts the document, then schedules a sync; the screen stays
                // open.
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
                // exit runs only if posting succeeded, because any failure skips it and shows the
                // error instead.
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
                // UNPOST also schedules a sync, because only WRITE skips it.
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
                // WRITE stores the document locally with no sync.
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
                // Same as the previous action, but closes with RESULT_OK once the write succeeds.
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
                // Closes without saving, yet still returns RESULT_OK with the document as it
                // stands in memory.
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
        // The document goes back to the caller under the key "object", the same key it is read
        // from here.
        Bundle paramsBundle = new Bundle();
        BundleHelper.put(null, paramsBundle, "object", getPostingOfProducts());

        Intent intent = new Intent();
        intent.putExtras(paramsBundle);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Runs three checks in order: the detail fragment, the item list fragment, then the DAO's own
     * check of the document. The first failure throws a plain Exception carrying its reason, and
     * nothing is stored. SQLException is rethrown as is, so callers show the save error text.
     * Every other exception is wrapped in a RuntimeException that keeps the same localized
     * message, which callers' general catch then displays.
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

        PostingOfProductsDao dao = (PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class);
        OrmPostingOfProducts document = getPostingOfProducts();

        OrmValueValidator.ValidationResult vr = dao.validate(document);
        if (!vr.isSuccess()){
            throw new Exception(vr.getReason());
        }

        try
        {
            // The total is recomputed from the current item list just before storing, so the saved
            // amount always matches the items, even if nothing updated it while they were edited.
            document.setAmount(OrmPostingOfProducts.OrmProductItem.fetchAmount(document.getProductItemList()));
            dao.makePosted(document, mode);
            // POST and UNPOST queue this one document for sync; WRITE only stores it locally.
            if (!mode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmPostingOfProducts[]{document});
            }
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }
}

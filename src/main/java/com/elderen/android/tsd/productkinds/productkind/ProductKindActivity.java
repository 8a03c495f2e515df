/*
 * Shows a single-page form for the product kind kept in the activity values under "object" and
 * drives its saving. The one ProductKindDetailFragment page is stored in the values too, so the
 * pager, save and back handling work on the same instance. The write menu actions and the save
 * button of the back dialog both call canEdit before save. save runs the fragment's validation,
 * the DAO's validation, createOrUpdate and SyncJob scheduling, in that order. exit puts the
 * current object into a result intent, while back without changes, or with changes dropped,
 * finishes with RESULT_CANCELED.
 */
package com.elderen.android.tsd.productkinds.productkind;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;

/**
 * Form for one product kind, read from the "object" value. It saves through its catalog DAO and hands
 * the product kind back to the caller with RESULT_OK.
 */
public class ProductKindActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * Returns null when no "object" value is stored; onCreate then finishes at once.
     */
    private OrmProductKind getProductKind() {
        return getValue("object");
    }

    private int getTabIndex() {
        // Defaults to 0, the only valid page since the adapter reports one item.
        return getValue("tabIndex", 0);
    }

    private ProductKindDetailFragment getProductKindDetailFragment() {
        // Null until the pager's createFragment has run. save and handleBackPressed call into it
        // directly, so they need that page to exist.
        return getValue("productKindDetailFragment");
    }

    private void setProductKindDetailFragment(ProductKindDetailFragment fragment) {
        setValue("productKindDetailFragment", fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without an object there is nothing to edit.
        if (getProductKind() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            // The return skips toolbar and pager setup for an activity that is already finishing.
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getProductKind(), getString(R.string.format_new, getProductKind().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // The fragment is kept in the values, so the pager, save() and back handling reach the same
        // instance.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The first call creates and stores the fragment; later calls hand back the stored
                // one instead of a new instance.
                ProductKindDetailFragment fragment = getProductKindDetailFragment();
                if (fragment == null) {
                    fragment = new ProductKindDetailFragment();
                    // setRetainInstance(true) keeps this fragment instance across configuration
                    // changes of the activity.
                    fragment.setRetainInstance(true);
                    setProductKindDetailFragment(fragment);
                }
                return fragment;
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the page count, 1, so the single page is kept created.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The mediator is attached only when the layout has a tab layout; the one tab is labelled
        // with the product kind catalog name.
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(R.string.catalog_product_kind)).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_kind_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up is sent to the back dispatcher rather than finishing directly.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        // Both write actions check canEdit first; exit follows only a successful save.
        if (id == R.id.action_make_writed || id == R.id.action_make_writed_and_exit) {
            // Clearing focus first lets a field still being typed in write its text to the model
            // before canEdit and save look at it.
            clearFocus();
            try {
                if (!getDao().canEdit(getProductKind())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    // The item is still reported as handled although nothing was written.
                    return true;
                }
                save();
                if (id == R.id.action_make_writed_and_exit) {
                    // Reached only when save returned without throwing. A failed validation throws
                    // a RuntimeException, which the catch below shows in the error dialog.
                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Catches both the SQLException from the DAO and the RuntimeException from
                // validation.
                e.printStackTrace();
                showError(e);
            }
            return true;
        }
        // Leaves without saving but still returns the current product kind with RESULT_OK.
        if (id == R.id.action_exit) {
            try {
                exit();
            } catch (Exception e) {
                // A failure here is only logged; no dialog is shown.
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // The fragment gets the first chance at the back press; true means it has consumed it.
        if (getProductKindDetailFragment().onBackPressed()) {
            return;
        }

        OrmProductKind value = getProductKind();
        // Unsaved changes: save and exit, leave them (RESULT_CANCELED) or stay.
        if (value.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(value)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(value)));
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    // Same check as the menu actions. When editing is refused, a snackbar appears
                    // and the activity stays open.
                    if (!getDao().canEdit(value)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    save();
                    // exit runs only if save did not throw.
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(e);
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                // The unsaved changes are dropped by closing with RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED);
                finish();
            });
            // A null listener just dismisses the dialog, leaving the user in the form.
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private CatalogDao<OrmProductKind> getDao() throws SQLException {
        // Looked up on each call. The SQLException it may throw is checked, so save and the
        // handlers above must catch or declare it.
        return ProjectHelper.instance().getDao(OrmProductKind.class);
    }

    private void showError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setTitle(R.string.error);
        // For a validation failure, the text shown is the reason given to the RuntimeException in
        // save.
        builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
        builder.setNeutralButton(R.string.action_ok, null);
        builder.show();
    }

    @Override
    public void save() throws SQLException {
        // Form validation first, then the DAO's; either failure throws before anything is written.
        // Sync is scheduled only after the write.
        OrmValueValidator.ValidationResult validationResult = getProductKindDetailFragment().validate();
        if (!validationResult.isSuccess()) {
            // getReason becomes the exception message, which showError later displays.
            throw new RuntimeException(validationResult.getReason());
        }

        OrmProductKind value = getProductKind();
        CatalogDao<OrmProductKind> dao = getDao();
        validationResult = dao.validate(value);
        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }

        // Reached only after both validations pass; createOrUpdate inserts a new product kind or
        // updates the stored one.
        dao.createOrUpdate(value);
        if (getSupportActionBar() != null) {
            // The title switches to the saved kind's text, with the unavailable string as the
            // fallback resource.
            getSupportActionBar().setTitle(StringHelper.toString(value, R.string.unavailable));
        }
        // Scheduled only after the write, so the sync job is given a value that has been stored.
        SyncJob.schedule(value);
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        // The in-memory object goes back as it is, whether or not it was saved.
        BundleHelper.put(null, bundle, "object", getProductKind());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}

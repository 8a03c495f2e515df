/*
 * Edits one product unit package set, passed in under "object", across two tabs: a detail form and
 * a list of its product units. The two fragments are cached in activity values, so the pager, save
 * and back handling all reach the same instances. Saving checks the DAO's edit permission,
 * validates the form and then the entity, writes with createOrUpdate and schedules a sync job.
 * exit then returns the item with RESULT_OK. On back, the detail fragment may consume the event
 * first; otherwise the user is asked about unsaved changes, or the activity finishes with
 * RESULT_CANCELED.
 */
package com.elderen.android.tsd.packagesets.packageset;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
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

public class PackageSetActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * The package set being edited, read from the activity values under "object"; it is the item
     * that save writes and exit returns.
     */
    private OrmProductUnitPackageSet getPackageSet() {
        return getValue("object");
    }

    private int getTabIndex() {
        // Tab to show first, defaulting to 0, which is the detail form.
        return getValue("tabIndex", 0);
    }

    /**
     * Cached detail fragment, null until the pager first creates page 0; save and
     * handleBackPressed use it directly, so that page must have been created before they run.
     */
    private PackageSetDetailFragment getPackageSetDetailFragment() {
        return getValue("packageSetDetailFragment");
    }

    private void setPackageSetDetailFragment(PackageSetDetailFragment packageSetDetailFragment) {
        setValue("packageSetDetailFragment", packageSetDetailFragment);
    }

    private PackageSetProductUnitListDetailFragment getPackageSetProductUnitListDetailFragment() {
        return getValue("packageSetProductUnitListDetailFragment");
    }

    private void setPackageSetProductUnitListDetailFragment(PackageSetProductUnitListDetailFragment packageSetProductUnitListDetailFragment) {
        setValue("packageSetProductUnitListDetailFragment", packageSetProductUnitListDetailFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without an object nothing can be shown or saved, so the activity shows a message and
        // ends before any view is set up.
        if (getPackageSet() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is built by StringHelper from the item, with a "new" string from the
            // item's canonical name given as the alternative text.
            getSupportActionBar().setTitle(StringHelper.toString(getPackageSet(), getString(R.string.format_new, getPackageSet().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @NonNull
            @Override
            public Fragment createFragment(int i) {
                // Page 0 is the detail form and page 1 the product-unit list; each is created
                // once, retained and cached, so later calls return the same instance.
                switch (i) {
                    case 0:
                        PackageSetDetailFragment packageSetDetailFragment = getPackageSetDetailFragment();
                        if (packageSetDetailFragment == null) {
                            packageSetDetailFragment = new PackageSetDetailFragment();
                            packageSetDetailFragment.setRetainInstance(true);
                            setPackageSetDetailFragment(packageSetDetailFragment);
                        }
                        return packageSetDetailFragment;
                    case 1:
                        PackageSetProductUnitListDetailFragment packageSetProductUnitListDetailFragment = getPackageSetProductUnitListDetailFragment();
                        if (packageSetProductUnitListDetailFragment == null) {
                            packageSetProductUnitListDetailFragment = new PackageSetProductUnitListDetailFragment();
                            packageSetProductUnitListDetailFragment.setRetainInstance(true);
                            setPackageSetProductUnitListDetailFragment(packageSetProductUnitListDetailFragment);
                        }
                        return packageSetProductUnitListDetailFragment;
                    default:
                        // Not reached while getItemCount returns 2.
                        return null;
                }
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // Setting the offscreen limit to the page count (2) keeps both fragments created, so the
        // detail fragment used by save and back handling stays available while the list tab is
        // shown.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String title = null;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_product_unit_package_set);
                        break;
                    case 1:
                        title = getResources().getString(R.string.catalog_product_package_unit_plural);
                        break;
                }
                // Tab text falls back to the "unavailable" string when the position has no title.
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.package_set_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The Up arrow is routed through the back dispatcher so it behaves like the back
            // button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        if (id == R.id.action_make_writed) {
            clearFocus();
            try {
                // The DAO decides whether this item may be edited; if not, a snackbar explains and
                // nothing is saved.
                if (!((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canEdit(getPackageSet())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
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
        // Same as the plain write action, but on success it exits and returns the item with
        // RESULT_OK.
        if (id == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                if (!((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canEdit(getPackageSet())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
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
        if (id == R.id.action_exit) {
            // exit declares SQLException; here it is only logged.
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
    public void handleBackPressed() {
        // The detail fragment gets the first chance to consume back; this relies on the cached
        // fragment already existing.
        if (getPackageSetDetailFragment().onBackPressed()) {
            return;
        }

        OrmProductUnitPackageSet item = getPackageSet();
        // Unsaved changes bring up a three-way prompt: save and exit, discard with
        // RESULT_CANCELED, or cancel and stay on the form.
        if (item.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(item)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(item)));

            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    // Same edit-permission check as the menu actions; when editing is refused, the
                    // prompt has already closed and the user stays on the form.
                    if (!((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canEdit(getPackageSet())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    save();
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();

                    AlertDialog.Builder errorAlarmBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    errorAlarmBuilder.setTitle(R.string.error);
                    errorAlarmBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    errorAlarmBuilder.setNeutralButton(R.string.action_ok, null);
                    errorAlarmBuilder.show();
                }
            });
            // Discarding finishes with RESULT_CANCELED, so a caller waiting for a result gets no
            // item back.
            builder.setNegativeButton(R.string.action_dont_save,(dialog, which) -> {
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
    public void save() throws SQLException {
        // Form validation runs first; a failure is raised as a RuntimeException carrying the
        // reason, which callers show in their error dialog.
        OrmValueValidator.ValidationResult validationResult = getPackageSetDetailFragment().validate();
        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }

        try {
            OrmProductUnitPackageSet item = getPackageSet();
            ProductUnitPackageSetDao dao = (ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);

            // Next the DAO validates the entity itself, before anything is written.
            validationResult = dao.validate(item);
            if (!validationResult.isSuccess()) {
                throw new RuntimeException(validationResult.getReason());
            }

            // Inserts or updates the row, then refreshes the toolbar title from the stored item,
            // falling back to "unavailable".
            dao.createOrUpdate(item);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(StringHelper.toString(item, R.string.unavailable));
            }
            // Schedules a sync job for the saved item, after the local write has succeeded.
            SyncJob.schedule(item);
        } catch (SQLException e) {
            // A SQLException passes through unchanged; any other exception is wrapped in a
            // RuntimeException that keeps its message and cause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        // Returns the item under "object", the same key it was received under, so the caller gets
        // the edited instance.
        BundleHelper.put(null, bundle, "object", getPackageSet());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}

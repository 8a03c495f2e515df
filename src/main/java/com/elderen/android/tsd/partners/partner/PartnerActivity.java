/*
 * Edits one partner kept in the activity's values and returns it to the caller. A single-tab
 * ViewPager2 hosts a PartnerDetailFragment that is kept in the values, so save and back handling
 * reach the same instance. The menu offers save, save and exit, and exit. The back flow asks about
 * unsaved changes when the partner is dirty. save validates the fragment, then the DAO, then
 * persists the partner and schedules a sync. exit puts the partner under "object" in the result
 * with RESULT_OK, so a save should come before it.
 */
package com.elderen.android.tsd.partners.partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;

import java.sql.SQLException;

/**
 * Form for editing one partner passed in under the "object" value. It saves through
 * PartnerDao and hands the partner back to the caller with RESULT_OK.
 */
public class PartnerActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * This is the partner being edited. onCreate finishes the activity when it is null, so
     * later code reads it without null checks.
     */
    private OrmPartner getPartner()  {
        return (OrmPartner) getValue("object");
    }

    /**
     * Falls back to 0, the only tab, when no "tabIndex" value was given.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    /**
     * Null until the pager first creates the page. handleBackPressed and save read it without a
     * check, so they rely on the page having been created.
     */
    private PartnerDetailFragment getPartnerDetailFragment() {
        return (PartnerDetailFragment) getValue("partnerDetailFragment");
    }

    private void setPartnerDetailFragment(PartnerDetailFragment value) {
        setValue("partnerDetailFragment", value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        if (getPartner() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is the partner's text, with the format_new text built from the
            // canonical name as the alternative.
            getSupportActionBar().setTitle(
                    StringHelper.toString(
                            getPartner(),
                            getString(R.string.format_new, getPartner().getCanonicalName())
                    )
            );
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 1;
            }

            @Override
            public Fragment createFragment(int position) {
                if (position == 0) {
                    // An existing fragment in the values is reused, so the pager never builds a
                    // second detail fragment for the same partner.
                    PartnerDetailFragment result = getPartnerDetailFragment();
                    if (result == null) {
                        result = new PartnerDetailFragment();
                        result.setRetainInstance(true);
                        setPartnerDetailFragment(result);
                    }
                    return result;
                }
                // getItemCount is 1, so the pager asks only for position 0.
                return null;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // The page limit equals the item count, so with one tab the single page stays created.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String title = null;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_partner);
                        break;
                }
                // Positions without a title in the switch show the unavailable text.
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.partner_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes through the back dispatcher rather than calling finish directly.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else if (id == R.id.action_make_writed) {
            // Focus is dropped first so that no field still holds input when the partner is
            // checked and saved.
            clearFocus();
            try {
                // The DAO's canEdit decides first; when editing is not allowed, only a snackbar
                // appears and nothing is saved.
                if (!((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).canEdit(getPartner())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                // save throws a RuntimeException with the validator's reason when validation
                // fails. The catch below turns that into an error dialog, and the form stays open.
                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()))
                        .setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        } else if (id == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                if (!((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).canEdit(getPartner())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                // exit runs only when save returned normally, so a partner that fails validation
                // or writing is not returned to the caller.
                save();
                exit();
            }
            catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()))
                        .setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        } else if (id == R.id.action_exit) {
            try {
                // Leaves without saving, yet still returns RESULT_OK with the partner in its
                // current in-memory state, unsaved edits included.
                exit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // The detail fragment gets the first chance at the back press; when it returns true, the
        // activity does nothing more.
        if (getPartnerDetailFragment().onBackPressed()) {
            return;
        }

        final OrmPartner partner = getPartner();
        // Only a dirty partner triggers the dialog. Save runs the same canEdit, save and exit
        // steps as the menu, "don't save" cancels, and the neutral button just closes the dialog.
        if (partner.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle)
                    .setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(partner)))
                    .setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(partner)))
                    .setPositiveButton(R.string.action_save, (dialog, which) -> {
                        try {
                            // This uses the partner captured when the dialog was built, not a
                            // fresh lookup.
                            if (!((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).canEdit(partner)) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            save();
                            exit();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.DialogStyle)
                                    .setTitle(R.string.error)
                                    .setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()))
                                    .setNeutralButton(R.string.action_ok, null);
                            builder1.show();
                        }
                    })
                    .setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                        setResult(RESULT_CANCELED);
                        finish();
                    })
                    .setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            // A clean partner leaves with RESULT_CANCELED, so the caller gets no partner back.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void save() throws SQLException {
        // The fragment's own validation runs first, before the DAO is asked, so its reason is the
        // one reported.
        OrmValueValidator.ValidationResult result = getPartnerDetailFragment().validate();
        if (!result.isSuccess()) {
            throw new RuntimeException(result.getReason());
        }

        try {
            OrmPartner partner = getPartner();

            PartnerDao dao = (PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class);
            // Failures here and in createOrUpdate land in the catch below. SQLException passes
            // through unchanged, while the RuntimeException thrown here is wrapped again with the
            // same localized message, so the dialog still shows the reason.
            result = dao.validate(partner);
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getReason());
            }
            dao.createOrUpdate(partner);

            if (getSupportActionBar() != null) {
                // The title is refreshed because the saved partner may now have text where the
                // new-item format was shown.
                getSupportActionBar().setTitle(StringHelper.toString(partner, R.string.unavailable));
            }

            // The sync is scheduled only after createOrUpdate succeeded.
            SyncJob.schedule(
                    partner
            );
        }
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle args = new Bundle();
        // The partner goes back to the caller under the same "object" key this activity reads it
        // from.
        BundleHelper.put(null, args, "object", getPartner());

        Intent intent = new Intent();
        intent.putExtras(args);

        setResult(RESULT_OK, intent);
        finish();
    }
}

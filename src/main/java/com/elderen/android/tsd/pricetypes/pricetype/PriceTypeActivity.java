/*
 * Hosts the editor for one price type. The price type is read from the activity's value store
 * under "object", and the activity finishes at once when it is absent. A single-page ViewPager2
 * shows a PriceTypeDetailFragment; that fragment is also kept in the value store, so that save()
 * and handleBackPressed() can reach it for validation and Back handling. The menu actions and the
 * save prompt on Back go through the same steps: a canEdit check on PriceTypeDao, then save(),
 * then optionally exit(). exit() returns the object to the caller with RESULT_OK.
 */
package com.elderen.android.tsd.pricetypes.pricetype;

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

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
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

public class PriceTypeActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * The edited price type, passed in under the "object" key; onCreate treats null as nothing to
     * edit.
     */
    private OrmPriceType getPriceType() { return getValue("object"); }
    private int getTabIndex() { return getValue("tabIndex", 0); }
    /**
     * The detail fragment is cached here when the pager first creates it, and save() and
     * handleBackPressed() read it back from here.
     */
    private PriceTypeDetailFragment getPriceTypeDetailFragment() { return getValue("priceTypeDetailFragment"); }
    private void setPriceTypeDetailFragment(PriceTypeDetailFragment value) { setValue("priceTypeDetailFragment", value); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // With no object there is nothing to show or save, so the activity ends before any view
        // setup that would dereference it.
        if (getPriceType() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The price type is passed to StringHelper.toString with a "new <canonical name>"
            // string as the second argument; save() later resets the title from the stored object.
            getSupportActionBar().setTitle(StringHelper.toString(getPriceType(), getString(R.string.format_new, getPriceType().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        // The cached fragment is reused if present, so the pager and the
                        // save/validate path work on the same instance.
                        PriceTypeDetailFragment fragment = getPriceTypeDetailFragment();
                        if (fragment == null) {
                            fragment = new PriceTypeDetailFragment();
                            // Retaining the instance keeps the fragment, and the field values it
                            // holds, across configuration changes.
                            fragment.setRetainInstance(true);
                            setPriceTypeDetailFragment(fragment);
                        }
                        return fragment;
                }
                return null;
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the page count (1), so every page stays created and its fragment stays
        // reachable while off screen.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // The mediator labels tabs by position; only position 0 has a title string.
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {
                    String title = null;
                    switch (position) {
                        case 0:
                            title = getResources().getString(R.string.catalog_price_type);
                            break;
                    }
                    // The title stays null for any position other than 0, and
                    // StringHelper.toString is given R.string.unavailable as the second argument.
                    tab.setText(StringHelper.toString(title, R.string.unavailable));
                }
            }).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.price_type_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // The Up button is routed through the back dispatcher, so it goes through the same
            // path as the system Back key.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        if (id == R.id.action_make_writed) {
            // Focus is cleared before saving, presumably so an edit still in a focused field is
            // applied to the object first.
            clearFocus();
            try {
                // Editing rights are checked before any validation; a refused edit shows a
                // snackbar and returns true without saving.
                if (!((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).canEdit(getPriceType())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            }
            catch(Exception ex) {
                ex.printStackTrace();

                final AlertDialog.Builder builder = new AlertDialog.Builder(PriceTypeActivity.this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }

        // Same steps as plain save, except that exit() follows a successful save and returns the
        // object to the caller.
        if (id == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                if (!((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).canEdit(getPriceType())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                exit();
            }
            catch(Exception ex) {
                ex.printStackTrace();

                final AlertDialog.Builder builder = new AlertDialog.Builder(PriceTypeActivity.this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        // Leaves without saving, but exit() still reports RESULT_OK with the current object.
        if (id == R.id.action_exit) {
            try {
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void handleBackPressed() {
        //Кое-кто из дочерних элементов обработал нажатие кнопки Back самостоятельно
        if (getPriceTypeDetailFragment().onBackPressed()) {
            return;
        }

        //Подготовка к обработке ситуации, когда не нашлось кому обработать нажатие
        final OrmPriceType _priceType = getPriceType();
        // Only unsaved changes trigger the prompt. Save runs the same canEdit, save() and exit()
        // steps, Don't Save finishes with RESULT_CANCELED, and Cancel just closes the dialog.
        if (_priceType.isDirty()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(PriceTypeActivity.this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(_priceType)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(_priceType)));
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    if (!((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).canEdit(getPriceType())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    save();
                    exit();
                } catch (Exception ex) {
                    ex.printStackTrace();

                    final AlertDialog.Builder __builder = new AlertDialog.Builder(PriceTypeActivity.this, R.style.DialogStyle);
                    __builder.setTitle(R.string.error);
                    __builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    __builder.setNeutralButton(R.string.action_ok, null);
                    __builder.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
            return;
        }

        // A clean object closes with RESULT_CANCELED, so the caller receives no object back.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void save() throws SQLException {
        //Вот он - самый первый вызов валидации со всех его самых дочерних представлений
        OrmValueValidator.ValidationResult result = getPriceTypeDetailFragment().validate();
        if (!result.isSuccess()) {
            throw new RuntimeException(result.getReason());
        }

        try {
            OrmPriceType _priceType = getPriceType();
            PriceTypeDao dao = (PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class);
            result = dao.validate(_priceType);
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getReason());
            }

            // createOrUpdate covers both new and existing price types, so the same save path
            // serves creation and editing.
            dao.createOrUpdate(_priceType);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(StringHelper.toString(_priceType, R.string.unavailable));
            }
            // The saved object is queued for synchronisation only after the database write has
            // succeeded.
            SyncJob.schedule(_priceType);
        }
        catch(SQLException ormex) {
            // SQLException is rethrown unchanged to match the declared signature; every other
            // exception is wrapped in an unchecked RuntimeException.
            throw ormex;

        }
        catch (Exception ex) {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getPriceType());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}

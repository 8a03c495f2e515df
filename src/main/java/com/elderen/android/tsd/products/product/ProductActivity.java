/*
 * Shows one product in a single-tab form, lets the user save it, and hands the product back to the
 * caller as the activity result. The product and the detail fragment live in the activity's keyed
 * value store (getValue/setValue): onCreate builds the pager from them, and the menu, back
 * handling, save() and exit() all read them back from there. Saving runs fragment validation, then
 * DAO validation, then writes to the database, then schedules a sync job. Every save path first
 * checks ProductDao.canEdit. Validation or write failures are shown in an error dialog rather than
 * closing the screen.
 */
package com.elderen.android.tsd.products.product;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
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

public class ProductActivity extends OrmActivity implements SyncServiceCallbackListener {


    /**
     * Reads the edited product from the value stored under "object"; onCreate finishes the
     * activity when this is null.
     */
    private OrmProduct getProduct() {
        return (OrmProduct) getValue("object");
    }

    /**
     * Tab to open first; defaults to 0, the only page the pager has.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    /**
     * Cached detail fragment; save() and handleBackPressed() dereference it, so they rely on
     * createFragment having stored it.
     */
    private ProductDetailFragment getProductDetailFragment() {
        return (ProductDetailFragment) getValue("productDetailFragment");
    }

    private void setProductDetailFragment(ProductDetailFragment productDetailFragment) {
        setValue("productDetailFragment", productDetailFragment);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without a product nothing can be edited, so the screen reports it and closes before
        // building any views.
        if (getProduct() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // The helper is given the product plus a "new" caption built from the product's
            // canonical name as its second argument.
            getSupportActionBar().setTitle(StringHelper.toString(getProduct(), getString(R.string.format_new, getProduct().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Получаем ViewPager и устанавливаем в него адаптер
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        // Reuses the stored fragment so createFragment keeps returning the same
                        // instance that save() validates.
                        ProductDetailFragment fragment = getProductDetailFragment();
                        if (fragment == null) {
                            fragment = new ProductDetailFragment();
                            fragment.setRetainInstance(true);
                            setProductDetailFragment(fragment);
                        }
                        return fragment;
                    }
                    default:
                        // Unreachable while getItemCount returns 1.
                        return null;
                }
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // With the limit equal to the item count (1), every page stays alive when off screen.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabs = findViewById(R.id.tab_layout);
        // Связывание tabs и ViewPager2 в TabLayoutMediator
        if (tabs != null) {
            new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
                String title;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_product);
                        break;
                    default:
                        title = null;
                        break;
                }
                // A null title is replaced by the "unavailable" string.
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        if (itemId == R.id.action_make_writed) {

            clearFocus();

            try {

                // Editing permission is checked before save(); a refused edit shows a snackbar and
                // leaves the product untouched.
                if (!((ProductDao)ProjectHelper.instance().getDao(OrmProduct.class)).canEdit(getProduct())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialog.setTitle(R.string.error);
                alertDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertDialog.setNeutralButton(R.string.action_ok, null);
                alertDialog.show();
            }

            return true;
        }

        if (itemId == R.id.action_make_writed_and_exit) {

            clearFocus();

            try {

                if (!((ProductDao)ProjectHelper.instance().getDao(OrmProduct.class)).canEdit(getProduct())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();

                // exit() runs only if save() returned without throwing.
                exit();

            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialog.setTitle(R.string.error);
                alertDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertDialog.setNeutralButton(R.string.action_ok, null);
                alertDialog.show();
            }

            return true;
        }

        if (itemId == R.id.action_exit) {
            try {
                // Closes without saving, but exit() still returns RESULT_OK with the product.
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

        // The fragment gets first chance to consume back, for example to close something of its
        // own.
        if (getProductDetailFragment().onBackPressed())
            return;

        final OrmProduct orm = getProduct();

        // Unchanged products close at once with RESULT_CANCELED; changed ones ask whether to save,
        // discard or stay.
        if (orm.isDirty()) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
            alertDialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(orm)));
            alertDialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(orm)));

            alertDialog.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {

                    if (!((ProductDao)ProjectHelper.instance().getDao(OrmProduct.class)).canEdit(getProduct())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    save();

                    exit();

                } catch (Exception e) {
                    e.printStackTrace();

                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    errorBuilder.setTitle(R.string.error);
                    errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    errorBuilder.setNeutralButton(R.string.action_ok, null);
                    errorBuilder.show();
                }
            });

            alertDialog.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });

            // A null listener only dismisses the dialog, so the user stays on the form with the
            // changes kept.
            alertDialog.setNeutralButton(R.string.action_cancel, null);

            alertDialog.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void save() throws SQLException {

        // === ВАЛИДАЦИЯ ========================================

        final OrmValueValidator.ValidationResult validationResult = getProductDetailFragment().validate();
        // Fragment-level validation runs before anything touches the database; the reason becomes
        // the exception message that the callers' dialogs show.
        if (!validationResult.isSuccess())
            throw new RuntimeException(validationResult.getReason());

        try {

            // Получаем редактируемый объект
            final OrmProduct orm = getProduct();

            // Получаем ORM объект для работы с БД
            final ProductDao ormDao = ((ProductDao)ProjectHelper.instance().getDao(OrmProduct.class));

            // Предварительная валидация
            OrmValueValidator.ValidationResult daoValidationResult = ormDao.validate(orm);
            // This exception is caught below and rewrapped with the same localized message.
            if (!daoValidationResult.isSuccess())
                throw new RuntimeException(daoValidationResult.getReason());

            // === ЗАПИСЬ =========================================

            ormDao.createOrUpdate(orm);

            if (getSupportActionBar() != null) {

                // The title changes from the "new" caption to the product's saved text.
                getSupportActionBar().setTitle(StringHelper.toString(orm, R.string.unavailable));

            }

            // === ПЛАНИРОВАНИЕ =====================================

            SyncJob.schedule(new OrmProduct[]{orm});

        } catch (SQLException e) {
            // SQLException passes through unchanged, matching the declared throws clause;
            // everything else is wrapped as RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {

        Bundle bundle = new Bundle();
        // The product goes back under the same "object" key it was read from.
        BundleHelper.put(null, bundle, "object", getProduct());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}

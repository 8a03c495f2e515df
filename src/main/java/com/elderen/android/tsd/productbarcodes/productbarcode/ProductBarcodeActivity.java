/*
 * Opens a single OrmProductBarcode for editing on one tab that holds a retained detail fragment.
 * The record, the tab index and the fragment are kept in the value store that OrmActivity
 * provides, under the keys in ValueDatum. Saving checks editability through the DAO, then
 * validates the fragment and the DAO, writes the record, refreshes the title and schedules a sync
 * job for it. Leaving returns either RESULT_OK with the record in the result bundle, or
 * RESULT_CANCELED when changes are dropped or there were none.
 */
package com.elderen.android.tsd.productbarcodes.productbarcode;

import android.app.Activity;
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

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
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

public class ProductBarcodeActivity extends OrmActivity implements SyncServiceCallbackListener {
    /**
     * The rest of the activity depends on this value being present; onCreate finishes at once when
     * it is null.
     */
    private OrmProductBarcode getProductBarcode() {
        return getValue(ValueDatum.OBJECT);
    }

    /**
     * Falls back to tab 0 when no index has been stored.
     */
    private int getTabIndex() {
        return getValue(ValueDatum.TAB_INDEX, 0);
    }

    /**
     * save and handleBackPressed both call methods on this fragment, so they rely on the pager
     * having already created it and stored it here.
     */
    private ProductBarcodeDetailFragment getProductBarcodeFragment() {
        return getValue(ValueDatum.PRODUCT_BARCODE_FRAGMENT);
    }

    private void setProductBarcodeFragment(ProductBarcodeDetailFragment fragment) {
        setValue(ValueDatum.PRODUCT_BARCODE_FRAGMENT, fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without a record there is nothing to edit, and the return skips the toolbar and pager
        // setup that would read it.
        if (getProductBarcode() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getProductBarcode(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);

        // The adapter exposes one page, position 0, which is the detail fragment.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0 -> {
                        ProductBarcodeDetailFragment fragment = getProductBarcodeFragment();
                        // The cached fragment is returned if one exists, so the pager and save
                        // work on the same instance.
                        if (fragment == null) {
                            fragment = new ProductBarcodeDetailFragment();
                            //Сохраняет экземпляр фрагмента при изменении конфигурации
                            fragment.setRetainInstance(true);
                            setProductBarcodeFragment(fragment);
                        }

                        return fragment;
                    }

                    // Not reached while getItemCount returns 1.
                    default -> {
                        return null;
                    }
                }
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // With a single page, only an index of 0 selects an existing item.
        viewPager.setCurrentItem(getTabIndex());
        //Отключаем уничтожение фрагментов при переключении между ними
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The tab layout is optional in the layout, and the tab strip is set up only when it is
        // present.
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab
                    .setText(StringHelper.toString(
                            switch (position) {
                                case 0 -> getResources().getString(R.string.register_product_barcode);
                                // Positions other than 0 give null, which is passed on with
                                // R.string.unavailable as the fallback argument.
                                default -> null;
                            }, R.string.unavailable))
            ).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_barcode_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The Up arrow goes through the back dispatcher, so it follows the same path as the system
        // back button.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        // Saves and stays on the screen. A record that canEdit rejects is not saved and only a
        // snackbar is shown. Any exception from the lookup or from save is shown in an error
        // dialog with its message.
        if (id == R.id.action_make_writed) {
            clearFocus();

            try {
                OrmProductBarcode productBarcode = getProductBarcode();
                ProductBarcodeDao productBarcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);

                if (!productBarcodeDao.canEdit(productBarcode)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, BaseTransientBottomBar.LENGTH_LONG).show();
                    return true;
                }

                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, BaseTransientBottomBar.LENGTH_LONG).show();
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

        // Same sequence as the plain save, but exit runs only when save finished without throwing,
        // so a failed write keeps the screen open.
        if (id == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                OrmProductBarcode productBarcode = getProductBarcode();
                ProductBarcodeDao productBarcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);

                if (!productBarcodeDao.canEdit(productBarcode)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, BaseTransientBottomBar.LENGTH_LONG).show();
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

        // Leaves without saving. exit still returns RESULT_OK with the record in its current
        // in-memory state.
        if (id == R.id.action_exit) {
            try {
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment is offered the back press first, and returning true consumes it. After that, a
     * dirty record opens a dialog to save, discard or cancel, while a clean record closes as
     * cancelled.
     */
    @Override
    public void handleBackPressed() {
        if (getProductBarcodeFragment().onBackPressed())
            return;

        final OrmProductBarcode productBarcode = getProductBarcode();
        if (productBarcode.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(productBarcode)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(productBarcode)));
            // Follows the same canEdit, save, exit sequence as the menu action. On failure the
            // dialog has closed but the activity stays open with the error shown.
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    ProductBarcodeDao productBarcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);

                    if (!productBarcodeDao.canEdit(productBarcode)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, BaseTransientBottomBar.LENGTH_LONG).show();
                        return;
                    }

                    save();
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();

                    AlertDialog.Builder _builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    _builder.setTitle(R.string.error);
                    _builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    _builder.setNeutralButton(R.string.action_ok, null);
                    _builder.show();
                }
            });
            // Drops the edits by finishing with RESULT_CANCELED and no result data.
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Validation runs in two stages: first the fragment's own check, then the DAO's check of the
     * record, and a failure throws a RuntimeException carrying the reason. An SQLException is
     * rethrown unchanged, and any other exception raised inside the try, including the DAO
     * validation failure, is wrapped in a new RuntimeException with the same message. Callers
     * catch both kinds through catch (Exception).
     */
    @Override
    public void save() throws SQLException {
        OrmValueValidator.ValidationResult validationResult = getProductBarcodeFragment().validate();

        if (!validationResult.isSuccess())
            throw new RuntimeException(validationResult.getReason());

        try {
            OrmProductBarcode productBarcode = getProductBarcode();
            ProductBarcodeDao productBarcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);

            validationResult = productBarcodeDao.validate(productBarcode);
            if (!validationResult.isSuccess())
                throw new RuntimeException(validationResult.getReason());

            // The title is refreshed after the write because the record's text may have changed.
            // The sync job is scheduled only after a successful write.
            productBarcodeDao.createOrUpdate(productBarcode);

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(StringHelper.toString(productBarcode, R.string.unavailable));

            SyncJob.schedule(new OrmProductBarcode[]{productBarcode});
        } catch (SQLException sqlException) {
            throw sqlException;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        // The record is stored under the same OBJECT key that getProductBarcode reads, so the
        // caller can read it back with that key.
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, ValueDatum.OBJECT, getProductBarcode());
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * These keys name entries in the activity's value store, and OBJECT is also the key of the
     * returned bundle.
     */
    private interface ValueDatum {
        String OBJECT = "object";
        String TAB_INDEX = "tabIndex";
        String PRODUCT_BARCODE_FRAGMENT = "productBarcodeFragment";
    }
}

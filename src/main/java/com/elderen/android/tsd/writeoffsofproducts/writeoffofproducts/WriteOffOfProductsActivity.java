/*
 * Runs the Android edit screen for one write-off-of-products document, shown as two ViewPager2
 * tabs: a detail fragment and a product-item list fragment. The document, both fragment instances
 * and the starting tab are kept in the OrmActivity value store under the keys "object",
 * "detailFragment", "productItemsFragment" and "tabIndex". The menu actions and the save choice in
 * the back-press dialog all go through makePosted. It checks both fragments and the DAO,
 * recomputes the amount, persists the document with the chosen PostMode and queues it for sync
 * unless the mode is WRITE. exit hands the document back to the caller with RESULT_OK, while the
 * discard paths set RESULT_CANCELED.
 */
package com.elderen.android.tsd.writeoffsofproducts.writeoffofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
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

public class WriteOffOfProductsActivity extends OrmActivity {
    /**
     * Returns null until createFragment has built and stored the detail page. handleBackPressed
     * and makePosted call into it without a null check, so they rely on the page already existing.
     */
    private WriteOffOfProductsDetailFragment getDetailFragment() {
        return getValue("detailFragment");
    }

    private void setDetailFragment(WriteOffOfProductsDetailFragment detailFragment) {
        setValue("detailFragment", detailFragment);
    }

    /**
     * Like the detail getter, this is null until createFragment stores the list page, and
     * handleBackPressed and makePosted call it without a null check.
     */
    private WriteOffOfProductsProductItemListFragment getProductItemsFragment() {
        return getValue("productItemsFragment");
    }

    private void setProductItemsFragment(WriteOffOfProductsProductItemListFragment productItemsFragment) {
        setValue("productItemsFragment", productItemsFragment);
    }

    /**
     * Falls back to 0, the detail tab, when no index has been stored.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int tabIndex) {
        setValue("tabIndex", tabIndex);
    }

    /**
     * The document being edited. onCreate closes the screen when it is null, so every later method
     * can assume it is present.
     */
    private OrmWriteOffOfProducts getWriteOffOfProducts() {
        return getValue("object");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Returning right after finish keeps the toolbar, pager and tabs from being built for a
        // missing document.
        if (getWriteOffOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar shows the document's string form, with R.string.unavailable passed as
            // the fallback.
            getSupportActionBar().setTitle(StringHelper.toString(getWriteOffOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);

        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        // The stored instance is reused so that the fragment shown in the pager is
                        // the same object that makePosted validates and handleBackPressed
                        // consults. A new fragment is created and stored only on the first
                        // request.
                        WriteOffOfProductsDetailFragment detailFragment = getDetailFragment();

                        if (detailFragment == null) {
                            detailFragment = new WriteOffOfProductsDetailFragment();
                            // With retain-instance set, the fragment object survives configuration
                            // changes, matching the copy kept in the value store.
                            detailFragment.setRetainInstance(true);
                            setDetailFragment(detailFragment);
                        }

                        return detailFragment;
                    case 1:
                        WriteOffOfProductsProductItemListFragment productItemsFragment = getProductItemsFragment();

                        if (productItemsFragment == null) {
                            // Built and stored once, like the detail page, so validation and back
                            // handling reach the visible list.
                            productItemsFragment = new WriteOffOfProductsProductItemListFragment();
                            productItemsFragment.setRetainInstance(true);
                            setProductItemsFragment(productItemsFragment);
                        }

                        return productItemsFragment;
                }

                return null;
            }
        });

        // Opens on the remembered tab. Index 0 is the details and 1 is the product items.
        viewPager.setCurrentItem(getTabIndex());
        // The offscreen limit is set to the item count, which is 2. This keeps both pages created
        // and alive together, so both fragment getters return usable instances even if the user
        // never opens the second tab.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        if (tabLayout != null) {
            // Labels tab 0 with the document title and tab 1 with the plural product-item title.
            // Any other position yields null, and R.string.unavailable is passed alongside it.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                tab.setText(StringHelper.toString(

                        switch (position) {
                            case 0:
                                yield getResources().getString(R.string.document_write_off_of_products);
                            case 1:
                                yield getResources().getString(R.string.document_write_off_of_products_product_item_plural);
                            default:
                                yield null;
                        }, R.string.unavailable
                ));
            }).attach();
        }
    }

    @Override
    public void handleBackPressed() {
        // Each fragment first gets a chance to consume the back press, for example to close
        // something of its own. Because of the short-circuit, the list fragment is not asked if
        // the detail fragment already handled it.
        if ((getDetailFragment().onBackPressed()) || (getProductItemsFragment().onBackPressed())) {
            return;
        }

        OrmWriteOffOfProducts writeOffOfProducts = getWriteOffOfProducts();

        // Unsaved edits open a three-way dialog. Save writes the document and exits. Don't save
        // cancels and closes. Cancel has no listener, so the dialog just closes and editing
        // continues.
        if (writeOffOfProducts.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(writeOffOfProducts)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(writeOffOfProducts)));
            // Save uses WRITE mode, so the document is stored but not queued for sync. If anything
            // fails, exit is skipped and the screen stays open with a snackbar: a generic save
            // error for SQLException, or the exception's message otherwise.
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    makePosted(DocumentDao.PostMode.WRITE);
                    exit();
                } catch (SQLException exception) {
                    exception.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, exception.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
                }
            });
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.write_off_of_products_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up arrow goes through the back dispatcher, so it follows the same back
        // handling as the system back button.
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        // The menu items map to modes as follows: posted uses POST, unposted uses UNPOST and
        // writed uses WRITE. The "and exit" variants call exit only when makePosted returns
        // without throwing. Every branch shows a database-save message for SQLException and a
        // mode-specific message with the exception text for anything else.
        if (itemId == R.id.action_make_posted) {
            try {
                makePosted(DocumentDao.PostMode.POST);
            } catch (SQLException exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_posting, exception.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }

            return true;
        }

        if (itemId == R.id.action_make_posted_and_exit) {
            try {
                makePosted(DocumentDao.PostMode.POST);
                exit();
            } catch (SQLException exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_posting, exception.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }

            return true;
        }

        if (itemId == R.id.action_make_unposted) {
            try {
                makePosted(DocumentDao.PostMode.UNPOST);
            } catch (SQLException exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_unposting, exception.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }

            return true;
        }

        if (itemId == R.id.action_make_writed) {
            try {
                makePosted(DocumentDao.PostMode.WRITE);
            } catch (SQLException exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, exception.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }

            return true;
        }

        if (itemId == R.id.action_make_writed_and_exit) {
            try {
                makePosted(DocumentDao.PostMode.WRITE);
                exit();
            } catch (SQLException exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
            } catch (Exception exception) {
                exception.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, exception.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }

            return true;
        }

        // Leaves without saving, but exit still returns RESULT_OK with the current in-memory
        // document.
        if (itemId == R.id.action_exit) {
            try {
                exit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void exit() {
        // The document goes back under the same "object" key that getWriteOffOfProducts reads, so
        // the caller receives it with RESULT_OK.
        Bundle bundle = new Bundle();

        BundleHelper.put(null, bundle, "object", getWriteOffOfProducts());

        Intent intent = new Intent();

        intent.putExtras(bundle);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The three checks run in order: the detail fragment, then the product-item fragment, then the
     * DAO. The first failure throws a plain Exception carrying its reason, and nothing is
     * persisted. Callers catch this in their generic branch and show the reason in a snackbar.
     */
    public void makePosted(DocumentDao.PostMode mode) throws Exception {
        OrmValueValidator.ValidationResult detailFragmentValidationResult = getDetailFragment().validate();

        if (!detailFragmentValidationResult.isSuccess()) {
            throw new Exception(detailFragmentValidationResult.getReason());
        }

        OrmValueValidator.ValidationResult productItemsFragmentValidationResult = getProductItemsFragment().validate();

        if (!productItemsFragmentValidationResult.isSuccess()) {
            throw new Exception(productItemsFragmentValidationResult.getReason());
        }

        WriteOffOfProductsDao dao = (WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class);
        OrmWriteOffOfProducts writeOffOfProducts = getWriteOffOfProducts();
        OrmValueValidator.ValidationResult daoValidationResult = dao.validate(writeOffOfProducts);

        if (!daoValidationResult.isSuccess()) {
            throw new Exception(daoValidationResult.getReason());
        }

        try {
            // The amount is recalculated from the current product item list before saving. This
            // way the stored total matches the items even if the list was edited after the last
            // calculation.
            writeOffOfProducts.setAmount(OrmWriteOffOfProducts.OrmProductItem.fetchAmount(writeOffOfProducts.getProductItemList()));

            dao.makePosted(writeOffOfProducts, mode);

            // Only posted or unposted documents are queued for synchronization
            if (!mode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(writeOffOfProducts);
            }
        } catch (SQLException sqlException) {
            // SQLException is rethrown unchanged so callers can show their database-save message.
            // Any other failure is wrapped in a RuntimeException, which callers still catch in
            // their generic branch.
            throw sqlException;
        } catch (Exception exception) {
            throw new RuntimeException(exception.getLocalizedMessage(), exception);
        }
    }
}

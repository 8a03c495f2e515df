/*
 * Hosts the aggregated product item grid in a screen with a close icon and a complete button. The
 * title and the row collection are read from this activity's stored values. The fragment is
 * created only on the first creation and is retained, so rotation keeps its state. The complete
 * button and an unconsumed back press both call exit, which returns RESULT_OK. The close icon
 * returns RESULT_CANCELED.
 */
package com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.models.SettingPricesOfProductsAggregatedProductItem;

/**
 * Price grid of one row's composition (the price types of a product, or the features of a price
 * type), titled by the row. Done and back return the edited rows under "object"; close cancels.
 */
public class SettingPricesOfProductsAggregatedProductItemListActivity extends OrmActivity {

    /**
     * The fragment is kept in the activity's value store under "contentFragment" so that
     * handleBackPressed can reach it.
     */
    private SettingPricesOfProductsAggregatedProductItemListFragment getContentFragment() { return getValue("contentFragment"); }
    private void setContentFragment(SettingPricesOfProductsAggregatedProductItemListFragment value) { setValue("contentFragment", value); }

    private OrmCollection<SettingPricesOfProductsAggregatedProductItem> getSettingPricesOfProductsAggregatedProductItemList() {
        return getValue("settingPricesOfProductsAggregatedProductItemList");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_item_selection);
        // The soft keyboard stays hidden when the window gains focus, so the grid is not covered
        // on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar_1);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title comes from the "title" value given to this activity; the null check covers
            // a theme that provides no support action bar.
            getSupportActionBar().setTitle(this.<String>getValue("title"));
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> {
            // Close cancels with no result intent.
            setResult(RESULT_CANCELED);
            finish();
        });

        FloatingActionButton btnComplete = findViewById(R.id.bn_complete);
        applyBottomSystemBarInsetsToMargins(btnComplete);
        btnComplete.setOnClickListener(v -> exit());

        // On recreation the retained fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            SettingPricesOfProductsAggregatedProductItemListFragment contentFragment = new SettingPricesOfProductsAggregatedProductItemListFragment();
            // A retained fragment survives configuration changes, which is why a new one is
            // created only when savedInstanceState is null; otherwise two instances would stack in
            // the container.
            contentFragment.setRetainInstance(true);
            setContentFragment(contentFragment);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, contentFragment)
                    .commit();
        }
    }

    @Override
    public void handleBackPressed() {
        // When the fragment handles back (returns true), the activity stays open; otherwise back
        // ends like the complete button.
        if (getContentFragment() != null && getContentFragment().onBackPressed()) {
            return;
        }
        exit();
    }

    /** The rows are edited in place; the caller gets them back under "object". */
    @Override
    public void exit() {
        // Back and complete both report RESULT_OK, even if no row was changed.
        Bundle outData = new Bundle();
        BundleHelper.put(null, outData, "object", getSettingPricesOfProductsAggregatedProductItemList());

        Intent intent = new Intent();
        intent.putExtras(outData);

        setResult(RESULT_OK, intent);
        finish();
    }
}

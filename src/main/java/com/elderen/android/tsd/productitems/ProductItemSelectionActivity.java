/*
 * Hosts the product item selection fragment in a screen with a close button and a save button, and
 * returns the item list to the caller. Screen state is kept in the key-value store that getValue
 * and setValue read and write, with the fragment and the item list stored under fixed keys. Save
 * packs the stored item list into the result under "object" with RESULT_OK. Close, and a double
 * Back press, end with RESULT_CANCELED. Back presses go to the fragment first.
 */
package com.elderen.android.tsd.productitems;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;

public class ProductItemSelectionActivity extends OrmActivity {

	/**
	 * Time in milliseconds of the last Back press that reached the exit check. It starts at 0, so
	 * the first press can only show the hint.
	 */
	private long back_pressed;

	// properties
	private ProductItemSelectionFragment getContentFragment() { return (ProductItemSelectionFragment) getValue("ProductItemSelectionFragment"); }
	private void setContentFragment(ProductItemSelectionFragment value) { setValue("ProductItemSelectionFragment", value); }
	
	private OrmCollection<ProductItem> getProductItemList() { return (OrmCollection<ProductItem>) getValue("productItemList"); }
	private void setProductItemList(OrmCollection<ProductItem> value) { setValue("productItemList", value); }

	private OrmPriceType getPriceType() { return (OrmPriceType) getValue("priceType"); }

	private OrmWarehouse getWarehouse() { return (OrmWarehouse) getValue("warehouse"); }

	/**
	 * These flag getters return false when the key has no value.
	 */
	private boolean isProductInStockEnabled() { return (boolean) getValue("isProductInStockEnabled", false); }
	
	private boolean isAllowEditProductItemPrice() { return (boolean) getValue("isAllowEditProductItemPrice", false); }

	private boolean isAllowEditProductItemManualDiscount() { return (boolean) getValue("isAllowEditProductItemManualDiscount", false); }

	private boolean isAllowEditWarehouse() { return (boolean) getValue("isAllowEditWarehouse", false); }

	private boolean isAmountIncludeVat() { return (boolean) getValue("isAmountIncludeVat", false); }

	private boolean isUseCustomerDisplay() { return (boolean) getValue("isUseCustomerDisplay", false); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_item_selection);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Toolbar toolBar = findViewById(R.id.toolbar_1);
		setSupportActionBar(toolBar);
		toolBar.setNavigationIcon(R.drawable.ic_action_close);
		// The close icon discards the selection and returns no data.
		toolBar.setNavigationOnClickListener(v -> {

			setResult(RESULT_CANCELED);
			finish();

		});

		FloatingActionButton btnSave = findViewById(R.id.bn_complete);
		applyBottomSystemBarInsetsToMargins(btnSave);

		btnSave.setOnClickListener(v -> {

			Bundle outData = new Bundle();
			// The caller reads the edited list back from the "object" key.
			BundleHelper.put(null, outData, "object", getProductItemList());

			Intent intent = new Intent();
			intent.putExtras(outData);

			setResult(RESULT_OK, intent);
			finish();

		});


		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only on first creation. Retaining it keeps the same instance across configuration
		// changes.
		if (savedInstanceState == null) {

			ProductItemSelectionFragment contentFragment = new ProductItemSelectionFragment();
			setContentFragment(contentFragment);
			contentFragment.setRetainInstance(true);

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_container, contentFragment)
					.commit();

		}
		
	}

	//region Overridden methods

	@Override
	public void handleBackPressed() {
		// The fragment handles Back first, for example to close its own state. A true result stops
		// the exit logic.
		if (getContentFragment().onBackPressed()) {
			return;
		}
		// Exits only if the previous press was less than 2000 ms ago. For example, a press at
		// 10000 then one at 11500 gives 12000 > 11500, so the screen finishes. The hint appears
		// otherwise.
		if (back_pressed + 2 * 1000 /*2 second*/ > System.currentTimeMillis()) {
			super.handleBackPressed();
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_again_to_exit, Snackbar.LENGTH_SHORT).show();
		}

		// The time is updated on every press that gets this far, so a third quick press still
		// counts against the second.
		back_pressed = System.currentTimeMillis();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Sends the toolbar home button through the back-press dispatcher so it is treated
				// like a system Back press.
				getOnBackPressedDispatcher().onBackPressed();
				return true;
		}

        return super.onOptionsItemSelected(item);
    }

	//endregion

}

/*
 * Edits one OrmWarehouse held under "object" and shows it on a one-page ViewPager2 whose
 * WarehouseDetailFragment is stored in the activity's values for reuse. Both save menu actions and
 * the save button of the back dialog run the same order: DAO canEdit check, then save, which
 * validates through the fragment and then the DAO, writes with createOrUpdate and schedules a sync
 * job. The save-and-exit paths then call exit. exit returns the warehouse as the RESULT_OK extra
 * under the same "object" key. Back first asks the fragment, then offers save, discard or cancel
 * when the warehouse is dirty.
 */
package com.elderen.android.tsd.warehouses.warehouse;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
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

public class WarehouseActivity extends OrmActivity implements SyncServiceCallbackListener {

	private OrmWarehouse getWarehouse() {
		return getValue("object");
	}

	/**
	 * Defaults to 0, the only page the adapter has.
	 */
	private int getTabIndex() {
		return getValue("tabIndex", 0);
	}

	/**
	 * Kept in the activity's value store instead of a plain field so createFragment can hand back
	 * the same fragment. It is null until the first page is created.
	 */
	private WarehouseDetailFragment getWarehouseDetailFragment() {
		return getValue("warehouseDetailFragment");
	}

	private void setWarehouseDetailFragment(WarehouseDetailFragment _value) {
		setValue("warehouseDetailFragment", _value);
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_form);
		
		// Without a warehouse there is nothing to edit, so the activity closes and returns before
		// any view setup runs.
		if(getWarehouse() == null) {
			Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			// The second argument is a fallback title built from format_new and the warehouse's
			// canonical name.
			getSupportActionBar().setTitle(StringHelper.toString(getWarehouse(), getString(R.string.format_new, getWarehouse().getCanonicalName())));
		
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		ViewPager2 viewPager = findViewById(R.id.view_pager);

		viewPager.setAdapter(new FragmentStateAdapter(this) {
			@Override
			public Fragment createFragment(int position) { Fragment fragment = null;
				switch (position) {
					case 0:
						// Reuses the stored fragment when present. Otherwise it creates, retains
						// and stores a new one, so save and back handling always reach the
						// fragment on screen.
						WarehouseDetailFragment warehouseDetail = getWarehouseDetailFragment();
						if(warehouseDetail == null) {
							WarehouseDetailFragment detailFragment = new WarehouseDetailFragment();
							detailFragment.setRetainInstance(true);
							setWarehouseDetailFragment(detailFragment);

							fragment = detailFragment;
						}
						else {
							fragment = warehouseDetail;
						}

						break;
				}

				return fragment;
			}

			@Override
			public int getItemCount() { 
				return 1;
			}
		});
		
		viewPager.setCurrentItem(getTabIndex());
		// The limit equals the item count of 1, which keeps the single page alive.
		viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());


		TabLayout tabLayout = findViewById(R.id.tab_layout);
		if(tabLayout != null) {
			(new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
				CharSequence title = null;
				switch (position) {
					case 0:
						title = getResources().getString(R.string.catalog_warehouse);
						break;
				}
				// Any position without its own case gets the unavailable string.
				title = StringHelper.toString(title, R.string.unavailable);
				tab.setText(title);
			})).attach();
		}
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {		
		 getMenuInflater().inflate(R.menu.warehouse_detail, menu);
		 
		 return super.onCreateOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
			return true;
		}		
		else if(id == R.id.action_make_writed) {
			clearFocus();
			try {
				WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
				// When editing is not allowed, a snackbar explains and nothing is written.
				if(!warehouseDao.canEdit(getWarehouse())) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
					return true;
				}
				save();
				Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
			}
			catch (Exception exc) {
				exc.printStackTrace();
            	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            	builder.setTitle(R.string.error);            	
            	builder.setMessage(getString(R.string.format_error_while_writing, exc.getLocalizedMessage()));
            	builder.setNeutralButton(R.string.action_ok, null);
            	builder.show();
			}
			return true;
		}
		else if(id == R.id.action_make_writed_and_exit) {
			clearFocus();
			try {
				WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
				if(!warehouseDao.canEdit(getWarehouse())) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
					return true;
				}
				save();
				// Reached only when save did not throw, so a failed write never closes the screen.
				exit();
			}
			catch (Exception exc) {
				exc.printStackTrace();
            	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            	builder.setTitle(R.string.error);            	
            	builder.setMessage(getString(R.string.format_error_while_writing, exc.getLocalizedMessage()));
            	builder.setNeutralButton(R.string.action_ok, null);
            	builder.show();
			}
			return true;
		}
		else if(id == R.id.action_exit) {
			try {
				// Failures on plain exit are only printed, and the menu item still counts as
				// handled.
				exit();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);		
	}

	@Override
	public void handleBackPressed() {
		// The detail fragment gets the first chance to consume back; true stops here.
		if(getWarehouseDetailFragment().onBackPressed()) { return; }
		
		final OrmWarehouse warehouse = getWarehouse();
		if(warehouse.isDirty()) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
			builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(warehouse)));            	
			builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(warehouse)));
			// Repeats the menu's check, save and exit sequence, with the same error dialog on
			// failure.
			builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
				try {
					WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
					if(!warehouseDao.canEdit(getWarehouse())) {
						Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
						return;
					}
					save();
					exit();
				}
				catch (Exception exc) {
					exc.printStackTrace();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.DialogStyle);
					builder1.setTitle(R.string.error);
					builder1.setMessage(getString(R.string.format_error_while_writing, exc.getLocalizedMessage()));
					builder1.setNeutralButton(R.string.action_ok, null);
					builder1.show();
				}
			});
			// Discards the edits: it finishes with RESULT_CANCELED and writes nothing.
			builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
			// A null listener just dismisses the dialog and leaves the activity open.
			builder.setNeutralButton(R.string.action_cancel, null);
			
			builder.show();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}		
	}

	@Override
	public void save() throws SQLException {
		// Fragment validation runs before any DAO work. Its reason is thrown as a
		// RuntimeException, which each caller's catch shows to the user.
		OrmValueValidator.ValidationResult result = getWarehouseDetailFragment().validate();
		if(!result.isSuccess()) {				
            throw new RuntimeException(result.getReason());
        }
		
		try {
			final OrmWarehouse warehouse = getWarehouse();
			final WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);

			result = warehouseDao.validate(warehouse);
			if(!result.isSuccess()) { throw new RuntimeException(result.getReason()); }

			warehouseDao.createOrUpdate(warehouse);

			if(getSupportActionBar() != null) {
				// The title is refreshed because a new warehouse's title was the format_new
				// fallback until it was saved.
				getSupportActionBar().setTitle(StringHelper.toString(warehouse, R.string.unavailable));
			}
			
			// Sync is scheduled only after createOrUpdate returned without throwing.
			SyncJob.schedule(new OrmWarehouse[]{warehouse});
		}
		catch (SQLException exc) {
			throw exc;
		}
		catch (Exception exc) {
			throw new RuntimeException(exc.getLocalizedMessage(), exc);
		}
	}
	
	@Override
	public void exit() throws SQLException {
		Bundle bundle = new Bundle();
		// Uses the same "object" key the activity reads its warehouse from.
		BundleHelper.put(null, bundle, "object", getWarehouse());
		
		final Intent data = new Intent();
        data.putExtras(bundle);
        
		setResult(RESULT_OK, data);
		finish();
	}
}

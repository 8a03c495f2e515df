/*
 * Hosts SlotItemSelectionFragment in a screen that returns a result to its caller. The close icon
 * finishes with RESULT_CANCELED, and the complete button finishes with RESULT_OK, carrying
 * slotItemList under the key object. Back presses go to the fragment first; if the fragment does
 * not handle one, a second press within two seconds is needed to leave with a cancelled result.
 * The list, the flags and the fragment are kept in the activity's value store under string keys.
 */
package com.elderen.android.tsd.slotitems;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;

public class SlotItemSelectionActivity extends OrmActivity {
    
    /**
     * Time in milliseconds of the last unhandled back press; starting at 0 makes the first press
     * always show the exit hint.
     */
    private long back_pressed;
    
    private SlotItemSelectionFragment getContentFragment() {
        return (SlotItemSelectionFragment) getValue("SlotItemSelectionFragment");
    }
    
    private void setContentFragment(SlotItemSelectionFragment value) {
        setValue("SlotItemSelectionFragment", value);
    }
    
    private OrmCollection<SlotItem> getSlotItemList() {
        return (OrmCollection<SlotItem>) getValue("slotItemList");
    }
    
    private void setSlotItemList(OrmCollection<SlotItem> value) {
        setValue("slotItemList", value);
    }
    
    private OrmWarehouse getWarehouse() {
        return (OrmWarehouse) getValue("warehouse");
    }
    
    private boolean isAllowEditWarehouse() {
        return getValue("isAllowEditWarehouse", false);
    }
    
    private boolean isQuantityEnabled() {
        return getValue("isQuantityEnabled", false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_slot_item);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Toolbar toolbar = findViewById(R.id.toolbar_1);
        
        setSupportActionBar(toolbar);
        
        //<editor-fold desc="Toolbar">
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        
        toolbar.setNavigationOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            
            finish();
        });
        
        //<editor-fold desc="Complete button">
        FloatingActionButton fab = findViewById(R.id.bn_complete);
        
        applyBottomSystemBarInsetsToMargins(fab);
        
        fab.setOnClickListener(view -> {
            
            Bundle arguments = new Bundle();
            
            // The caller receives the whole slotItemList under the key object, read at the moment
            // the button is pressed.
            BundleHelper.put(null, arguments, "object", getSlotItemList());
            
            Intent intent = new Intent();
            intent.putExtras(arguments);
            
            setResult(RESULT_OK, intent);
            
            finish();
        });
        //</editor-fold>
        
        //<editor-fold desc="Adding SlotItemSelectionFragment">
        if (savedInstanceState == null) {
            SlotItemSelectionFragment slotItemSelectionFragment = new SlotItemSelectionFragment();
            
            setContentFragment(slotItemSelectionFragment);
            
            slotItemSelectionFragment.setRetainInstance(true);
            
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, slotItemSelectionFragment)
                    .commit();
        }
        //</editor-fold>
    }

    @Override
    public void handleBackPressed() {
    
        if (!getContentFragment().onBackPressed()) {
            // For example, with the last press at 10000 ms, a press at 11500 exits because 12000
            // is greater, while a press at 12500 only shows the hint again.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.handleBackPressed();
            
                setResult(RESULT_CANCELED);
            
                finish();
            
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_again_to_exit, Snackbar.LENGTH_SHORT).show();
            }
        
            // The timestamp is updated on every unhandled press, so each hint starts a fresh
            // two-second window.
            back_pressed = System.currentTimeMillis();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            
            case android.R.id.home:
                
                // The toolbar home action is dispatched as a back press instead of finishing
                // directly.
                this.getOnBackPressedDispatcher().onBackPressed();

                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
}

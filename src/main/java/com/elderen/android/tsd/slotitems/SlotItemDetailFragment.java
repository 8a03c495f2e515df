/*
 * Edits one slot item inside a dialog, choosing the item by its position in a list shared by the
 * host. The slot field opens a slot picker, or the slot's own screen on long press, and the
 * quantity field is shown only when the host enables it. The position comes from the arguments set
 * by newInstance, while the list and flags are read by key from the parent's values, so the host
 * must store slotItemList before the view is created. A picked slot comes back through
 * onFragmentResult under the request code the click handler sends, and setting a slot refreshes
 * the quantity field.
 */
package com.elderen.android.tsd.slotitems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.warehouseslots.warehouseslot.WarehouseSlotActivity;
import com.elderen.android.tsd.warehouseslots.warehouseslotlist.WarehouseSlotListFragment;

import io.reactivex.Completable;

public class SlotItemDetailFragment extends OrmDialogFragment {
    
    /**
     * Request code sent with the slot picker and matched in onFragmentResult to recognise its
     * result.
     */
    private static final int FRAGMENT_REQUEST_PICK_SLOT = 1;
    
    /**
     * Item being edited, taken from the shared list in onViewCreated; it stays null when the
     * position is out of range.
     */
    private SlotItem slotItem;
    
    /**
     * Builds the dialog for the item at the given index of the host's list; the index is kept in
     * the fragment arguments so it survives recreation.
     */
    public static SlotItemDetailFragment newInstance(int position) {
        
        Bundle arguments = new Bundle();
        
        BundleHelper.put(null, arguments, "position", position);
        
        SlotItemDetailFragment fragment = new SlotItemDetailFragment();
        
        fragment.setArguments(arguments);
        
        return fragment;
    }
    
    @SuppressWarnings("unchecked")
    private OrmCollection<SlotItem> getSlotItemList() {
        return (OrmCollection<SlotItem>) getParentValue("slotItemList");
    }
    
    private void setSlotItemList(OrmCollection<SlotItem> value) {
        setParentValue("slotItemList", value);
    }
    
    private OrmWarehouse getWarehouse() {
        return (OrmWarehouse) getParentValue("warehouse");
    }
    
    private boolean isAllowEditWarehouse() {
        return getParentValue("isAllowEditWarehouse", false);
    }
    
    private boolean isQuantityEnabled() {
        return getParentValue("isQuantityEnabled", false);
    }
    
    /**
     * Returns -1 when no position was stored, which onViewCreated treats as invalid.
     */
    private int getPosition() {
        return getValue("position", -1);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.fragment_slot_item, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        OrmEditTextView etSlot = view.findViewById(R.id.et_slot);
        TextView tvQuantity = view.findViewById(R.id.tv_quantity);
        OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);
        final OrmActivity activity = getOrmActivity();
        
        // Keeps the keyboard hidden when the dialog opens; the zero-quantity case below shows it
        // explicitly.
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        
        // Opens the editor only when the position falls inside the list; for example, position 3
        // with a list of size 3 fails the size check and the dialog is dismissed instead.
        if (getPosition() >= 0 &&
                getSlotItemList() != null &&
                getSlotItemList().size() > getPosition()) {
            
            slotItem = getSlotItemList().get(getPosition());
            
            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            
            //<editor-fold desc="Toolbar">
            toolbar.setTitle(StringHelper.toString(slotItem.getSlot(), R.string.unavailable));
            
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            
            toolbar.setNavigationOnClickListener(view1 -> getDialog().dismiss());
            
            // Tapping anywhere on the toolbar also closes the dialog, just like the back arrow.
            toolbar.setOnClickListener(view1 -> getDialog().dismiss());
            //</editor-fold>
            
            //<editor-fold desc="Slot">
            etSlot.register(
                    new OrmModelObservable<>(slotItem, "slot"),
                    (OrmValueObserver<OrmWarehouseSlot>) (oldValue, newValue) -> {
                        
                        // A cleared slot skips the refresh; any new non-null slot refreshes the
                        // quantity field.
                        if (newValue != null) {
                            
                            Completable.concatArray(
                                    etQuantity.refresh()
                            ).subscribe(new DisposableReloadObserver());
                        }
                    },
                    null
            );
            
            // Opens the slot list in selection mode without pagination; the picked slot returns to
            // onFragmentResult under FRAGMENT_REQUEST_PICK_SLOT.
            etSlot.setOnClickListener(v -> {
                
                Bundle arguments = new Bundle();
                
                BundleHelper.put(getActivity(), arguments, "title", getString(R.string.msg_select_slot));
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "selection", true);
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", WarehouseSlotListFragment.class.getName());
                
                Intent intent = new Intent(getContext(), ContainerActivity.class);
                
                intent.putExtras(arguments);
                
                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_SLOT);
            });
            
            // Long press opens the current slot's own screen when a slot is set; returning true
            // consumes the event, so the click listener does not also open the picker.
            etSlot.setOnLongClickListener(view1 -> {
    
                if (activity != null) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
    
                if (slotItem.getSlot() != null) {
        
                    Bundle arguments = new Bundle();
        
                    BundleHelper.put(getActivity(), arguments, "object", slotItem.getSlot());
        
                    Intent intent = new Intent(getContext(), WarehouseSlotActivity.class);
        
                    intent.putExtras(arguments);
                    
                    startActivity(intent);
                }
    
                return true;
            });
            //</editor-fold>
            
            //<editor-fold desc="Product count">
            final boolean isQuantityZero = slotItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0;
            // getQuantity is dereferenced directly, so the item must carry a non-null quantity. A
            // zero quantity is replaced by 1 before binding, so the field opens showing 1, and the
            // flag later moves focus there.
            if (isQuantityZero) {
                slotItem.setQuantity(OrmDecimal.valueOf(1));
            }
            
            etQuantity.register(
                    new OrmModelObservable<>(slotItem, "quantity"), null, new OrmDecimalFormatter()
            );
            //</editor-fold>
            
            
            if (isQuantityEnabled()) {
                tvQuantity.setVisibility(View.VISIBLE);
                etQuantity.setVisibility(View.VISIBLE);
            } else {
                // The label and the field are hidden together, and GONE also removes their space
                // from the layout.
                tvQuantity.setVisibility(View.GONE);
                etQuantity.setVisibility(View.GONE);
            }
            
            etSlot.setEnabled(true);
            etQuantity.setEnabled(true);
            
            if (isQuantityZero) {
                
                // Posting runs the focus request and the implicit keyboard request after the
                // current UI work; this path only runs when the quantity was zero on entry.
                etQuantity.post(() -> {
                    
                    etQuantity.requestFocus();
                    
                    InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    imm.showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                });
                
            } else {
                
                // Otherwise the root view takes focus, so neither field holds it when the dialog
                // opens.
                view.requestFocus();
            }
            
        } else {
            
            // An invalid position or a missing list closes the dialog without editing anything.
            this.getDialog().dismiss();
        }
    }
    
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> object) {
    
        // Only the slot picker's result is handled, and only RESULT_OK changes the slot; a
        // cancelled pick leaves the current slot as it was.
        if (requestCode == FRAGMENT_REQUEST_PICK_SLOT) {
        
            switch (resultCode) {
            
                case Activity.RESULT_OK:
                
                    // The picked slot is read from the result map under the key object and written
                    // into the same item the slot field is registered on.
                    slotItem.setSlot((OrmWarehouseSlot) object.unsafeGet("object"));
                
                    break;
            }
        }
    }
}

/*
 * Shows one warehouse slot record as a form and binds each control to a named column of that slot
 * through OrmModelObservable. The slot comes from the fragment's own "object" value or, failing
 * that, the parent's. Edits to the five location parts or to the separator rebuild the slot's
 * name, and changes to the type spinner go to refreshSlotType. Each resume sets which controls are
 * editable from the read-only flag and the DAO's canEdit answer. validate accepts only a slot with
 * a non-empty name. onViewCreated must run before onResume, because refreshUiAvailability uses
 * every control field without a null check.
 */
package com.elderen.android.tsd.warehouseslots.warehouseslot;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseSlotType;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.warehouses.warehouse.WarehouseActivity;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WarehouseSlotDetailFragment extends OrmFragment
{

    /* Controls block */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmCatalog> etOwner;
    private OrmSpinnerView<OrmWarehouseSlotType> spType;
    private OrmEditTextView<String> etSection;
    private OrmEditTextView<String> etLine;
    private OrmEditTextView<String> etRack;
    private OrmEditTextView<String> etTier;
    private OrmEditTextView<String> etPosition;
    /**
     * Holds one of five fixed separator strings, one of which is the empty string, so a chosen
     * value may legitimately be "".
     */
    private OrmSpinnerView<String> spSeparator;
    private OrmEditTextView<OrmDecimal> etTraversalOrder;
    /**
     * This field and the three below show bookkeeping columns; refreshUiAvailability keeps them
     * display-only whatever the edit flag is.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /* Getters block */
    public OrmWarehouseSlot getSlot()
    {
        // The fragment's own value wins; the parent's "object" is read only when this one is null.
        // The result can still be null, and each caller checks for that.
        OrmWarehouseSlot model = getValue("object");
        if (model == null)
        {
            model = getParentValue("object");
        }
        return model;
    }

    private boolean isReadOnly()
    {
        // With no stored "readOnly" value this yields false, so editability is then decided by the
        // DAO alone.
        return getValue("readOnly", false);
    }

    /* Fragment override block */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_warehouse_slot, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Controls are looked up before the slot null check, so onResume can still switch their
        // availability when no slot is present.
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etOwner = view.findViewById(R.id.et_owner);
        spType = view.findViewById(R.id.sp_type);
        etSection = view.findViewById(R.id.et_section);
        etLine = view.findViewById(R.id.et_line);
        etRack = view.findViewById(R.id.et_rack);
        etTier = view.findViewById(R.id.et_tier);
        etPosition = view.findViewById(R.id.et_position);
        spSeparator = view.findViewById(R.id.sp_separator);
        etTraversalOrder = view.findViewById(R.id.et_traversal_order);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        OrmWarehouseSlot slot = getSlot();
        if (slot == null)
        {
            // With no slot nothing is bound, and the controls keep whatever the layout shows.
            return;
        }

        // Bound without a formatter; refreshUiAvailability never makes this field typeable,
        // focusable or clickable.
        etSequenceNumber.register(new OrmModelObservable<>(slot, "sequence_number"), null, null);
        etName.register(new OrmModelObservable<>(slot, "name"), null, new OrmStringFormatter());
        etDisplayName.register(new OrmModelObservable<>(slot, "display_name"), null, new OrmStringFormatter());
        // The owner is identified by two columns, a type and an id, so one control can point at
        // different catalog kinds.
        etOwner.register(new OrmPolymorphicModelObservable<>(slot, "owner_type", "owner_id"), null, null);
        // Only a warehouse owner opens a screen; any other owner type leaves intent null, and the
        // tap does nothing. A SQLException from loading the owner is printed and swallowed.
        etOwner.setOnClickListener(clickedView -> {
            try
            {
                OrmCatalog owner = slot.getOwner();
                if (owner != null)
                {
                    Intent intent = null;
                    if (owner instanceof OrmWarehouse)
                    {
                        intent = new Intent(getContext(), WarehouseActivity.class);
                    }

                    if (intent != null)
                    {
                        Bundle bundle = new Bundle();

                        // The owner is stored under "object", the same key getSlot reads, so a
                        // screen that looks up its record that way will find it.
                        BundleHelper.put(getActivity(), bundle, "object", owner);

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        });

        // The items are every value of the slot type enumeration; the incoming list passed to
        // select is ignored.
        OrmListSpinnerAdapter<OrmWarehouseSlotType> typeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouseSlotType.class);
        typeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouseSlotType>>()
        {
            @Override
            public List<OrmWarehouseSlotType> select(final List<OrmWarehouseSlotType> value)
            {
                return OrmEnumeration.enumListByType(OrmWarehouseSlotType.class);
            }
        });
        typeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
        // The wrapped adapter and the type binding are set only when reload completes. Until then
        // spType has no binding, and on error it never gets one.
        typeAdapter.reload().subscribe(new DisposableCompletableObserver()
        {
            @Override
            public void onComplete()
            {
                spType.setAdapter(new OrmNothingSelectedSpinnerAdapter(typeAdapter, getActivity(), OrmWarehouseSlotType.class));
                // Each change of type hands the new value to refreshSlotType.
                spType.register(new OrmModelObservable<>(slot, "type"), (oldValue, newValue) -> refreshSlotType(newValue), new OrmEnumerationFormatter<>());
            }

            @Override
            public void onError(final Throwable e)
            {
            }
        });
        // An edit to any of these five parts rebuilds the name and replaces whatever was typed
        // into the name field. With section "A", rack "3" and separator "." the name becomes
        // "A.3".
        etSection.register(new OrmModelObservable<>(slot, "section"), (oldValue, newValue) -> refreshName(slot), new OrmStringFormatter());
        etLine.register(new OrmModelObservable<>(slot, "line"), (oldValue, newValue) -> refreshName(slot), new OrmStringFormatter());
        etRack.register(new OrmModelObservable<>(slot, "rack"), (oldValue, newValue) -> refreshName(slot), new OrmStringFormatter());
        etTier.register(new OrmModelObservable<>(slot, "tier"), (oldValue, newValue) -> refreshName(slot), new OrmStringFormatter());
        etPosition.register(new OrmModelObservable<>(slot, "position"), (oldValue, newValue) -> refreshName(slot), new OrmStringFormatter());

        // The order fixes the spinner positions, and "-" comes first. The empty string joins parts
        // directly, so "A" and "3" become "A3".
        final OrmListSpinnerAdapter<String> separatorAdapter = new OrmListSpinnerAdapter<>(getActivity(), String.class);
        separatorAdapter.setSelectStatement(new OrmSelectStatement<List<String>>()
        {
            @Override
            public List<String> select(final List<String> value)
            {
                List<String> values = new ArrayList<>();
                values.add("-");
                values.add(" ");
                values.add(".");
                values.add("_");
                values.add("");
                return values;
            }
        });
        separatorAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
        separatorAdapter.reload().subscribe(new DisposableCompletableObserver()
        {
            @Override
            public void onComplete()
            {
                // This adapter is set unwrapped, unlike the type spinner's, so every entry is a
                // real separator.
                spSeparator.setAdapter(separatorAdapter);
                spSeparator.register(
                    new OrmModelObservable<>(slot, "separator"),
                    (oldValue, newValue) -> refreshName(slot),
                    new OrmValueFormatter<String>()
                    {
                        @Override
                        public String viewFormat(final String value)
                        {
                            // The empty string and a single space would look blank in the spinner,
                            // so each is shown with its own string resource. Every other value,
                            // including null, passes through unchanged.
                            if (value != null)
                            {
                                if (value.isEmpty())
                                {
                                    return getString(R.string.msg_empty_string);
                                }
                                else if (value.equals(" "))
                                {
                                    return getString(R.string.msg_space);
                                }
                            }
                            return value;
                        }

                        // Raw text and parsing are identity mappings, so the stored separator is
                        // exactly the chosen string.
                        @Override
                        public String rawFormat(final String value)
                        {
                            return value;
                        }

                        @Override
                        public String parse(final String value)
                        {
                            return value;
                        }

                        // Only null counts as empty, so the empty-string separator is treated as a
                        // real choice and not as nothing chosen.
                        @Override
                        public boolean isEmpty(final String value)
                        {
                            return value == null;
                        }
                    }
                );
            }

            @Override
            public void onError(final Throwable e)
            {
            }
        });

        // Numeric columns use the decimal formatter, and the sync and audit columns use their own
        // display formatters.
        etTraversalOrder.register(new OrmModelObservable<>(slot, "traversal_order"), null, new OrmDecimalFormatter());
        etSyncState.register(new OrmModelObservable<>(slot, "sync_state"), null, new OrmSyncStateFormatter());
        etDeleted.register(new OrmModelObservable<>(slot, "deleted"), null, new OrmBooleanFormatter());
        etCreatedAt.register(new OrmModelObservable<>(slot, "created_at"), null, new OrmDateTimeFormatter());
        etUpdatedAt.register(new OrmModelObservable<>(slot, "updated_at"), null, new OrmDateTimeFormatter());
        etPriority.register(new OrmModelObservable<>(slot, "priority"), null, new OrmDecimalFormatter());
    }

    /* Refresh block */
    private void refreshName(final OrmWarehouseSlot slot)
    {
        // The name is made of the filled parts in the form's order, joined by the separator ("-",
        // the spinner's first item, while none is chosen).
        List<String> parts = new ArrayList<>();
        for (String column : new String[]{"section", "line", "rack", "tier", "position"})
        {
            String part = (String) slot.getValue(column);
            // Null and empty parts are skipped, so no separators are doubled. With section "A", an
            // empty line and rack "3" under "-", the result is "A-3", not "A--3".
            if (part != null && !part.isEmpty())
            {
                parts.add(part);
            }
        }
        String separator = (String) slot.getValue("separator");
        // With every part empty, String.join returns "", and validate then rejects the slot for
        // having no name.
        slot.setName(String.join(separator != null ? separator : "-", parts));
    }

    private void refreshSlotType(final OrmWarehouseSlotType slotType)
    {
        // A missing type is handled as Storage before the comparisons.
        OrmWarehouseSlotType type = slotType;
        if (type == null)
        {
            type = OrmWarehouseSlotType.Storage;
        }

        if (type.equals(OrmWarehouseSlotType.Acceptance))
        {
            return;
        }
        type.equals(OrmWarehouseSlotType.Dispatch);
    }

    /* Lifecycle block */
    @Override
    public void onResume()
    {
        // Availability is recomputed on every resume, so a changed read-only flag or edit right
        // takes effect when the user returns to the screen.
        super.onResume();
        try
        {
            WarehouseSlotDao dao = (WarehouseSlotDao) ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
            OrmWarehouseSlot slot = getSlot();
            // When read-only, canEdit is not consulted. A SQLException from getDao or canEdit is
            // printed, and the controls keep their previous availability.
            refreshUiAvailability(isReadOnly() ? false : dao.canEdit(slot));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /* Validation block */
    @Override
    public OrmValueValidator.ValidationResult validate()
    {
        /* Removing focus from the focused UI element */
        if (getView() != null)
        {
            // Focus is dropped before the slot is read, so any handling a control performs on
            // losing focus runs before the name is checked.
            View focusedView = getView().findFocus();
            if (focusedView != null)
            {
                focusedView.clearFocus();
            }
        }

        OrmWarehouseSlot slot = getSlot();
        if (slot == null)
        {
            // A failed result carries a message resource, and the success result below carries
            // none.
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_empty_object);
        }
        // The name is the only field required here; a null name and an empty one both fail.
        if (slot.getName() == null || slot.getName().isEmpty())
        {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /* UI availability block */
    private void refreshUiAvailability(final boolean enabled)
    {
        // The slot may be null when none was supplied; the type then falls back to Storage below.
        OrmWarehouseSlot slot = getSlot();

        etSequenceNumber.setEnabled(enabled);
        // Only the enabled state of the sequence number follows the flag; it never takes keyboard
        // input, focus or clicks.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(enabled);
        // Editable text fields get plain text without suggestions. TYPE_NULL otherwise stops the
        // soft keyboard from entering text.
        etName.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(enabled);
        etName.setClickable(enabled);

        etDisplayName.setEnabled(enabled);
        etDisplayName.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(enabled);
        etDisplayName.setClickable(enabled);

        etOwner.setEnabled(enabled);
        // The owner field gets no input type, only focus and click control. A disabled view does
        // not perform clicks, so the warehouse can then not be opened from here.
        etOwner.setFocusable(enabled);
        etOwner.setClickable(enabled);

        spType.setEnabled(enabled);
        spType.setFocusable(enabled);
        spType.setClickable(enabled);

        OrmWarehouseSlotType slotType = OrmWarehouseSlotType.Storage;
        if (slot != null)
        {
            slotType = slot.getType();
        }

        // refreshSlotType is also run here with the stored type, so its handling applies on resume
        // and not only when the spinner reports a change.
        refreshSlotType(slotType);

        etSection.setEnabled(enabled);
        etSection.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etSection.setFocusable(enabled);
        etSection.setClickable(enabled);

        etLine.setEnabled(enabled);
        etLine.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etLine.setFocusable(enabled);
        etLine.setClickable(enabled);

        etRack.setEnabled(enabled);
        etRack.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etRack.setFocusable(enabled);
        etRack.setClickable(enabled);

        etTier.setEnabled(enabled);
        etTier.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etTier.setFocusable(enabled);
        etTier.setClickable(enabled);

        etPosition.setEnabled(enabled);
        etPosition.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etPosition.setFocusable(enabled);
        etPosition.setClickable(enabled);

        spSeparator.setEnabled(enabled);
        spSeparator.setFocusable(enabled);
        spSeparator.setClickable(enabled);

        etTraversalOrder.setEnabled(enabled);
        // Traversal order and priority accept digits with a decimal point when editable.
        etTraversalOrder.setInputType(enabled ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etTraversalOrder.setFocusable(enabled);
        etTraversalOrder.setClickable(enabled);

        // Sync state, deleted flag and both timestamps are display-only: never typeable, focusable
        // or clickable, whatever the flag is.
        etSyncState.setEnabled(enabled);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(enabled);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(enabled);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(enabled);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(enabled);
        etPriority.setInputType(enabled ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(enabled);
        etPriority.setClickable(enabled);
    }
}

/*
 * Edits one warehouse record on a detail screen, reading it from the host's "object" value and
 * binding each field view to a named attribute of it. Field edits go into the record through the
 * observables. The parent and retail price type fields open selection screens, and
 * onFragmentResult writes the chosen object back onto the same record. The type spinner's change
 * callback shows or hides the retail price type field. onResume recomputes edit rights from the
 * DAO and enables or disables the views, and validate checks the name and the retail price type
 * before saving.
 */
package com.elderen.android.tsd.warehouses.warehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.pricetypes.pricetype.PriceTypeActivity;
import com.elderen.android.tsd.pricetypes.pricetypelist.PriceTypeListFragment;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

public class WarehouseDetailFragment extends OrmFragment {

    /**
     * Request codes passed to startActivityForResult and matched again in onFragmentResult, so the
     * two values must stay distinct.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARENT = 0;
    private static final int ACTIVITY_REQUEST_SELECT_RETAIL_PRICE_TYPE = 1;

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;

    private OrmEditTextView<OrmWarehouse> etParent;

    private OrmSpinnerView<OrmWarehouseType> spType;

    /**
     * Label for the retail price type, hidden and shown together with etRetailPriceType by
     * refreshWarehouseType.
     */
    private TextView tvRetailPriceType;
    private OrmEditTextView<OrmWarehouse> etRetailPriceType;

    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Each call reads the record from the parent's "object" value instead of caching it in a
     * field, so every method here works on whatever the host currently holds under that key.
     */
    public OrmWarehouse getWarehouse() {
        return (OrmWarehouse) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_warehouse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);

        etParent = view.findViewById(R.id.et_parent);
        spType = view.findViewById(R.id.sp_type);
        tvRetailPriceType = view.findViewById(R.id.tv_retail_price_type);
        etRetailPriceType = view.findViewById(R.id.et_retail_price_type);

        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        etPriority = view.findViewById(R.id.et_priority);

        // A SQLException from the DAO lookup or canEdit skips all the binding below and only
        // prints a stack trace, leaving the views unbound.
        try {
            WarehouseDao dao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);
            final OrmWarehouse warehouse = getWarehouse();
            // Captured once here for the click listeners; onResume recomputes its own value for
            // enabling views, so the listeners keep the value from view creation.
            final boolean canEdit = dao.canEdit(warehouse);

            // Sequence number has no formatter and is made read-only in refreshUiAvailability.
            etSequenceNumber.register(new OrmModelObservable<>(warehouse, "sequence_number"), null, null);
            etName.register(new OrmModelObservable<>(warehouse, "name"), null, new OrmStringFormatter());
            etDisplayName.register(new OrmModelObservable<>(warehouse, "display_name"), null, new OrmStringFormatter());

            // Parent is bound through the "parent_id" relation to OrmWarehouse rather than through
            // a plain attribute like the text fields.
            etParent.register(new OrmRelationObservable<>(warehouse, OrmWarehouse.class, "parent_id"), null, null);
            // The picker opens only when editable; the model class name tells the selection list
            // what to list, and its answer returns under ACTIVITY_REQUEST_SELECT_PARENT.
            etParent.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle data = new Bundle();
                    BundleHelper.put(getActivity(), data, "modelClass", OrmWarehouse.class.getName());

                    Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                    intent.putExtras(data);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARENT);
                }
            });
            // Long press opens the parent's own detail screen whether or not the record is
            // editable, after hiding the soft keyboard. Returning true consumes the press, so the
            // click picker does not also open.
            etParent.setOnLongClickListener(v -> {
                try {
                    OrmWarehouse parent = (OrmWarehouse) warehouse.getParent();
                    if (parent != null) {
                        OrmActivity activity = getOrmActivity();
                        if (activity != null) {
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }

                        Bundle data = new Bundle();
                        BundleHelper.put(getActivity(), data, "object", parent);

                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(data);
                        startActivity(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return true;
            });

            // The select statement ignores the adapter's current data and always returns the full
            // enumeration list for OrmWarehouseType.
            OrmListSpinnerAdapter<OrmWarehouseType> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouseType.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouseType>>() {
                @Override
                public List<OrmWarehouseType> select(List<OrmWarehouseType> adapterData) {
                    return OrmEnumeration.enumListByType(OrmWarehouseType.class);
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // reload completes asynchronously, so the spinner has no adapter and no binding until
            // onComplete runs. If it fails, onError does nothing and the type is never bound on
            // this screen.
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spType.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            adapter, getActivity(), OrmWarehouseType.class));

                    // The change callback passes the new type to refreshWarehouseType. For
                    // example, switching from Wholesale to Retail shows the retail price type row
                    // at once.
                    spType.register(new OrmModelObservable<>(warehouse, "type"),
                            (oldValue, newValue) -> refreshWarehouseType(newValue), new OrmEnumerationFormatter<>());
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            etRetailPriceType.register(new OrmModelObservable<>(warehouse, "retail_price_type"), null, null);
            // Opens a container hosting PriceTypeListFragment with pagination off and selection
            // on; the chosen price type comes back under
            // ACTIVITY_REQUEST_SELECT_RETAIL_PRICE_TYPE.
            etRetailPriceType.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle data = new Bundle();
                    BundleHelper.put(null, data, "pagination", false);
                    BundleHelper.put(null, data, "selection", true);
                    BundleHelper.put(null, data, "fragmentClasses", PriceTypeListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(data);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_RETAIL_PRICE_TYPE);
                }
            });
            // Long press opens the current price type's screen when one is set, independent of
            // edit rights, and consumes the press.
            etRetailPriceType.setOnLongClickListener(v -> {
                if (warehouse.getRetailPriceType() != null) {
                    Bundle data = new Bundle();
                    BundleHelper.put(null, data, "object", warehouse.getRetailPriceType());

                    Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                    intent.putExtras(data);
                    startActivity(intent);
                }
                return true;
            });

            // Metadata fields are shown through formatters and are always made read-only in
            // refreshUiAvailability.
            etSyncState.register(new OrmModelObservable<>(warehouse, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(warehouse, "deleted"), null, new OrmBooleanFormatter());
            etCreatedAt.register(new OrmModelObservable<>(warehouse, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(warehouse, "updated_at"), null, new OrmDateTimeFormatter());

            etPriority.register(new OrmModelObservable<>(warehouse, "priority"), null, new OrmDecimalFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so edit rights and field visibility are reapplied after returning
        // from a selection screen.
        try {
            OrmWarehouse warehouse = getWarehouse();
            WarehouseDao dao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);
            boolean canEdit = dao.canEdit(warehouse);

            refreshUiAvailability(canEdit);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // A field that still has focus loses it before the record's values are checked.
        if (getView() != null) {
            View view = getView().findFocus();
            if (view != null) {
                view.clearFocus();
            }
        }

        OrmWarehouse warehouse = getWarehouse();
        // A null or empty name fails first. A Retail warehouse with no name and no price type
        // reports only the name message.
        if (warehouse.getName() == null || warehouse.getName().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }

        // Only Retail requires a price type. Wholesale or a null type pass without one, matching
        // refreshWarehouseType, which hides the field for them.
        if (OrmWarehouseType.Retail.equals(warehouse.getType()) && (warehouse.getRetailPriceType() == null)) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_retail_price_type_not_defined);
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Applies edit rights in three groups. Sequence number, sync state, deleted and the two
     * timestamps follow canEdit only for enabled; they always get TYPE_NULL input and are never
     * focusable or clickable. Name, display name and priority become typable only when editable.
     * Parent, type and retail price type have no input type set and only toggle enabled, focusable
     * and clickable.
     */
    private void refreshUiAvailability(boolean canEdit) {
        etSequenceNumber.setEnabled(canEdit);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(canEdit);
        // Text entry without suggestions when editable; TYPE_NULL blocks the keyboard otherwise.
        etName.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(canEdit);
        etName.setClickable(canEdit);

        etDisplayName.setEnabled(canEdit);
        etDisplayName.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(canEdit);
        etDisplayName.setClickable(canEdit);

        etParent.setEnabled(canEdit);
        etParent.setFocusable(canEdit);
        etParent.setClickable(canEdit);

        spType.setEnabled(canEdit);
        spType.setFocusable(canEdit);
        spType.setClickable(canEdit);
        // Reapplies visibility from the stored type, which covers the case where the spinner
        // binding has not run yet.
        refreshWarehouseType(getWarehouse().getType());

        etRetailPriceType.setEnabled(canEdit);
        etRetailPriceType.setFocusable(canEdit);
        etRetailPriceType.setClickable(canEdit);

        etSyncState.setEnabled(canEdit);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(canEdit);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(canEdit);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(canEdit);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(canEdit);
        // Priority accepts numbers with a decimal point when editable.
        etPriority.setInputType(canEdit ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(canEdit);
        etPriority.setClickable(canEdit);
    }

    /**
     * Shows the retail price type field only for retail warehouses; no type counts as wholesale.
     */
    private void refreshWarehouseType(OrmWarehouseType warehouseType) {
        if (warehouseType == null) {
            warehouseType = OrmWarehouseType.Wholesale;
        }

        // A type that is neither Wholesale nor Retail leaves both views' visibility unchanged.
        if (warehouseType.equals(OrmWarehouseType.Wholesale)) {
            tvRetailPriceType.setVisibility(View.GONE);
            etRetailPriceType.setVisibility(View.GONE);
        } else if (warehouseType.equals(OrmWarehouseType.Retail)) {
            tvRetailPriceType.setVisibility(View.VISIBLE);
            etRetailPriceType.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Cancelled results and results without an "object" entry leave the record untouched, and
        // any other request code is ignored.
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_PARENT:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmWarehouse warehouse = (OrmWarehouse) data.unsafeGet("object");
                    // The chosen warehouse replaces the record's parent directly; nothing here
                    // compares it with the current one.
                    getWarehouse().setParent(warehouse);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_RETAIL_PRICE_TYPE:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmPriceType priceType = (OrmPriceType) data.unsafeGet("object");
                    // The chosen price type is stored on the record, which makes a Retail
                    // warehouse pass validate.
                    getWarehouse().setRetailPriceType(priceType);
                }
                break;
        }
    }

}

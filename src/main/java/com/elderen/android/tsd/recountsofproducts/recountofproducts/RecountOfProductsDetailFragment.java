/*
 * Shows and edits one product recount document that the parent holds under "object". Each field
 * view is bound to a named column of that document through OrmModelObservable. onViewCreated sets
 * up these bindings and the click handlers, and fills in an empty organization or warehouse from
 * the current employee when the dao allows editing. onResume then sets each field's enabled, focus
 * and click state. onFragmentResult writes an organization or warehouse chosen on a list screen
 * back onto the same document, and validate only clears focus before reporting success.
 */
package com.elderen.android.tsd.recountsofproducts.recountofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.organizations.organization.OrganizationActivity;
import com.elderen.android.tsd.organizations.organizationlist.OrganizationListFragment;
import com.elderen.android.tsd.warehouses.warehouse.WarehouseActivity;
import com.elderen.android.tsd.warehouses.warehouselist.WarehouseListFragment;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class RecountOfProductsDetailFragment extends OrmFragment {

    /**
     * Request codes tell onFragmentResult which picker returned, so the two values must stay
     * distinct.
     */
    private static final int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 0;
    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE = 1;

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private OrmEditTextView<OrmWarehouse> etWarehouse;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    /**
     * The dialog is kept in the fragment's value store under "datePickerDialog" rather than in a
     * field. It is null until the first tap on the period field stores one.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
        setValue("datePickerDialog", value);
    }

    /**
     * The document is taken from the parent's value store and changed in place by the pickers and
     * the employee defaults, so the parent's instance holds the edits. Later code dereferences it,
     * so it must be present before onViewCreated runs.
     */
    private OrmRecountOfProducts getRecountOfProducts() {
        return (OrmRecountOfProducts) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recount_of_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each id must map to an OrmEditTextView in the layout whose value type matches the
        // field's generic type; the assignment does not check this.
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etPeriodAt = view.findViewById(R.id.et_period_at);
        etOrganization = view.findViewById(R.id.et_organization);
        etWarehouse = view.findViewById(R.id.et_warehouse);
        etNote = view.findViewById(R.id.et_note);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etPosted = view.findViewById(R.id.et_posted);
        etPostedAt = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        try {
            RecountOfProductsDao dao = (RecountOfProductsDao) ProjectHelper.instance().getDao(OrmRecountOfProducts.class);
            final OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class))
                    .fetchEmployee();

            final OrmRecountOfProducts recountOfProducts = getRecountOfProducts();
            // editable is computed once here and captured by the organization and warehouse click
            // handlers. onResume recomputes it only for the enabled, focus and click state.
            final boolean editable = dao.canEdit(recountOfProducts);

            // Update the fields if employee data is found
            if (editable && recountOfProducts.getOrganization() == null && employee != null) {
                recountOfProducts.setOrganization(employee.getOrganization());
            }

            if (editable && recountOfProducts.getWarehouse() == null && employee != null) {
                recountOfProducts.setWarehouse(employee.getWarehouse());
            }

            // register takes the bound column, a second argument passed as null everywhere in this
            // file, and an optional formatter; the sequence number has none.
            etSequenceNumber.register(new OrmModelObservable<>(recountOfProducts, "sequence_number"), null, null);

            etPeriodAt.register(new OrmModelObservable<>(recountOfProducts, "period_at"), null, new OrmDateTimeFormatter());
            // This handler has no editable check of its own. Taps are stopped only by the enabled
            // and clickable state set in onResume.
            etPeriodAt.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dialogFragment = getDatePickerDialog();
                if (dialogFragment == null) {
                    dialogFragment = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                // The dialog opens on the calendar, preset to the stored period, or to the current
                // time when the period is null.
                dialogFragment.startAtCalendarView();
                DateTime value = recountOfProducts.getPeriodAt();
                if (value == null) {
                    value = DateTime.now();
                }
                dialogFragment.setDefaultDateTime(value.toDate());
                // The listener is set on every tap, even when the stored dialog is reused, so it
                // always writes to the document captured by this view setup.
                dialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {

                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Confirming stores the picked date as a Joda DateTime on the document.
                        recountOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral "clear" button empties the period.
                        recountOfProducts.setPeriodAt(null);
                    }

                });
                // The dialog is stored so the next tap reuses this instance instead of building a
                // new one.
                setDatePickerDialog(dialogFragment);
                dialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            etOrganization.register(new OrmModelObservable<>(recountOfProducts, "organization"), null, null);
            etOrganization.setOnClickListener(v -> {
                if (editable) {
                    Bundle bundle = new Bundle();
                    // The bundle tells ContainerActivity to host the organization list in
                    // selection mode without pagination. The chosen item is read back in
                    // onFragmentResult under "object" with request code 0.
                    BundleHelper.put(null, bundle, "pagination", false);
                    BundleHelper.put(null, bundle, "selection", true);
                    BundleHelper.put(null, bundle, "fragmentClasses", OrganizationListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // A long press opens the organization's own screen even when the document is
            // read-only. Returning true consumes the press in every case, including when no
            // organization is set.
            etOrganization.setOnLongClickListener(v -> {
                if (recountOfProducts.getOrganization() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", recountOfProducts.getOrganization());
                    Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });

            etWarehouse.register(new OrmModelObservable<>(recountOfProducts, "warehouse"), null, null);
            // Same flow as the organization picker, using the warehouse list and request code 1.
            etWarehouse.setOnClickListener(v -> {
                if (editable) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "pagination", false);
                    BundleHelper.put(null, bundle, "selection", true);
                    BundleHelper.put(null, bundle, "fragmentClasses", WarehouseListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WAREHOUSE);
                }
            });
            // Opens the warehouse screen when one is set; the press is consumed either way.
            etWarehouse.setOnLongClickListener(v -> {
                if (recountOfProducts.getWarehouse() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", recountOfProducts.getWarehouse());
                    Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });

            // Only the note and the fields below get display formatters, matching their string,
            // sync state, boolean and date types.
            etNote.register(new OrmModelObservable<>(recountOfProducts, "note"), null, new OrmStringFormatter());
            etSyncState.register(new OrmModelObservable<>(recountOfProducts, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(recountOfProducts, "deleted"), null, new OrmBooleanFormatter());
            etPosted.register(new OrmModelObservable<>(recountOfProducts, "posted"), null, new OrmBooleanFormatter());
            etPostedAt.register(new OrmModelObservable<>(recountOfProducts, "posted_at"), null, new OrmDateTimeFormatter());
            etCreatedAt.register(new OrmModelObservable<>(recountOfProducts, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(recountOfProducts, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (SQLException e) {
            // If a dao lookup or the employee fetch fails, the trace is printed and the remaining
            // bindings and listeners are skipped for this view.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            RecountOfProductsDao dao = (RecountOfProductsDao) ProjectHelper.instance().getDao(OrmRecountOfProducts.class);
            // Editability is checked again on every resume, so the field state follows the
            // document's current status.
            boolean isEditable = dao.canEdit(getRecountOfProducts());
            refreshUiAvailability(isEditable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Clearing focus first lets the field being edited handle losing focus before the result
        // is returned. No field is checked, so the result is always valid.
        View currentFocusedView = getView() != null ? getView().findFocus() : null;
        if (currentFocusedView != null) {
            currentFocusedView.clearFocus();
        }
        OrmValueValidator.ValidationResult result = OrmValueValidator.ValidationResult.newInstance(true, null);
        return result;
    }

    private void refreshUiAvailability(boolean isEditable) {
        // sequence_number
        etSequenceNumber.setEnabled(isEditable);
        // The sequence number is always read-only: there is no input type, it is not focusable or
        // clickable, and only its enabled state follows isEditable.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);
        etSequenceNumber.setEnabled(isEditable);

        // period_at
        etPeriodAt.setEnabled(isEditable);
        // Period, organization and warehouse take no typed input; they change only through their
        // click handlers, so focus and click follow isEditable.
        etPeriodAt.setFocusable(isEditable);
        etPeriodAt.setClickable(isEditable);

        // organization
        etOrganization.setEnabled(isEditable);
        etOrganization.setFocusable(isEditable);
        etOrganization.setClickable(isEditable);

        // warehouse
        etWarehouse.setEnabled(isEditable);
        etWarehouse.setFocusable(isEditable);
        etWarehouse.setClickable(isEditable);

        // note
        etNote.setEnabled(isEditable);
        // The note is the only free-text field. When editable it gets a plain text keyboard
        // without suggestions; otherwise input is turned off.
        etNote.setInputType(isEditable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etNote.setFocusable(isEditable);
        etNote.setClickable(isEditable);

        // sync_state
        etSyncState.setEnabled(isEditable);
        // Sync state and the fields below are system values that are never typed or tapped; only
        // their enabled state follows isEditable.
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        // deleted
        etDeleted.setEnabled(isEditable);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        // posted
        etPosted.setEnabled(isEditable);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);

        // posted_at
        etPostedAt.setEnabled(isEditable);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);

        // created_at
        etCreatedAt.setEnabled(isEditable);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        // updated_at
        etUpdatedAt.setEnabled(isEditable);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Request codes other than the two pickers' are ignored.
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                // The organization is set only on RESULT_OK with an "object" entry, so cancelling
                // leaves the current value. The cast assumes the organization list returns an
                // OrmOrganization.
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmOrganization organization = (OrmOrganization) data.unsafeGet("object");
                    OrmRecountOfProducts recountOfProducts = getRecountOfProducts();
                    recountOfProducts.setOrganization(organization);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE:
                // Same rules as the organization case; the returned object must be an
                // OrmWarehouse.
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmWarehouse warehouse = (OrmWarehouse) data.unsafeGet("object");
                    OrmRecountOfProducts recountOfProducts = getRecountOfProducts();
                    recountOfProducts.setWarehouse(warehouse);
                }
                break;
        }
    }
}

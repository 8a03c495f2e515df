/*
 * Shows and edits the header of a product movement document that the parent supplies under
 * "object". onViewCreated binds each view to one property of that document through
 * OrmModelObservable. When the document is editable, it fills an empty organization and recipient
 * warehouse from the current employee. It also wires the handlers: the period opens a date-time
 * dialog, and the organization and warehouse fields open a selection list whose result returns
 * through onFragmentResult by request code. onResume recomputes editability and applies it to the
 * controls through refreshUiAvailability, which relies on onViewCreated having already assigned
 * every view field. validate rejects a document whose sender and recipient warehouses are equal.
 */
package com.elderen.android.tsd.movementsofproducts.movementofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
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

/**
 * MovementOfProducts detail fragment.
 */
public class MovementOfProductsDetailFragment extends OrmFragment {
    /**
     * Document fields. Except the sequence number, which is always read-only, these become
     * enabled, focusable and clickable only when the document can be edited.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private OrmEditTextView<OrmWarehouse> etWarehouseSender;
    private OrmEditTextView<OrmWarehouse> etWarehouseRecipient;
    private OrmEditTextView<String> etNote;

    /**
     * Status and audit fields. refreshUiAvailability keeps them non-focusable and non-clickable
     * with no text input, whatever the editability.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    /**
     * Request codes passed to startActivityForResult. onFragmentResult switches on them to decide
     * which property receives the chosen record, so the three values must stay distinct.
     */
    private static final int ACTIVITY_REQUEST_SELECT_ORGANIZATION =
            0x00000000;
    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE_SENDER =
            0x00000001;
    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE_RECIPIENT =
            0x00000002;

    /**
     * Returns the date-time dialog stored under "datePickerDialog", or null until the period field
     * is first clicked. The click handler then reuses it instead of building a new one.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    /**
     * Stores the dialog under the same key that getDatePickerDialog reads, so the next click finds
     * it.
     */
    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
        setValue("datePickerDialog", value);
    }

    /**
     * Every handler, validate and onFragmentResult read the document through this parent value, so
     * they all change the same instance in place. No saving happens in this class.
     */
    private OrmMovementOfProducts getMovementOfProducts() {
        return (OrmMovementOfProducts) getParentValue("object");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The root is not attached here (false) because the fragment manager adds the returned
        // view itself.
        return inflater.inflate(
                R.layout.fragment_movement_of_products,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById returns null for an id missing from fragment_movement_of_products, and the
        // register calls below would then throw. Each id must exist in that layout with a matching
        // OrmEditTextView type.
        etSequenceNumber =
                view.findViewById(R.id.et_sequence_number);
        etPeriodAt =
                view.findViewById(R.id.et_period_at);
        etOrganization =
                view.findViewById(R.id.et_organization);
        etWarehouseSender =
                view.findViewById(R.id.et_warehouse_sender);
        etWarehouseRecipient =
                view.findViewById(R.id.et_warehouse_recipient);
        etNote =
                view.findViewById(R.id.et_note);

        etSyncState =
                view.findViewById(R.id.et_sync_state);
        etDeleted =
                view.findViewById(R.id.et_deleted);
        etPosted =
                view.findViewById(R.id.et_posted);
        etPostedAt =
                view.findViewById(R.id.et_posted_at);
        etCreatedAt =
                view.findViewById(R.id.et_created_at);
        etUpdatedAt =
                view.findViewById(R.id.et_updated_at);

        // A SQLException from a DAO lookup or the employee fetch jumps to the catch. Any fields
        // not yet registered then stay unbound and get no listeners.
        try {
            MovementOfProductsDao dao = (MovementOfProductsDao)
                    ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
            EmployeeDao employeeDao =  (EmployeeDao)
                    ProjectHelper.instance().getDao(OrmEmployee.class);
            // The employee may be null; the two defaults below are skipped in that case.
            OrmEmployee employee = employeeDao.fetchEmployee();

            final OrmMovementOfProducts movementOfProducts =
                    getMovementOfProducts();
            // Editability is captured once here, and the picker click handlers keep this value.
            // onResume recomputes it separately for the controls' enabled state.
            final boolean canEdit = dao.canEdit(movementOfProducts);

            // A default is applied only when the document is editable and the field is empty, so
            // an existing choice or a read-only document is left unchanged. The sender warehouse
            // gets no default.
            if (
                    canEdit &&
                    movementOfProducts.getOrganization() == null &&
                    employee != null
            ) {
                movementOfProducts.setOrganization(employee.getOrganization());
            }
            if (
                    canEdit &&
                    movementOfProducts.getWarehouseRecipient() == null &&
                    employee != null
            ) {
                movementOfProducts.setWarehouseRecipient(employee.getWarehouse());
            }

            // Binds the view to the "sequence_number" property; the third argument is the display
            // formatter, which is null here.
            etSequenceNumber.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "sequence_number"
                    ),
                    null,
                    null
            );

            etPeriodAt.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "period_at"
                    ),
                    null,
                    new OrmDateTimeFormatter()
            );
            // The period handler has no canEdit check of its own. Whether it can fire depends on
            // the enabled and clickable state set by refreshUiAvailability.
            etPeriodAt.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
                if (dialog == null) {
                    // Built with localized title and button texts and the device's language code.
                    // Clear is the neutral button handled below.
                    dialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                // The dialog opens on the calendar view, preset to the current period, or to now
                // when the period is empty. For example, a document with no period shows today's
                // date.
                dialog.startAtCalendarView();
                DateTime value = movementOfProducts.getPeriodAt();
                dialog.setDefaultDateTime(
                        (value == null ? DateTime.now() : value).toDate()
                );
                // The listener is replaced on every click so it writes to this document. OK stores
                // the picked date, Cancel leaves the period unchanged, and Clear sets it to null.
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        movementOfProducts.setPeriodAt(
                                new DateTime(date)
                        );
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                        // Canceled
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        movementOfProducts.setPeriodAt(
                                null
                        );
                    }
                });
                // Stored before showing so the next click reuses this instance. It is shown in the
                // child fragment manager under a fixed tag.
                setDatePickerDialog(dialog);
                dialog.show(
                        getChildFragmentManager(),
                        "dialog_datetime_picker_period_at"
                );
            });

            etOrganization.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "organization"
                    ),
                    null,
                    null
            );
            // When editable, this opens ContainerActivity hosting OrganizationListFragment in
            // selection mode without pagination. The pick comes back to onFragmentResult under
            // ACTIVITY_REQUEST_SELECT_ORGANIZATION.
            etOrganization.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(
                            null,
                            bundle,
                            "pagination",
                            false
                    );
                    BundleHelper.put(
                            null,
                            bundle,
                            "selection",
                            true
                    );
                    BundleHelper.put(
                            null,
                            bundle,
                            "fragmentClasses",
                            OrganizationListFragment.class.getName()
                    );
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // A long press opens the chosen organization's own screen, passing it under "object",
            // whatever the editability. It returns true even with nothing chosen, so the long
            // press is always consumed.
            etOrganization.setOnLongClickListener(v -> {
                if (movementOfProducts.getOrganization() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(
                            null,
                            bundle,
                            "object",
                            movementOfProducts.getOrganization()
                    );
                    Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });

            // The sender warehouse has no default from the employee; it stays null until the user
            // picks one.
            etWarehouseSender.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "warehouse_sender"
                    ),
                    null,
                    null
            );
            // Uses the same warehouse list as the recipient field. Only the request code tells
            // onFragmentResult to set the sender.
            etWarehouseSender.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(
                            null,
                            bundle,
                            "pagination",
                            false
                    );
                    BundleHelper.put(
                            null,
                            bundle,
                            "selection",
                            true
                    );
                    BundleHelper.put(
                            null,
                            bundle,
                            "fragmentClasses",
                            WarehouseListFragment.class.getName()
                    );
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WAREHOUSE_SENDER);
                }
            });
            // Opens the sender warehouse's screen on a long press when one is chosen; otherwise it
            // does nothing but still consumes the event.
            etWarehouseSender.setOnLongClickListener(v -> {
                if (movementOfProducts.getWarehouseSender() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(
                            null,
                            bundle,
                            "object",
                            movementOfProducts.getWarehouseSender()
                    );
                    Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });

            etWarehouseRecipient.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "warehouse_recipient"
                    ),
                    null,
                    null
            );
            // Uses the same list as the sender field but with
            // ACTIVITY_REQUEST_SELECT_WAREHOUSE_RECIPIENT, so the pick lands in the recipient
            // property.
            etWarehouseRecipient.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(
                            null,
                            bundle,
                            "pagination",
                            false
                    );
                    BundleHelper.put(
                            null,
                            bundle,
                            "selection",
                            true
                    );
                    BundleHelper.put(
                            null,
                            bundle,
                            "fragmentClasses",
                            WarehouseListFragment.class.getName()
                    );
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WAREHOUSE_RECIPIENT);
                }
            });
            // Opens the recipient warehouse's screen on a long press when one is set, including
            // the one defaulted from the employee.
            etWarehouseRecipient.setOnLongClickListener(v -> {
                if (movementOfProducts.getWarehouseRecipient() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(
                            null,
                            bundle,
                            "object",
                            movementOfProducts.getWarehouseRecipient()
                    );
                    Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });

            // The note is the only field typed freely; refreshUiAvailability gives it a text input
            // type only when editable.
            etNote.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "note"
                    ),
                    null,
                    new OrmStringFormatter()
            );

            // The remaining fields are display-only. Each gets a formatter matching its type: sync
            // state, boolean or date-time.
            etSyncState.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "sync_state"
                    ),
                    null,
                    new OrmSyncStateFormatter()
            );
            etDeleted.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "deleted"
                    ),
                    null,
                    new OrmBooleanFormatter()
            );
            etPosted.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "posted"
                    ),
                    null,
                    new OrmBooleanFormatter()
            );
            etPostedAt.register(
                    new OrmModelObservable<>(
                            movementOfProducts,
                            "posted_at"
                    ),
                    null,
                    new OrmDateTimeFormatter()
            );
            etCreatedAt.register(
                    new OrmModelObservable<>(
                            movementOfProducts, "created_at"
                    ),
                    null,
                    new OrmDateTimeFormatter()
            );
            etUpdatedAt.register(
                    new OrmModelObservable<>(
                            movementOfProducts, "updated_at"
                    ),
                    null,
                    new OrmDateTimeFormatter()
            );
        } catch (SQLException e) {
            // The failure is only printed. The fragment stays visible with whatever bindings were
            // made before the exception.
            e.printStackTrace();
        }
    }

    /**
     * Editability is recomputed on each resume, so a change made while the fragment was paused is
     * reflected in the controls. A SQLException leaves the controls in their previous state.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            MovementOfProductsDao dao = (MovementOfProductsDao)
                    ProjectHelper.instance().getDao(OrmMovementOfProducts.class);

            final OrmMovementOfProducts movementOfProducts =
                    getMovementOfProducts();
            refreshUiAvailability(dao.canEdit(movementOfProducts));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Clears focus from whichever view holds it before the document is checked; getView is
        // null-checked because validate can run when no view exists.
        if (getView() != null) {
            View focus = getView().findFocus();
            if (focus != null) {
                focus.clearFocus();
            }
        }

        final OrmMovementOfProducts movementOfProducts =
                getMovementOfProducts();
        // Guava's Objects.equal treats two nulls as equal and otherwise uses equals. Sender A with
        // recipient A fails, and a document with neither warehouse set also fails. Sender null
        // with recipient B passes.
        if (Objects.equal(
                movementOfProducts.getWarehouseSender(),
                movementOfProducts.getWarehouseRecipient()
        )) {
            // Returns a failed result carrying the message resource id, so the caller can show why
            // the document was rejected.
            return OrmValueValidator.ValidationResult.newInstance(
                    false,
                    R.string.
                            msg_movement_of_products_cant_same_warehouse
            );
        }

        // Success carries no message, which is why null is passed.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Editable document fields follow canEdit for enabled, focusable and clickable. The sequence
     * number and every status or audit field are never focusable or clickable, and only their
     * enabled state follows canEdit. All fields here must already be assigned by onViewCreated.
     */
    private void refreshUiAvailability(boolean canEdit) {
        etSequenceNumber.setEnabled(canEdit);
        // TYPE_NULL stops the soft keyboard from opening, so the sequence number is never typed
        // even while enabled.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);
        etPeriodAt.setEnabled(canEdit);
        etPeriodAt.setFocusable(canEdit);
        etPeriodAt.setClickable(canEdit);
        etOrganization.setEnabled(canEdit);
        etOrganization.setFocusable(canEdit);
        etOrganization.setClickable(canEdit);
        etWarehouseSender.setEnabled(canEdit);
        etWarehouseSender.setFocusable(canEdit);
        etWarehouseSender.setClickable(canEdit);
        etWarehouseRecipient.setEnabled(canEdit);
        etWarehouseRecipient.setFocusable(canEdit);
        etWarehouseRecipient.setClickable(canEdit);
        etNote.setEnabled(canEdit);
        // When editable the note takes plain text without suggestions; otherwise TYPE_NULL blocks
        // keyboard input.
        etNote.setInputType(
                canEdit ?
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                        InputType.TYPE_NULL
        );
        etNote.setFocusable(canEdit);
        etNote.setClickable(canEdit);

        // From here on, every field gets the same read-only treatment; only its enabled look
        // changes with canEdit.
        etSyncState.setEnabled(canEdit);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        etDeleted.setEnabled(canEdit);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        etPosted.setEnabled(canEdit);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);
        etPostedAt.setEnabled(canEdit);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);
        etCreatedAt.setEnabled(canEdit);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        etUpdatedAt.setEnabled(canEdit);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    /**
     * Only RESULT_OK with an "object" entry changes the document; a cancel or a missing entry
     * leaves it untouched. Request codes not listed here are ignored.
     */
    @Override
    public void onFragmentResult(
            int requestCode,
            int resultCode,
            OrmMap<String, Object> result
    ) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                if (
                        resultCode == Activity.RESULT_OK &&
                        result.containsKey("object")
                ) {
                    // The cast assumes the selection list returned an organization; any other type
                    // throws ClassCastException.
                    OrmOrganization object =
                            (OrmOrganization) result.unsafeGet("object");
                    getMovementOfProducts().setOrganization(object);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE_SENDER:
                if (
                        resultCode == Activity.RESULT_OK &&
                        result.containsKey("object")
                ) {
                    OrmWarehouse object =
                            (OrmWarehouse) result.unsafeGet("object");
                    // Choosing the same warehouse as the recipient is allowed here; validate
                    // rejects it later.
                    getMovementOfProducts().setWarehouseSender(object);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE_RECIPIENT:
                if (
                        resultCode == Activity.RESULT_OK &&
                        result.containsKey("object")
                ) {
                    OrmWarehouse object =
                            (OrmWarehouse) result.unsafeGet("object");
                    // Replaces any recipient, including one defaulted from the employee in
                    // onViewCreated.
                    getMovementOfProducts().setWarehouseRecipient(object);
                }
                break;
        }
    }
}

/*
 * Binds the product kind found in the parent's values under "object" to eight text fields and
 * decides which of them may be typed in. onViewCreated finds the fields and ties each one to a
 * model column through an observable and, for all but the sequence number, a formatter. onResume
 * asks the catalog DAO whether this kind may be edited and applies the answer. validate checks the
 * name before ProductKindActivity saves. Apart from the view references the fragment holds
 * nothing, so all fields act on the one shared model.
 */
package com.elderen.android.tsd.productkinds.productkind;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;

import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * Detail page for the parent activity's product kind. Each OrmEditTextView is bound to one column
 * of it.
 */
public class ProductKindDetailFragment extends OrmFragment {

    /**
     * Null until onViewCreated runs. onResume and refreshUiAvailability use them, which the
     * fragment lifecycle allows since resume follows view creation.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Another type under "object" makes the cast throw ClassCastException. An absent value yields
     * null, which fails at the first binding.
     */
    public OrmProductKind getProductKind() {
        return (OrmProductKind) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager attaches the view itself, hence attachToRoot false.
        return inflater.inflate(R.layout.fragment_product_kind, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        // One instance is fetched and passed to every observable, so edits in each field land on
        // the same model.
        OrmProductKind productKind = getProductKind();
        // No formatter here, unlike the other seven columns.
        etSequenceNumber.register(new OrmModelObservable<>(productKind, "sequence_number"), null, null);
        etName.register(new OrmModelObservable<>(productKind, "name"), null, new OrmStringFormatter());
        etDisplayName.register(new OrmModelObservable<>(productKind, "display_name"), null, new OrmStringFormatter());
        etSyncState.register(new OrmModelObservable<>(productKind, "sync_state"), null, new OrmSyncStateFormatter());
        etDeleted.register(new OrmModelObservable<>(productKind, "deleted"), null, new OrmBooleanFormatter());
        etCreatedAt.register(new OrmModelObservable<>(productKind, "created_at"), null, new OrmDateTimeFormatter());
        etUpdatedAt.register(new OrmModelObservable<>(productKind, "updated_at"), null, new OrmDateTimeFormatter());
        etPriority.register(new OrmModelObservable<>(productKind, "priority"), null, new OrmDecimalFormatter());
    }

    /**
     * Editability is recomputed on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            CatalogDao<OrmProductKind> dao = ProjectHelper.instance().getDao(OrmProductKind.class);
            // If the DAO lookup throws, the exception is only logged and this call is skipped,
            // leaving the fields as the layout defined them.
            refreshUiAvailability(dao.canEdit(getProductKind()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus is cleared first, so a field still holding typed text writes it to the model.
        if (getView() != null && getView().findFocus() != null) {
            getView().findFocus().clearFocus();
        }

        OrmProductKind value = getProductKind();
        // A name of one space is accepted because isEmpty does not trim; null and "" are rejected.
        if (value.getName() == null || value.getName().isEmpty()) {
            // The reason is a string resource id. ProductKindActivity.save passes this result's
            // reason to the exception it throws.
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Name, display name and priority take input when editable; the service fields never do.
     */
    private void refreshUiAvailability(boolean editable) {
        for (OrmEditTextView<?> field : new OrmEditTextView<?>[]{etName, etDisplayName}) {
            field.setEnabled(editable);
            // With TYPE_NULL no soft keyboard edits the field. The no-suggestions flag turns off
            // word proposals while the field is editable.
            field.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
            field.setFocusable(editable);
            field.setClickable(editable);
        }
        etPriority.setEnabled(editable);
        // Number input with the decimal flag but no sign flag, so the keyboard offers digits and a
        // decimal separator but no minus sign.
        etPriority.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(editable);
        etPriority.setClickable(editable);
        // The service fields only mirror the enabled flag. Input type, focus and clicks are always
        // off, so they never take input.
        for (OrmEditTextView<?> field : new OrmEditTextView<?>[]{etSequenceNumber, etSyncState, etDeleted, etCreatedAt, etUpdatedAt}) {
            field.setEnabled(editable);
            field.setInputType(InputType.TYPE_NULL);
            field.setFocusable(false);
            field.setClickable(false);
        }
    }
}

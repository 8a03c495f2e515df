/*
 * Shows the partner that the parent activity holds under "object". It binds ten OrmEditTextView
 * controls to that partner's columns once the view exists. On every resume it asks
 * PartnerDao.canEdit which controls may take input. PartnerActivity.save calls validate before the
 * DAO validation and the write, so the required-name check and the focus clearing here run first.
 * The lifecycle order matters: onViewCreated assigns the control fields that onResume and
 * refreshUiAvailability then use.
 */
package com.elderen.android.tsd.partners.partner;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;

import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * Detail page for the parent activity's partner. Each OrmEditTextView is bound to one column
 * of it.
 */
public class PartnerDetailFragment extends OrmFragment {

    /**
     * These fields stay null until onViewCreated assigns them from the fragment_partner layout.
     * refreshUiAvailability relies on that having happened.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    /**
     * This is typed as OrmModel.SyncState and shown through OrmSyncStateFormatter, unlike the
     * plain string columns.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    /**
     * Priority holds an OrmDecimal, which is why it alone gets a numeric input type when editable.
     */
    private OrmEditTextView<OrmDecimal> etPriority;
    private OrmEditTextView<String> etGender;
    private OrmEditTextView<DateTime> etBirthdate;

    /**
     * The partner is read from the parent under "object", so edits land on the same instance
     * the activity saves.
     */
    public OrmPartner getPartner() {
        // The cast returns null when the parent has no "object". PartnerActivity finishes before
        // it builds its pager in that case, so this page is normally not created then.
        return (OrmPartner) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_partner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each id must exist in fragment_partner with a matching OrmEditTextView type. A missing
        // id leaves the field null, and the register call below would fail.
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);
        etGender = view.findViewById(R.id.et_gender);
        etBirthdate = view.findViewById(R.id.et_birthdate);

        try {
            // If this lookup throws SQLException, none of the controls below get registered. The
            // catch only logs, so the page then shows unbound controls.
            PartnerDao instrumentDao = (PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class);

            OrmPartner partner = getPartner();

            instrumentDao.canEdit(partner);

            // Controls are bound by column name. sequence_number has no formatter, unlike the
            // others.
            etSequenceNumber.register(new OrmModelObservable<>(partner, "sequence_number"), null, null);
            // Every control is registered with null as its second argument. Only the observable
            // column name and the formatter differ between them.
            etName.register(new OrmModelObservable<>(partner, "name"), null, new OrmStringFormatter());
            etDisplayName.register(new OrmModelObservable<>(partner, "display_name"), null, new OrmStringFormatter());
            etSyncState.register(new OrmModelObservable<>(partner,"sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(partner, "deleted"), null, new OrmBooleanFormatter());
            // created_at and updated_at use a date-time formatter, while birthdate below uses a
            // date-only formatter.
            etCreatedAt.register(new OrmModelObservable<>(partner, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(partner, "updated_at"), null, new OrmDateTimeFormatter());
            etPriority.register(new OrmModelObservable<>(partner, "priority"), null, new OrmDecimalFormatter());
            etGender.register(new OrmModelObservable<>(partner, "gender"), null, new OrmStringFormatter());
            etBirthdate.register(new OrmModelObservable<>(partner, "birthdate"), null, new OrmDateFormatter());
        }
        catch (SQLException e) {
            // Only the stack trace is logged. The page stays visible with whatever controls were
            // bound before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Editability is recomputed on every resume, so a change in what canEdit returns applies when
     * the page comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            PartnerDao dao = (PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class);
            OrmPartner partner = getPartner();
            // The canEdit result is passed as the flag to refreshUiAvailability. If the DAO lookup
            // throws, the controls keep their previous availability.
            refreshUiAvailability(dao.canEdit(partner));
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus is cleared before the model is read so that no field still holds pending input.
        if (getView() != null) {
            // findFocus searches this fragment's view tree and returns null when nothing inside it
            // has focus.
            View focus = getView().findFocus();
            if (focus != null) {
                focus.clearFocus();
            }
        }

        OrmPartner value = getPartner();
        // A null or empty name fails. A name made only of spaces passes, because isEmpty does not
        // trim.
        if (value.getName() == null || value.getName().isEmpty()) {
            // The failure carries the msg_name_not_defined resource. PartnerActivity.save turns a
            // failed result into a RuntimeException with its reason, so the form stays open.
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }

        // A passing result has a null reason. The DAO's own validate still runs after this in
        // PartnerActivity.save.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> args) {
    }

    /**
     * Only name, display name and priority can take input when the flag is true. The other fields
     * always get TYPE_NULL and are never focusable or clickable, even though setEnabled follows
     * the flag for them too.
     */
    private void refreshUiAvailability(boolean isUserAdmin) {
        // The enabled state follows the flag, but sequence_number never accepts typing, even when
        // the flag is true.
        etSequenceNumber.setEnabled(isUserAdmin);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);


        etName.setEnabled(isUserAdmin);
        // Typing is allowed with suggestions turned off when the flag is true. Otherwise TYPE_NULL
        // blocks the keyboard, and the field is also made non-focusable.
        etName.setInputType(isUserAdmin ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(isUserAdmin);
        etName.setClickable(isUserAdmin);

        etDisplayName.setEnabled(isUserAdmin);
        // Display name gets the same treatment as name: text without suggestions, and focus and
        // clicks only when the flag is true.
        etDisplayName.setInputType(isUserAdmin ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(isUserAdmin);
        etDisplayName.setClickable(isUserAdmin);

        etSyncState.setEnabled(isUserAdmin);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(isUserAdmin);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(isUserAdmin);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(isUserAdmin);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(isUserAdmin);
        // When editable, priority accepts digits with a decimal point.
        etPriority.setInputType(isUserAdmin ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(isUserAdmin);
        etPriority.setClickable(isUserAdmin);

        // Gender and birthdate are handled together in one loop, with the same read-only settings
        // as sequence_number.
        for (OrmEditTextView<?> field : new OrmEditTextView<?>[]{etGender, etBirthdate}) {
            field.setEnabled(isUserAdmin);
            field.setInputType(InputType.TYPE_NULL);
            field.setFocusable(false);
            field.setClickable(false);
        }
    }
}

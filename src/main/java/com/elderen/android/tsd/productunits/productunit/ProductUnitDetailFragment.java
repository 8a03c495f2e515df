/*
 * Binds one form control to each column of the product unit that the parent activity keeps under
 * "object", registering every control with an OrmModelObservable on that object and column. The
 * measure spinner is filled asynchronously with every OrmProductUnitType value and is registered
 * only after that list has loaded. On each resume the DAO's canEdit decides which controls take
 * input, while isBaseUnit, true when owner_id is null, decides whether the measure or the
 * coefficient is shown. The activity calls validate from save before anything is written, so its
 * checks gate every write.
 */
package com.elderen.android.tsd.productunits.productunit;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Detail page for the parent activity's product kind. Each OrmEditTextView is bound to one column
 * of it.
 */
public class ProductUnitDetailFragment extends OrmFragment {

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;
    /**
     * Label for the measure spinner; the two are shown and hidden together.
     */
    private TextView tvUnitType;
    private OrmSpinnerView<OrmProductUnitType> spUnitType;
    /**
     * Label for the coefficient field; the two are shown and hidden together.
     */
    private TextView tvCoefficient;
    private OrmEditTextView<OrmDecimal> etCoefficient;

    /**
     * Reads the raw owner_id value: null means a base unit. A base unit shows the measure and
     * skips the coefficient check; any other unit shows the coefficient, which must be above zero.
     */
    private boolean isBaseUnit() {
        return getProductUnit().getValue("owner_id") == null;
    }

    public OrmProductUnit getProductUnit() {
        // The activity sets up the pager only when this value is present, so the first creation of
        // this page never sees a missing unit.
        return (OrmProductUnit) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_product_unit, container, false);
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
        tvUnitType = view.findViewById(R.id.tv_unit_type);
        spUnitType = view.findViewById(R.id.sp_unit_type);
        tvCoefficient = view.findViewById(R.id.tv_coefficient);
        etCoefficient = view.findViewById(R.id.et_coefficient);

        OrmProductUnit productUnit = getProductUnit();
        // Every control is tied by column name to the same productUnit, and the third argument
        // picks the formatter for the column's type; sequence_number is registered with none.
        etSequenceNumber.register(new OrmModelObservable<>(productUnit, "sequence_number"), null, null);
        etName.register(new OrmModelObservable<>(productUnit, "name"), null, new OrmStringFormatter());
        etDisplayName.register(new OrmModelObservable<>(productUnit, "display_name"), null, new OrmStringFormatter());
        etSyncState.register(new OrmModelObservable<>(productUnit, "sync_state"), null, new OrmSyncStateFormatter());
        etDeleted.register(new OrmModelObservable<>(productUnit, "deleted"), null, new OrmBooleanFormatter());
        etCreatedAt.register(new OrmModelObservable<>(productUnit, "created_at"), null, new OrmDateTimeFormatter());
        etUpdatedAt.register(new OrmModelObservable<>(productUnit, "updated_at"), null, new OrmDateTimeFormatter());
        etPriority.register(new OrmModelObservable<>(productUnit, "priority"), null, new OrmDecimalFormatter());
        etCoefficient.register(new OrmModelObservable<>(productUnit, "coefficient"), null, new OrmDecimalFormatter());

        OrmListSpinnerAdapter<OrmProductUnitType> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnitType.class);
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnitType>>() {
            @Override
            public List<OrmProductUnitType> select(List<OrmProductUnitType> previousResult) {
                // previousResult is ignored: each reload returns the full OrmProductUnitType list.
                return OrmEnumeration.enumListByType(OrmProductUnitType.class);
            }
        });
        adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnitType>());
        adapter.reload().subscribe(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                // Bound once the list is there, so the stored measure can be matched to an item.
                spUnitType.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmProductUnitType.class));
                // Registered only after the adapter is set, so the stored unit_type can be matched
                // to an item of the loaded list.
                spUnitType.register(new OrmModelObservable<>(productUnit, "unit_type"), null, new OrmEnumerationFormatter<OrmProductUnitType>());
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Editability is recomputed on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            ProductUnitDao dao = ProjectHelper.instance().getDao(OrmProductUnit.class);
            // canEdit is asked again on each resume; if the DAO throws, the error is logged and
            // the controls keep their current state.
            refreshUiAvailability(dao.canEdit(getProductUnit()));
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

        OrmProductUnit value = getProductUnit();
        // A null name and an empty name both fail.
        if (value.getName() == null || value.getName().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }
        // Worked cases: a base unit passes with any coefficient, even null; a non-base unit fails
        // with null, 0 (signum 0) or -2 (signum -1), and passes with 0.25 (signum 1).
        if (!isBaseUnit() && (value.getCoefficient() == null || value.getCoefficient().signum() <= 0)) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_coefficient_not_defined);
        }
        // A successful result carries no reason.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Name, display name, the measure or the coefficient, and priority take input when editable;
     * the service fields never do.
     */
    private void refreshUiAvailability(boolean editable) {
        for (OrmEditTextView<?> field : new OrmEditTextView<?>[]{etName, etDisplayName}) {
            field.setEnabled(editable);
            // When not editable, TYPE_NULL keeps the soft keyboard from opening, and turning off
            // focus and clicks blocks input from any other source.
            field.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
            field.setFocusable(editable);
            field.setClickable(editable);
        }
        // Visibility depends only on isBaseUnit, never on editable, so exactly one pair is shown:
        // the measure pair or the coefficient pair.
        tvUnitType.setVisibility(isBaseUnit() ? View.VISIBLE : View.GONE);
        spUnitType.setVisibility(isBaseUnit() ? View.VISIBLE : View.GONE);
        spUnitType.setEnabled(editable);
        tvCoefficient.setVisibility(isBaseUnit() ? View.GONE : View.VISIBLE);
        etCoefficient.setVisibility(isBaseUnit() ? View.GONE : View.VISIBLE);
        etCoefficient.setEnabled(editable);
        // Decimal input without the signed flag, so the keyboard offers no minus sign, which suits
        // the rule that the coefficient must be positive.
        etCoefficient.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etCoefficient.setFocusable(editable);
        etCoefficient.setClickable(editable);
        etPriority.setEnabled(editable);
        etPriority.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(editable);
        etPriority.setClickable(editable);
        // These fields take their enabled state from editable, but TYPE_NULL, no focus and no
        // clicks keep them from ever accepting typed input.
        for (OrmEditTextView<?> field : new OrmEditTextView<?>[]{etSequenceNumber, etSyncState, etDeleted, etCreatedAt, etUpdatedAt}) {
            field.setEnabled(editable);
            field.setInputType(InputType.TYPE_NULL);
            field.setFocusable(false);
            field.setClickable(false);
        }
    }
}

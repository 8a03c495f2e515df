/*
 * Shows and edits one price type, which it takes from the host's "object" value. Each view is
 * bound to a model field through register(observable, change callback, formatter). Edits flow into
 * the model, and model values are formatted back into the views. onViewCreated sets up these
 * bindings and the pickers; onResume then sets enabled state, input type and visibility from the
 * DAO's canEdit verdict. Change callbacks on the pricing option, round-off and rounding fields
 * keep the dependent sections in step. The parent and the base price type are chosen in other
 * activities and written back in onFragmentResult, matched by request code, and validate checks
 * the model before saving.
 */
package com.elderen.android.tsd.pricetypes.pricetype;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPriceTypeStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.pricetypes.pricetypelist.PriceTypeListFragment;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Детальная информация по виду цен.
 */
public class PriceTypeDetailFragment extends OrmFragment {

    /**
     * Request codes passed to startActivityForResult; onFragmentResult switches on them to know
     * whether a parent group or a base price type came back, so the two values must stay distinct.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARENT = 0;
    private static final int ACTIVITY_REQUEST_SELECT_BASE_PRICE_TYPE = 1;
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmPriceType> etParent;
    private OrmSpinnerView<OrmPriceTypeStatus> spStatus;
    private OrmCheckBoxView cbPriceIncludeVat;
    private OrmCheckBoxView cbUseWhenSellingToCustomers;
    private OrmCheckBoxView cbUseWhenMakeBasedOn;
    private OrmSpinnerView<OrmPricingOption> spPricingOption;
    /**
     * The tv* labels are paired with the control below them and are only shown or hidden together
     * with it by refreshPricingOption and refreshRoundOff.
     */
    private TextView tvBasePriceType;
    private OrmEditTextView<OrmPriceType> etBasePriceType;
    private TextView tvDiscountMarkupPercent;
    private OrmEditTextView<OrmDecimal> etDiscountMarkupPercent;
    private OrmCheckBoxView cbRoundOff;
    private TextView tvRoundingOption;
    private OrmSpinnerView<OrmRoundingOption> spRoundingOption;
    private TextView tvRoundingAccuracy;
    private OrmEditTextView<OrmDecimal> etRoundingAccuracy;
    private TextView tvRoundingPsychological;
    private OrmEditTextView<OrmDecimal> etRoundingPsychological;
    /**
     * The example field is bound to the fragment's data holder, not to the price type, so typing a
     * sample value there never changes the model.
     */
    private TextView tvRoundingExample;
    private OrmEditTextView<OrmDecimal> etRoundingExample;
    /**
     * These service fields are always shown read-only; refreshUiAvailability forces TYPE_NULL and
     * non-focusable on them whatever canEdit says.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Reads the sample amount kept in the data holder under "roundingExampleValue", the same key
     * the example field's OrmMapObservable binds to.
     */
    private OrmDecimal getRoundingExampleValue() {
        return (OrmDecimal) getValue("roundingExampleValue");
    }

    /**
     * Writes to the data holder, so the example field sees the new value through its binding.
     */
    private void setRoundingExampleValue(OrmDecimal value) {
        setValue("roundingExampleValue", value);
    }

    /**
     * The price type is owned by the host and read via getParentValue("object") each time, so
     * every method here works on the same host-held instance.
     */
    public OrmPriceType getPriceType() {
        return (OrmPriceType) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_price_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call must come first; getRoundingExampleValue and getDataHolder below rely on
        // what the base fragment prepares.
        super.onViewCreated(view, savedInstanceState);

        // The generic casts are unchecked; each view's declared type must match the value type of
        // the field it is registered to below.
        this.etSequenceNumber = (OrmEditTextView<String>) view.findViewById(R.id.et_sequence_number);
        this.etName = (OrmEditTextView<String>) view.findViewById(R.id.et_name);
        this.etDisplayName = (OrmEditTextView<String>) view.findViewById(R.id.et_display_name);
        this.etParent = (OrmEditTextView<OrmPriceType>) view.findViewById(R.id.et_parent);
        this.spStatus = (OrmSpinnerView<OrmPriceTypeStatus>) view.findViewById(R.id.sp_status);
        this.cbPriceIncludeVat = view.findViewById(R.id.cb_price_include_vat);
        this.cbUseWhenSellingToCustomers = view.findViewById(R.id.cb_use_when_selling_to_customers);
        this.cbUseWhenMakeBasedOn = view.findViewById(R.id.cb_use_when_make_based_on);
        this.spPricingOption = (OrmSpinnerView<OrmPricingOption>) view.findViewById(R.id.sp_pricing_option);
        this.tvBasePriceType = view.findViewById(R.id.tv_base_price_type);
        this.etBasePriceType = (OrmEditTextView<OrmPriceType>) view.findViewById(R.id.et_base_price_type);
        this.tvDiscountMarkupPercent = view.findViewById(R.id.tv_discount_markup_percent);
        this.etDiscountMarkupPercent = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_discount_markup_percent);
        this.cbRoundOff = view.findViewById(R.id.cb_round_off);
        this.tvRoundingOption = view.findViewById(R.id.tv_rounding_option);
        this.spRoundingOption = (OrmSpinnerView<OrmRoundingOption>) view.findViewById(R.id.sp_rounding_option);
        this.tvRoundingAccuracy = view.findViewById(R.id.tv_rounding_accuracy);
        this.etRoundingAccuracy = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_rounding_accuracy);
        this.tvRoundingPsychological = view.findViewById(R.id.tv_rounding_psychological);
        this.etRoundingPsychological = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_rounding_psychological);
        this.tvRoundingExample = view.findViewById(R.id.tv_rounding_example);
        this.etRoundingExample = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_rounding_example);
        this.etSyncState = (OrmEditTextView<OrmModel.SyncState>) view.findViewById(R.id.et_sync_state);
        this.etDeleted = (OrmEditTextView<Boolean>) view.findViewById(R.id.et_deleted);
        this.etCreatedAt = (OrmEditTextView<DateTime>) view.findViewById(R.id.et_created_at);
        this.etUpdatedAt = (OrmEditTextView<DateTime>) view.findViewById(R.id.et_updated_at);
        this.etPriority = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_priority);

        // The sample amount is seeded only when the data holder has none, so a value already
        // present is kept; with the seed, the example starts from 12345.67.
        if (getRoundingExampleValue() == null) {
            setRoundingExampleValue(OrmDecimal.valueOf("12345.67"));
        }

        try {
            // If getDao or canEdit throws SQLException, the catch at the end skips every binding
            // after the failing call, leaving those views unregistered.
            PriceTypeDao dao = (PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class);
            final OrmPriceType priceType = getPriceType();

            // This verdict is captured once, when the view is created, for the click listeners
            // below; onResume computes its own fresh verdict for enabled states, so the two can
            // differ if permissions change in between.
            final boolean canEdit = dao.canEdit(priceType);

            // Registered with no change callback and no formatter; the field is display-only, as
            // refreshUiAvailability makes it non-focusable.
            this.etSequenceNumber.register(new OrmModelObservable<>(priceType, "sequence_number"), null, null);
            this.etName.register(new OrmModelObservable<>(priceType, "name"), null, new OrmStringFormatter());
            this.etDisplayName.register(new OrmModelObservable<>(priceType, "display_name"), null, new OrmStringFormatter());
            // The parent is bound through the parent_id relation rather than a plain field, so the
            // view shows the related price type the id points to.
            this.etParent.register(new OrmRelationObservable<OrmPriceType>(priceType, OrmPriceType.class, "parent_id"), null, null);
            // A tap opens the group picker for OrmPriceType only when editing is allowed; the
            // choice returns under ACTIVITY_REQUEST_SELECT_PARENT.
            this.etParent.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle arguments = new Bundle();

                    BundleHelper.put(getActivity(), arguments, "modelClass", OrmPriceType.class.getName());

                    Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                    intent.putExtras(arguments);

                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARENT);
                }
            });
            // A long press opens the current parent's group detail; with no parent nothing opens,
            // and a SQLException while loading it is only printed.
            this.etParent.setOnLongClickListener(v -> {
                try {
                    OrmPriceType parent = (OrmPriceType) priceType.getParent();

                    if (parent != null) {
                        OrmActivity activity = getOrmActivity();
                        if (activity != null) {
                            // The soft keyboard is forced hidden before the detail screen starts.
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }

                        Bundle arguments = new Bundle();

                        BundleHelper.put(getActivity(), arguments, "object", parent);

                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(arguments);

                        startActivity(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press even when no parent exists, so a tap
                // listener is not also triggered by it.
                return true;
            });

            // The status list comes from the OrmPriceTypeStatus enumeration, not from a query; the
            // list argument passed to select is ignored.
            final OrmListSpinnerAdapter<OrmPriceTypeStatus> priceTypeStatusAdapter = new OrmListSpinnerAdapter<OrmPriceTypeStatus>(getActivity(), OrmPriceTypeStatus.class);
            priceTypeStatusAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceTypeStatus>>() {
                @Override
                public List<OrmPriceTypeStatus> select(List<OrmPriceTypeStatus> modelClass) {
                    return OrmEnumeration.enumListByType(OrmPriceTypeStatus.class);
                }
            });
            priceTypeStatusAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // reload is asynchronous. The spinner gets its adapter and its binding to "status"
            // only in onComplete, so it stays unbound until the list has loaded, and stays unbound
            // if the reload fails.
            priceTypeStatusAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The loaded adapter is wrapped in OrmNothingSelectedSpinnerAdapter before
                    // register, so the binding is made against the wrapped adapter.
                    PriceTypeDetailFragment.this.spStatus.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeStatusAdapter, PriceTypeDetailFragment.this.getActivity(), OrmPriceTypeStatus.class));
                    PriceTypeDetailFragment.this.spStatus.register(new OrmModelObservable<>(priceType, "status"), null, new OrmEnumerationFormatter<OrmPriceTypeStatus>());
                }

                @Override
                public void onError(Throwable error) {

                }
            });

            // Raw OrmModelObservable types are used for the checkboxes, so the value type is not
            // checked at compile time.
            this.cbPriceIncludeVat.register(new OrmModelObservable(priceType, "price_include_vat"), null, null);
            this.cbUseWhenSellingToCustomers.register(new OrmModelObservable(priceType, "use_when_selling_to_customers"), null, null);
            this.cbUseWhenMakeBasedOn.register(new OrmModelObservable(priceType, "use_when_make_based_on"), null, null);

            // Built the same way as the status spinner, from the OrmPricingOption enumeration.
            final OrmListSpinnerAdapter<OrmPricingOption> priceTypePricingOptionAdapter = new OrmListSpinnerAdapter<OrmPricingOption>(getActivity(), OrmPricingOption.class);
            priceTypePricingOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPricingOption>>() {
                @Override
                public List<OrmPricingOption> select(List<OrmPricingOption> modelClass) {
                    return OrmEnumeration.enumListByType(OrmPricingOption.class);
                }
            });
            priceTypePricingOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory());
            priceTypePricingOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    PriceTypeDetailFragment.this.spPricingOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypePricingOptionAdapter, PriceTypeDetailFragment.this.getActivity(), OrmPricingOption.class));
                    // Each change of pricing option reruns refreshPricingOption with the new
                    // value, showing or hiding the base price type and percent rows at once.
                    PriceTypeDetailFragment.this.spPricingOption.register(new OrmModelObservable<>(priceType, "pricing_option"), (o, n) -> refreshPricingOption(n), new OrmEnumerationFormatter<OrmPricingOption>());
                }

                @Override
                public void onError(Throwable error) {

                }
            });

            // The base price type is bound as a plain model field, unlike the parent's relation
            // binding.
            this.etBasePriceType.register(new OrmModelObservable<>(priceType, "base_price_type"), null, null);
            // A tap opens a ContainerActivity hosting PriceTypeListFragment in selection mode
            // without pagination; the pick comes back under
            // ACTIVITY_REQUEST_SELECT_BASE_PRICE_TYPE. The tap is ignored when editing is not
            // allowed.
            this.etBasePriceType.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle arguments = new Bundle();

                    BundleHelper.put(null, arguments, "pagination", false);
                    BundleHelper.put(null, arguments, "selection", true);
                    BundleHelper.put(null, arguments, "fragmentClasses", PriceTypeListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(arguments);

                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_BASE_PRICE_TYPE);
                }
            });
            // A long press opens the base price type in PriceTypeActivity whenever one is set,
            // even for read-only price types, and always consumes the event.
            this.etBasePriceType.setOnLongClickListener(v -> {
                if (priceType.getBasePriceType() != null) {
                    Bundle arguments = new Bundle();

                    // The base price type goes under the same "object" key this fragment reads its
                    // own price type from.
                    BundleHelper.put(null, arguments, "object", priceType.getBasePriceType());

                    Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                    intent.putExtras(arguments);

                    startActivity(intent);
                }
                return true;
            });

            // OrmPercentFormatter controls how the discount or markup is shown and parsed.
            this.etDiscountMarkupPercent.register(new OrmModelObservable<>(priceType, "discount_markup_percent"), null, new OrmPercentFormatter());

            // Toggling round-off shows or hides the whole rounding section; the cast expects the
            // new value to be a Boolean.
            this.cbRoundOff.register(new OrmModelObservable(priceType, "round_off"), (o, n) -> refreshRoundOff((boolean) n), null);

            // The rounding option spinner is bound in onComplete like the others; on change it
            // re-renders the example instead of changing visibility.
            final OrmListSpinnerAdapter<OrmRoundingOption> priceTypeRoundingOptionAdapter = new OrmListSpinnerAdapter<OrmRoundingOption>(getActivity(), OrmRoundingOption.class);
            priceTypeRoundingOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmRoundingOption>>() {
                @Override
                public List<OrmRoundingOption> select(List<OrmRoundingOption> modelClass) {
                    return OrmEnumeration.enumListByType(OrmRoundingOption.class);
                }
            });
            priceTypeRoundingOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory());
            priceTypeRoundingOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    PriceTypeDetailFragment.this.spRoundingOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeRoundingOptionAdapter, PriceTypeDetailFragment.this.getActivity(), OrmRoundingOption.class));
                    PriceTypeDetailFragment.this.spRoundingOption.register(new OrmModelObservable<>(priceType, "rounding_option"), (o, n) -> refreshRoundingExampleValue(), new OrmEnumerationFormatter<OrmRoundingOption>());
                }

                @Override
                public void onError(Throwable error) {

                }
            });

            // A change to rounding accuracy or the psychological rounding value re-renders the
            // example, so the preview follows the settings being edited.
            this.etRoundingAccuracy.register(new OrmModelObservable<>(priceType, "rounding_accuracy"), (o, n) -> refreshRoundingExampleValue(), new OrmDecimalFormatter());
            this.etRoundingPsychological.register(new OrmModelObservable<>(priceType, "rounding_psychological"), (o, n) -> refreshRoundingExampleValue(), new OrmDecimalFormatter());
            // The example's formatter rounds what it shows. The stored sample stays unrounded;
            // only its display passes through PriceTypeDao.applyRounding with the current price
            // type.
            this.etRoundingExample.register(new OrmMapObservable<OrmDecimal>(getDataHolder(), "roundingExampleValue"), null, new OrmDecimalFormatter() {
                @Override
                public String viewFormat(OrmDecimal value) {
                    // An empty sample is replaced by the formatter's default before rounding. With
                    // the seeded 12345.67, the view shows whatever applyRounding returns for
                    // 12345.67 under the current rounding_option, rounding_accuracy and
                    // rounding_psychological.
                    return super.viewFormat(PriceTypeDao.applyRounding(isEmpty(value) ? defaultValue() : value, priceType));
                }
            });

            // Sync state, deleted flag, timestamps and priority are registered with no change
            // callbacks; their editability is set only in refreshUiAvailability.
            this.etSyncState.register(new OrmModelObservable<>(priceType, "sync_state"), null, new OrmSyncStateFormatter());
            this.etDeleted.register(new OrmModelObservable<>(priceType, "deleted"), null, new OrmBooleanFormatter());
            this.etCreatedAt.register(new OrmModelObservable<>(priceType, "created_at"), null, new OrmDateTimeFormatter());
            this.etUpdatedAt.register(new OrmModelObservable<>(priceType, "updated_at"), null, new OrmDateTimeFormatter());
            this.etPriority.register(new OrmModelObservable<>(priceType, "priority"), null, new OrmDecimalFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Availability is applied on each resume rather than at view creation, after every binding is
     * in place.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            PriceTypeDao dao = (PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class);
            // canEdit is asked again here, so enabled states reflect the verdict at resume time.
            boolean canEdit = dao.canEdit(getPriceType());
            refreshUiAvailability(canEdit);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        if (getView() != null) {
            // Any view holding focus has its focus cleared before the model's fields are read.
            View focusedView = getView().findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        OrmPriceType priceType = getPriceType();

        // A null or zero-length name fails, but a name of only spaces passes. Pricing by another
        // price type fails when no base price type is set; other pricing options need none.
        if (priceType.getName() == null || priceType.getName().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        } else if (OrmPricingOption.PricingByAnotherPriceType.equals(priceType.getPricingOption()) && priceType.getBasePriceType() == null) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_base_price_type_not_defined);
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Applies canEdit to every control. For read-only controls, TYPE_NULL together with
     * non-focusable and non-clickable stops both typing and taps.
     */
    private void refreshUiAvailability(boolean canEdit) {
        this.etSequenceNumber.setEnabled(canEdit);
        // The sequence number is never typed into, even when editing is allowed; only its enabled
        // look follows canEdit.
        this.etSequenceNumber.setInputType(android.text.InputType.TYPE_NULL);
        this.etSequenceNumber.setFocusable(false);
        this.etSequenceNumber.setClickable(false);

        this.etName.setEnabled(canEdit);
        // Editable text fields get plain text input without suggestions; numeric fields below get
        // number input with a decimal point allowed.
        this.etName.setInputType(canEdit ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                : android.text.InputType.TYPE_NULL);
        this.etName.setFocusable(canEdit);
        this.etName.setClickable(canEdit);

        this.etDisplayName.setEnabled(canEdit);
        this.etDisplayName.setInputType(canEdit ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                : android.text.InputType.TYPE_NULL);
        this.etDisplayName.setFocusable(canEdit);
        this.etDisplayName.setClickable(canEdit);

        this.etParent.setEnabled(canEdit);
        this.etParent.setFocusable(canEdit);
        this.etParent.setClickable(canEdit);

        this.spStatus.setEnabled(canEdit);
        this.spStatus.setFocusable(canEdit);
        this.spStatus.setClickable(canEdit);

        this.cbPriceIncludeVat.setEnabled(canEdit);
        // Whether the VAT checkbox is shown depends only on VatRateHelper.isUseVat, not on
        // canEdit.
        refreshVat();
        this.cbUseWhenSellingToCustomers.setEnabled(canEdit);
        this.cbUseWhenMakeBasedOn.setEnabled(canEdit);
        this.spPricingOption.setEnabled(canEdit);
        this.spPricingOption.setFocusable(canEdit);
        this.spPricingOption.setClickable(canEdit);
        // The pricing and rounding sections are recomputed from the model here as well, so they
        // match the stored values on each resume and not only after a change callback.
        refreshPricingOption(getPriceType().getPricingOption());
        this.etBasePriceType.setEnabled(canEdit);
        this.etBasePriceType.setFocusable(canEdit);
        this.etBasePriceType.setClickable(canEdit);
        this.etDiscountMarkupPercent.setEnabled(canEdit);
        this.etDiscountMarkupPercent.setInputType(canEdit ? (android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
                : android.text.InputType.TYPE_NULL);
        this.etDiscountMarkupPercent.setFocusable(canEdit);
        this.etDiscountMarkupPercent.setClickable(canEdit);
        this.cbRoundOff.setEnabled(canEdit);
        refreshRoundOff(getPriceType().isRoundOff());
        this.spRoundingOption.setEnabled(canEdit);
        this.spRoundingOption.setFocusable(canEdit);
        this.spRoundingOption.setClickable(canEdit);
        this.etRoundingAccuracy.setEnabled(canEdit);
        this.etRoundingAccuracy.setInputType(canEdit ? (android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
                : android.text.InputType.TYPE_NULL);
        this.etRoundingAccuracy.setFocusable(canEdit);
        this.etRoundingAccuracy.setClickable(canEdit);
        this.etRoundingPsychological.setEnabled(canEdit);
        this.etRoundingPsychological.setInputType(canEdit ? (android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
                : android.text.InputType.TYPE_NULL);
        this.etRoundingPsychological.setFocusable(canEdit);
        this.etRoundingPsychological.setClickable(canEdit);
        // The example field stays focusable and clickable even when the price type is read-only;
        // being bound to the data holder, it cannot alter the model.
        this.etRoundingExample.setFocusable(true);
        this.etRoundingExample.setClickable(true);

        // Service fields take canEdit for their enabled look only; input and focus are always off.
        this.etSyncState.setEnabled(canEdit);
        this.etSyncState.setInputType(android.text.InputType.TYPE_NULL);
        this.etSyncState.setFocusable(false);
        this.etSyncState.setClickable(false);

        this.etDeleted.setEnabled(canEdit);
        this.etDeleted.setInputType(android.text.InputType.TYPE_NULL);
        this.etDeleted.setFocusable(false);
        this.etDeleted.setClickable(false);

        this.etCreatedAt.setEnabled(canEdit);
        this.etCreatedAt.setInputType(android.text.InputType.TYPE_NULL);
        this.etCreatedAt.setFocusable(false);
        this.etCreatedAt.setClickable(false);

        this.etUpdatedAt.setEnabled(canEdit);
        this.etUpdatedAt.setInputType(android.text.InputType.TYPE_NULL);
        this.etUpdatedAt.setFocusable(false);
        this.etUpdatedAt.setClickable(false);

        this.etPriority.setEnabled(canEdit);
        this.etPriority.setInputType(canEdit ? (android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
                : android.text.InputType.TYPE_NULL);
        this.etPriority.setFocusable(canEdit);
        this.etPriority.setClickable(canEdit);
    }

    /**
     * GONE removes the checkbox from the layout instead of leaving an empty gap.
     */
    private void refreshVat() {
        cbPriceIncludeVat.setVisibility(VatRateHelper.isUseVat() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of the base price type and percent rows from the pricing option.
     */
    private void refreshPricingOption(OrmPricingOption option) {
        // A missing option is treated as Manual, so a new price type starts with both rows hidden.
        if (option == null) {
            option = OrmPricingOption.Manual;
        }

        // Manual hides the base type and percent rows. Pricing by another price type shows both.
        // Pricing by receipt price shows only the percent row. Any other option leaves the current
        // visibility as it is.
        if (option.equals(OrmPricingOption.Manual)) {
            this.tvBasePriceType.setVisibility(View.GONE);
            this.etBasePriceType.setVisibility(View.GONE);
            this.tvDiscountMarkupPercent.setVisibility(View.GONE);
            this.etDiscountMarkupPercent.setVisibility(View.GONE);
        } else if (option.equals(OrmPricingOption.PricingByAnotherPriceType)) {
            this.tvBasePriceType.setVisibility(View.VISIBLE);
            this.etBasePriceType.setVisibility(View.VISIBLE);
            this.tvDiscountMarkupPercent.setVisibility(View.VISIBLE);
            this.etDiscountMarkupPercent.setVisibility(View.VISIBLE);
        } else if (option.equals(OrmPricingOption.PricingByReceiptPrice)) {
            this.tvBasePriceType.setVisibility(View.GONE);
            this.etBasePriceType.setVisibility(View.GONE);
            this.tvDiscountMarkupPercent.setVisibility(View.VISIBLE);
            this.etDiscountMarkupPercent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the four rounding rows (option, accuracy, psychological value, example)
     * together with their labels.
     */
    private void refreshRoundOff(boolean enabled) {
        this.tvRoundingOption.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.spRoundingOption.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.tvRoundingAccuracy.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.etRoundingAccuracy.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.tvRoundingPsychological.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.etRoundingPsychological.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.tvRoundingExample.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.etRoundingExample.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-reads and re-formats the example field, which runs applyRounding again with the price
     * type's current settings.
     */
    private void refreshRoundingExampleValue() {
        this.etRoundingExample.refresh().subscribe(new DisposableReloadObserver());
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_PARENT: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked group becomes the price type's parent, which the parent_id
                    // relation binding then shows.
                    if (data.containsKey("object")) {
                        OrmPriceType folder = (OrmPriceType) data.unsafeGet("object");

                        OrmPriceType priceType = getPriceType();

                        priceType.setParent(folder);
                    }
                }
            }
            break;
            case ACTIVITY_REQUEST_SELECT_BASE_PRICE_TYPE: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.containsKey("object")) {
                        // The price type chosen in the list becomes the base price type, which
                        // validate requires when pricing follows another price type.
                        OrmPriceType selfPriceType = (OrmPriceType) data.unsafeGet("object");
                        getPriceType().setBasePriceType(selfPriceType);
                    }
                }
            }
            break;
        }
    }

}

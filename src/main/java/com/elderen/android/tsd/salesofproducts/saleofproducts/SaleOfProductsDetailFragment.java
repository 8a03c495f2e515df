/*
 * Shows and edits the header of one sale-of-products document that the parent holds under
 * "object", binding each view either to a field of that shared model or to a value computed from
 * its item list. When the document is editable, onViewCreated fills empty fields from the current
 * employee and then wires a chain of reactions: an organization or partner change reloads the
 * contract spinner, a partner with no contract gets one looked up, a contract passes on its price
 * type, a new price type offers to reprice every item, and a new warehouse is copied onto every
 * item. Reference fields open a selection list in ContainerActivity, and onFragmentResult writes
 * the chosen record back according to its request code. onResume attaches observers to the item
 * list so the amount, discount, VAT and total views recompute whenever items are added, removed or
 * edited, and it reapplies which views accept input.
 */
package com.elderen.android.tsd.salesofproducts.saleofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.DeliveryStateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmDeliveryStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.organizations.organization.OrganizationActivity;
import com.elderen.android.tsd.organizations.organizationlist.OrganizationListFragment;
import com.elderen.android.tsd.partners.partner.PartnerActivity;
import com.elderen.android.tsd.partners.partnerlist.PartnerListFragment;
import com.elderen.android.tsd.pricetypes.pricetype.PriceTypeActivity;
import com.elderen.android.tsd.pricetypes.pricetypelist.PriceTypeListFragment;
import com.elderen.android.tsd.warehouses.warehouse.WarehouseActivity;
import com.elderen.android.tsd.warehouses.warehouselist.WarehouseListFragment;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Holds no copy of the document: every binding and listener reads and writes the model returned by
 * getSaleOfProducts, so a change made here is visible to the parent and to sibling views at once.
 */
public class SaleOfProductsDetailFragment extends OrmFragment {
    /**
     * Request codes for the four selection lists; onFragmentResult switches on them, so each must
     * stay distinct, and a new picker needs its own value and its own case there.
     */
    private static final int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 0;
    private static final int ACTIVITY_REQUEST_SELECT_PARTNER = 1;
    private static final int ACTIVITY_REQUEST_SELECT_PRICE_TYPE = 2;
    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE = 3;

    // Declare Fields
    private OrmEditTextView<String> etSequenceNumber;

    /**
     * Never typed into directly; a click opens the date picker set up in onViewCreated, and the
     * chosen date is written to the document's period.
     */
    private OrmEditTextView<DateTime> etPeriodAt;

    private OrmEditTextView<OrmOrganization> etOrganization;

    private OrmEditTextView<OrmPartner> etPartner;

    /**
     * Receives its adapter and its binding to the document's contract only after the first
     * contract reload finishes, so until then it shows nothing and reacts to nothing.
     */
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;

    private OrmEditTextView<OrmPriceType> etPriceType;

    private OrmEditTextView<OrmWarehouse> etWarehouse;

    private OrmEditTextView<OrmDeliveryStatus> etDeliveryStatus;

    private OrmEditTextView<OrmAssemblyStatus> etAssemblyStatus;

    /**
     * The four amount views display values computed from the item list rather than stored fields,
     * and they are recomputed through refresh() whenever items change.
     */
    private OrmEditTextView<OrmCurrencyNumber> etAmount;

    private OrmEditTextView<OrmCurrencyNumber> etDiscount;

    /**
     * Label next to the VAT amount; refreshVatAmount sets its text to the included or not-included
     * wording and hides it together with etVatAmount.
     */
    private TextView tvVatAmount;

    private OrmEditTextView<OrmCurrencyNumber> etVatAmount;

    private OrmEditTextView<OrmCurrencyNumber> etTotal;

    private OrmEditTextView<String> etNote;

    /**
     * This view and the remaining views below show bookkeeping fields that are never editable
     * here, whatever the document's state.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;

    private OrmEditTextView<Boolean> etDeleted;

    private OrmEditTextView<Boolean> etPosted;

    private OrmEditTextView<DateTime> etPostedAt;

    private OrmEditTextView<DateTime> etCreatedAt;

    private OrmEditTextView<DateTime> etUpdatedAt;

    // Declare ValueAccessors
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        // The dialog is kept in the fragment's value store so that later clicks reuse one
        // instance; it is null until the period field is first clicked.
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
        setValue("datePickerDialog", value);
    }

    private OrmSaleOfProducts getSaleOfProducts() {
        // Every method here relies on this value being set by the parent; a missing document makes
        // the first field access in onViewCreated or onResume throw.
        return (OrmSaleOfProducts) getParentValue("object");
    }

    private boolean isReadOnly() {
        // Falls back to false when no "readOnly" value was stored, so the form is editable unless
        // the document itself forbids it.
        return getValue("readOnly", false);
    }

    // Declare View Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sale_of_products, container, false);
    }

    /**
     * Looks up the views first, then defaults, then bindings. One catch covers the whole block, so
     * an SQLException from any DAO lookup is logged and every binding after that point is skipped,
     * leaving those views empty.
     */
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etPeriodAt = view.findViewById(R.id.et_period_at);
        etOrganization = view.findViewById(R.id.et_organization);
        etPartner = view.findViewById(R.id.et_partner);
        spPartnerContract = view.findViewById(R.id.sp_partner_contract);
        etPriceType = view.findViewById(R.id.et_price_type);
        etWarehouse = view.findViewById(R.id.et_warehouse);
        etDeliveryStatus = view.findViewById(R.id.et_delivery_status);
        etAssemblyStatus = view.findViewById(R.id.et_assembly_status);
        etAmount = view.findViewById(R.id.et_amount);
        etDiscount = view.findViewById(R.id.et_discount);
        tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        etVatAmount = view.findViewById(R.id.et_vat_amount);
        etTotal = view.findViewById(R.id.et_total);
        etNote = view.findViewById(R.id.et_note);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etPosted = view.findViewById(R.id.et_posted);
        etPostedAt = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        try {
            final SaleOfProductsDao dao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
            final EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
            final OrmEmployee employee = employeeDao.fetchEmployee();
            final OrmSaleOfProducts saleOfProducts = getSaleOfProducts();
            // Computed once and captured by the click listeners below, so those listeners keep
            // this value; onResume recomputes it separately for the views' enabled state.
            final boolean enabled = !isReadOnly() && dao.canEdit(saleOfProducts);
            // Defaults only fill empty fields and never overwrite a stored value, and they apply
            // only when the form is editable and an employee record exists.
            if (enabled && saleOfProducts.getOrganization() == null && employee != null) {
                saleOfProducts.setOrganization(employee.getOrganization());
            }
            if (enabled && saleOfProducts.getWarehouse() == null && employee != null) {
                saleOfProducts.setWarehouse(employee.getWarehouse());
            }
            if (enabled && saleOfProducts.getPriceType() == null && employee != null) {
                saleOfProducts.setPriceType(employee.getPriceType());
            }
            // Currency falls back in two steps: the employee's own currency, otherwise the
            // currency of the employee's price type. If both are missing, null is written and the
            // field stays empty.
            if (enabled && saleOfProducts.getCurrency() == null && employee != null) {
                OrmCurrency currency = employee.getCurrency();
                if (currency == null) {
                    final OrmPriceType priceType = employee.getPriceType();
                    if (priceType != null) {
                        currency = priceType.getCurrency();
                    }
                }
                saleOfProducts.setCurrency(currency);
            }
            // Runs after the organization default so that the employee's organization is already
            // set for the lookup. With no partner chosen yet, no lookup is made and the contract
            // stays empty.
            if (enabled && saleOfProducts.getContract() == null) {
                final PartnerContractDao contractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                if (saleOfProducts.getPartner() != null) {
                    final OrmPartnerContract contract = contractDao.fetchApplicableContract(
                            saleOfProducts.getPartner(),
                            saleOfProducts.getOrganization(), true,
                            contractDao.getContractTypeListForCustomer(), null);
                    if (contract != null) {
                        // The contract's organization is used only when neither the document nor
                        // the employee supplied one, so an existing organization always takes
                        // precedence.
                        if (saleOfProducts.getOrganization() == null) {
                            saleOfProducts.setOrganization(contract.getOrganization());
                        }
                        saleOfProducts.setContract(contract);
                    }
                }
            }

            // Bound with neither a change callback nor a formatter; refreshUiAvailability makes it
            // non-focusable and gives it no input type, so it is display-only.
            etSequenceNumber.register(new OrmModelObservable<>(saleOfProducts, "sequence_number"), null, null);

            etPeriodAt.register(new OrmModelObservable<>(saleOfProducts, "period_at"), null, new OrmDateTimeFormatter());
            // The listener is attached unconditionally, but refreshUiAvailability makes the view
            // non-clickable when the form is read-only.
            etPeriodAt.setOnClickListener(view1 -> {
                // Open Date Picker Dialog
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
                // A new dialog is built only on the first click or after the stored value is lost;
                // otherwise the stored instance is reused.
                if (dialog == null) {
                    dialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                }
                // Assign values
                dialog.startAtCalendarView();
                final DateTime d = saleOfProducts.getPeriodAt();
                dialog.setDefaultDateTime((d == null ? DateTime.now() : d).toDate());
                // Set listener
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Date is get on positive button click
                        saleOfProducts.setPeriodAt(new DateTime(date));
                    }

                    // Cancel leaves the period as it was.
                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    // The neutral button is the "clear" action passed to newInstance above, so it
                    // sets the period back to empty.
                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Period is cleared on neutral button click
                        saleOfProducts.setPeriodAt(null);
                    }
                });
                // Save variables
                setDatePickerDialog(dialog);
                // Show
                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // The contract list depends on both partner and organization, so an organization
            // change reloads the spinner even though the current contract is kept.
            etOrganization.register(new OrmModelObservable<>(saleOfProducts, "organization"), (o1, o2) -> {
                spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
            }, null);

            // Selection list with pagination off and selection mode on; the result returns with
            // request code ACTIVITY_REQUEST_SELECT_ORGANIZATION. When the form is not editable, a
            // click does nothing.
            etOrganization.setOnClickListener(view1 -> {
                if (enabled) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "pagination", false);
                    BundleHelper.put(null, rootBundle, "selection", true);
                    BundleHelper.put(null, rootBundle, "fragmentClasses", OrganizationListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(rootBundle);
                    startActivityForResult(intent, SaleOfProductsDetailFragment.ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // A long click opens the organization's own screen even when the form is read-only, so
            // the record can still be viewed. Returning true consumes the event, so the
            // short-click selection does not also fire.
            etOrganization.setOnLongClickListener(view1 -> {
                if (saleOfProducts.getOrganization() != null) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "object", saleOfProducts.getOrganization());
                    Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(rootBundle);
                    startActivity(intent);
                }
                return true;
            });

            // A contract is looked up only when none is set yet, so changing the partner on a
            // document that already has a contract keeps the old contract. The spinner is reloaded
            // in every case, including after a failed lookup.
            etPartner.register(new OrmModelObservable<>(saleOfProducts, "partner"), (o1, o2) -> {
                // Select Partner Contract
                if (saleOfProducts.getContract() == null && saleOfProducts.getPartner() != null) {
                    try {
                        final PartnerContractDao contractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                        final OrmPartnerContract contract = contractDao.fetchApplicableContract(
                                saleOfProducts.getPartner(),
                                saleOfProducts.getOrganization(), true,
                                contractDao.getContractTypeListForCustomer(), null);
                        if (contract != null) {
                            if (saleOfProducts.getOrganization() == null) {
                                saleOfProducts.setOrganization(contract.getOrganization());
                            }
                            saleOfProducts.setContract(contract);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
            }, null);
            // Same pattern as the organization picker; the result returns with
            // ACTIVITY_REQUEST_SELECT_PARTNER.
            etPartner.setOnClickListener(view1 -> {
                if (enabled) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "pagination", false);
                    BundleHelper.put(null, rootBundle, "selection", true);
                    BundleHelper.put(null, rootBundle, "fragmentClasses", PartnerListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(rootBundle);
                    startActivityForResult(intent, SaleOfProductsDetailFragment.ACTIVITY_REQUEST_SELECT_PARTNER);
                }
            });
            // Opens the partner's screen for viewing, with the same rules as the organization long
            // click.
            etPartner.setOnLongClickListener(view1 -> {
                if (saleOfProducts.getPartner() != null) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "object", saleOfProducts.getPartner());
                    Intent intent = new Intent(getActivity(), PartnerActivity.class);
                    intent.putExtras(rootBundle);
                    startActivity(intent);
                }
                return true;
            });

            // Supplies the contract spinner's choices. The select statement ignores the list
            // passed in and returns the available customer contracts only when both partner and
            // organization are set; for example, with a partner chosen but no organization it
            // returns an empty list and the spinner has nothing to offer.
            final OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);
            partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {
                @Override
                public List<OrmPartnerContract> select(List<OrmPartnerContract> list) throws Exception {
                    final OrmPartner partner = saleOfProducts.getPartner();
                    final OrmOrganization organization = saleOfProducts.getOrganization();
                    if (partner != null && organization != null) {
                        PartnerContractDao contractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                        return contractDao.fetchAvailableContracts(partner, organization, true, contractDao.getContractTypeListForCustomer(), null);
                    } else {
                        return new ArrayList<>();
                    }
                }
            });
            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner gets its adapter, and the contract field is bound, once the first
            // reload finishes. On error, the error is logged and both still happen.
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Wrapping the list adapter lets the spinner show a "nothing selected" state
                    // when the document has no contract.
                    spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));
                    // A contract that has a price type copies it onto the document. Otherwise the
                    // document's price type is kept, and only the price type view is redrawn.
                    spPartnerContract.register(new OrmModelObservable<>(saleOfProducts, "contract"), (o1, o2) -> {
                        if (o2 != null && o2.getPriceType() != null) {
                            saleOfProducts.setPriceType(o2.getPriceType());
                        } else {
                            etPriceType.refresh().subscribe(new DisposableReloadObserver());
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    onComplete();
                }
            });

            // Runs only while the fragment is attached to an activity and the document has items;
            // with no items there is nothing to reprice and no dialog appears. The dialog can be
            // cancelled, and "No" keeps every item's current price.
            etPriceType.register(new OrmModelObservable<>(saleOfProducts, "price_type"), (o1, o2) -> {
                if (getOrmActivity() != null && !saleOfProducts.getProductItemList().isEmpty()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(R.string.msg_attention);
                    alertDialog.setMessage(R.string.msg_question_recalculate_prices);
                    alertDialog.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                        try {
                            ProductPriceDao priceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                            for (OrmSaleOfProducts.OrmProductItem productItem : saleOfProducts.getProductItemList()) {
                                // Each item is given the new price type before its price is
                                // fetched, so the item already carries that price type when it is
                                // passed to fetchPrice.
                                productItem.setPriceType(o2);
                                productItem.setPrice(priceDao.fetchPrice(saleOfProducts, productItem));
                            }
                            // concatArray runs the refreshes one after another in this order, so
                            // the total view recomputes after the amount, discount and VAT views.
                            Completable.concatArray(
                                    etAmount.refresh(),
                                    etDiscount.refresh(),
                                    etVatAmount.refresh(),
                                    etTotal.refresh()).subscribe(new DisposableReloadObserver());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.action_no, null);
                    alertDialog.show();
                }
            }, null);
            // The result returns with ACTIVITY_REQUEST_SELECT_PRICE_TYPE and goes through the
            // repricing prompt above.
            etPriceType.setOnClickListener(view1 -> {
                if (enabled) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "pagination", false);
                    BundleHelper.put(null, rootBundle, "selection", true);
                    BundleHelper.put(null, rootBundle, "fragmentClasses", PriceTypeListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(rootBundle);
                    startActivityForResult(intent, SaleOfProductsDetailFragment.ACTIVITY_REQUEST_SELECT_PRICE_TYPE);
                }
            });
            // Opens the price type's screen for viewing, with the same rules as the other long
            // clicks.
            etPriceType.setOnLongClickListener(view1 -> {
                if (saleOfProducts.getPriceType() != null) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "object", saleOfProducts.getPriceType());
                    Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                    intent.putExtras(rootBundle);
                    startActivity(intent);
                }
                return true;
            });

            // The document's warehouse is pushed onto every existing item, replacing any warehouse
            // set per item.
            etWarehouse.register(new OrmModelObservable<>(saleOfProducts, "warehouse"), (o1, o2) -> {
                for (OrmSaleOfProducts.OrmProductItem productItem : saleOfProducts.getProductItemList()) {
                    productItem.setWarehouse(o2);
                }
            }, null);
            // The result returns with ACTIVITY_REQUEST_SELECT_WAREHOUSE.
            etWarehouse.setOnClickListener(view1 -> {
                if (enabled) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "pagination", false);
                    BundleHelper.put(null, rootBundle, "selection", true);
                    BundleHelper.put(null, rootBundle, "fragmentClasses", WarehouseListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(rootBundle);
                    startActivityForResult(intent, SaleOfProductsDetailFragment.ACTIVITY_REQUEST_SELECT_WAREHOUSE);
                }
            });
            // Opens the warehouse's screen for viewing, with the same rules as the other long
            // clicks.
            etWarehouse.setOnLongClickListener((view1) -> {
                if (saleOfProducts.getWarehouse() != null) {
                    Bundle rootBundle = new Bundle();
                    BundleHelper.put(null, rootBundle, "object", saleOfProducts.getWarehouse());
                    Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(rootBundle);
                    startActivity(intent);
                }
                return true;
            });

            // Status is read from the delivery-state register for this document, with Created
            // passed as the fallback status; an SQLException is logged and the view shows null.
            // The value is read from getSaleOfProducts() each time rather than from the captured
            // local.
            etDeliveryStatus.register(new OrmComputedObservable<OrmDeliveryStatus>() {
                @Override
                public OrmDeliveryStatus get() {
                    try {
                        final DeliveryStateDao stateDao = (DeliveryStateDao) ProjectHelper.instance().getDao(OrmDeliveryState.class);
                        return stateDao.fetchStatus(null, getSaleOfProducts(), OrmDeliveryStatus.Created);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }, null, new OrmEnumerationFormatter<>());

            // Works like the delivery status above, but reads the assembly-state register.
            etAssemblyStatus.register(new OrmComputedObservable<OrmAssemblyStatus>() {
                @Override
                public OrmAssemblyStatus get() {
                    try {
                        final AssemblyStateDao stateDao = (AssemblyStateDao) ProjectHelper.instance().getDao(OrmAssemblyState.class);
                        return stateDao.fetchStatus(null, getSaleOfProducts(), OrmAssemblyStatus.Created);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }, null, new OrmEnumerationFormatter<>());

            // Recomputed from all items and the document's includes-VAT flag each time the view is
            // refreshed; the formatter reads the document's currency at format time, so a currency
            // change shows up on the next refresh.
            etAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmSaleOfProducts.OrmProductItem.fetchAmount(saleOfProducts.getProductItemList(), saleOfProducts.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return saleOfProducts.getCurrency();
                }
            });

            // Total discount across the items, computed under the same VAT flag as the amount.
            etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmSaleOfProducts.OrmProductItem.fetchDiscount(saleOfProducts.getProductItemList(), saleOfProducts.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return saleOfProducts.getCurrency();
                }
            });

            // VAT part across the items; refreshVatAmount controls whether this view is visible.
            etVatAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmSaleOfProducts.OrmProductItem.fetchVatAmount(saleOfProducts.getProductItemList(), saleOfProducts.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return saleOfProducts.getCurrency();
                }
            });

            // Grand total including VAT; under the concatenated refreshes it is always the last of
            // the four views to recompute.
            etTotal.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmSaleOfProducts.OrmProductItem.fetchAmountWithVat(saleOfProducts.getProductItemList(), saleOfProducts.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return saleOfProducts.getCurrency();
                }
            });

            // Direct bindings for the remaining fields. Of these, only the note accepts input, and
            // only when the form is editable.
            etNote.register(new OrmModelObservable<>(saleOfProducts, "note"), null, new OrmStringFormatter());
            etSyncState.register(new OrmModelObservable<>(saleOfProducts, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(saleOfProducts, "deleted"), null, new OrmBooleanFormatter());
            etPosted.register(new OrmModelObservable<>(saleOfProducts, "posted"), null, new OrmBooleanFormatter());
            etPostedAt.register(new OrmModelObservable<>(saleOfProducts, "posted_at"), null, new OrmDateTimeFormatter());
            etCreatedAt.register(new OrmModelObservable<>(saleOfProducts, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(saleOfProducts, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onViewCreated on every return to the screen, so changes to the items or to
     * editability made elsewhere are picked up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register observers
        registerObserver(getSaleOfProducts().getProductItemList(), productItemFieldObserver);
        registerObserver((Observable) getSaleOfProducts().getProductItemList(), productItemListObserver);
        // Reloading forms if needed
        try {
            final SaleOfProductsDao dao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
            final OrmSaleOfProducts model = getSaleOfProducts();
            // Recomputed on each resume, unlike the value captured in onViewCreated, so the views'
            // enabled state follows the document's current editability.
            final boolean enabled = !isReadOnly() && dao.canEdit(model);
            refreshUiAvailability(enabled);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The totals are recomputed unconditionally, because the items may have changed while the
        // fragment was not observing them.
        Completable.concatArray(
                etAmount.refresh(),
                etDiscount.refresh(),
                etVatAmount.refresh(),
                etTotal.refresh()
        ).subscribe(new DisposableReloadObserver());
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Clears focus from whichever view holds it and then always reports the form as valid,
        // with no message.
        if (getView() != null) {
            View view = getView().findFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    // Private Methods
    private void refreshUiAvailability(boolean enabled) {
        // Display-only views get no input type and are never focusable or clickable, whatever the
        // value of enabled; enabled only changes how they look. Picker fields follow enabled for
        // focus and clicks, which is what stops their click listeners firing when the form is
        // read-only.
        etSequenceNumber.setEnabled(enabled);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etPeriodAt.setEnabled(enabled);
        etPeriodAt.setFocusable(enabled);
        etPeriodAt.setClickable(enabled);
        etOrganization.setEnabled(enabled);
        etOrganization.setFocusable(enabled);
        etOrganization.setClickable(enabled);
        etPartner.setEnabled(enabled);
        etPartner.setFocusable(enabled);
        etPartner.setClickable(enabled);
        spPartnerContract.setEnabled(enabled);
        spPartnerContract.setFocusable(enabled);
        spPartnerContract.setClickable(enabled);
        etPriceType.setEnabled(enabled);
        etPriceType.setFocusable(enabled);
        etPriceType.setClickable(enabled);
        etWarehouse.setEnabled(enabled);
        etWarehouse.setFocusable(enabled);
        etWarehouse.setClickable(enabled);

        // Register-based statuses are always disabled, even on an editable document.
        etDeliveryStatus.setEnabled(false);
        etDeliveryStatus.setFocusable(false);
        etDeliveryStatus.setClickable(false);
        etAssemblyStatus.setEnabled(false);
        etAssemblyStatus.setFocusable(false);
        etAssemblyStatus.setClickable(false);
        etAmount.setEnabled(enabled);
        etAmount.setInputType(InputType.TYPE_NULL);
        etAmount.setFocusable(false);
        etAmount.setClickable(false);
        etDiscount.setEnabled(enabled);
        etDiscount.setInputType(InputType.TYPE_NULL);
        etDiscount.setFocusable(false);
        etDiscount.setClickable(false);
        etVatAmount.setEnabled(enabled);
        etVatAmount.setInputType(InputType.TYPE_NULL);
        etVatAmount.setFocusable(false);
        etVatAmount.setClickable(false);
        // Within this class, this call is the only place VAT visibility is updated, so a new
        // organization affects the VAT row only at the next resume.
        refreshVatAmount();
        etTotal.setEnabled(enabled);
        etTotal.setInputType(InputType.TYPE_NULL);
        etTotal.setFocusable(false);
        etTotal.setClickable(false);
        etNote.setEnabled(enabled);
        // The note is the only field that takes keyboard input, as plain text without suggestions;
        // when read-only it gets no input type.
        etNote.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etNote.setFocusable(enabled);
        etNote.setClickable(enabled);

        etSyncState.setEnabled(enabled);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        etDeleted.setEnabled(enabled);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        etPosted.setEnabled(enabled);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);
        etPostedAt.setEnabled(enabled);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);
        etCreatedAt.setEnabled(enabled);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        etUpdatedAt.setEnabled(enabled);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    private void refreshVatAmount() {
        // The row is shown only when VatRateHelper reports that the organization uses VAT; for
        // example, such an organization with the flag false shows the row with the "not included"
        // label.
        final int visibility = VatRateHelper.isUseVat(getSaleOfProducts().getOrganization()) ? View.VISIBLE : View.GONE;
        final boolean amountIncludesVat = getSaleOfProducts().isAmountIncludeVat();
        if (amountIncludesVat) {
            tvVatAmount.setText(R.string.field_vat_include);
        } else {
            tvVatAmount.setText(R.string.field_vat_not_include);
        }
        tvVatAmount.setVisibility(visibility);
        etVatAmount.setVisibility(visibility);
    }

    // Public Methods for Fragment Responses
    @Override
    public void onFragmentResult(int code, int resultCode, OrmMap<String, Object> data) {
        // Writes the chosen record into the matching document field. A cancelled result, or data
        // without "object", leaves the field unchanged, and codes not listed here are ignored.
        switch (code) {
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    // The cast relies on the organization selection list returning an
                    // OrmOrganization under "object"; the other cases below rely on their lists in
                    // the same way.
                    final OrmOrganization organization = (OrmOrganization) data.unsafeGet("object");
                    getSaleOfProducts().setOrganization(organization);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PARTNER:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    final OrmPartner partner = (OrmPartner) data.unsafeGet("object");
                    getSaleOfProducts().setPartner(partner);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PRICE_TYPE:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    final OrmPriceType priceType = (OrmPriceType) data.unsafeGet("object");
                    getSaleOfProducts().setPriceType(priceType);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    final OrmWarehouse warehouse = (OrmWarehouse) data.unsafeGet("object");
                    getSaleOfProducts().setWarehouse(warehouse);
                }
                break;
        }
    }

    /**
     * Reacts to any field change in any observed item, whatever the key, by recomputing the four
     * amount views in order.
     */
    private OrmKeyValueObserver<OrmSaleOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmSaleOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmSaleOfProducts.OrmProductItem observable, String key, Object o1, Object o2) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etDiscount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()).subscribe(new DisposableReloadObserver());
        }
    };

    /**
     * Every list change, insertion or removal recomputes the totals; insertions and removals also
     * attach or detach the per-item field observer, so removed items no longer trigger refreshes.
     */
    private ObservableList.ListObserver<OrmSaleOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmSaleOfProducts.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etDiscount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()).subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etDiscount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()).subscribe(new DisposableReloadObserver());
            // Each change's value is the inserted item, which then gets the same field observer
            // that onResume attached through the list.
            for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
                registerObserver(change.value, productItemFieldObserver);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etDiscount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()).subscribe(new DisposableReloadObserver());
            // Detaching here stops edits to an item that has already been removed from recomputing
            // this document's totals.
            for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
            }
        }
    };
}

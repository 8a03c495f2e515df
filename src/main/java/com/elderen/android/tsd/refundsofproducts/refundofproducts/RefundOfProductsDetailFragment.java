/*
 * Shows and edits the header of a refund-of-products document that the parent screen supplies
 * under "object", binding each field of the layout to one attribute of that document or to a value
 * computed from it. When the view is created, the code fills empty organization, warehouse, price
 * type, currency and contract from the current employee and partner contracts, but only in edit
 * mode. It then wires each field's change callback so that edits cascade: partner or organization
 * reloads the contract spinner, a contract can set the price type, and a new price type can
 * reprice every product line. Three observers on the product item list keep the amount, VAT and
 * total fields in step with the lines. onResume re-registers those observers and recomputes which
 * controls are enabled, and onFragmentResult writes back the values picked on the catalog list
 * screens.
 */
package com.elderen.android.tsd.refundsofproducts.refundofproducts;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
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
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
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

public class RefundOfProductsDetailFragment extends OrmFragment {
    /**
     * Request codes for the four catalog pickers; onFragmentResult switches on them to decide
     * which document attribute receives the picked object, so each code must stay distinct.
     */
    private final static int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 0;
    private final static int ACTIVITY_REQUEST_SELECT_PARTNER = 1;
    private final static int ACTIVITY_REQUEST_SELECT_PRICE_TYPE = 2;
    private final static int ACTIVITY_REQUEST_SELECT_WAREHOUSE = 3;

    /**
     * The dialog lives in the fragment's value store under "datePickerDialog", so later clicks on
     * the period field reuse the same instance; it is null until the first click.
     */
    @SuppressWarnings("unchecked")
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment dialog) {
        setValue("datePickerDialog", dialog);
    }

    /**
     * Read from the parent on every call. onViewCreated captures it once in a final local used by
     * its listeners, while onResume, refreshVatAmount, onFragmentResult and the assembly status
     * computation call this getter again.
     */
    private OrmRefundOfProducts getRefundOfProducts() {
        return getParentValue("object");
    }

    /**
     * Falls back to false when no "readOnly" value is stored; even then editing also needs the
     * DAO's canEdit check, which onViewCreated and onResume both apply.
     */
    private boolean isReadOnly() {
        return getValue("readOnly", false);
    }

    /**
     * Assigned in onViewCreated from the layout; refreshUiAvailability, refreshVatAmount and the
     * observers dereference them, so none of those may run before the view exists.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmEditTextView<OrmDocument> etDocumentBase;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;
    private OrmEditTextView<OrmPriceType> etPriceType;
    private OrmEditTextView<OrmWarehouse> etWarehouse;
    private OrmEditTextView<OrmAssemblyStatus> etAssemblyStatus;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    /**
     * Label above the VAT amount; refreshVatAmount sets its text from the VAT-inclusion flag and
     * hides it together with etVatAmount.
     */
    private TextView tvVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etTotal;
    private OrmEditTextView<String> etRefundReason;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    /**
     * Any attribute change on a single product line recomputes the three totals; concatArray runs
     * the refreshes one after another, amount first, then VAT, then total.
     */
    private OrmKeyValueObserver<OrmRefundOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmRefundOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmRefundOfProducts.OrmProductItem key, String attrName, Object oldValue, Object newValue) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());
        }
    };

    /**
     * Keeps the field observer attached to the lines currently in the list: inserted lines get it
     * and removed lines lose it. Every insert, change and removal also refreshes the totals, so
     * adding or deleting a line updates the sums at once.
     */
    private ObservableList.ListObserver<OrmRefundOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmRefundOfProducts.OrmProductItem>() {
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmRefundOfProducts.OrmProductItem>> changeList) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());
            // Attaching here is what makes later edits to a newly added line, such as a new price,
            // reach productItemFieldObserver and update the totals.
            for (ObservableList.Change<OrmRefundOfProducts.OrmProductItem> change : changeList) {
                registerObserver(change.value, productItemFieldObserver);
            }
        }

        @Override
        public void onChange(Collection<ObservableList.Change<OrmRefundOfProducts.OrmProductItem>> changeList) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmRefundOfProducts.OrmProductItem>> changeList) {
            Completable.concatArray(
                    etAmount.refresh(),
                    etVatAmount.refresh(),
                    etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());
            // Detaching from removed lines stops them from triggering total refreshes after they
            // are no longer part of the document.
            for (ObservableList.Change<OrmRefundOfProducts.OrmProductItem> change : changeList) {
                unregisterObserver(change.value, productItemFieldObserver);
            }
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; every binding waits for onViewCreated, when the child views
        // can be found.
        View view = inflater.inflate(R.layout.fragment_refund_of_products, container, false);
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each id must exist in fragment_refund_of_products with a view of the matching control
        // type, since the result is assigned without a check.
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etPeriodAt = view.findViewById(R.id.et_period_at);
        etDocumentBase = view.findViewById(R.id.et_document_base);
        etOrganization = view.findViewById(R.id.et_organization);
        etPartner = view.findViewById(R.id.et_partner);
        spPartnerContract = view.findViewById(R.id.sp_partner_contract);
        etPriceType = view.findViewById(R.id.et_price_type);
        etWarehouse = view.findViewById(R.id.et_warehouse);
        etAssemblyStatus = view.findViewById(R.id.et_assembly_status);
        etAmount = view.findViewById(R.id.et_amount);
        tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        etVatAmount = view.findViewById(R.id.et_vat_amount);
        etTotal = view.findViewById(R.id.et_total);
        etRefundReason = view.findViewById(R.id.et_refund_reason);
        etNote = view.findViewById(R.id.et_note);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etPosted = view.findViewById(R.id.et_posted);
        etPostedAt = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        // A SQLException from any DAO call in this block skips every remaining step, so fields
        // after the failing call stay unbound and show nothing.
        try {
            RefundOfProductsDao refundOfProductsDao = (RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class);
            EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);

            // Can be null; every employee-based default below tests for that before reading from
            // it.
            OrmEmployee employee = employeeDao.fetchEmployee();

            final OrmRefundOfProducts refundOfProducts = getRefundOfProducts();
            // Captured once and used by the click listeners below, so the choice of whether a
            // picker opens is fixed when the view is created; onResume recomputes it only to set
            // enabled and focus state.
            final boolean inEdit = !isReadOnly() && refundOfProductsDao.canEdit(refundOfProducts);

            // заполение элементов, используемых при расчёте основных значеий
            if (inEdit && refundOfProducts.getOrganization() == null && employee != null) {
                // Defaults touch only empty attributes and only in edit mode, so a value already
                // stored on the document is never replaced; organization, warehouse and price type
                // each come straight from the employee.
                refundOfProducts.setOrganization(employee.getOrganization());
            }

            if (inEdit && refundOfProducts.getWarehouse() == null && employee != null) {
                refundOfProducts.setWarehouse(employee.getWarehouse());
            }

            if (inEdit && refundOfProducts.getPriceType() == null && employee != null) {
                refundOfProducts.setPriceType(employee.getPriceType());
            }

            // Currency first comes from the employee; when that is null it falls back to the
            // currency of the employee's price type, and if both are missing setCurrency receives
            // null.
            if (inEdit && refundOfProducts.getCurrency() == null && employee != null) {
                OrmCurrency currency = employee.getCurrency();
                if (currency == null) {
                    OrmPriceType priceType = employee.getPriceType();
                    if (priceType != null) {
                        currency = priceType.getCurrency();
                    }
                }

                refundOfProducts.setCurrency(currency);
            }

            // The lookup runs only when a partner is already set, and the organization passed to
            // it may still be null. Example: partner P, no organization, lookup returns contract C
            // of organization O; the document then gets organization O and contract C.
            if (inEdit && refundOfProducts.getContract() == null) {
                PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);

                if (refundOfProducts.getPartner() != null) {
                    OrmPartnerContract foundPartnerContract = partnerContractDao.fetchApplicableContract(refundOfProducts.getPartner(),
                            refundOfProducts.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);

                    if (foundPartnerContract != null) {
                        if (refundOfProducts.getOrganization() == null) {
                            refundOfProducts.setOrganization(foundPartnerContract.getOrganization());
                        }
                        refundOfProducts.setContract(foundPartnerContract);
                    }
                }
            }

            // Plain binding with no change callback and no formatter; refreshUiAvailability keeps
            // this field non-focusable, so it is display only.
            etSequenceNumber.register(new OrmModelObservable<>(refundOfProducts, "sequence_number"), null, null);

            etPeriodAt.register(new OrmModelObservable<>(refundOfProducts, "period_at"), null, new OrmDateTimeFormatter());
            // The listener is not gated by inEdit; refreshUiAvailability disables this field in
            // read-only mode, which is what keeps the picker closed there.
            etPeriodAt.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment fragment = getDatePickerDialog();
                if (fragment == null) {
                    fragment = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                // Each opening starts on the calendar page, whether the dialog is new or reused.
                fragment.startAtCalendarView();

                // Preselects the stored period, or the current moment when the period is empty, so
                // the dialog never starts without a date.
                DateTime createdAt = refundOfProducts.getPeriodAt();
                if (createdAt == null) {
                    createdAt = DateTime.now();
                }
                fragment.setDefaultDateTime(createdAt.toDate());

                fragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // OK stores the chosen date, cancel leaves the period unchanged, and the
                        // neutral button clears it to null.
                        refundOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        refundOfProducts.setPeriodAt(null);
                    }
                });

                // Stored before show so the next click reuses this instance; the tag names it in
                // the child fragment manager.
                setDatePickerDialog(fragment);
                fragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // The base document is bound through two attributes, a type and an id, because it can
            // be a document of more than one kind.
            etDocumentBase.register(new OrmPolymorphicModelObservable<>(refundOfProducts, "document_base_type", "document_base_id"), null, null);
            etDocumentBase.setOnClickListener(view1 -> {
                try {
                    refundOfProducts.getDocumentBase();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            });

            // The change callback reloads the contract spinner, because its list is filtered by
            // both partner and organization.
            etOrganization.register(new OrmModelObservable<>(refundOfProducts, "organization"),
                    (oldKey, newKey) -> {
                        spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
                    }, null);
            // Opens the organization list inside ContainerActivity in selection mode without
            // pagination; the pick returns through onFragmentResult under
            // ACTIVITY_REQUEST_SELECT_ORGANIZATION.
            etOrganization.setOnClickListener(view1 -> {
                if (inEdit) {
                    Bundle arguments = new Bundle();

                    BundleHelper.put(null, arguments, "pagination", false);
                    BundleHelper.put(null, arguments, "selection", true);
                    BundleHelper.put(null, arguments, "fragmentClasses", OrganizationListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(arguments);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // Opens the card of the chosen organization when one is set; returning true consumes
            // the long press.
            etOrganization.setOnLongClickListener(view1 -> {
                if (refundOfProducts.getOrganization() != null) {
                    Bundle arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", refundOfProducts.getOrganization());

                    Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
                return true;
            });

            // On partner change a contract is looked up only if none is chosen yet, by the same
            // rule as the start-up default, so an existing contract is kept when the partner
            // changes. The spinner is refreshed in every case, including when no contract is
            // found.
            etPartner.register(new OrmModelObservable<>(refundOfProducts, "partner"),
                    (oldKey, newKey) -> {
                        OrmPartnerContract foundPartnerContract;
                        if (refundOfProducts.getContract() == null && refundOfProducts.getPartner() != null) {
                            try {
                                PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                                foundPartnerContract = partnerContractDao.fetchApplicableContract(refundOfProducts.getPartner(),
                                        refundOfProducts.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);

                                if (foundPartnerContract != null) {
                                    if (refundOfProducts.getOrganization() == null) {
                                        refundOfProducts.setOrganization(foundPartnerContract.getOrganization());
                                    }
                                    refundOfProducts.setContract(foundPartnerContract);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
                    }, null);
            // Same picker pattern as organization, answered in onFragmentResult under
            // ACTIVITY_REQUEST_SELECT_PARTNER.
            etPartner.setOnClickListener(view1 -> {
                if (inEdit) {
                    Bundle arguments = new Bundle();

                    BundleHelper.put(null, arguments, "pagination", false);
                    BundleHelper.put(null, arguments, "selection", true);
                    BundleHelper.put(null, arguments, "fragmentClasses", PartnerListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(arguments);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARTNER);
                }
            });
            etPartner.setOnLongClickListener(view1 -> {
                if (refundOfProducts.getPartner() != null) {
                    Bundle arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", refundOfProducts.getPartner());

                    Intent intent = new Intent(getActivity(), PartnerActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
                return true;
            });

            // The adapter's list comes from the select statement, which reads partner and
            // organization at load time, so a refresh after either changes shows the contracts for
            // the new pair.
            final OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);
            partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {
                @Override
                public List<OrmPartnerContract> select(List<OrmPartnerContract> unfilteredList) throws Exception {
                    OrmPartner partner = refundOfProducts.getPartner();
                    OrmOrganization organization = refundOfProducts.getOrganization();
                    // With no partner or no organization the list is empty and the DAO is not
                    // queried.
                    if (partner == null || organization == null) {
                        return new ArrayList<>();
                    } else {
                        PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                        return partnerContractDao.fetchAvailableContracts(partner, organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
                    }
                }
            });
            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPartnerContract>());
            // The spinner gets its adapter and its binding to "contract" once the first load
            // finishes. If the load fails, the error is logged and both are still set.
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));
                    // Contract change callback: a contract with its own price type assigns that
                    // price type to the document; a null contract, or one without a price type,
                    // only makes the price-type field re-read the document.
                    spPartnerContract.register(new OrmModelObservable<>(refundOfProducts, "contract"),
                            (oldKey, newKey) -> {
                                if (newKey != null && newKey.getPriceType() != null) {
                                    refundOfProducts.setPriceType(newKey.getPriceType());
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

            // Price type change callback: when an activity is attached and the document has
            // product lines, it asks whether to recalculate prices. Yes re-fetches each line's
            // price for this document and refreshes the totals; No and cancel keep the old prices.
            // An empty line list shows no dialog.
            etPriceType.register(new OrmModelObservable<>(refundOfProducts, "price_type"),
                    (oldKey, newKey) -> {
                        if (getOrmActivity() != null) {
                            if (!refundOfProducts.getProductItemList().isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                builder.setCancelable(true);
                                builder.setTitle(R.string.msg_attention);
                                builder.setMessage(R.string.msg_question_recalculate_prices);
                                builder.setPositiveButton(R.string.action_yes, (dialogInterface, i) -> {
                                    try {
                                        ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                                        // Prices are set one line at a time. A SQLException stops
                                        // the loop and skips the total refresh. Example: three
                                        // lines with a failure on the second leaves the first
                                        // repriced and the second and third unchanged.
                                        for (OrmRefundOfProducts.OrmProductItem productItem : refundOfProducts.getProductItemList()) {
                                            productItem.setPrice(productPriceDao.fetchPrice(refundOfProducts, productItem));
                                        }

                                        Completable.concatArray(
                                                etAmount.refresh(),
                                                etVatAmount.refresh(),
                                                etTotal.refresh()
                                        ).subscribe(new DisposableReloadObserver());
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                });
                                builder.setNegativeButton(R.string.action_no, null);
                                builder.show();
                            }
                        }
                    }, null);
            // Same picker pattern, answered under ACTIVITY_REQUEST_SELECT_PRICE_TYPE.
            etPriceType.setOnClickListener(view1 -> {
                if (inEdit) {
                    Bundle arguments = new Bundle();

                    BundleHelper.put(null, arguments, "pagination", false);
                    BundleHelper.put(null, arguments, "selection", true);
                    BundleHelper.put(null, arguments, "fragmentClasses", PriceTypeListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(arguments);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRICE_TYPE);
                }
            });
            etPriceType.setOnLongClickListener(view1 -> {
                if (refundOfProducts.getPriceType() != null) {
                    Bundle arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", refundOfProducts.getPriceType());

                    Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
                return true;
            });

            // Warehouse has no change callback; nothing else on this screen depends on it.
            etWarehouse.register(new OrmModelObservable<>(refundOfProducts, "warehouse"), null, null);
            // Same picker pattern, answered under ACTIVITY_REQUEST_SELECT_WAREHOUSE.
            etWarehouse.setOnClickListener(view1 -> {
                if (inEdit) {
                    Bundle arguments = new Bundle();

                    BundleHelper.put(null, arguments, "pagination", false);
                    BundleHelper.put(null, arguments, "selection", true);
                    BundleHelper.put(null, arguments, "fragmentClasses", WarehouseListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(arguments);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WAREHOUSE);
                }
            });
            etWarehouse.setOnLongClickListener(view1 -> {
                if (refundOfProducts.getWarehouse() != null) {
                    Bundle arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", refundOfProducts.getWarehouse());

                    Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
                return true;
            });

            // Computed on each refresh by asking AssemblyStateDao with null, the document and
            // Created; a SQLException is logged and null is shown through the enumeration
            // formatter.
            etAssemblyStatus.register(new OrmComputedObservable<OrmAssemblyStatus>() {
                @Override
                public OrmAssemblyStatus get() {
                    try {
                        AssemblyStateDao assemblyStateDao = (AssemblyStateDao) ProjectHelper.instance().getDao(OrmAssemblyState.class);
                        OrmAssemblyStatus assemblyStatus = assemblyStateDao.fetchStatus(null, getRefundOfProducts(), OrmAssemblyStatus.Created);
                        return assemblyStatus;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }, null, new OrmEnumerationFormatter());

            // Amount, VAT and total are not stored attributes; each refresh recomputes them from
            // the current line list. The currency formatter reads the document currency when it
            // formats, so a currency change shows on the next refresh.
            etAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmRefundOfProducts.OrmProductItem.fetchAmount(refundOfProducts.getProductItemList());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return refundOfProducts.getCurrency();
                }
            });

            etVatAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    // VAT and total also depend on isAmountIncludeVat, which is passed along with
                    // the lines, so the same lines give different results depending on that flag.
                    return OrmRefundOfProducts.OrmProductItem.fetchVatAmount(refundOfProducts.getProductItemList(), refundOfProducts.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return refundOfProducts.getCurrency();
                }
            });

            etTotal.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat(refundOfProducts.getProductItemList(), refundOfProducts.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return refundOfProducts.getCurrency();
                }
            });

            // Remaining plain bindings; sync state, deleted, posted and the three timestamps are
            // display only, since refreshUiAvailability makes them non-focusable.
            etRefundReason.register(new OrmModelObservable<>(refundOfProducts, "refund_reason"), null, new OrmStringFormatter());
            etNote.register(new OrmModelObservable<>(refundOfProducts, "note"), null, new OrmStringFormatter());
            etSyncState.register(new OrmModelObservable<>(refundOfProducts, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(refundOfProducts, "deleted"), null, new OrmBooleanFormatter());
            etPosted.register(new OrmModelObservable<>(refundOfProducts, "posted"), null, new OrmBooleanFormatter());
            etPostedAt.register(new OrmModelObservable<>(refundOfProducts, "posted_at"), null, new OrmDateTimeFormatter());
            etCreatedAt.register(new OrmModelObservable<>(refundOfProducts, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(refundOfProducts, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResume() {
        super.onResume();

        // Registered on each resume so the totals follow line edits and list changes while the
        // screen is visible.
        registerObserver(getRefundOfProducts().getProductItemList(), productItemFieldObserver);
        registerObserver(getRefundOfProducts().getProductItemList(), productItemListObserver);

        try {
            final RefundOfProductsDao refundOfProductsDao = (RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class);
            final OrmRefundOfProducts refundOfProducts = getRefundOfProducts();
            // Recomputed here so that enabled and focus state match the document's current canEdit
            // answer at each resume.
            final boolean inEdit = !isReadOnly() && refundOfProductsDao.canEdit(refundOfProducts);

            refreshUiAvailability(inEdit);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Refreshes the totals on resume, so line changes made on another screen appear when the
        // user returns.
        Completable.concatArray(
                etAmount.refresh(),
                etVatAmount.refresh(),
                etTotal.refresh()
        ).subscribe(new DisposableReloadObserver());
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        if (getView() != null) {
            View focusedView = getView().findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Fields that are computed or kept by the system get TYPE_NULL and are never focusable or
     * clickable; only their enabled look follows inEdit. Editable fields follow inEdit fully,
     * while assembly status stays disabled in every mode.
     */
    private void refreshUiAvailability(boolean inEdit) {
        etSequenceNumber.setEnabled(inEdit);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etPeriodAt.setEnabled(inEdit);
        etPeriodAt.setFocusable(inEdit);
        etPeriodAt.setClickable(inEdit);

        etOrganization.setEnabled(inEdit);
        etOrganization.setFocusable(inEdit);
        etOrganization.setClickable(inEdit);

        etPartner.setEnabled(inEdit);
        etPartner.setFocusable(inEdit);
        etPartner.setClickable(inEdit);

        spPartnerContract.setEnabled(inEdit);
        spPartnerContract.setFocusable(inEdit);
        spPartnerContract.setClickable(inEdit);

        etPriceType.setEnabled(inEdit);
        etPriceType.setFocusable(inEdit);
        etPriceType.setClickable(inEdit);

        etWarehouse.setEnabled(inEdit);
        etWarehouse.setFocusable(inEdit);
        etWarehouse.setClickable(inEdit);

        etAssemblyStatus.setEnabled(false);
        etAssemblyStatus.setFocusable(false);
        etAssemblyStatus.setClickable(false);

        etAmount.setEnabled(inEdit);
        etAmount.setInputType(InputType.TYPE_NULL);
        etAmount.setFocusable(false);
        etAmount.setClickable(false);

        etVatAmount.setEnabled(inEdit);
        etVatAmount.setInputType(InputType.TYPE_NULL);
        etVatAmount.setFocusable(false);
        etVatAmount.setClickable(false);

        // VAT visibility and its label are recomputed together with availability, so they only
        // update when onResume runs.
        refreshVatAmount();

        etTotal.setEnabled(inEdit);
        etTotal.setInputType(InputType.TYPE_NULL);
        etTotal.setFocusable(false);
        etTotal.setClickable(false);

        etRefundReason.setEnabled(inEdit);
        // In edit mode this accepts text without suggestions; TYPE_NULL in read-only mode keeps
        // the keyboard from opening.
        etRefundReason.setInputType(inEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etRefundReason.setFocusable(inEdit);
        etRefundReason.setClickable(inEdit);

        etNote.setEnabled(inEdit);
        etNote.setInputType(inEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etNote.setFocusable(inEdit);
        etNote.setClickable(inEdit);

        etSyncState.setEnabled(inEdit);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(inEdit);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etPosted.setEnabled(inEdit);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);

        etPostedAt.setEnabled(inEdit);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);

        etCreatedAt.setEnabled(inEdit);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(inEdit);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    private void refreshVatAmount() {
        // VatRateHelper decides from the organization whether VAT applies. Example: an
        // organization without VAT hides both the label and the amount, even though the label text
        // is still set from the inclusion flag.
        boolean isUseVat = VatRateHelper.isUseVat(getRefundOfProducts().getOrganization());
        int visibility = isUseVat ? View.VISIBLE : View.GONE;

        boolean isAmountIncludeVat = getRefundOfProducts().isAmountIncludeVat();
        if (isAmountIncludeVat) {
            tvVatAmount.setText(R.string.field_vat_include);
        } else {
            tvVatAmount.setText(R.string.field_vat_not_include);
        }

        tvVatAmount.setVisibility(visibility);
        etVatAmount.setVisibility(visibility);
    }

    /**
     * Picked values come back as an OrmMap; each case applies only when the result is RESULT_OK
     * and carries "object", so a cancelled picker leaves the document unchanged.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultValue) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                if (resultCode == Activity.RESULT_OK && resultValue.containsKey("object")) {
                    // unsafeGet does no type check; this relies on each picker returning the
                    // catalog type that matches its request code.
                    OrmOrganization organization = resultValue.unsafeGet("object");
                    getRefundOfProducts().setOrganization(organization);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PARTNER:
                if (resultCode == Activity.RESULT_OK && resultValue.containsKey("object")) {
                    OrmPartner partner = resultValue.unsafeGet("object");
                    getRefundOfProducts().setPartner(partner);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PRICE_TYPE:
                if (resultCode == Activity.RESULT_OK && resultValue.containsKey("object")) {
                    OrmPriceType priceType = resultValue.unsafeGet("object");
                    getRefundOfProducts().setPriceType(priceType);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE:
                if (resultCode == Activity.RESULT_OK && resultValue.containsKey("object")) {
                    OrmWarehouse warehouse = resultValue.unsafeGet("object");
                    getRefundOfProducts().setWarehouse(warehouse);
                }
                break;
            // Any other request code is ignored.
            default:
                break;
        }
    }
}

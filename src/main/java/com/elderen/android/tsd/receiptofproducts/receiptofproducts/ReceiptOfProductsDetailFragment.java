/*
 * Binds a receipt-of-products document, read from the parent fragment under "object", to a detail
 * form and keeps the two in step. onViewCreated finds the views and, only when editing is allowed,
 * fills empty organization, warehouse, price type, currency and contract from the current employee
 * or from an applicable partner contract. It then registers each field against a model property or
 * a computed value, with change callbacks that chain: partner to contract, organization to the
 * contract list, contract to price type, price type to item prices, and warehouse to items.
 * Reference fields open selection screens, and their picks come back through onFragmentResult and
 * are written to the document. onResume attaches the item observers, re-evaluates editability and
 * refreshes the three totals, so it relies on onViewCreated having already bound the views.
 */
package com.elderen.android.tsd.receiptofproducts.receiptofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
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

public class ReceiptOfProductsDetailFragment extends OrmFragment {
    /**
     * Request codes passed to startActivityForResult by the four picker click handlers and matched
     * again in onFragmentResult. Each must stay distinct, or a returned object would be written to
     * the wrong document property.
     */
    private static final int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 0;
    private static final int ACTIVITY_REQUEST_SELECT_PARTNER = 1;
    private static final int ACTIVITY_REQUEST_SELECT_PRICE_TYPE = 2;
    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE = 3;

    /**
     * The date-time dialog is kept in the fragment's value store under "datePickerDialog", so both
     * date fields reuse one instance once it exists. Each click installs a fresh button listener,
     * so the field that opened the dialog last receives the chosen date.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return getValue("datePickerDialog");
    }
    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
        setValue("datePickerDialog", datePickerDialog);
    }

    //region Activity
    private OrmReceiptOfProducts getReceiptOfProducts() {
        // The document lives in the parent's value store under "object" and is looked up again on
        // every call rather than cached in a field. All bindings below edit that same instance.
        return getParentValue("object");
    }

    private boolean isReadOnly() {
        // Defaults to false when no "readOnly" value is stored, so the form is editable unless the
        // flag is set or the DAO's canEdit check refuses.
        return getValue("readOnly", false);
    }
    //endregion

    //region Layout
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout. Views are located and bound in onViewCreated, after the
        // hierarchy exists.
        return inflater.inflate(R.layout.fragment_receipt_of_products, container, false);
    }
    //endregion

    //region Form
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmEditTextView<String> etIncomeDocNumber;
    private OrmEditTextView<DateTime> etIncomeDocDate;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;
    private OrmEditTextView<OrmPriceType> etPriceType;
    private OrmEditTextView<OrmWarehouse> etWarehouse;
    private OrmEditTextView<OrmAssemblyStatus> etAssemblyStatus;
    /**
     * etAmount, etVatAmount and etTotal show computed values rather than model properties. They
     * are refreshed together whenever the item list or any item field changes, on resume, and
     * after a price recalculation.
     */
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    /**
     * Plain label whose text switches between the VAT-included and VAT-excluded strings. It is
     * hidden together with etVatAmount when the organization does not use VAT; see
     * refreshVatAmount.
     */
    private TextView tvVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etTotal;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    //endregion

    //region Bind Model Observers
    private OrmKeyValueObserver<OrmReceiptOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmReceiptOfProducts.OrmProductItem, Object>() {
        // Fires for a change to any field of any observed product item. All three totals are
        // recomputed, and concatArray runs the refreshes one after another in the listed order.
        @Override
        public void onChange(OrmReceiptOfProducts.OrmProductItem key, String field, Object prevValue, Object newValue) {
            Completable.concatArray(
                    ReceiptOfProductsDetailFragment.this.etAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etVatAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());
        }
    };
    /**
     * Observes the item list itself. Changes, inserts and removes all refresh the totals, and
     * inserts and removes also attach or detach productItemFieldObserver on each affected item.
     */
    private ObservableList.ListObserver<OrmReceiptOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmReceiptOfProducts.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmReceiptOfProducts.OrmProductItem>> changes) {
            Completable.concatArray(
                    ReceiptOfProductsDetailFragment.this.etAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etVatAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmReceiptOfProducts.OrmProductItem>> changes) {
            Completable.concatArray(
                    ReceiptOfProductsDetailFragment.this.etAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etVatAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());

            // Подписываемся на изменение объектов.
            for (final ObservableList.Change<OrmReceiptOfProducts.OrmProductItem> change : changes) {
                // Without this registration, editing a row added after the form opened would not
                // refresh the totals.
                ReceiptOfProductsDetailFragment.this.registerObserver(change.value, productItemFieldObserver);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmReceiptOfProducts.OrmProductItem>> changes) {
            Completable.concatArray(
                    ReceiptOfProductsDetailFragment.this.etAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etVatAmount.refresh(),
                    ReceiptOfProductsDetailFragment.this.etTotal.refresh()
            ).subscribe(new DisposableReloadObserver());

            // Отписываемся на изменение объектов.
            for (final ObservableList.Change<OrmReceiptOfProducts.OrmProductItem> change : changes) {
                // Mirrors the insert path: a removed item is detached, so its later changes no
                // longer refresh this form.
                ReceiptOfProductsDetailFragment.this.unregisterObserver(change.value, productItemFieldObserver);
            }
        }
    };
    //endregion

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find views by identifiers.
        this.etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        // The generic findViewById result is cast to each field's declared type on assignment. A
        // layout id that points to a different view class fails here with ClassCastException.
        this.etPeriodAt = view.findViewById(R.id.et_period_at);
        this.etIncomeDocNumber = view.findViewById(R.id.et_income_doc_number);
        this.etIncomeDocDate = view.findViewById(R.id.et_income_doc_date);
        this.etOrganization = view.findViewById(R.id.et_organization);
        this.etPartner = view.findViewById(R.id.et_partner);
        this.spPartnerContract = view.findViewById(R.id.sp_partner_contract);
        this.etPriceType = view.findViewById(R.id.et_price_type);
        this.etWarehouse = view.findViewById(R.id.et_warehouse);
        this.etAssemblyStatus = view.findViewById(R.id.et_assembly_status);
        this.etAmount = view.findViewById(R.id.et_amount);
        this.tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        this.etVatAmount = view.findViewById(R.id.et_vat_amount);
        this.etTotal = view.findViewById(R.id.et_total);
        this.etNote = view.findViewById(R.id.et_note);
        this.etSyncState = view.findViewById(R.id.et_sync_state);
        this.etDeleted = view.findViewById(R.id.et_deleted);
        this.etPosted = view.findViewById(R.id.et_posted);
        this.etPostedAt = view.findViewById(R.id.et_posted_at);
        this.etCreatedAt = view.findViewById(R.id.et_created_at);
        this.etUpdatedAt = view.findViewById(R.id.et_updated_at);

        // Every DAO call below can throw SQLException. A failure stops the binding at that step,
        // leaves every later field unregistered, and is only logged in the catch at the end.
        try {
            // Получаем объекты данных.
            final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) ProjectHelper
                    .instance()
                    .getDao(OrmReceiptOfProducts.class);
            // The code treats a null employee as possible. In that case every employee-based
            // default below is skipped, but the contract lookup still runs.
            final OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            final OrmReceiptOfProducts receiptOfProducts = getReceiptOfProducts();
            // Editing requires both that the read-only flag is absent and that the DAO permits
            // editing this document. Every default below is guarded by this flag, so opening a
            // non-editable document does not alter it.
            final boolean canEdit = !isReadOnly() && receiptOfProductsDao.canEdit(receiptOfProducts);

            // Заполняем пустые ссылочные поля значениями по умолчанию.
            if (canEdit && receiptOfProducts.getOrganization() == null && employee != null) {
                // Example: a new document with no organization, opened by an employee whose
                // organization is set, takes that organization. A value that is already present is
                // not overwritten.
                receiptOfProducts.setOrganization(employee.getOrganization());
            }
            if (canEdit && receiptOfProducts.getWarehouse() == null && employee != null) {
                receiptOfProducts.setWarehouse(employee.getWarehouse());
            }
            if (canEdit && receiptOfProducts.getPriceType() == null && employee != null) {
                receiptOfProducts.setPriceType(employee.getPriceType());
            }
            // Currency comes from the employee, falling back to the currency of the employee's
            // price type. If both are absent, null is written and the field stays empty.
            if (canEdit && receiptOfProducts.getCurrency() == null && employee != null) {
                OrmCurrency currency = employee.getCurrency();
                if (currency == null) {
                    OrmPriceType priceType = employee.getPriceType();
                    if (priceType != null) {
                        currency = priceType.getCurrency();
                    }
                }
                receiptOfProducts.setCurrency(currency);
            }
            // Contract default is attempted only when a partner is already set. The lookup uses
            // the current organization, which may still be null here, and the types from
            // getContractTypeListForCustomer. A found contract also supplies the organization when
            // none was set.
            if (canEdit && receiptOfProducts.getContract() == null) {
                final PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                if (receiptOfProducts.getPartner() != null) {
                    final OrmPartnerContract contract = partnerContractDao.fetchApplicableContract(
                            receiptOfProducts.getPartner(),
                            receiptOfProducts.getOrganization(),
                            true,
                            partnerContractDao.getContractTypeListForCustomer(),
                            null
                    );
                    if (contract != null) {
                        if (receiptOfProducts.getOrganization() == null) {
                            receiptOfProducts.setOrganization(contract.getOrganization());
                        }
                        receiptOfProducts.setContract(contract);
                    }
                }
            }

            // Sequence Number [sequence_number]
            this.etSequenceNumber.register(
                    new OrmModelObservable<>(receiptOfProducts, "sequence_number"),
                    null,
                    null
            );

            // Period At [period_at]
            this.etPeriodAt.register(
                    new OrmModelObservable<>(receiptOfProducts, "period_at"),
                    null,
                    new OrmDateTimeFormatter()
            );
            // Opens the shared dialog on its calendar view, preset to the current period or to now
            // if none is set. OK stores the picked date, the neutral Clear button sets the period
            // to null, and Cancel changes nothing.
            this.etPeriodAt.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment dateTimeFragment = getDatePickerDialog();
                if (dateTimeFragment == null) {
                    dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                dateTimeFragment.startAtCalendarView();
                DateTime date = receiptOfProducts.getPeriodAt();
                if (date == null) {
                    date = DateTime.now();
                }
                // The picker works with java.util.Date, so the Joda DateTime is converted here and
                // converted back in onPositiveButtonClick.
                dateTimeFragment.setDefaultDateTime(date.toDate());
                dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        receiptOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        receiptOfProducts.setPeriodAt(null);
                    }
                });
                // Saved so the next click on either date field reuses this dialog instead of
                // building another.
                setDatePickerDialog(dateTimeFragment);
                dateTimeFragment.show(ReceiptOfProductsDetailFragment.this.getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Income Doc Number [income_doc_number]
            this.etIncomeDocNumber.register(
                    new OrmModelObservable<>(receiptOfProducts, "income_doc_number"),
                    null,
                    new OrmStringFormatter()
            );

            // Income Doc Date [income_doc_date]
            this.etIncomeDocDate.register(
                    new OrmModelObservable<>(receiptOfProducts, "income_doc_date"),
                    null,
                    new OrmDateTimeFormatter()
            );
            // Same flow as the period field, but reading and writing the income document date. It
            // reuses whatever dialog instance is stored, including one created by the period
            // field.
            this.etIncomeDocDate.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment dateTimeFragment = getDatePickerDialog();
                if (dateTimeFragment == null) {
                    dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                dateTimeFragment.startAtCalendarView();
                DateTime date = receiptOfProducts.getIncomeDocDate();
                if (date == null) {
                    date = DateTime.now();
                }
                dateTimeFragment.setDefaultDateTime(date.toDate());
                dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        receiptOfProducts.setIncomeDocDate(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        receiptOfProducts.setIncomeDocDate(null);
                    }
                });
                setDatePickerDialog(dateTimeFragment);
                dateTimeFragment.show(ReceiptOfProductsDetailFragment.this.getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Organization [organization]
            this.etOrganization.register(
                    new OrmModelObservable<>(receiptOfProducts, "organization"),
                    (oldOrganization, newOrganization) -> {
                        // The contract list depends on the organization, so the spinner's adapter
                        // reloads whenever the organization changes.
                        ReceiptOfProductsDetailFragment.this.spPartnerContract
                                .refresh()
                                .subscribe(new DisposableReloadObserver());
                    },
                    null
            );
            // Captured by the picker click handlers. It holds the value computed once during view
            // creation, separate from the enabled state that onResume sets.
            final boolean canEdit2 = canEdit;
            // Opens ContainerActivity hosting the organization list in selection mode without
            // pagination. The chosen organization returns through onFragmentResult under "object".
            this.etOrganization.setOnClickListener(view1 -> {
                if (canEdit2) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "pagination", false);
                    BundleHelper.put(null, args, "selection", true);
                    BundleHelper.put(null, args, "fragmentClasses", OrganizationListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // Opens the screen of the currently set organization even when the form is read-only.
            // Returning true consumes the event, so the short-click picker does not fire as well.
            this.etOrganization.setOnLongClickListener((view1) -> {
                if (receiptOfProducts.getOrganization() != null) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", receiptOfProducts.getOrganization());
                    Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
                return true;
            });

            // Partner [partner]
            this.etPartner.register(
                    new OrmModelObservable<>(receiptOfProducts, "partner"),
                    (oldPartner, newPartner) -> {
                        // After a partner change, a contract is looked up the same way as the
                        // default at view creation, but only while the document has no contract.
                        // An already chosen contract is left as it is.
                        if (receiptOfProducts.getContract() == null && receiptOfProducts.getPartner() != null) {
                            try {
                                final PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                                final OrmPartnerContract contract = partnerContractDao.fetchApplicableContract(
                                        receiptOfProducts.getPartner(),
                                        receiptOfProducts.getOrganization(),
                                        true,
                                        partnerContractDao.getContractTypeListForCustomer(),
                                        null
                                );
                                if (contract != null) {
                                    if (receiptOfProducts.getOrganization() == null) {
                                        receiptOfProducts.setOrganization(contract.getOrganization());
                                    }
                                    receiptOfProducts.setContract(contract);
                                }
                            } catch (SQLException exc) {
                                // A lookup failure is only logged, and the spinner still reloads
                                // below.
                                exc.printStackTrace();
                            }
                        }
                        // Runs in every case, because the available contracts depend on the
                        // partner.
                        ReceiptOfProductsDetailFragment.this.spPartnerContract
                                .refresh()
                                .subscribe(new DisposableReloadObserver());
                    },
                    null
            );
            // Same picker pattern as the organization field, with the partner list and
            // ACTIVITY_REQUEST_SELECT_PARTNER.
            this.etPartner.setOnClickListener(view1 -> {
                if (canEdit2) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "pagination", false);
                    BundleHelper.put(null, args, "selection", true);
                    BundleHelper.put(null, args, "fragmentClasses", PartnerListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARTNER);
                }
            });
            this.etPartner.setOnLongClickListener((view1) -> {
                if (receiptOfProducts.getPartner() != null) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", receiptOfProducts.getPartner());
                    Intent intent = new Intent(getActivity(), PartnerActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
                return true;
            });

            // Partner Contract [contract]
            final OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);
            partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {
                @Override
                public List<OrmPartnerContract> select(List<OrmPartnerContract> queryBuilder) throws Exception {
                    // Both partner and organization are required. Example: a document with a
                    // partner but no organization gets an empty list, so no contract can be picked
                    // until an organization is set.
                    final OrmPartner partner = receiptOfProducts.getPartner();
                    final OrmOrganization organization = receiptOfProducts.getOrganization();
                    if (partner != null && organization != null) {
                        final PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                        return partnerContractDao.fetchAvailableContracts(
                                partner,
                                organization,
                                true,
                                partnerContractDao.getContractTypeListForCustomer(),
                                null
                        );
                    } else {
                        return new ArrayList<>();
                    }
                }
            });
            // Builds spinner rows with the default view factory. This must be set before the first
            // reload and the adapter hand-off in onComplete.
            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner is bound to the document once the first load finishes. If loading
            // fails, the error is logged and the spinner is still bound.
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The spinner is bound only after the first load. Until then, contract changes
                    // on the document trigger no callback from this spinner.
                    ReceiptOfProductsDetailFragment.this.spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));
                    ReceiptOfProductsDetailFragment.this.spPartnerContract.register(
                            new OrmModelObservable<>(receiptOfProducts, "contract"),
                            (oldContract, newContract) -> {
                                // A contract that carries its own price type overrides the
                                // document's price type, which can in turn raise the recalculation
                                // prompt. Otherwise the price type field is only refreshed.
                                if (newContract != null && newContract.getPriceType() != null) {
                                    receiptOfProducts.setPriceType(newContract.getPriceType());
                                } else {
                                    ReceiptOfProductsDetailFragment.this.etPriceType.refresh().subscribe(new DisposableReloadObserver());
                                }
                            },
                            null
                    );
                }
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    onComplete();
                }
            });

            // Price Type [price_type]
            this.etPriceType.register(
                    new OrmModelObservable<>(receiptOfProducts, "price_type"),
                    (oldPriceType, newPriceType) -> {
                        // The prompt needs an attached activity and at least one item. With no
                        // items there is nothing to recalculate and the change is accepted
                        // silently.
                        if (getOrmActivity() != null) {
                            if (!receiptOfProducts.getProductItemList().isEmpty()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                builder.setCancelable(true);
                                builder.setTitle(R.string.msg_attention);
                                builder.setMessage(R.string.msg_question_recalculate_prices);
                                // On Yes, each item gets the new price type and a price fetched by
                                // ProductPriceDao for this document and item, and then the totals
                                // refresh. On No, item prices stay as they were, while the
                                // document keeps the new price type.
                                builder.setPositiveButton(R.string.action_yes, (dialogInterface, i) -> {
                                    try {
                                        final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                                        for (OrmReceiptOfProducts.OrmProductItem productItem : receiptOfProducts.getProductItemList()) {
                                            productItem.setPriceType(newPriceType);
                                            productItem.setPrice(productPriceDao.fetchPrice(receiptOfProducts, productItem));
                                        }
                                        Completable.concatArray(
                                                ReceiptOfProductsDetailFragment.this.etAmount.refresh(),
                                                ReceiptOfProductsDetailFragment.this.etVatAmount.refresh(),
                                                ReceiptOfProductsDetailFragment.this.etTotal.refresh()
                                        ).subscribe(new DisposableReloadObserver());
                                    } catch (SQLException exc) {
                                        // A failure stops the loop at the failing item. Items
                                        // processed before it keep their new price type and price,
                                        // and the totals are not refreshed.
                                        exc.printStackTrace();
                                    }
                                });
                                builder.setNegativeButton(R.string.action_no, null);
                                builder.show();
                            }
                        }
                    },
                    null
            );
            // Same picker pattern, with the price-type list and
            // ACTIVITY_REQUEST_SELECT_PRICE_TYPE.
            this.etPriceType.setOnClickListener(view1 -> {
                if (canEdit2) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "pagination", false);
                    BundleHelper.put(null, args, "selection", true);
                    BundleHelper.put(null, args, "fragmentClasses", PriceTypeListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRICE_TYPE);
                }
            });
            // Long click opens the currently set price type's own screen. It returns true to
            // consume the event.
            this.etPriceType.setOnLongClickListener((view1) -> {
                if (receiptOfProducts.getPriceType() != null) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", receiptOfProducts.getPriceType());
                    Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
                return true;
            });

            // Warehouse [warehouse]
            this.etWarehouse.register(
                    new OrmModelObservable<>(receiptOfProducts, "warehouse"),
                    (oldWarehouse, newWarehouse) -> {
                        // Pushes the new warehouse onto every item, replacing any warehouse an
                        // item had. With no items the loop does nothing.
                        for (OrmReceiptOfProducts.OrmProductItem productItem : receiptOfProducts.getProductItemList()) {
                            productItem.setWarehouse(newWarehouse);
                        }
                    },
                    null
            );
            // Same picker pattern, with the warehouse list and ACTIVITY_REQUEST_SELECT_WAREHOUSE.
            this.etWarehouse.setOnClickListener(view1 -> {
                if (canEdit2) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "pagination", false);
                    BundleHelper.put(null, args, "selection", true);
                    BundleHelper.put(null, args, "fragmentClasses", WarehouseListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WAREHOUSE);
                }
            });
            this.etWarehouse.setOnLongClickListener((view1) -> {
                if (receiptOfProducts.getWarehouse() != null) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", receiptOfProducts.getWarehouse());
                    Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
                return true;
            });

            // Assembly Status
            this.etAssemblyStatus.register(
                    new OrmComputedObservable<OrmAssemblyStatus>() {
                        // Computed from AssemblyStateDao on each refresh, with null, this document
                        // and OrmAssemblyStatus.Created as arguments. An SQL failure is logged and
                        // shows as an empty value.
                        @Override
                        public OrmAssemblyStatus get() {
                            try {
                                return ((AssemblyStateDao)ProjectHelper.instance().getDao(OrmAssemblyState.class)).fetchStatus(
                                        null,
                                        ReceiptOfProductsDetailFragment.this.getReceiptOfProducts(),
                                        OrmAssemblyStatus.Created
                                );
                            } catch (SQLException exc) {
                                exc.printStackTrace();
                            }
                            return null;
                        }
                    },
                    null,
                    new OrmEnumerationFormatter<OrmAssemblyStatus>()
            );

            // Amount
            this.etAmount.register(
                    new OrmComputedObservable<OrmCurrencyNumber>() {
                        @Override
                        public OrmCurrencyNumber get() {
                            // Recomputed from the current item list on each refresh. The result
                            // depends on both the items and the document's isAmountIncludeVat
                            // flag.
                            return OrmReceiptOfProducts.OrmProductItem.fetchAmount(receiptOfProducts.getProductItemList(), receiptOfProducts.isAmountIncludeVat());
                        }
                    },
                    null,
                    new OrmCurrencyFormatter() {
                        // The currency is read from the document on each call rather than fixed
                        // when the field is registered.
                        @Override
                        public OrmCurrency getCurrency() {
                            return receiptOfProducts.getCurrency();
                        }
                    }
            );

            // VAT Amount
            this.etVatAmount.register(
                    new OrmComputedObservable<OrmCurrencyNumber>() {
                        @Override
                        public OrmCurrencyNumber get() {
                            // Same inputs as the amount, so the VAT figure always matches the
                            // current items and VAT-inclusion flag.
                            return OrmReceiptOfProducts.OrmProductItem.fetchVatAmount(receiptOfProducts.getProductItemList(), receiptOfProducts.isAmountIncludeVat());
                        }
                    },
                    null,
                    new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return receiptOfProducts.getCurrency();
                        }
                    }
            );

            // Total
            this.etTotal.register(
                    new OrmComputedObservable<OrmCurrencyNumber>() {
                        @Override
                        public OrmCurrencyNumber get() {
                            // Total including VAT, again taken from the item list and the
                            // document's isAmountIncludeVat flag.
                            return OrmReceiptOfProducts.OrmProductItem.fetchAmountWithVat(receiptOfProducts.getProductItemList(), receiptOfProducts.isAmountIncludeVat());
                        }
                    },
                    null,
                    new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return receiptOfProducts.getCurrency();
                        }
                    }
            );

            // Note [note]
            this.etNote.register(
                    new OrmModelObservable<>(receiptOfProducts, "note"),
                    null,
                    new OrmStringFormatter()
            );

            // Sync State [sync_state]
            this.etSyncState.register(
                    new OrmModelObservable<>(receiptOfProducts, "sync_state"),
                    null,
                    new OrmSyncStateFormatter()
            );

            // Deleted [deleted]
            this.etDeleted.register(
                    new OrmModelObservable<>(receiptOfProducts, "deleted"),
                    null,
                    new OrmBooleanFormatter()
            );

            // Posted [posted]
            this.etPosted.register(
                    new OrmModelObservable<>(receiptOfProducts, "posted"),
                    null,
                    new OrmBooleanFormatter()
            );

            // Posted At [posted_at]
            this.etPostedAt.register(
                    new OrmModelObservable<>(receiptOfProducts, "posted_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            // Created At [created_at]
            this.etCreatedAt.register(
                    new OrmModelObservable<>(receiptOfProducts, "created_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            // Updated At [updated_at]
            this.etUpdatedAt.register(
                    new OrmModelObservable<>(receiptOfProducts, "updated_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

        } catch (SQLException ex) {
            // Reached only for the DAO calls above. Any binding after the failing call is left
            // unregistered.
            ex.printStackTrace();
        }
    }

    //region Observer

    @Override
    public void onResume() {
        // Runs on every resume, including after returning from the picker and detail screens
        // opened above.
        super.onResume();

        // Подписываемся на изменение объектов.
        this.registerObserver(getReceiptOfProducts().getProductItemList(), productItemFieldObserver);
        // productItemFieldObserver is registered on the list here as well. Inserts and removes
        // reach productItemListObserver, which attaches or detaches the field observer per item.
        this.registerObserver(getReceiptOfProducts().getProductItemList(), productItemListObserver);

        // Обновляем доступность контролов.
        try {
            final ReceiptOfProductsDao orderDao = (ReceiptOfProductsDao) ProjectHelper.instance().getDao(OrmReceiptOfProducts.class);
            final OrmReceiptOfProducts order = getReceiptOfProducts();
            // Re-evaluated on each resume, so editability is checked again after returning from
            // another screen.
            final boolean canEdit = !isReadOnly() && orderDao.canEdit(order);
            refreshUiAvailability(canEdit);
        } catch (SQLException exc) {
            exc.printStackTrace();
        }

        // Обновляем сумму, сумму ндс, итоговую сумму.
        Completable.concatArray(
                ReceiptOfProductsDetailFragment.this.etAmount.refresh(),
                ReceiptOfProductsDetailFragment.this.etVatAmount.refresh(),
                ReceiptOfProductsDetailFragment.this.etTotal.refresh()
        ).subscribe(new DisposableReloadObserver());
    }
    //endregion

    //region Validator
    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Убираем фокус
        if (getView() != null) {
            // Clears focus from whichever view in this form holds it before returning. The result
            // reports every state as valid, with no message.
            View currentFocus = getView().findFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }

        // Все данные валидны.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
    //endregion

    private void refreshUiAvailability(boolean canEdit) {
        // Sequence Number [sequence_number]
        this.etSequenceNumber.setEnabled(canEdit);
        // The sequence number is display-only regardless of canEdit: it has no input type and is
        // neither focusable nor clickable, and only its enabled state follows canEdit.
        this.etSequenceNumber.setInputType(InputType.TYPE_NULL);
        this.etSequenceNumber.setFocusable(false);
        this.etSequenceNumber.setClickable(false);
        // Period At [period_at]
        this.etPeriodAt.setEnabled(canEdit);
        // Picker-backed fields get no input type here. Enabled, focusable and clickable follow
        // canEdit, so a disabled field does not react to clicks at all.
        this.etPeriodAt.setFocusable(canEdit);
        this.etPeriodAt.setClickable(canEdit);
        // Income Doc Number [income_doc_number]
        this.etIncomeDocNumber.setEnabled(canEdit);
        // Free-text fields get a text keyboard without suggestions when editable, and no input at
        // all otherwise.
        this.etIncomeDocNumber.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        this.etIncomeDocNumber.setFocusable(canEdit);
        this.etIncomeDocNumber.setClickable(canEdit);
        // Income Doc Date [income_doc_date]
        this.etIncomeDocDate.setEnabled(canEdit);
        this.etIncomeDocDate.setFocusable(canEdit);
        this.etIncomeDocDate.setClickable(canEdit);
        // Organization [organization]
        this.etOrganization.setEnabled(canEdit);
        this.etOrganization.setFocusable(canEdit);
        this.etOrganization.setClickable(canEdit);
        // Partner [partner]
        this.etPartner.setEnabled(canEdit);
        this.etPartner.setFocusable(canEdit);
        this.etPartner.setClickable(canEdit);
        // Partner Contract [contract]
        this.spPartnerContract.setEnabled(canEdit);
        this.spPartnerContract.setFocusable(canEdit);
        this.spPartnerContract.setClickable(canEdit);
        // Price Type [price_type]
        this.etPriceType.setEnabled(canEdit);
        this.etPriceType.setFocusable(canEdit);
        this.etPriceType.setClickable(canEdit);
        // Warehouse [warehouse]
        this.etWarehouse.setEnabled(canEdit);
        this.etWarehouse.setFocusable(canEdit);
        this.etWarehouse.setClickable(canEdit);
        // Assembly Status
        this.etAssemblyStatus.setEnabled(false);
        this.etAssemblyStatus.setFocusable(false);
        this.etAssemblyStatus.setClickable(false);
        // Amount
        this.etAmount.setEnabled(canEdit);
        // Computed totals are never typed into, whatever canEdit says.
        this.etAmount.setInputType(InputType.TYPE_NULL);
        this.etAmount.setFocusable(false);
        this.etAmount.setClickable(false);
        // VAT Amount
        this.etVatAmount.setEnabled(canEdit);
        this.etVatAmount.setInputType(InputType.TYPE_NULL);
        this.etVatAmount.setFocusable(false);
        this.etVatAmount.setClickable(false);
        // Runs on each resume, so the VAT label text and visibility follow the document's current
        // organization and VAT-inclusion flag.
        this.refreshVatAmount();
        // Total
        this.etTotal.setEnabled(canEdit);
        this.etTotal.setInputType(InputType.TYPE_NULL);
        this.etTotal.setFocusable(false);
        this.etTotal.setClickable(false);
        // Note [note]
        this.etNote.setEnabled(canEdit);
        this.etNote.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        this.etNote.setFocusable(canEdit);
        this.etNote.setClickable(canEdit);
        // Sync State [sync_state]
        this.etSyncState.setEnabled(canEdit);
        // The sync state and the flags and timestamps below are read-only metadata, so they get no
        // input and no clicks.
        this.etSyncState.setInputType(InputType.TYPE_NULL);
        this.etSyncState.setFocusable(false);
        this.etSyncState.setClickable(false);
        // Deleted [deleted]
        this.etDeleted.setEnabled(canEdit);
        this.etDeleted.setInputType(InputType.TYPE_NULL);
        this.etDeleted.setFocusable(false);
        this.etDeleted.setClickable(false);
        // Posted [posted]
        this.etPosted.setEnabled(canEdit);
        this.etPosted.setInputType(InputType.TYPE_NULL);
        this.etPosted.setFocusable(false);
        this.etPosted.setClickable(false);
        // Posted At [posted_at]
        this.etPostedAt.setEnabled(canEdit);
        this.etPostedAt.setInputType(InputType.TYPE_NULL);
        this.etPostedAt.setFocusable(false);
        this.etPostedAt.setClickable(false);
        // Created At [created_at]
        this.etCreatedAt.setEnabled(canEdit);
        this.etCreatedAt.setInputType(InputType.TYPE_NULL);
        this.etCreatedAt.setFocusable(false);
        this.etCreatedAt.setClickable(false);
        // Updated At [updated_at]
        this.etUpdatedAt.setEnabled(canEdit);
        this.etUpdatedAt.setInputType(InputType.TYPE_NULL);
        this.etUpdatedAt.setFocusable(false);
        this.etUpdatedAt.setClickable(false);
    }

    private void refreshVatAmount() {
        // VAT widgets are shown only when VatRateHelper reports VAT use for the document's
        // organization. Otherwise both the label and the value get GONE, so they also take no
        // layout space.
        final int hideVatVisibility = VatRateHelper.isUseVat(this.getReceiptOfProducts().getOrganization()) ? View.VISIBLE : View.GONE;
        final boolean isAmountIncludeVat = this.getReceiptOfProducts().isAmountIncludeVat();
        // The label states whether the amounts include VAT. The text changes even while the
        // widgets are hidden.
        if (isAmountIncludeVat) {
            this.tvVatAmount.setText(R.string.field_vat_include);
        } else {
            this.tvVatAmount.setText(R.string.field_vat_not_include);
        }
        this.tvVatAmount.setVisibility(hideVatVisibility);
        this.etVatAmount.setVisibility(hideVatVisibility);
    }

    //region Result
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Each branch writes the returned object only when the result is RESULT_OK and the data
        // holds "object". Cancellation leaves the document unchanged, and unknown codes fall
        // through the switch without effect.
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    // The selection list is expected to return an OrmOrganization. An object of
                    // another type would fail this cast with ClassCastException.
                    OrmOrganization organization = (OrmOrganization) data.unsafeGet("object");
                    getReceiptOfProducts().setOrganization(organization);
                }
                break;

            case ACTIVITY_REQUEST_SELECT_PARTNER:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    // Writing the partner here is the same document change that the partner
                    // field's callback reacts to.
                    OrmPartner partner = (OrmPartner) data.unsafeGet("object");
                    getReceiptOfProducts().setPartner(partner);
                }
                break;

            case ACTIVITY_REQUEST_SELECT_PRICE_TYPE:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    // The returned price type is written through the same setter that the price
                    // type field observes.
                    OrmPriceType priceType = (OrmPriceType) data.unsafeGet("object");
                    getReceiptOfProducts().setPriceType(priceType);
                }
                break;

            case ACTIVITY_REQUEST_SELECT_WAREHOUSE:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    // The returned warehouse replaces the document's warehouse. Item warehouses
                    // follow through the warehouse field's callback.
                    OrmWarehouse warehouse = (OrmWarehouse) data.unsafeGet("object");
                    getReceiptOfProducts().setWarehouse(warehouse);
                }
                break;
        }
    }
    //endregion
}

/*
 * Shows and edits the header of a product posting document that the parent holds under "object".
 * When the view is created, empty organization, warehouse, price type and currency are filled from
 * the current employee if the document is editable. Each view is then bound to a document field,
 * and the reference fields get click handlers that open a selection list and long-click handlers
 * that open the chosen record. Selections come back through onFragmentResult and are written into
 * the document. The read-only amount is computed from the product item list and refreshed by
 * observers that onResume attaches, after it has also enabled or disabled the views.
 */
package com.elderen.android.tsd.postingsofproducts.postingofproducts;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.organizations.organization.OrganizationActivity;
import com.elderen.android.tsd.organizations.organizationlist.OrganizationListFragment;
import com.elderen.android.tsd.pricetypes.pricetype.PriceTypeActivity;
import com.elderen.android.tsd.pricetypes.pricetypelist.PriceTypeListFragment;
import com.elderen.android.tsd.recountsofproducts.recountofproducts.RecountOfProductsActivity;
import com.elderen.android.tsd.recountsofproducts.recountofproductslist.RecountOfProductsListFragment;
import com.elderen.android.tsd.warehouses.warehouse.WarehouseActivity;
import com.elderen.android.tsd.warehouses.warehouselist.WarehouseListFragment;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Holds no document state of its own: every read and write goes to the parent's object, and the
 * only local value kept between clicks is the date picker dialog.
 */
public class PostingOfProductsDetailFragment extends OrmFragment {

    /**
     * Request codes passed to startActivityForResult and matched in onFragmentResult; each must be
     * distinct so a returned selection is written to the right field.
     */
    private final static int ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS = 0;
    private final static int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 1;
    private final static int ACTIVITY_REQUEST_SELECT_PRICE_TYPE = 2;
    private final static int ACTIVITY_REQUEST_SELECT_WAREHOUSE = 3;

    /**
     * View references are bound in onViewCreated and are used later by onResume, the observers and
     * refreshUiAvailability, which all assume the view has been created.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    /**
     * Label shown and hidden together with the recount field by refreshRecountOfProducts.
     */
    private TextView tvRecountOfProducts;
    private OrmEditTextView<OrmRecountOfProducts> etRecountOfProducts;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private OrmEditTextView<OrmPriceType> etPriceType;
    private OrmEditTextView<OrmWarehouse> etWarehouse;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    /**
     * Kept in the fragment's value store under "datePickerDialog", so the period click handler
     * reuses one dialog instance instead of building a new one on each click.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
        setValue("datePickerDialog", value);
    }

    /**
     * The document is owned by the parent and read under the key "object"; it is expected to be
     * non-null, since it is dereferenced without a check.
     */
    private OrmPostingOfProducts getPostingOfProducts() {
        return (OrmPostingOfProducts) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_posting_of_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etPeriodAt = view.findViewById(R.id.et_period_at);
        tvRecountOfProducts = view.findViewById(R.id.tv_recount_of_products);
        etRecountOfProducts = view.findViewById(R.id.et_recount_of_products);
        etOrganization = view.findViewById(R.id.et_organization);
        etPriceType = view.findViewById(R.id.et_price_type);
        etWarehouse = view.findViewById(R.id.et_warehouse);
        etAmount = view.findViewById(R.id.et_amount);
        etNote = view.findViewById(R.id.et_note);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etPosted = view.findViewById(R.id.et_posted);
        etPostedAt = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        try {
            // If any DAO call below throws SQLException, the catch at the end only prints the
            // trace, so none of the registrations and listeners after the failing call are set up.
            final PostingOfProductsDao postingOfProductsDao = (PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class);
            final EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
            final OrmPostingOfProducts postingOfProducts = getPostingOfProducts();
            // Computed once here and captured by the click lambdas below, so they keep this value;
            // onResume recomputes it only to enable or disable views.
            final boolean editable = postingOfProductsDao.canEdit(postingOfProducts);
            final OrmEmployee employee = employeeDao.fetchEmployee();
            // Defaults touch only null fields, so values already on the document are kept, and
            // nothing changes when the document is not editable or no employee is found. They run
            // before any view is registered.
            if (editable && postingOfProducts.getOrganization() == null && employee != null) {
                postingOfProducts.setOrganization(employee.getOrganization());
            }
            if (editable && postingOfProducts.getWarehouse() == null && employee != null) {
                postingOfProducts.setWarehouse(employee.getWarehouse());
            }
            if (editable && postingOfProducts.getPriceType() == null && employee != null) {
                postingOfProducts.setPriceType(employee.getPriceType());
            }
            // Currency falls back from the employee's own currency to the currency of the
            // employee's price type. For example, an employee with no currency and a price type
            // priced in some currency gives that currency, and an employee with neither leaves the
            // document currency null.
            if (editable && postingOfProducts.getCurrency() == null && employee != null) {
                OrmCurrency employeeCurrency = employee.getCurrency();
                if (employeeCurrency == null) {
                    final OrmPriceType employeePriceType = employee.getPriceType();
                    if (employeePriceType != null) {
                        employeeCurrency = employeePriceType.getCurrency();
                    }
                }
                postingOfProducts.setCurrency(employeeCurrency);
            }

            // номер
            this.etSequenceNumber.register(new OrmModelObservable<String>(postingOfProducts, "sequence_number"), null, null);
            // период
            this.etPeriodAt.register(new OrmModelObservable<DateTime>(postingOfProducts, "period_at"), null, new OrmDateTimeFormatter());
            // The period field opens a date and time picker, reusing the stored dialog if one
            // exists.
            this.etPeriodAt.setOnClickListener((View v) -> {
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
                if (dialog == null) {
                    dialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                // Every show resets the dialog to the calendar view and to the current period, so
                // the reused instance does not keep what was picked last time.
                dialog.startAtCalendarView();
                // With no period set, the picker starts at the current moment.
                DateTime periodAt = postingOfProducts.getPeriodAt();
                if (periodAt == null) {
                    periodAt = DateTime.now();
                }
                dialog.setDefaultDateTime(periodAt.toDate());
                // OK writes the picked date, Cancel leaves the period unchanged, and the neutral
                // Clear button sets it to null.
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        postingOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        postingOfProducts.setPeriodAt(null);
                    }
                });
                // Stored so that the next click finds this instance instead of creating another.
                setDatePickerDialog(dialog);
                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });
            // пересчет товаров
            this.etRecountOfProducts.register(new OrmModelObservable<OrmRecountOfProducts>(postingOfProducts, "recount_of_products"), (value, newValue) -> {
                refreshRecountOfProducts(newValue);
            }, null);
            // Acts only when the document is editable. It opens a container activity that shows
            // the recount list in selection mode without pagination; the chosen record arrives in
            // onFragmentResult under this request code.
            this.etRecountOfProducts.setOnClickListener((View v) -> {
                if (editable) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "pagination", false);
                    BundleHelper.put(null, params, "selection", true);
                    BundleHelper.put(null, params, "fragmentClasses", RecountOfProductsListFragment.class.getName());
                    final Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(params);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS);
                }
            });
            // The long click opens the linked recount even when the document is read-only.
            // Returning true consumes the event, so the plain click handler does not fire as well.
            this.etRecountOfProducts.setOnLongClickListener((v) -> {
                if (postingOfProducts.getRecountOfProducts() != null) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "object", postingOfProducts.getRecountOfProducts());
                    final Intent intent = new Intent(getActivity(), RecountOfProductsActivity.class);
                    intent.putExtras(params);
                    startActivity(intent);
                }
                return true;
            });
            // юр лицо
            this.etOrganization.register(new OrmModelObservable<OrmOrganization>(postingOfProducts, "organization"), null, null);
            // Opens the organization list in selection mode when the document is editable; the
            // result is handled in onFragmentResult.
            this.etOrganization.setOnClickListener((View v) -> {
                if (editable) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "pagination", false);
                    BundleHelper.put(null, params, "selection", true);
                    BundleHelper.put(null, params, "fragmentClasses", OrganizationListFragment.class.getName());
                    final Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(params);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // Opens the selected organization for viewing; does nothing when none is set.
            this.etOrganization.setOnLongClickListener((v) -> {
                if (postingOfProducts.getOrganization() != null) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "object", postingOfProducts.getOrganization());
                    final Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(params);
                    startActivity(intent);
                }
                return true;
            });
            // тип цен
            this.etPriceType.register(new OrmModelObservable<OrmPriceType>(postingOfProducts, "price_type"), (value, newValue) -> {
                if (!getPostingOfProducts().getProductItemList().isEmpty()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.msg_attention);
                    builder.setMessage(R.string.msg_question_recalculate_prices);
                    builder.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                        try {
                            // Prices include VAT unless the document's organization says
                            // otherwise, so a document without an organization is priced with VAT
                            // included.
                            boolean isAmountIncludeVat = true;
                            OrmOrganization organization = postingOfProducts.getOrganization();
                            if (organization != null) {
                                isAmountIncludeVat = organization.isAmountIncludeVat();
                            }
                            final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                            // Each item gets the price for its product, unit and feature under the
                            // document's current price type, and its amount is then recomputed
                            // from that price.
                            for (OrmPostingOfProducts.OrmProductItem productItem : getPostingOfProducts().getProductItemList()) {
                                final OrmCurrencyNumber price = productPriceDao.fetchPrice(productItem.getProduct(), getPostingOfProducts().getPriceType(),
                                        productItem.getUnit(), productItem.getFeature(), isAmountIncludeVat, null);
                                productItem.setPrice(price);
                                OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(productItem);
                            }
                            // The total is refreshed only once, after the loop, by subscribing to
                            // the refresh with a reload observer.
                            etAmount.refresh().subscribe(new DisposableReloadObserver());
                        } catch (final SQLException exception) {
                            exception.printStackTrace();
                        }
                    });
                    // Answering No keeps the new price type but leaves every item price unchanged.
                    builder.setNegativeButton(R.string.action_no, null);
                    builder.show();
                }
            }, null);
            // Opens the price type list in selection mode when the document is editable; the
            // result is handled in onFragmentResult.
            this.etPriceType.setOnClickListener((View v) -> {
                if (editable) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "pagination", false);
                    BundleHelper.put(null, params, "selection", true);
                    BundleHelper.put(null, params, "fragmentClasses", PriceTypeListFragment.class.getName());
                    final Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(params);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRICE_TYPE);
                }
            });
            // Opens the selected price type for viewing; does nothing when none is set.
            this.etPriceType.setOnLongClickListener((v) -> {
                if (postingOfProducts.getPriceType() != null) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "object", postingOfProducts.getPriceType());
                    final Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                    intent.putExtras(params);
                    startActivity(intent);
                }
                return true;
            });
            // склад
            this.etWarehouse.register(new OrmModelObservable<OrmWarehouse>(postingOfProducts, "warehouse"), null, null);
            // Opens the warehouse list in selection mode when the document is editable; the result
            // is handled in onFragmentResult.
            this.etWarehouse.setOnClickListener((View v) -> {
                if (editable) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "pagination", false);
                    BundleHelper.put(null, params, "selection", true);
                    BundleHelper.put(null, params, "fragmentClasses", WarehouseListFragment.class.getName());
                    final Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(params);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WAREHOUSE);
                }
            });
            // Opens the selected warehouse for viewing; does nothing when none is set.
            this.etWarehouse.setOnLongClickListener((v) -> {
                if (postingOfProducts.getWarehouse() != null) {
                    final Bundle params = new Bundle();
                    BundleHelper.put(null, params, "object", postingOfProducts.getWarehouse());
                    final Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                    intent.putExtras(params);
                    startActivity(intent);
                }
                return true;
            });
            // сумма
            this.etAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmPostingOfProducts.OrmProductItem.fetchAmount(getPostingOfProducts().getProductItemList());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getPostingOfProducts().getCurrency();
                }
            });
            // комментарий
            this.etNote.register(new OrmModelObservable<String>(postingOfProducts, "note"), null, new OrmStringFormatter());
            // статус синхронизации
            this.etSyncState.register(new OrmModelObservable<OrmModel.SyncState>(postingOfProducts, "sync_state"), null, new OrmSyncStateFormatter());
            // удален
            this.etDeleted.register(new OrmModelObservable<Boolean>(postingOfProducts, "deleted"), null, new OrmBooleanFormatter());
            // проведен
            this.etPosted.register(new OrmModelObservable<Boolean>(postingOfProducts, "posted"), null, new OrmBooleanFormatter());
            // дата проведения
            this.etPostedAt.register(new OrmModelObservable<DateTime>(postingOfProducts, "posted_at"), null, new OrmDateTimeFormatter());
            // дата создания
            this.etCreatedAt.register(new OrmModelObservable<DateTime>(postingOfProducts, "created_at"), null, new OrmDateTimeFormatter());
            // дата обновления
            this.etUpdatedAt.register(new OrmModelObservable<DateTime>(postingOfProducts, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (final SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Attached to each product item so that any field change on an item, such as price or
     * quantity, refreshes the total.
     */
    private final OrmKeyValueObserver<OrmPostingOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmPostingOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmPostingOfProducts.OrmProductItem entity, String field, Object oldValue, Object newValue) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());
        }
    };

    /**
     * Refreshes the total when the item list changes. Inserted items get the field observer and
     * removed items lose it, so only items still in the list trigger refreshes.
     */
    private final ObservableList.ListObserver<OrmPostingOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmPostingOfProducts.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmPostingOfProducts.OrmProductItem>> changes) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmPostingOfProducts.OrmProductItem>> changes) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());
            for (ObservableList.Change<OrmPostingOfProducts.OrmProductItem> change : changes) {
                registerObserver(change.value, productItemFieldObserver);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmPostingOfProducts.OrmProductItem>> changes) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());
            for (ObservableList.Change<OrmPostingOfProducts.OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The casts choose different registerObserver overloads: the first attaches the field
        // observer to the items of the list, the second attaches the list observer to the list
        // itself.
        registerObserver((List) getPostingOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getPostingOfProducts().getProductItemList(), (Object) productItemListObserver);

        try {
            final PostingOfProductsDao postingOfProductsDao = (PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class);
            // Recomputed on every resume and applied to the views, so their enabled state follows
            // the document's current edit status.
            final boolean editable = postingOfProductsDao.canEdit(getPostingOfProducts());
            refreshUiAvailability(editable);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        // Refreshes the total on resume in case the items changed while the fragment was not in
        // front.
        etAmount.refresh().subscribe(new DisposableReloadObserver());
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        if (getView() != null) {
            View focusableView = getView().findFocus();
            if (focusableView != null) {
                focusableView.clearFocus();
            }
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Computed, system and reference-only fields always get input type TYPE_NULL and are not
     * focusable or clickable. Their enabled flag still follows editable, so they read as active or
     * inactive together with the editable fields.
     */
    private void refreshUiAvailability(boolean editable) {
        this.etSequenceNumber.setEnabled(editable);
        this.etSequenceNumber.setInputType(InputType.TYPE_NULL);
        this.etSequenceNumber.setFocusable(false);
        this.etSequenceNumber.setClickable(false);

        this.etPeriodAt.setEnabled(editable);
        this.etPeriodAt.setFocusable(editable);
        this.etPeriodAt.setClickable(editable);

        this.etRecountOfProducts.setEnabled(editable);
        this.etRecountOfProducts.setFocusable(false);
        this.etRecountOfProducts.setClickable(false);
        // Recount visibility is also set here because the change callback runs only when the value
        // changes, not for the value the document already had.
        refreshRecountOfProducts(getPostingOfProducts().getRecountOfProducts());

        this.etOrganization.setEnabled(editable);
        this.etOrganization.setFocusable(editable);
        this.etOrganization.setClickable(editable);

        this.etPriceType.setEnabled(editable);
        this.etPriceType.setFocusable(editable);
        this.etPriceType.setClickable(editable);

        this.etWarehouse.setEnabled(editable);
        this.etWarehouse.setFocusable(editable);
        this.etWarehouse.setClickable(editable);

        this.etAmount.setEnabled(editable);
        this.etAmount.setInputType(InputType.TYPE_NULL);
        this.etAmount.setFocusable(false);
        this.etAmount.setClickable(false);

        this.etNote.setEnabled(editable);
        // The note accepts plain text without suggestions when editable; otherwise TYPE_NULL
        // blocks the keyboard.
        this.etNote.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        this.etNote.setFocusable(editable);
        this.etNote.setClickable(editable);

        this.etSyncState.setEnabled(editable);
        this.etSyncState.setInputType(InputType.TYPE_NULL);
        this.etSyncState.setFocusable(false);
        this.etSyncState.setClickable(false);

        this.etDeleted.setEnabled(editable);
        this.etDeleted.setInputType(InputType.TYPE_NULL);
        this.etDeleted.setFocusable(false);
        this.etDeleted.setClickable(false);

        this.etPosted.setEnabled(editable);
        this.etPosted.setInputType(InputType.TYPE_NULL);
        this.etPosted.setFocusable(false);
        this.etPosted.setClickable(false);

        this.etPostedAt.setEnabled(editable);
        this.etPostedAt.setInputType(InputType.TYPE_NULL);
        this.etPostedAt.setFocusable(false);
        this.etPostedAt.setClickable(false);

        this.etCreatedAt.setEnabled(editable);
        this.etCreatedAt.setInputType(InputType.TYPE_NULL);
        this.etCreatedAt.setFocusable(false);
        this.etCreatedAt.setClickable(false);

        this.etUpdatedAt.setEnabled(editable);
        this.etUpdatedAt.setInputType(InputType.TYPE_NULL);
        this.etUpdatedAt.setFocusable(false);
        this.etUpdatedAt.setClickable(false);
    }

    /**
     * With no recount both the label and the field are removed from the layout; with one set both
     * are shown.
     */
    private void refreshRecountOfProducts(OrmRecountOfProducts recountOfProducts) {
        this.tvRecountOfProducts.setVisibility(recountOfProducts != null ? View.VISIBLE : View.GONE);
        this.etRecountOfProducts.setVisibility(recountOfProducts != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> values) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS: {
                if (resultCode == Activity.RESULT_OK && values.containsKey("object")) {
                    final OrmRecountOfProducts recountOfProducts = (OrmRecountOfProducts) values.unsafeGet("object");
                    getPostingOfProducts().setRecountOfProducts(recountOfProducts);
                    return;
                }
                break;
            }
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION: {
                if (resultCode == Activity.RESULT_OK && values.containsKey("object")) {
                    final OrmOrganization organization = (OrmOrganization) values.unsafeGet("object");
                    getPostingOfProducts().setOrganization(organization);
                    return;
                }
                break;
            }
            case ACTIVITY_REQUEST_SELECT_PRICE_TYPE: {
                if (resultCode == Activity.RESULT_OK && values.containsKey("object")) {
                    final OrmPriceType priceType = (OrmPriceType) values.unsafeGet("object");
                    getPostingOfProducts().setPriceType(priceType);
                    return;
                }
                break;
            }
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE: {
                if (resultCode == Activity.RESULT_OK && values.containsKey("object")) {
                    final OrmWarehouse warehouse = (OrmWarehouse) values.unsafeGet("object");
                    getPostingOfProducts().setWarehouse(warehouse);
                    return;
                }
                break;
            }
        }
    }

}

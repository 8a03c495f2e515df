/*
 * Shows and edits the header of a product write-off document that the parent holds as "object",
 * binding each field view to one named property of that shared model. onViewCreated fills an empty
 * organization, warehouse, price type and currency from the current employee when the document is
 * editable. It then binds the views and wires the pickers, and each picker's choice returns
 * through onFragmentResult, which writes it back into the model. onResume attaches the list and
 * item observers that keep the computed total current, and sets which views can be edited.
 * Changing the price type can reprice every product line once the user confirms.
 */
package com.elderen.android.tsd.writeoffsofproducts.writeoffofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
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

public class WriteOffOfProductsDetailFragment extends OrmFragment {
    /**
     * View references are looked up in onViewCreated and stay null until then; the observers,
     * callbacks and refreshUiAvailability all depend on them being set.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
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
     * The picker is kept under the "datePickerDialog" key rather than in a field, so it is built
     * on the first click and reused after that; this returns null until the first click.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
        setValue("datePickerDialog", datePickerDialog);
    }

    /**
     * The document comes from the parent's "object" value; every binding and callback reads it
     * through this getter or the captured local, so they all act on one instance.
     */
    private OrmWriteOffOfProducts getWriteOffOfProducts() {
        return getParentValue("object");
    }

    /**
     * Any property change on a product line can change the total, so this only reloads the
     * computed amount view; the key and the old and new values are ignored.
     */
    private OrmKeyValueObserver<OrmWriteOffOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmWriteOffOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmWriteOffOfProducts.OrmProductItem instance, String key, Object oldValue, Object newValue) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());
        }
    };

    /**
     * Keeps etAmount in step with the product list and moves the field observer along with the
     * lines: inserted lines gain it and removed lines lose it.
     */
    private ObservableList.ListObserver<OrmWriteOffOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmWriteOffOfProducts.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem>> changes) {
            // A general change to the list reloads the total without touching the observers on
            // each line.
            etAmount.refresh().subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem>> changes) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());

            // New lines get the field observer, so later edits inside them also reload the total.
            for (ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem> change : changes) {
                registerObserver(change.value, productItemFieldObserver);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem>> changes) {
            etAmount.refresh().subscribe(new DisposableReloadObserver());

            // Removed lines drop the observer, so a line that has left the list no longer reloads
            // the total.
            for (ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
            }
        }
    };

    /**
     * Request codes passed to startActivityForResult; onFragmentResult switches on them to learn
     * which property the returned "object" belongs to, so each code must stay distinct.
     */
    private static final int
            ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS = 0,
            ACTIVITY_REQUEST_SELECT_ORGANIZATION = 1,
            ACTIVITY_REQUEST_SELECT_PRICE_TYPE = 2,
            ACTIVITY_REQUEST_SELECT_WAREHOUSE = 3;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_write_off_of_products, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All views are found before any binding, because the bindings, the callbacks and
        // refreshUiAvailability use these fields.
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

        // An SQLException from any DAO call here is printed, and every view not yet registered at
        // that point stays unbound.
        try {
            WriteOffOfProductsDao writeOffOfProductsDao = ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class);
            EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
            OrmEmployee employee = employeeDao.fetchEmployee();
            OrmWriteOffOfProducts writeOffOfProducts = getWriteOffOfProducts();
            // This canEdit result decides whether defaults are filled in here and whether the
            // picker click listeners below act at all. It is read once, so those listeners keep
            // this value for the life of the view.
            boolean emptyWriteOffOfProducts = writeOffOfProductsDao.canEdit(writeOffOfProducts);
            // Defaults are copied from the employee only when the document is editable and the
            // field is still null, so a value already set is never overwritten; a null employee
            // leaves all four fields unchanged.
            if (emptyWriteOffOfProducts &&
                    writeOffOfProducts.getOrganization() == null && employee != null) {
                writeOffOfProducts.setOrganization(employee.getOrganization());
            }

            if (emptyWriteOffOfProducts &&
                    writeOffOfProducts.getWarehouse() == null && employee != null) {
                writeOffOfProducts.setWarehouse(employee.getWarehouse());
            }

            if (emptyWriteOffOfProducts &&
                    writeOffOfProducts.getPriceType() == null && employee != null) {
                writeOffOfProducts.setPriceType(employee.getPriceType());
            }

            // Currency falls back in two steps: the employee's currency, else the currency of the
            // employee's price type, else null. Example: an employee with no currency, whose price
            // type has a currency set, gives the document that price type's currency.
            if (emptyWriteOffOfProducts &&
                    writeOffOfProducts.getCurrency() == null && employee != null) {
                OrmCurrency currency = employee.getCurrency();
                if (currency == null) {
                    OrmPriceType priceType = employee.getPriceType();
                    if (priceType != null) {
                        currency = priceType.getCurrency();
                    }
                }

                writeOffOfProducts.setCurrency(currency);
            }

            // Each register call binds a view to a named document property. The second argument is
            // an optional callback given the old and new value, and the third is an optional
            // display formatter; null passes none.
            etSequenceNumber.register(
                    new OrmModelObservable<String>(writeOffOfProducts, "sequence_number"),
                    null,
                    null
            );

            etPeriodAt.register(
                    new OrmModelObservable<DateTime>(writeOffOfProducts, "period_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            // Tapping the period field opens a date-time picker set to the current period, or to
            // now when the period is empty.
            etPeriodAt.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();
                if (datePickerDialog == null) {
                    datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }

                // The default date and the button listener are set again on every click, so a
                // reused dialog opens at the document's present period and writes to this
                // document.
                datePickerDialog.startAtCalendarView();
                DateTime periodAt = writeOffOfProducts.getPeriodAt();
                if (periodAt == null) {
                    periodAt = DateTime.now();
                }

                datePickerDialog.setDefaultDateTime(periodAt.toDate());
                // OK stores the picked date, the neutral Clear button sets the period to null, and
                // Cancel leaves it unchanged.
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        writeOffOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        writeOffOfProducts.setPeriodAt(null);
                    }
                });

                // Stored before showing, so the next click finds this instance instead of creating
                // a new one.
                setDatePickerDialog(datePickerDialog);
                // Shown through the child fragment manager under a fixed tag.
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Whenever the linked recount changes, the label and field are shown or hidden to
            // match the new value.
            etRecountOfProducts.register(
                    new OrmModelObservable<OrmRecountOfProducts>(writeOffOfProducts, "recount_of_products"),
                    (oldValue, newValue) -> {
                        refreshRecountOfProducts(newValue);
                    },
                    null
            );

            // Opens the recount list inside ContainerActivity with the "pagination", "selection"
            // and "fragmentClasses" arguments; the chosen row comes back in onFragmentResult under
            // ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS. Does nothing when the document was not
            // editable at view creation.
            etRecountOfProducts.setOnClickListener(v -> {
                if (!emptyWriteOffOfProducts) return;

                Bundle fragmentArgs = new Bundle();
                BundleHelper.put(null, fragmentArgs, "pagination", false);
                BundleHelper.put(null, fragmentArgs, "selection", true);
                BundleHelper.put(null, fragmentArgs, "fragmentClasses", RecountOfProductsListFragment.class.getName());
                Intent containerIntent = new Intent(getContext(), ContainerActivity.class);
                containerIntent.putExtras(fragmentArgs);
                startActivityForResult(containerIntent, ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS);
            });

            // A long press opens the linked recount in its own screen. It returns true even when
            // nothing is linked, so the event is consumed either way.
            etRecountOfProducts.setOnLongClickListener(v -> {
                if (writeOffOfProducts.getRecountOfProducts() == null) return true;

                Bundle activityArgs = new Bundle();
                BundleHelper.put(null, activityArgs, "object", writeOffOfProducts.getRecountOfProducts());
                Intent activityIntent = new Intent(getActivity(), RecountOfProductsActivity.class);
                activityIntent.putExtras(activityArgs);
                startActivity(activityIntent);
                return true;
            });

            // Organization is bound without a change callback; a new value only updates the view.
            etOrganization.register(
                    new OrmModelObservable<OrmOrganization>(writeOffOfProducts, "organization"),
                    null,
                    null
            );

            // Same selection flow as the recount picker, with the organization list and
            // ACTIVITY_REQUEST_SELECT_ORGANIZATION.
            etOrganization.setOnClickListener(v -> {
                if (!emptyWriteOffOfProducts) return;

                Bundle fragmentArgs = new Bundle();
                BundleHelper.put(null, fragmentArgs, "pagination", false);
                BundleHelper.put(null, fragmentArgs, "selection", true);
                BundleHelper.put(null, fragmentArgs, "fragmentClasses", OrganizationListFragment.class.getName());
                Intent containerIntent = new Intent(getContext(), ContainerActivity.class);
                containerIntent.putExtras(fragmentArgs);
                startActivityForResult(containerIntent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
            });

            // Opens the selected organization; a press with none selected is consumed and does
            // nothing.
            etOrganization.setOnLongClickListener(v -> {
                if (writeOffOfProducts.getOrganization() == null) return true;

                Bundle activityArgs = new Bundle();
                BundleHelper.put(null, activityArgs, "object", writeOffOfProducts.getOrganization());
                Intent activityIntent = new Intent(getActivity(), OrganizationActivity.class);
                activityIntent.putExtras(activityArgs);
                startActivity(activityIntent);
                return true;
            });

            // When the price type changes and the document already has product lines, this asks
            // whether to recalculate prices; with no lines there is nothing to reprice and no
            // dialog appears.
            etPriceType.register(
                    new OrmModelObservable<OrmPriceType>(writeOffOfProducts, "price_type"),
                    (oldValue, newValue) -> {
                        if (!getWriteOffOfProducts().getProductItemList().isEmpty()) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                            alertDialogBuilder.setCancelable(true);

                            alertDialogBuilder.setTitle(R.string.msg_attention);
                            alertDialogBuilder.setMessage(R.string.msg_question_recalculate_prices);

                            // On yes, each line's price is fetched again for its product, unit and
                            // feature under the document's current price type, and the line amount
                            // is then recomputed from that price.
                            alertDialogBuilder.setPositiveButton(R.string.action_yes, (selectDialog, which) -> {
                                try {
                                    OrmOrganization organization = writeOffOfProducts.getOrganization();
                                    // VAT inclusion follows the organization's setting; with no
                                    // organization set, prices are fetched including VAT.
                                    boolean includeVat = organization != null ? organization.isAmountIncludeVat() : true;
                                    ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
                                    // An SQLException part way through ends the loop: lines before
                                    // the failing one keep their new prices, the rest keep their
                                    // old ones, and the total is not reloaded.
                                    for (OrmWriteOffOfProducts.OrmProductItem productItem : getWriteOffOfProducts().getProductItemList()) {
                                        productItem.setPrice(productPriceDao.fetchPrice(
                                                productItem.getProduct(),
                                                getWriteOffOfProducts().getPriceType(),
                                                productItem.getUnit(),
                                                productItem.getFeature(),
                                                includeVat,
                                                null
                                        ));
                                        OrmWriteOffOfProducts.OrmProductItem.updateProductItemAmount(productItem);
                                    }

                                    // Reloads the total once all lines carry their new amounts.
                                    etAmount.refresh().subscribe(new DisposableReloadObserver());
                                } catch (SQLException error) {
                                    error.printStackTrace();
                                }
                            });

                            // No keeps the existing line prices while the new price type stays on
                            // the document.
                            alertDialogBuilder.setNegativeButton(R.string.action_no, null);

                            alertDialogBuilder.show();
                        }
                    },
                    null
            );

            // Same selection flow, with the price type list and
            // ACTIVITY_REQUEST_SELECT_PRICE_TYPE.
            etPriceType.setOnClickListener(v -> {
                if (!emptyWriteOffOfProducts) return;

                Bundle fragmentArgs = new Bundle();
                BundleHelper.put(null, fragmentArgs, "pagination", false);
                BundleHelper.put(null, fragmentArgs, "selection", true);
                BundleHelper.put(null, fragmentArgs, "fragmentClasses", PriceTypeListFragment.class.getName());
                Intent containerIntent = new Intent(getContext(), ContainerActivity.class);
                containerIntent.putExtras(fragmentArgs);
                startActivityForResult(containerIntent, ACTIVITY_REQUEST_SELECT_PRICE_TYPE);
            });

            // Opens the selected price type; consumed and ignored when none is set.
            etPriceType.setOnLongClickListener(v -> {
                if (writeOffOfProducts.getPriceType() == null) return true;

                Bundle activityArgs = new Bundle();
                BundleHelper.put(null, activityArgs, "object", writeOffOfProducts.getPriceType());
                Intent activityIntent = new Intent(getActivity(), PriceTypeActivity.class);
                activityIntent.putExtras(activityArgs);
                startActivity(activityIntent);
                return true;
            });

            // Warehouse is bound without a change callback, like the organization.
            etWarehouse.register(
                    new OrmModelObservable<OrmWarehouse>(writeOffOfProducts, "warehouse"),
                    null,
                    null
            );

            // Same selection flow, with the warehouse list and ACTIVITY_REQUEST_SELECT_WAREHOUSE.
            etWarehouse.setOnClickListener(v -> {
                if (!emptyWriteOffOfProducts) return;

                Bundle fragmentArgs = new Bundle();
                BundleHelper.put(null, fragmentArgs, "pagination", false);
                BundleHelper.put(null, fragmentArgs, "selection", true);
                BundleHelper.put(null, fragmentArgs, "fragmentClasses", WarehouseListFragment.class.getName());
                Intent containerIntent = new Intent(getContext(), ContainerActivity.class);
                containerIntent.putExtras(fragmentArgs);
                startActivityForResult(containerIntent, ACTIVITY_REQUEST_SELECT_WAREHOUSE);
            });

            // Opens the selected warehouse; consumed and ignored when none is set.
            etWarehouse.setOnLongClickListener(v -> {
                if (writeOffOfProducts.getWarehouse() == null) return true;

                Bundle activityArgs = new Bundle();
                BundleHelper.put(null, activityArgs, "object", writeOffOfProducts.getWarehouse());
                Intent activityIntent = new Intent(getActivity(), WarehouseActivity.class);
                activityIntent.putExtras(activityArgs);
                startActivity(activityIntent);
                return true;
            });

            // The total is not stored on the document. It is computed from the current product
            // lines each time the view refreshes, which is why the observers and onResume call
            // refresh.
            etAmount.register(
                    new OrmComputedObservable<OrmCurrencyNumber>() {
                        @Override
                        public OrmCurrencyNumber get() {
                            // The lines are read through the getter at each refresh, so the sum
                            // always uses the present list.
                            return OrmWriteOffOfProducts.OrmProductItem.fetchAmount(
                                    getWriteOffOfProducts().getProductItemList()
                            );
                        }
                    },
                    null,
                    new OrmCurrencyFormatter() {
                        // Formatted in the predefined DefaultCurrency constant rather than the
                        // document's own currency.
                        @Override
                        public OrmCurrency getCurrency() {
                            return ConstantDao.getPredefinedConstant("DefaultCurrency");
                        }
                    }
            );

            // Note is the only free-text field; refreshUiAvailability decides whether it accepts
            // typing.
            etNote.register(
                    new OrmModelObservable<String>(writeOffOfProducts, "note"),
                    null,
                    new OrmStringFormatter()
            );

            // Sync state, deleted, posted and the three timestamps are bound for display only,
            // since refreshUiAvailability always makes them non-focusable and gives them no input
            // type.
            etSyncState.register(
                    new OrmModelObservable<OrmModel.SyncState>(writeOffOfProducts, "sync_state"),
                    null,
                    new OrmSyncStateFormatter()
            );

            etDeleted.register(
                    new OrmModelObservable<Boolean>(writeOffOfProducts, "deleted"),
                    null,
                    new OrmBooleanFormatter()
            );

            etPosted.register(
                    new OrmModelObservable<Boolean>(writeOffOfProducts, "posted"),
                    null,
                    new OrmBooleanFormatter()
            );

            etPostedAt.register(
                    new OrmModelObservable<DateTime>(writeOffOfProducts, "posted_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            etCreatedAt.register(
                    new OrmModelObservable<DateTime>(writeOffOfProducts, "created_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            etUpdatedAt.register(
                    new OrmModelObservable<DateTime>(writeOffOfProducts, "updated_at"),
                    null,
                    new OrmDateTimeFormatter()
            );
        } catch (SQLException error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The product list is registered twice: as a List with the field observer, and as an
        // Observable with the list observer, so that edits inside lines and inserts or removals
        // both reload the total.
        registerObserver((List) getWriteOffOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getWriteOffOfProducts().getProductItemList(), (Object) productItemListObserver);
        try {
            // Editability is checked again on every resume, unlike the value captured in
            // onViewCreated for the click listeners; a failed check skips refreshUiAvailability.
            refreshUiAvailability(((WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class)).canEdit(getWriteOffOfProducts()));
        } catch (SQLException error) {
            error.printStackTrace();
        }

        // Reloads the total when the fragment resumes, so it matches whatever the lines hold now.
        etAmount.refresh().subscribe(new DisposableReloadObserver());
    }

    /**
     * Always reports a valid result with no message; its only effect is to clear focus from
     * whichever view in this fragment holds it.
     */
    @Override
    public OrmValueValidator.ValidationResult validate() {
        if (getView() != null) {
            View focus = getView().findFocus();
            if (focus != null) {
                focus.clearFocus();
            }
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Runs from onResume, after onViewCreated attached the click listeners, so the clickable flags
     * set here are the ones in effect. The pickers and the note follow enabled, while computed and
     * system fields always get TYPE_NULL input and are never focusable or clickable; for them,
     * enabled changes only the enabled state.
     */
    private void refreshUiAvailability(boolean enabled) {
        etSequenceNumber.setEnabled(enabled);
        // Sequence number can be seen but never typed into, whatever the value of enabled.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etPeriodAt.setEnabled(enabled);
        etPeriodAt.setFocusable(enabled);
        etPeriodAt.setClickable(enabled);

        // The recount field is set neither focusable nor clickable whatever enabled is, and its
        // visibility is recomputed from the current link.
        etRecountOfProducts.setEnabled(enabled);
        etRecountOfProducts.setFocusable(false);
        etRecountOfProducts.setClickable(false);
        refreshRecountOfProducts(getWriteOffOfProducts().getRecountOfProducts());

        etOrganization.setEnabled(enabled);
        etOrganization.setFocusable(enabled);
        etOrganization.setClickable(enabled);

        etPriceType.setEnabled(enabled);
        etPriceType.setFocusable(enabled);
        etPriceType.setClickable(enabled);

        etWarehouse.setEnabled(enabled);
        etWarehouse.setFocusable(enabled);
        etWarehouse.setClickable(enabled);

        // The total is computed, so it never accepts input.
        etAmount.setEnabled(enabled);
        etAmount.setInputType(InputType.TYPE_NULL);
        etAmount.setFocusable(false);
        etAmount.setClickable(false);

        etNote.setEnabled(enabled);
        // An editable note takes plain text without suggestions; otherwise TYPE_NULL blocks
        // typing.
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

    /**
     * The label and the field share one visibility: both are shown when a recount is linked, and
     * both are GONE, taking no layout space, when it is null.
     */
    private void refreshRecountOfProducts(OrmRecountOfProducts recountOfProducts) {
        int visibility = (recountOfProducts != null) ? View.VISIBLE : View.GONE;
        etRecountOfProducts.setVisibility(visibility);
        tvRecountOfProducts.setVisibility(visibility);
    }

    /**
     * Writes back the entity chosen in a picker. A result is applied only when it is RESULT_OK and
     * carries "object", so a cancelled picker or an unknown request code leaves the document
     * unchanged.
     */
    @Override
    public void onFragmentResult(int request, int result, OrmMap<String, Object> bundle) {
        switch (request) {
            case ACTIVITY_REQUEST_SELECT_RECOUNT_OF_PRODUCTS:
                if (result == Activity.RESULT_OK && bundle.containsKey("object")) {
                    OrmRecountOfProducts recountOfProducts = bundle.unsafeGet("object");
                    getWriteOffOfProducts().setRecountOfProducts(recountOfProducts);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                if (result == Activity.RESULT_OK && bundle.containsKey("object")) {
                    OrmOrganization organization = bundle.unsafeGet("object");
                    getWriteOffOfProducts().setOrganization(organization);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PRICE_TYPE:
                if (result == Activity.RESULT_OK && bundle.containsKey("object")) {
                    OrmPriceType priceType = bundle.unsafeGet("object");
                    // Setting the price type here goes through the same property that etPriceType
                    // is bound to.
                    getWriteOffOfProducts().setPriceType(priceType);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE:
                if (result == Activity.RESULT_OK && bundle.containsKey("object")) {
                    OrmWarehouse warehouse = bundle.unsafeGet("object");
                    getWriteOffOfProducts().setWarehouse(warehouse);
                }
                break;
        }
    }
}

/*
 * Shows and edits one price-setting document, read from the parent under the key "object": its
 * number, period, organization, note, the set of price types it covers, and read-only status and
 * timestamp fields. onViewCreated binds each text control to a document attribute through
 * OrmModelObservable and wires the pickers. onResume then applies editability from the DAO's
 * canEdit and starts observing the price type item list. An organization is chosen in another
 * activity and arrives in onFragmentResult; the period is chosen in a date-time dialog that is
 * kept and reused. The nested dialog edits the price type item list in place, and the list
 * observer keeps the count on the button caption current.
 */
package com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPriceTypeStatus;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Owns no copy of the document: every accessor reads it again from the parent, so the document,
 * the nested dialog and this fragment all work on the same object.
 */
public class SettingPricesOfProductsDetailFragment extends OrmFragment {

    /**
     * Request code passed to startActivityForResult for the organization picker; onFragmentResult
     * only acts on results carrying this code.
     */
    private static final int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 0;
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private AppCompatButton bnPriceTypeList;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    /**
     * Reads the document stored under "object" through getParentValue. The nested dialog uses the
     * same key, which is how both see one document.
     */
    private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
        return (OrmSettingPricesOfProducts) getParentValue("object");
    }

    /**
     * The date-time dialog is kept through getValue/setValue under "datePickerDialog". After the
     * first click creates it, later clicks reuse it instead of building a new one.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment dialog) {
        setValue("datePickerDialog", dialog);
    }

    /**
     * Возвращает вьюшку, которая будет представлять фрагмент
     *
     * @param inflater           Фабрика для создания вьюшек
     * @param container          Контейнер, к которому будет прикреплена вьюшка
     * @param savedInstanceState Параметры сохранённого состояния
     * @return Вьюшка, которая будет инстанцированна внутри фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_prices_of_products, container, false);
    }

    /**
     * Инициализация контролов используемых на фрагменте
     *
     * @param view               Вьюшка, к которой она прикреплена
     * @param savedInstanceState Параметры сохранённого состояния
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each control is looked up here but gets its enabled, focusable and clickable state only
        // in refreshUiAvailability, which onResume calls after this method returns.
        super.onViewCreated(view, savedInstanceState);
        this.etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        this.etPeriodAt = view.findViewById(R.id.et_period_at);
        this.etOrganization = view.findViewById(R.id.et_organization);
        this.bnPriceTypeList = view.findViewById(R.id.bn_price_type_list);
        this.etNote = view.findViewById(R.id.et_note);
        this.etSyncState = view.findViewById(R.id.et_sync_state);
        this.etDeleted = view.findViewById(R.id.et_deleted);
        this.etPosted = view.findViewById(R.id.et_posted);
        this.etPostedAt = view.findViewById(R.id.et_posted_at);
        this.etCreatedAt = view.findViewById(R.id.et_created_at);
        this.etUpdatedAt = view.findViewById(R.id.et_updated_at);
        // An SQLException from a DAO lookup or from canEdit ends this block at that point and is
        // only printed. Registrations after the failing call are then not made.
        try {
            SettingPricesOfProductsDao dao = (SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class);
            OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            final OrmSettingPricesOfProducts settingPricesOfProducts = getSettingPricesOfProducts();
            // canEdit is computed once here and captured by the organization click listener.
            // onResume computes it again only for control availability.
            final boolean canEdit = dao.canEdit(settingPricesOfProducts);
            // The organization is filled from the current employee only when the document is
            // editable, has no organization yet and an employee was fetched. An organization
            // already on the document is never overwritten here.
            if (canEdit && settingPricesOfProducts.getOrganization() == null && employee != null) {
                settingPricesOfProducts.setOrganization(employee.getOrganization());
            }
            // A null formatter is passed here, unlike the other fields; the number is shown as is
            // and made read-only in refreshUiAvailability.
            this.etSequenceNumber.register(new OrmModelObservable<>(settingPricesOfProducts, "sequence_number"), null, null);
            this.etPeriodAt.register(new OrmModelObservable<>(settingPricesOfProducts, "period_at"), null, new OrmDateTimeFormatter());
            // Setting a click listener makes the view clickable again, which is one reason
            // refreshUiAvailability must run afterwards, in onResume, to apply canEdit.
            this.etPeriodAt.setOnClickListener((View v) -> {
                SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();
                if (datePickerDialog == null) {
                    datePickerDialog = SwitchDateTimeDialogFragment.newInstance
                            (getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());
                }
                // The listener and the default date are set again on every click, so a reused
                // dialog always opens on the current period, or on now when the period is null.
                datePickerDialog.startAtCalendarView();
                DateTime periodAt = settingPricesOfProducts.getPeriodAt();
                datePickerDialog.setDefaultDateTime((periodAt != null ? periodAt : DateTime.now()).toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The chosen date is written straight to the document; the bound
                        // etPeriodAt control shows it through its OrmModelObservable.
                        settingPricesOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (clear) button empties the period, as opposed to cancel,
                        // which keeps it.
                        settingPricesOfProducts.setPeriodAt(null);
                    }
                });
                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });
            this.etOrganization.register(new OrmModelObservable<>(settingPricesOfProducts, "organization"), null, null);
            // A read-only document ignores taps here. The picker opens an OrganizationListFragment
            // in ContainerActivity, in selection mode and without pagination.
            this.etOrganization.setOnClickListener((v) -> {
                if (canEdit) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "pagination", false);
                    BundleHelper.put(null, bundle, "selection", true);
                    BundleHelper.put(null, bundle, "fragmentClasses", OrganizationListFragment.class.getName());
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_ORGANIZATION);
                }
            });
            // A long press opens the organization's own card even when the document is not
            // editable. Returning true consumes the event, so a long press does not also trigger
            // the click listener.
            this.etOrganization.setOnLongClickListener((v) -> {
                if (settingPricesOfProducts.getOrganization() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", settingPricesOfProducts.getOrganization());
                    Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });
            // The dialog gets no arguments; it finds the document through its own parent lookup
            // under "object".
            this.bnPriceTypeList.setOnClickListener((v) -> showDialog(PriceTypeItemCompositionDialog.newInstance()));
            this.etNote.register(new OrmModelObservable<>(settingPricesOfProducts, "note"), null, new OrmStringFormatter());
            this.etSyncState.register(new OrmModelObservable<>(settingPricesOfProducts, "sync_state"), null, new OrmSyncStateFormatter());
            this.etDeleted.register(new OrmModelObservable<>(settingPricesOfProducts, "deleted"), null, new OrmBooleanFormatter());
            this.etPosted.register(new OrmModelObservable<>(settingPricesOfProducts, "posted"), null, new OrmBooleanFormatter());
            this.etPostedAt.register(new OrmModelObservable<>(settingPricesOfProducts, "posted_at"), null, new OrmDateTimeFormatter());
            this.etCreatedAt.register(new OrmModelObservable<>(settingPricesOfProducts, "created_at"), null, new OrmDateTimeFormatter());
            this.etUpdatedAt.register(new OrmModelObservable<>(settingPricesOfProducts, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновление интерфейса
     */
    @Override
    public void onResume() {
        // Observing starts on every resume, so the caption count follows inserts, removals and
        // changes made in the price type dialog.
        super.onResume();
        registerObserver((Observable) getSettingPricesOfProducts().getPriceTypeItemList(), priceTypeItemListObserver);
        try {
            OrmSettingPricesOfProducts settingPricesOfProducts = getSettingPricesOfProducts();
            // canEdit is queried again on each resume, so a document whose state changed while
            // another screen was open gets its controls updated.
            final boolean canEdit = ((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canEdit(settingPricesOfProducts);
            this.refreshUiAvailability(canEdit);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three kinds of change (change, insert, remove) do the same thing: they recompute the
     * caption from the list's current size and ignore the change details.
     */
    private final ObservableList.ListObserver<OrmSettingPricesOfProducts.OrmPriceTypeItem> priceTypeItemListObserver = new ObservableList.ListObserver<OrmSettingPricesOfProducts.OrmPriceTypeItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmSettingPricesOfProducts.OrmPriceTypeItem>> changes) {
            refreshPriceTypeList();
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmSettingPricesOfProducts.OrmPriceTypeItem>> changes) {
            refreshPriceTypeList();
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmSettingPricesOfProducts.OrmPriceTypeItem>> changes) {
            refreshPriceTypeList();
        }
    };


    /**
     * Takes focus away from whichever view holds it, then always reports the form as valid with no
     * message. No field is actually checked.
     */
    @Override
    public OrmValueValidator.ValidationResult validate() {
        if (getView() != null) {
            View view = getView().findFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Only the period, organization and note follow canEdit for focus and clicks. The number, sync
     * state, deleted, posted and the three timestamps are never focusable or clickable and take no
     * input; canEdit only changes how enabled they look.
     */
    private void refreshUiAvailability(boolean canEdit) {
        this.etSequenceNumber.setEnabled(canEdit);
        // TYPE_NULL stops the soft keyboard and typing, so the sequence number can only be changed
        // through the model.
        this.etSequenceNumber.setInputType(InputType.TYPE_NULL);
        this.etSequenceNumber.setFocusable(false);
        this.etSequenceNumber.setClickable(false);
        this.etPeriodAt.setEnabled(canEdit);
        this.etPeriodAt.setFocusable(canEdit);
        this.etPeriodAt.setClickable(canEdit);
        this.etOrganization.setEnabled(canEdit);
        this.etOrganization.setFocusable(canEdit);
        this.etOrganization.setClickable(canEdit);
        // The button is not disabled for read-only documents; only its caption is refreshed. The
        // dialog it opens does not check canEdit.
        this.refreshPriceTypeList();
        this.etNote.setEnabled(canEdit);
        // When editable, the note accepts plain text without suggestions; otherwise input is
        // switched off entirely with TYPE_NULL.
        this.etNote.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        this.etNote.setFocusable(canEdit);
        this.etNote.setClickable(canEdit);
        this.etSyncState.setEnabled(canEdit);
        this.etSyncState.setInputType(InputType.TYPE_NULL);
        this.etSyncState.setFocusable(false);
        this.etSyncState.setClickable(false);
        this.etDeleted.setEnabled(canEdit);
        this.etDeleted.setInputType(InputType.TYPE_NULL);
        this.etDeleted.setFocusable(false);
        this.etDeleted.setClickable(false);
        this.etPosted.setEnabled(canEdit);
        this.etPosted.setInputType(InputType.TYPE_NULL);
        this.etPosted.setFocusable(false);
        this.etPosted.setClickable(false);
        this.etPostedAt.setEnabled(canEdit);
        this.etPostedAt.setInputType(InputType.TYPE_NULL);
        this.etPostedAt.setFocusable(false);
        this.etPostedAt.setClickable(false);
        this.etCreatedAt.setEnabled(canEdit);
        this.etCreatedAt.setInputType(InputType.TYPE_NULL);
        this.etCreatedAt.setFocusable(false);
        this.etCreatedAt.setClickable(false);
        this.etUpdatedAt.setEnabled(canEdit);
        this.etUpdatedAt.setInputType(InputType.TYPE_NULL);
        this.etUpdatedAt.setFocusable(false);
        this.etUpdatedAt.setClickable(false);
    }

    private void refreshPriceTypeList() {
        // The size is passed as a long, so the format resource must take an integer conversion.
        // For example, three items in the list give a caption built from the number 3.
        long size = getSettingPricesOfProducts().getPriceTypeItemList().size();
        this.bnPriceTypeList.setText(String.format(Locale.getDefault(), getString(R.string.format_composition_of_price_type_list), size));
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        if (requestCode == ACTIVITY_REQUEST_SELECT_ORGANIZATION && resultCode == Activity.RESULT_OK) {
            if (result.containsKey("object")) {
                OrmOrganization organization = (OrmOrganization) result.unsafeGet("object");
                getSettingPricesOfProducts().setOrganization(organization);
            }
        }
    }

    /**
     * Edits the document's price type item list directly. Checked rows add items, unchecked rows
     * remove them, and only the apply button writes changes.
     */
    public static class PriceTypeItemCompositionDialog extends OrmDialogFragment {

        public static PriceTypeItemCompositionDialog newInstance() {
            PriceTypeItemCompositionDialog fragment = new PriceTypeItemCompositionDialog();
            return fragment;
        }

        /**
         * Uses the same "object" key as the outer fragment, so both see one document.
         */
        private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
            return (OrmSettingPricesOfProducts) getParentValue("object");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_setting_prices_of_products_price_type_item_composition, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_price_types_composition);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setOnClickListener((v) -> PriceTypeItemCompositionDialog.this.getDialog().dismiss());
            toolbar.setNavigationOnClickListener((v) -> PriceTypeItemCompositionDialog.this.getDialog().dismiss());
            final ListView priceTypeListView = view.findViewById(R.id.lv_price_types);
            AppCompatButton button = view.findViewById(R.id.bn_apply);
            final ArrayAdapter<OrmPriceType> adapter;
            final OrmCollection<OrmSettingPricesOfProducts.OrmPriceTypeItem> priceTypeItemList = getSettingPricesOfProducts().getPriceTypeItemList();
            List<OrmPriceType> priceTypeList;
            // If the query fails, the error is printed and the dialog continues with an empty
            // list, so nothing can be checked and applying changes nothing.
            try {
                priceTypeList = ((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).defaultBuilder().query();
            } catch (SQLException e) {
                e.printStackTrace();
                priceTypeList = null;
            }
            if (priceTypeList == null) {
                priceTypeList = new ArrayList<>();
            }
            // Only price types with Valid status are enabled rows. A disabled row can still appear
            // checked when the document already has an item for it.
            adapter = new ArrayAdapter<OrmPriceType>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, priceTypeList) {
                @Override
                public boolean isEnabled(int position) {
                    return OrmPriceTypeStatus.Valid.equals(getItem(position).getStatus());
                }
            };
            priceTypeListView.setAdapter(adapter);
            priceTypeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Pre-checks each row whose price type already has an item in the document, matched by
            // findPriceTypeItem. Rows without one are explicitly unchecked.
            if (!priceTypeList.isEmpty()) {
                for (OrmPriceType priceType : priceTypeList) {
                    OrmSettingPricesOfProducts.OrmPriceTypeItem priceTypeItem = OrmSettingPricesOfProducts.OrmPriceTypeItem.findPriceTypeItem(priceTypeItemList, priceType);
                    int index = priceTypeList.indexOf(priceType);
                    priceTypeListView.setItemChecked(index, priceTypeItem != null);
                }
            }
            button.setOnClickListener((v) -> {
                SparseBooleanArray checked = priceTypeListView.getCheckedItemPositions();
                // Walks every adapter position, disabled ones included. Example: rows [A valid, B
                // invalid] with items for B and C: B stays checked, so its item is kept. If the
                // user checks A, a new item is added for A. C has no row, so its item is left
                // alone.
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Positions missing from the sparse array count as unchecked and have their
                    // item removed.
                    boolean isChecked = checked.get(i, false);
                    OrmPriceType priceType = adapter.getItem(i);
                    OrmSettingPricesOfProducts.OrmPriceTypeItem priceTypeItem = OrmSettingPricesOfProducts.OrmPriceTypeItem.findPriceTypeItem(priceTypeItemList, priceType);
                    if (isChecked) {
                        if (priceTypeItem == null) {
                            priceTypeItem = new OrmSettingPricesOfProducts.OrmPriceTypeItem();
                            // Each new item gets a random UUID. A type that is already present is
                            // left untouched, so its existing id stays.
                            priceTypeItem.setId(UUID.randomUUID());
                            priceTypeItem.setPriceType(priceType);
                            priceTypeItemList.add(priceTypeItem);
                        }
                    } else {
                        if (priceTypeItem != null) {
                            // Each add and remove fires the outer fragment's observer while that
                            // fragment observes the list, so the button count updates as the loop
                            // runs.
                            priceTypeItemList.remove(priceTypeItem);
                        }
                    }
                }
                // The dialog closes only after all positions are applied. Closing from the toolbar
                // instead discards the checkbox changes.
                PriceTypeItemCompositionDialog.this.getDialog().dismiss();
            });
        }
    }
}

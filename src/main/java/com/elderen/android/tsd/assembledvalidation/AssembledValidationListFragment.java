/*
 * Shows a pageable, searchable list of sale, receipt and refund documents whose assembly state is
 * Assembled, and lets the user bind a document to a warehouse slot and then check its goods. The
 * fetch request is built from static preferences. FilterDialog writes those preferences, and
 * observers registered in onResume reload the list whenever one changes. Tapping a row, or
 * scanning a document barcode, binds the document through AssemblyStateController on an io thread.
 * The returned item then replaces its row, and its merged product lines are handed to
 * ProductItemValidationActivity. Scanning a slot barcode sets the slot passed to later binds, and
 * the action-mode adapter unbinds the selected rows.
 */
package com.elderen.android.tsd.assembledvalidation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.job.JobRequest;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.Subscribe;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.registers.AssemblyStateController;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.partners.partner.PartnerActivity;
import com.elderen.android.tsd.partners.partnerlist.PartnerListFragment;
import com.elderen.android.tsd.productitems.ProductItemValidationActivity;
import com.elderen.android.tsd.receiptofproducts.receiptofproducts.ReceiptOfProductsActivity;
import com.elderen.android.tsd.refundsofproducts.refundofproducts.RefundOfProductsActivity;
import com.elderen.android.tsd.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Each row is an AssemblyStateRepository.ResponseDocumentItem, which pairs a document with its
 * assembly state. Binds, unbinds and validation results all update the list the same way: find the
 * row with adapter.getItemPosition, replace it in place, then notify the adapter, so no full
 * reload is needed.
 */
public class AssembledValidationListFragment
        extends OrmGridFragment<AssemblyStateRepository.ResponseDocumentItem> {

    /**
     * Request codes for activities started from this fragment. onFragmentResult acts only on
     * ACTIVITY_REQUEST_VALIDATION. A result from a document opened by long-click arrives with
     * ACTIVITY_REQUEST_OPEN_DOCUMENT and falls through without effect.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DOCUMENT = 0x0000;
    private static final int ACTIVITY_REQUEST_VALIDATION = 0x0001;

    /**
     * The filter preferences are static and keyed by fixed strings, so FilterDialog and the
     * fragment share one persisted filter across instances. The partner list defaults to null, and
     * the select statement treats null or empty as "no partner restriction".
     */
    private static final OrmPreference.OrmModelListPreference<OrmPartner> FilterPartnerList = new OrmPreference.OrmModelListPreference<>("AssembledValidationListFragment:filter:partnerList", null);
    /**
     * The period defaults to Today, so a first run lists only documents dated within the current
     * day. The select statement turns each OrmPeriod value into concrete from and to bounds.
     */
    private static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, "AssembledValidationListFragment:filter:period", OrmPeriod.Today);
    /**
     * These bounds are used only when the period is OrmPeriod.Period. The dialog stores From at
     * the start of its day and To at 23:59:59.999, and either can be null when cleared.
     */
    private static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference("AssembledValidationListFragment:filter:periodFrom", null);
    private static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference("AssembledValidationListFragment:filter:periodTo", null);
    /**
     * Sent to the server as setShowOnlyNotAssembled in the fetch request, so toggling it in the
     * dialog narrows the list to documents not yet validated.
     */
    private static final OrmPreference.OrmBooleanPreference FilterShowOnlyNotValidated = new OrmPreference.OrmBooleanPreference("AssembledValidationListFragment:filter:show_only_not_validated", false);
    /**
     * Stores the simple class names of the checked document types, for example
     * "OrmSaleOfProducts". An empty set makes the select statement request all three supported
     * types.
     */
    private static final OrmPreference.OrmStringSetPreference FilterDocumentTypes = new OrmPreference.OrmStringSetPreference("AssembledValidationListFragment:filter:document_types", new HashSet<>());

    /**
     * Filter editor shown from the options menu. Each control is bound to a key in the dialog's
     * data holder, and every edit is written straight to the matching static preference. The
     * fragment's preference observers then reload the list, so there is no apply button and
     * closing the dialog only dismisses it.
     */
    public static class FilterDialog extends OrmDialogFragment {

        /**
         * Request code for the partner picker opened from the add-partner chip; checked in this
         * dialog's onFragmentResult.
         */
        private static final int FRAGMENT_REQUEST_PARTNER = 0x0000;

        private ChipGroup cgPartnerList;
        private Chip cpAddPartner;
        private OrmSpinnerView<OrmPeriod> spPeriod;
        private TextInputLayout tilPeriodFrom;
        private OrmEditTextView<DateTime> etPeriodFrom;
        private TextInputLayout tilPeriodTo;
        private OrmEditTextView<DateTime> etPeriodTo;
        private OrmCheckBoxView cbShowOnlyNotValidated;
        private ListView lvDocumentTypes;

        /**
         * Takes no arguments because onViewCreated reads every value from the static preferences.
         */
        public static FilterDialog newInstance() {
            FilterDialog fragment = new FilterDialog();
            return fragment;
        }

        /**
         * The current date picker is kept in the data holder, so the next tap on either date field
         * can remove the old picker fragment before adding a new one.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }

        /**
         * A working copy of the partner preference, wrapped in an OrmCollection. onResume casts it
         * to Observable so that adds and removes keep the chips and the preference in step.
         */
        private OrmCollection<OrmPartner> getPartnerList() {
            return getValue("partnerList");
        }

        private void setPartnerList(OrmCollection<OrmPartner> value) {
            setValue("partnerList", value);
        }

        private OrmPeriod getPeriod() {
            return getValue("period");
        }

        private void setPeriod(OrmPeriod value) {
            setValue("period", value);
        }

        private DateTime getPeriodFrom() {
            return getValue("periodFrom");
        }

        private void setPeriodFrom(DateTime value) {
            setValue("periodFrom", value);
        }

        private DateTime getPeriodTo() {
            return getValue("periodTo");
        }

        private void setPeriodTo(DateTime value) {
            setValue("periodTo", value);
        }

        /**
         * Unboxes the stored Boolean, so it must only be called after onViewCreated has put a
         * value under this key.
         */
        public boolean isShowOnlyNotValidated() {
            return this.<Boolean>getValue("showOnlyNotValidated");
        }

        public void setShowOnlyNotValidated(boolean value) {
            setValue("showOnlyNotValidated", value);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only inflates the layout; all binding happens in onViewCreated, after the views
            // exist.
            View view = inflater.inflate(R.layout.dialog_assembled_validation_list_filter, container, false);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The preferences are copied into the data holder before any control is registered, so
            // each bound control shows the saved filter when the dialog opens.
            setPartnerList(new OrmCollection<>(FilterPartnerList.get()));
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            setShowOnlyNotValidated(FilterShowOnlyNotValidated.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Both a tap on the toolbar and its close icon dismiss the dialog. The changes are
            // already saved, so closing discards nothing.
            toolbar.setOnClickListener((v) -> getDialog().dismiss());
            toolbar.setNavigationOnClickListener((v) -> getDialog().dismiss());

            this.cgPartnerList = view.findViewById(R.id.cg_partner_list);
            this.cpAddPartner = view.findViewById(R.id.cp_add_partner);
            this.spPeriod = view.findViewById(R.id.sp_period);
            this.tilPeriodFrom = view.findViewById(R.id.til_period_from);
            this.etPeriodFrom = view.findViewById(R.id.et_period_from);
            this.tilPeriodTo = view.findViewById(R.id.til_period_to);
            this.etPeriodTo = view.findViewById(R.id.et_period_to);
            this.cbShowOnlyNotValidated = view.findViewById(R.id.cb_show_only_not_validated);
            this.lvDocumentTypes = view.findViewById(R.id.lv_document_types);

            // Opens PartnerListFragment inside ContainerActivity in selection mode without
            // pagination. The chosen partner returns to onFragmentResult under
            // FRAGMENT_REQUEST_PARTNER as "object".
            this.cpAddPartner.setOnClickListener((v) -> {
                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "pagination", false);
                BundleHelper.put(getActivity(), bundle, "selection", true);
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerListFragment.class.getName());

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, FRAGMENT_REQUEST_PARTNER);
            });

            // One chip per saved partner, with the partner's hashCode as the view id. The list
            // observer in onResume uses that id to find the chip when the partner changes or is
            // removed. Each chip is added at index 0, so later partners end up before earlier
            // ones.
            for (OrmPartner partner : getPartnerList()) {
                Chip chip = new Chip(getOrmActivity());
                chip.setId(partner.hashCode());
                chip.setText(StringHelper.toString(partner, R.string.unavailable));
                chip.setCloseIconVisible(true);
                chip.setCloseIconTintResource(R.color.white);
                // Removes only from the list. The onRemove callback registered in onResume then
                // removes the chip and saves the shortened list to the preference.
                chip.setOnCloseIconClickListener((v) -> {
                    getPartnerList().remove(partner);
                });
                chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
                chip.setChipBackgroundColorResource(R.color.accent);
                // A tap on the chip body opens the partner's own screen, passing the partner as
                // "object".
                chip.setOnClickListener((v) -> {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", partner);

                    Intent intent = new Intent(getContext(), PartnerActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                });
                this.cgPartnerList.addView(chip, 0);
            }

            OrmListSpinnerAdapter<OrmPeriod> spPeriodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            // The select statement ignores the incoming list and returns every OrmPeriod
            // enumeration value. The spinner is bound only after reload completes, so the adapter
            // already holds those values when the saved period is selected.
            spPeriodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list) {
                    list = OrmEnumeration.enumListByType(OrmPeriod.class);
                    return list;
                }
            });
            spPeriodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            spPeriodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    AssembledValidationListFragment.FilterDialog.this.spPeriod.setAdapter(spPeriodAdapter);
                    // Each selection writes FilterPeriod, which reloads the fragment's list. The
                    // From and To fields are shown only for OrmPeriod.Period; every other choice,
                    // or null, hides them.
                    AssembledValidationListFragment.FilterDialog.this.spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), (oldValue, newValue) -> {
                        AssembledValidationListFragment.FilterPeriod.set(newValue);

                        if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                            tilPeriodFrom.setVisibility(View.VISIBLE);
                            tilPeriodTo.setVisibility(View.VISIBLE);
                        } else {
                            tilPeriodFrom.setVisibility(View.GONE);
                            tilPeriodTo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                // A failed reload is dropped, leaving the spinner unbound.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Sets the From field's visibility from the saved period right away, without waiting
            // for the spinner adapter to load. The spinner listener repeats this on each later
            // change.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                this.tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                this.tilPeriodFrom.setVisibility(View.GONE);
            }

            // The From field shows the periodFrom holder value through OrmDateFormatter. Any
            // change to that holder value is written to FilterPeriodFrom.
            this.etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"), (oldValue, newValue) -> {
                FilterPeriodFrom.set(newValue);
            }, new OrmDateFormatter());
            // A new picker is built on every tap. It opens on the calendar view with the saved
            // From date, or the current time when none is saved.
            this.etPeriodFrom.setOnClickListener((v) -> {
                SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );
                dialog.startAtCalendarView();
                DateTime value = FilterPeriodFrom.get();
                dialog.setDefaultDateTime(value != null ? value.toDate() : DateTime.now().toDate());
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The picked moment is cut to the start of its day, for example 14:30
                        // becomes 00:00:00.000 on the same date. It is written to the preference
                        // and to the holder, and the holder update refreshes the text field.
                        DateTime value = new DateTime(date).withTimeAtStartOfDay();
                        FilterPeriodFrom.set(value);
                        AssembledValidationListFragment.FilterDialog.this.setPeriodFrom(value);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (clear) button removes the lower bound entirely. With
                        // OrmPeriod.Period selected, the request then carries a null From.
                        FilterPeriodFrom.set(null);
                        AssembledValidationListFragment.FilterDialog.this.setPeriodFrom(null);
                    }
                });
                // The previous picker, if any, is removed in the same transaction that adds the
                // new one, so only one picker fragment is attached to the child manager.
                // commitAllowingStateLoss lets the commit go through even after the host state is
                // saved.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (getDatePickerDialog() != null) {
                    ft.remove(getDatePickerDialog());
                }
                setDatePickerDialog(dialog);
                ft.add(dialog, "dialog_datetime_picker_period_from");
                ft.commitAllowingStateLoss();
            });

            // Same visibility rule as the From field: the To field shows only when the saved
            // period is OrmPeriod.Period.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                this.tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                this.tilPeriodTo.setVisibility(View.GONE);
            }

            // The To field is bound the same way as From, to the periodTo holder key, and writes
            // FilterPeriodTo.
            this.etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), (oldValue, newValue) -> {
                FilterPeriodTo.set(newValue);
            }, new OrmDateFormatter());
            this.etPeriodTo.setOnClickListener((v) -> {
                // Reuses the stored picker when one exists, otherwise builds a new one, then
                // reconfigures it in 12-hour mode with the saved To date or now.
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
                dialog.startAtCalendarView();
                dialog.set24HoursMode(false);
                DateTime value = AssembledValidationListFragment.FilterPeriodTo.get();
                dialog.setDefaultDateTime(value != null ? value.toDate() : DateTime.now().toDate());
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The picked day is pushed to its last millisecond, so a range whose From
                        // and To fall on the same date covers that whole day. For example, picking
                        // any time on a date gives 23:59:59.999 of that date.
                        DateTime value = new DateTime(date).withTime(23, 59, 59, 999);
                        AssembledValidationListFragment.FilterPeriodTo.set(value);
                        AssembledValidationListFragment.FilterDialog.this.setPeriodTo(value);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clear removes the upper bound from both the preference and the holder,
                        // which empties the field.
                        AssembledValidationListFragment.FilterPeriodTo.set(null);
                        AssembledValidationListFragment.FilterDialog.this.setPeriodTo(null);
                    }
                });

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (getDatePickerDialog() != null) {
                    ft.remove(getDatePickerDialog());
                }
                setDatePickerDialog(dialog);
                ft.add(dialog, "dialog_datetime_picker_period_to");
                ft.commitAllowingStateLoss();
            });

            // The checkbox is bound to the showOnlyNotValidated holder key and writes each change
            // to the preference, which triggers a reload.
            this.cbShowOnlyNotValidated.register(new OrmMapObservable<>(getDataHolder(), "showOnlyNotValidated"), (oldValue, newValue) -> AssembledValidationListFragment.FilterShowOnlyNotValidated.set(newValue), null);

            // The three supported document classes with their display names. ArrayAdapter uses
            // DocumentTypeItem.toString as the row text in a multiple-choice list.
            List<DocumentTypeItem> itemList = new ArrayList<>();
            itemList.add(new DocumentTypeItem<>(OrmSaleOfProducts.class, getString(R.string.document_sale_of_products)));
            itemList.add(new DocumentTypeItem<>(OrmReceiptOfProducts.class, getString(R.string.document_receipt_of_products)));
            itemList.add(new DocumentTypeItem<>(OrmRefundOfProducts.class, getString(R.string.document_refund_of_products)));
            final ArrayAdapter<DocumentTypeItem> adapter = new ArrayAdapter<>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, itemList);
            lvDocumentTypes.setAdapter(adapter);
            lvDocumentTypes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // Restores the checked rows: each stored simple name is turned back into a class by
            // parseModelName. Names that do not resolve, or classes not in itemList, are skipped.
            Set<String> value = FilterDocumentTypes.get();
            if (value != null) {
                for (String it : value) {
                    Class<?> clazz = ProjectHelper.instance().parseModelName(it);
                    if (clazz != null) {
                        DocumentTypeItem item = DocumentTypeItem.findDocumentTypeItem(itemList, clazz);
                        if (item != null) {
                            lvDocumentTypes.setItemChecked(adapter.getPosition(item), true);
                        }
                    }
                }
            }

            // Every click rebuilds the whole set from the checked positions, so the preference
            // always matches the visible checks. For example, rows 0 and 2 checked gives
            // {"OrmSaleOfProducts", "OrmRefundOfProducts"}. Unchecking everything stores an empty
            // set, which the fetch treats as all types.
            lvDocumentTypes.setOnItemClickListener((parent, view1, position, id) -> {
                Set<String> newValue = new HashSet<>();
                SparseBooleanArray checked = lvDocumentTypes.getCheckedItemPositions();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (checked.get(i, false)) {
                        DocumentTypeItem item = adapter.getItem(i);
                        if (item != null) {
                            newValue.add(item.getDocumentType().getSimpleName());
                        }
                    }
                }
                FilterDocumentTypes.set(newValue);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registered in onResume, after onViewCreated has created the partner list. Each
            // callback updates the chip group and then saves the whole list to FilterPartnerList,
            // so every add or remove also reloads the fragment's list.
            registerObserver((Observable) getPartnerList(), new ObservableList.ListObserver<OrmPartner>() {
                @Override
                public void onChange(Collection<ObservableList.Change<OrmPartner>> changes) {
                    // For changed entries, the chip is found by the value's hashCode id, and its
                    // text and listeners are rebound to the new value.
                    for (ObservableList.Change<OrmPartner> change : changes) {
                        Chip chip = FilterDialog.this.cgPartnerList.findViewById(change.value.hashCode());
                        if (chip != null) {
                            chip.setText(StringHelper.toString(change.value, R.string.unavailable));
                            chip.setOnCloseIconClickListener((v) -> getPartnerList().remove(change.value));
                            chip.setOnClickListener((v) -> {
                                Bundle bundle = new Bundle();
                                BundleHelper.put(null, bundle, "object", change.value);

                                Intent intent = new Intent(getContext(), PartnerActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            });
                        }
                    }
                    FilterPartnerList.set(getPartnerList());
                }

                @Override
                public void onInsert(Collection<ObservableList.Change<OrmPartner>> changes) {
                    for (ObservableList.Change<OrmPartner> change : changes) {
                        Chip chip = new Chip(getOrmActivity());
                        chip.setId(change.value.hashCode());
                        chip.setText(StringHelper.toString(change.value, R.string.unavailable));
                        chip.setCloseIconVisible(true);
                        chip.setCloseIconTintResource(R.color.white);
                        chip.setOnCloseIconClickListener((v) -> {
                            getPartnerList().remove(change.value);
                        });
                        chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
                        chip.setChipBackgroundColorResource(R.color.accent);
                        chip.setOnClickListener((v) -> {
                            Bundle bundle = new Bundle();
                            BundleHelper.put(null, bundle, "object", change.value);

                            Intent intent = new Intent(getContext(), PartnerActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        });
                        FilterDialog.this.cgPartnerList.addView(chip, 0);
                    }
                    FilterPartnerList.set(getPartnerList());
                }

                @Override
                public void onRemove(Collection<ObservableList.Change<OrmPartner>> changes) {
                    // Removed partners lose their chip when one with a matching id is found. A
                    // chip that is missing is simply skipped.
                    for (ObservableList.Change<OrmPartner> change : changes) {
                        Chip chip = FilterDialog.this.cgPartnerList.findViewById(change.value.hashCode());
                        if (chip != null) {
                            FilterDialog.this.cgPartnerList.removeView(chip);
                        }
                    }
                    FilterPartnerList.set(getPartnerList());
                }
            });
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultData) {
            if (requestCode == FRAGMENT_REQUEST_PARTNER && resultCode == Activity.RESULT_OK && resultData.containsKey("object")) {
                OrmPartner value = resultData.unsafeGet("object");
                if (getPartnerList().contains(value)) {
                    Toast.makeText(getOrmActivity(), getString(R.string.format_msg_partner_already_added_in_filter, StringHelper.toString(value)), Toast.LENGTH_LONG).show();
                } else {
                    getPartnerList().add(value);
                }
            }
        }

        /**
         * Pairs a document class with its display name for the multiple-choice list.
         * getDocumentType's simple name is what gets persisted.
         */
        private static class DocumentTypeItem<T extends OrmDocument> {

            private Class<T> documentType;
            private String name;

            public DocumentTypeItem(Class<T> type, String name) {
                this.documentType = type;
                this.name = name;
            }

            /**
             * Linear search by exact class equality, so a subclass does not match. A null type, or
             * a null or empty list, gives null.
             */
            public static DocumentTypeItem findDocumentTypeItem(List<DocumentTypeItem> list, Class type) {
                if (type == null) {
                    return null;
                }
                if (list != null && !list.isEmpty()) {
                    for (DocumentTypeItem it : list) {
                        if (type.equals(it.documentType)) {
                            return it;
                        }
                    }
                }
                return null;
            }

            public Class<T> getDocumentType() {
                return this.documentType;
            }

            public String getName() {
                return this.name;
            }

            /**
             * ArrayAdapter calls toString for the row text, so the list shows the localized name.
             */
            @Override
            public String toString() {
                return name;
            }
        }
    }

    /**
     * Returns an empty list at once for null or empty input, with no controller call and no dialog
     * update. Otherwise it builds one request item per document and calls the controller's
     * bulkBind with the current slot on an io thread, then delivers the result on the main thread.
     */
    public Single<List<AssemblyStateRepository.ResponseDocumentItem>> bulkBind(List<? extends OrmDocument> list) {
        if (list == null || list.isEmpty()) {
            return Single.just(new ArrayList<>());
        }
        return
                Single.<List<AssemblyStateRepository.ResponseDocumentItem>>create(emitter -> {
                    try {
                        OrmDialogFragment dialog = getDialogFragment();
                        // The message is changed only when the fragment's current dialog is a
                        // ProgressDialogFragment, such as the one the callers show in
                        // doOnSubscribe. post moves the change off the io thread. One document
                        // gets the singular text; more get the bulk text.
                        if (dialog instanceof ProgressDialogFragment) {
                            ProgressDialogFragment progressDialog = (ProgressDialogFragment) dialog;
                            if (list.size() == 1) {
                                post(() -> progressDialog.setDialogMessage(getString(R.string.msg_assembly_state_bind)));
                            } else {
                                post(() -> progressDialog.setDialogMessage(getString(R.string.msg_assembly_state_bulk_bind)));
                            }
                        }
                        List<AssemblyStateRepository.RequestDocumentItem> requestDocumentItemList = new ArrayList<>();
                        for (OrmDocument document : list) {
                            LBFilter filter = new LBFilter();
                            List<LBFilterInclude> include = filter.getInclude();
                            // The includes depend on the type: sales also ask for prepayItems. Any
                            // other document type gets a filter with no includes.
                            if (document instanceof OrmSaleOfProducts) {
                                include.add(new LBFilterInclude("productItems"));
                                include.add(new LBFilterInclude("packageBarcodeItems"));
                                include.add(new LBFilterInclude("prepayItems"));
                            } else if (document instanceof OrmReceiptOfProducts) {
                                include.add(new LBFilterInclude("productItems"));
                                include.add(new LBFilterInclude("packageBarcodeItems"));
                            } else if (document instanceof OrmRefundOfProducts) {
                                include.add(new LBFilterInclude("productItems"));
                                include.add(new LBFilterInclude("packageBarcodeItems"));
                            }
                            // Each request item names the document by simple class name and id.
                            // getSlot is null until a slot barcode has been scanned.
                            AssemblyStateRepository.RequestDocumentItem requestDocumentItem = new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), document.getId(), filter);
                            requestDocumentItemList.add(requestDocumentItem);
                        }
                        AssemblyStateRepository.ResponseBulkBind responseBulkBind = ((AssemblyStateController) ProjectHelper.instance().getController(OrmAssemblyState.class)).bulkBind(requestDocumentItemList, getSlot());
                        // A response with isResult false becomes an error with a singular or bulk
                        // failure text. Exceptions thrown by the controller reach onError through
                        // the catch.
                        if (responseBulkBind.isResult()) {
                            emitter.onSuccess(responseBulkBind.getDocumentItemList());
                        } else {
                            if (list.size() == 1) {
                                emitter.onError(new Exception(getString(R.string.msg_assembly_state_bind_failed)));
                            } else {
                                emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_bind_failed)));
                            }
                        }
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Used for scanned codes, where only an id is known. Each id produces three request items, one
     * per supported type, so one id sends three items. The response may therefore hold zero, one
     * or several documents, and onCameraBarcodeScanned handles each case.
     */
    public Single<List<AssemblyStateRepository.ResponseDocumentItem>> bulkBindByDocumentIdList(List<UUID> list) {
        if (list == null || list.isEmpty()) {
            return Single.just(new ArrayList<>());
        }
        return Single.<List<AssemblyStateRepository.ResponseDocumentItem>>create(emitter -> {
            try {
                OrmDialogFragment dialog = getDialogFragment();
                if (dialog instanceof ProgressDialogFragment) {
                    ProgressDialogFragment progressDialog = (ProgressDialogFragment) dialog;
                    if (list.size() == 1) {
                        post(() -> progressDialog.setDialogMessage(getString(R.string.msg_assembly_state_bind)));
                    } else {
                        post(() -> progressDialog.setDialogMessage(getString(R.string.msg_assembly_state_bulk_bind)));
                    }
                }
                List<AssemblyStateRepository.RequestDocumentItem> requestDocumentItemList = new ArrayList<>();
                // Always true here, since empty input already returned above.
                if (!list.isEmpty()) {
                    // The document type is unknown, so every supported type is requested for each id
                    for (UUID documentId : list) {
                        LBFilter filter = new LBFilter();
                        List<LBFilterInclude> include = filter.getInclude();
                        include.add(new LBFilterInclude("productItems"));
                        include.add(new LBFilterInclude("packageBarcodeItems"));
                        include.add(new LBFilterInclude("prepayItems"));
                        AssemblyStateRepository.RequestDocumentItem requestDocumentItem = new AssemblyStateRepository.RequestDocumentItem("OrmSaleOfProducts", documentId, filter);
                        requestDocumentItemList.add(requestDocumentItem);

                        filter = new LBFilter();
                        include = filter.getInclude();
                        include.add(new LBFilterInclude("productItems"));
                        include.add(new LBFilterInclude("packageBarcodeItems"));
                        requestDocumentItem = new AssemblyStateRepository.RequestDocumentItem("OrmReceiptOfProducts", documentId, filter);
                        requestDocumentItemList.add(requestDocumentItem);

                        filter = new LBFilter();
                        include = filter.getInclude();
                        include.add(new LBFilterInclude("productItems"));
                        include.add(new LBFilterInclude("packageBarcodeItems"));
                        requestDocumentItem = new AssemblyStateRepository.RequestDocumentItem("OrmRefundOfProducts", documentId, filter);
                        requestDocumentItemList.add(requestDocumentItem);
                    }
                }
                // Same call and error handling as bulkBind, with the same singular or bulk failure
                // text chosen by the number of ids.
                AssemblyStateRepository.ResponseBulkBind responseBulkBind = ((AssemblyStateController) ProjectHelper.instance().getController(OrmAssemblyState.class)).bulkBind(requestDocumentItemList, getSlot());
                if (responseBulkBind.isResult()) {
                    emitter.onSuccess(responseBulkBind.getDocumentItemList());
                } else {
                    if (list.size() == 1) {
                        emitter.onError(new Exception(getString(R.string.msg_assembly_state_bind_failed)));
                    } else {
                        emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_bind_failed)));
                    }
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Mirrors bulkBind request for request, but calls the controller's bulkUnbind and uses the
     * unbind progress and failure texts. Empty input again returns an empty list without a call.
     */
    public Single<List<AssemblyStateRepository.ResponseDocumentItem>> bulkUnbind(List<? extends OrmDocument> list) {
        if (list == null || list.isEmpty()) {
            return Single.just(new ArrayList<>());
        }
        return
                Single.<List<AssemblyStateRepository.ResponseDocumentItem>>create(emitter -> {
                    try {
                        OrmDialogFragment dialog = getDialogFragment();
                        if (dialog instanceof ProgressDialogFragment) {
                            ProgressDialogFragment progressDialog = (ProgressDialogFragment) dialog;
                            if (list.size() == 1) {
                                post(() -> progressDialog.setDialogMessage(getString(R.string.msg_assembly_state_unbind)));
                            } else {
                                post(() -> progressDialog.setDialogMessage(getString(R.string.msg_assembly_state_bulk_unbind)));
                            }
                        }
                        List<AssemblyStateRepository.RequestDocumentItem> requestDocumentItemList = new ArrayList<>();
                        for (OrmDocument document : list) {
                            LBFilter filter = new LBFilter();
                            List<LBFilterInclude> include = filter.getInclude();
                            if (document instanceof OrmSaleOfProducts) {
                                include.add(new LBFilterInclude("productItems"));
                                include.add(new LBFilterInclude("packageBarcodeItems"));
                                include.add(new LBFilterInclude("prepayItems"));
                            } else if (document instanceof OrmReceiptOfProducts) {
                                include.add(new LBFilterInclude("productItems"));
                                include.add(new LBFilterInclude("packageBarcodeItems"));
                            } else if (document instanceof OrmRefundOfProducts) {
                                include.add(new LBFilterInclude("productItems"));
                                include.add(new LBFilterInclude("packageBarcodeItems"));
                            }
                            AssemblyStateRepository.RequestDocumentItem requestDocumentItem = new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), document.getId(), filter);
                            requestDocumentItemList.add(requestDocumentItem);
                        }
                        AssemblyStateRepository.ResponseBulkUnbind responseBulkUnbind = ((AssemblyStateController) ProjectHelper.instance().getController(OrmAssemblyState.class)).bulkUnbind(requestDocumentItemList, getSlot());
                        if (responseBulkUnbind.isResult()) {
                            emitter.onSuccess(responseBulkUnbind.getDocumentItemList());
                        } else {
                            if (list.size() == 1) {
                                emitter.onError(new Exception(getString(R.string.msg_assembly_state_unbind_failed)));
                            } else {
                                emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_unbind_failed)));
                            }
                        }
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Binds one row's document and emits its updated item. A null item, or a document whose class
     * is not exactly one of the three supported classes, fails at once with a localized message
     * and no controller call.
     */
    public Single<AssemblyStateRepository.ResponseDocumentItem> beginValidation(AssemblyStateRepository.ResponseDocumentItem item) {
        return Single.<AssemblyStateRepository.ResponseDocumentItem>create(emitter -> {
            try {
                if (item == null) {
                    emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_cant_assembled)));
                    return;
                }

                Class<?>[] documentClassList = {OrmSaleOfProducts.class, OrmReceiptOfProducts.class, OrmRefundOfProducts.class};
                if (!Arrays.asList(documentClassList).contains(item.getDocument().getClass())) {
                    emitter.onError(new Exception(getString(R.string.msg_unsupported_document_type)));
                    return;
                }
                List<OrmDocument> list = new ArrayList<>(1);
                list.add(item.getDocument());
                // Delegates to bulkBind with a one-element list and forwards its outcome. An empty
                // response, or a null first element, becomes the cannot-assemble error.
                bulkBind(list).subscribe(new DisposableSingleObserver<List<AssemblyStateRepository.ResponseDocumentItem>>() {
                    @Override
                    public void onSuccess(List<AssemblyStateRepository.ResponseDocumentItem> list) {
                        if (list == null || list.isEmpty()) {
                            emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_cant_assembled)));
                            return;
                        }
                        // Only the first response item is used, since exactly one document was
                        // sent.
                        AssemblyStateRepository.ResponseDocumentItem item = list.get(0);
                        if (item != null) {
                            emitter.onSuccess(item);
                        } else {
                            emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_cant_assembled)));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onError(e);
                    }
                });
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * The slot lives in the fragment's data holder and is set only by scanning a slot barcode. It
     * is passed to every bind and unbind and to the validation activity.
     */
    private OrmWarehouseSlot getSlot() {
        return getValue("slot");
    }
    private void setSlot(OrmWarehouseSlot value) {
        setValue("slot", value);
    }

    /**
     * A new observer is built for every subscription, since RxJava's disposable observers accept
     * only one. The same logic serves both a row tap and a document scan.
     */
    private DisposableSingleObserver<AssemblyStateRepository.ResponseDocumentItem> createOnBeginValidationObserver() {
        return new DisposableSingleObserver<AssemblyStateRepository.ResponseDocumentItem>() {
            @Override
            public void onSuccess(AssemblyStateRepository.ResponseDocumentItem value) {
                // Replaces the row with the bound item so its new state shows. getItemPosition
                // returns -1 for a document not in the current page or filter, and then nothing is
                // updated.
                AssembledValidationAdapter adapter = (AssembledValidationAdapter) getAdapter();
                if (adapter != null) {
                    long position = adapter.getItemPosition(value);
                    if (position > -1) {
                        adapter.getItemList().set((int) position, value);
                        adapter.notifyItemChanged((int) position);
                    }
                }
                OrmDocument document = value.getDocument();
                OrmCollection<ProductItem> productItems = null;
                OrmCollection<?> packageBarcodeItems = null;
                OrmWarehouse warehouse = null;
                // Each supported type supplies its warehouse plus product and package-barcode
                // items converted by the DAO helpers. Any other document leaves productItems null,
                // and the else branch at the end shows the unsupported-type snackbar.
                if (document instanceof OrmSaleOfProducts) {
                    OrmSaleOfProducts saleOfProducts = (OrmSaleOfProducts) document;
                    warehouse = saleOfProducts.getWarehouse();
                    productItems = ProductItemDao.fromSaleOfProductsProductItemList(saleOfProducts.getProductItemList());
                    packageBarcodeItems = PackageBarcodeItemDao.fromSaleOfProductsPackageBarcodeItemList(saleOfProducts.getPackageBarcodeItemList());
                } else if (document instanceof OrmReceiptOfProducts) {
                    OrmReceiptOfProducts receiptOfProducts = (OrmReceiptOfProducts) document;
                    warehouse = receiptOfProducts.getWarehouse();
                    productItems = ProductItemDao.fromReceiptOfProductsProductItemList(receiptOfProducts.getProductItemList());
                    packageBarcodeItems = PackageBarcodeItemDao.fromReceiptOfProductsPackageBarcodeItemList(receiptOfProducts.getPackageBarcodeItemList());
                } else if (document instanceof OrmRefundOfProducts) {
                    OrmRefundOfProducts refundOfProducts = (OrmRefundOfProducts) document;
                    warehouse = refundOfProducts.getWarehouse();
                    productItems = ProductItemDao.fromRefundOfProductsProductItemList(refundOfProducts.getProductItemList());
                    packageBarcodeItems = PackageBarcodeItemDao.fromRefundOfProductsPackageBarcodeItemList(refundOfProducts.getPackageBarcodeItemList());
                }
                if (productItems != null) {
                    // Marked products stay separate per item, the rest are merged by product, feature, unit and serial number
                    Multimap<Integer, ProductItem> productItemMultimap = Multimaps.index(productItems, (it) -> {
                        if (it != null) {
                            OrmProduct product = it.getProduct();
                            if (product != null && product.isMarking()) {
                                return Objects.hashCode(it.getId());
                            } else {
                                return Objects.hashCode(it.getProduct(), it.getFeature(), it.getUnit(), it.getSerialNumber());
                            }
                        }
                        return 0;
                    });
                    // Each group becomes a copy of its first line with the quantity reset to zero
                    // and then summed over the group, so the example above becomes one line of 5.
                    // Guava's index keeps keys in first-seen order, so the merged list follows the
                    // document's line order.
                    OrmCollection<ProductItem> productItemList = new OrmCollection<>(Iterables.transform(productItemMultimap.asMap().values(), (it) -> {
                        ProductItem result = null;
                        if (it != null) {
                            ProductItem first = Iterables.getFirst(it, null);
                            if (first != null) {
                                result = ProductItemDao.fromProductItem(first);
                                result.setQuantity(OrmDecimal.ZERO);

                                for (ProductItem item : it) {
                                    result.setQuantity(result.getQuantity().add(item.getQuantity()));
                                }
                            }
                        }
                        return result;
                    }));
                    // Groups with no usable first line produce null, and these are dropped along
                    // with null barcode entries before the lists are sent.
                    Iterables.removeIf(productItemList, Predicates.isNull());
                    Iterables.removeIf(packageBarcodeItems, Predicates.isNull());

                    // The validation activity gets the document, the current slot, the warehouse
                    // and both lists. Its OK result comes back to onFragmentResult under
                    // ACTIVITY_REQUEST_VALIDATION.
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", document);
                    BundleHelper.put(null, bundle, "slot", getSlot());
                    BundleHelper.put(null, bundle, "warehouse", warehouse);
                    BundleHelper.put(null, bundle, "productItemList", productItemList);
                    BundleHelper.put(null, bundle, "packageBarcodeItemList", packageBarcodeItems);

                    Intent intent = new Intent(getOrmActivity(), ProductItemValidationActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_VALIDATION);
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_unsupported_document_type, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                OrmActivity activity = (OrmActivity) getActivity();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(e));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu flag and toolbar title are set before the base onCreate. The adapter,
        // with its statements, is then built and installed once per fragment instance.
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.menu_item_assembled_validation));
        super.onCreate(savedInstanceState);

        AssembledValidationAdapter adapter = new AssembledValidationAdapter(getOrmActivity());
        adapter.setViewFactory(new AssembledValidationViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<AssemblyStateRepository.ResponseDocumentItem>() {
            @Override
            public void onClick(AssemblyStateRepository.ResponseDocumentItem object, View view, int position) {
                beginValidation(object)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((d) -> {
                            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(R.string.msg_please_wait_a_bit, R.string.msg_please_wait_a_bit);
                            AssembledValidationListFragment.this.showDialog(dialog);
                        }).subscribeOn(AndroidSchedulers.mainThread())
                        .doFinally(AssembledValidationListFragment.this::dismissDialog)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(createOnBeginValidationObserver());
            }

            @Override
            public void onLongClick(AssemblyStateRepository.ResponseDocumentItem object, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", object.getDocument());

                Intent intent = null;
                OrmDocument document = object.getDocument();
                if (document instanceof OrmSaleOfProducts) {
                    intent = new Intent(getContext(), SaleOfProductsActivity.class);
                } else if (document instanceof OrmReceiptOfProducts) {
                    intent = new Intent(getContext(), ReceiptOfProductsActivity.class);
                } else if (document instanceof OrmRefundOfProducts) {
                    intent = new Intent(getContext(), RefundOfProductsActivity.class);

                }
                if (intent != null) {
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DOCUMENT);
                }
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<AssemblyStateRepository.RequestFetchAssemblyDocumentList>() {
            @Override
            public AssemblyStateRepository.RequestFetchAssemblyDocumentList select(AssemblyStateRepository.RequestFetchAssemblyDocumentList request) throws Exception {
                request.setTargetStatus(OrmAssemblyStatus.Assembled);
                request.setOrder(new LBFilterOrder("objectDate", LBFilterOrder.Order.DESC));

                // Turns the period into bounds from the current time. For Today at 15:00 the range
                // is 00:00:00.000 to 23:59:59.999 of that day. Week runs from the first to the
                // last day of the current week, and Month from the 1st to the month's last day.
                // Period uses the stored bounds, either of which may be null. A null period leaves
                // both bounds unset.
                OrmPeriod period = FilterPeriod.get();
                if (period != null) {
                    DateTime periodFromAt = null;
                    DateTime periodToAt = null;
                    if (period.equals(OrmPeriod.Today)) {
                        periodFromAt = DateTime.now().withTimeAtStartOfDay();
                        periodToAt = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        periodFromAt = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        periodToAt = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        periodFromAt = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        periodToAt = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Month)) {
                        periodFromAt = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        periodToAt = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Period)) {
                        periodFromAt = FilterPeriodFrom.get();
                        periodToAt = FilterPeriodTo.get();
                    }
                    request.setFromPeriodAt(periodFromAt);
                    request.setToPeriodAt(periodToAt);
                }
                request.setShowOnlyNotAssembled(FilterShowOnlyNotValidated.get());

                List<Class<?>> documentClassList = new ArrayList<>();
                Set<String> value = FilterDocumentTypes.get();
                // Stored names are resolved back to classes. An empty or null set falls back to
                // all three supported types.
                if (value != null && !value.isEmpty()) {
                    for (String documentType : value) {
                        Class<?> documentClass = ProjectHelper.instance().parseModelName(documentType);
                        documentClassList.add(documentClass);
                    }
                } else {
                    documentClassList.add(OrmSaleOfProducts.class);
                    documentClassList.add(OrmReceiptOfProducts.class);
                    documentClassList.add(OrmRefundOfProducts.class);
                }

                // One request item per type, with a null id so the server returns every matching
                // document. When partners are chosen, each item gets the same partnerId inq
                // clause, so two partners and two types give two items, each restricted to both
                // partner ids.
                List<AssemblyStateRepository.RequestDocumentItem> documentItemList = new ArrayList<>(documentClassList.size());
                for (Class<?> documentClass : documentClassList) {
                    LBFilter filter = new LBFilter();
                    LBFilterWhere where = filter.getWhere();

                    List<OrmPartner> partnerList = FilterPartnerList.get();
                    if (partnerList != null && !partnerList.isEmpty()) {
                        LBOperatorInq partnerIdIn = new LBOperatorInq();
                        for (OrmPartner it : partnerList) {
                            partnerIdIn.add(OrmHelper.extractStringId(it));
                        }
                        LBFilterWhere partnerIdWhere = new LBFilterWhere();
                        partnerIdWhere.put(partnerIdIn);

                        where.put("partnerId", partnerIdWhere);
                    }

                    if (documentClass.equals(OrmSaleOfProducts.class)) {
                        List<LBFilterInclude> include = filter.getInclude();
                        include.add(new LBFilterInclude("productItems"));
                        include.add(new LBFilterInclude("packageBarcodeItems"));
                        include.add(new LBFilterInclude("prepayItems"));
                    } else if (documentClass.equals(OrmReceiptOfProducts.class)) {
                        List<LBFilterInclude> include = filter.getInclude();
                        include.add(new LBFilterInclude("productItems"));
                        include.add(new LBFilterInclude("packageBarcodeItems"));
                    } else if (documentClass.equals(OrmRefundOfProducts.class)) {
                        List<LBFilterInclude> include = filter.getInclude();
                        include.add(new LBFilterInclude("productItems"));
                        include.add(new LBFilterInclude("packageBarcodeItems"));
                    }
                    AssemblyStateRepository.RequestDocumentItem requestDocumentItem = new AssemblyStateRepository.RequestDocumentItem(documentClass.getSimpleName(), null, filter);
                    documentItemList.add(requestDocumentItem);
                }
                request.setDocumentItemList(documentItemList);

                return request;
            }
        });
        adapter.setSearchingStatement(new OrmSearchStatement<AssemblyStateRepository.RequestFetchAssemblyDocumentList>() {
            @Override
            public AssemblyStateRepository.RequestFetchAssemblyDocumentList search(AssemblyStateRepository.RequestFetchAssemblyDocumentList request) throws Exception {
                // Empty or missing search text clears the search, so the server sees no text
                // filter instead of an empty string.
                if (conditions == null || conditions.text() == null || conditions.text().isEmpty()) {
                    request.setSearch(null);
                } else {
                    request.setSearch(conditions.text());
                }
                return request;
            }
        });
        adapter.setRefreshStatement(new OrmRefreshStatement());
        // Pages hold 16 rows; skip and limit come from the pagination statement's current
        // position.
        adapter.setPaginationStatement(new OrmPaginationStatement<AssemblyStateRepository.RequestFetchAssemblyDocumentList>(16L) {
            @Override
            public AssemblyStateRepository.RequestFetchAssemblyDocumentList paginate(AssemblyStateRepository.RequestFetchAssemblyDocumentList request) throws Exception {
                request.setSkip(OrmDecimal.valueOf(getSkip()));
                request.setLimit(OrmDecimal.valueOf(getLimit()));
                return request;
            }
        });
        this.setAdapter(adapter);

        // Runs from action mode: the selected rows' documents are unbound, and an empty selection
        // does nothing. On success each returned item replaces its row, and the saved validation
        // state for the document is cleared, even when the row is not on screen.
        AssembledValidationActionAdapter actionAdapter = new AssembledValidationActionAdapter(() -> {
            List<OrmDocument> list = new OrmCollection<>(Collections2.transform(getSelectedItems(), AssemblyStateRepository.ResponseDocumentItem::getDocument));
            if (!list.isEmpty()) {
                bulkUnbind(list)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((d) -> AssembledValidationListFragment.this.showDialog(ProgressDialogFragment.newInstance(R.string.msg_please_wait_a_bit, R.string.msg_please_wait_a_bit)))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .doFinally(AssembledValidationListFragment.this::dismissDialog)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DisposableSingleObserver<List<AssemblyStateRepository.ResponseDocumentItem>>() {
                            @Override
                            public void onSuccess(List<AssemblyStateRepository.ResponseDocumentItem> value) {
                                if (value != null && !value.isEmpty()) {
                                    for (AssemblyStateRepository.ResponseDocumentItem item : value) {
                                        long position = adapter.getItemPosition(item);
                                        if (position > -1) {
                                            adapter.getItemList().set((int) position, item);
                                            adapter.notifyItemChanged((int) position);
                                        }
                                        ProductItemValidationActivity.clearPrefs(item.getDocument());
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                OrmActivity activity = (OrmActivity) getActivity();
                                if (activity != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
            }
        });
        this.setActionModeAdapter(actionAdapter);

        // Empty-state content: a large document icon tinted with getColor, a title built from the
        // fragment title, and a fixed description.
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_file_document_box).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return AssembledValidationListFragment.this.getString(R.string.format_empty_title, AssembledValidationListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return AssembledValidationListFragment.this.getString(R.string.msg_assembly_validation_empty_description);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared fragment_list layout wraps whatever view the grid base class creates, placed
        // inside content_container. A null base view leaves the container empty.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView != null) {
            ViewGroup contentContainerView = view.findViewById(R.id.content_container);
            contentContainerView.addView(contentView);
        }
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.assembled_validation_list, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item opens FilterDialog, whose edits reload the list through the preference
        // observers. The sync item schedules an immediate job only when pending sync jobs exist,
        // and the snackbar shows their count. A SQLException is only printed, and the item still
        // counts as handled.
        switch (item.getItemId()) {
            case R.id.menu_action_filter:
                showDialog(FilterDialog.newInstance());
                return true;
            case R.id.menu_action_start_sync: {
                try {
                    SyncJobDao dao = (SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class);

                    long countOfSyncJob = dao.countOf();
                    if (countOfSyncJob > 0) {
                        new JobRequest.Builder("sync_job_tag").startNow().build().schedule();
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_schedule_sync, countOfSyncJob), Snackbar.LENGTH_LONG).show();
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_sync, Snackbar.LENGTH_LONG).show();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultData) {
        if (requestCode == ACTIVITY_REQUEST_VALIDATION) {
            if (resultCode == Activity.RESULT_OK) {
                AssemblyStateRepository.ResponseDocumentItem value = resultData.unsafeGet("object");
                if (value != null) {
                    AssembledValidationAdapter adapter = (AssembledValidationAdapter) getAdapter();
                    if (adapter != null) {
                        long position = adapter.getItemPosition(value);
                        if (position > -1) {
                            adapter.getItemList().set((int) position, value);
                            adapter.notifyItemChanged((int) position);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void onResume() {
        // Subscribes to scanner events from the platform event bus while resumed; onPause
        // unsubscribes. Each filter preference gets an observer that reloads the list, so any
        // change made in FilterDialog refreshes it at once.
        super.onResume();
        ElderenPlatform.instance().getEventBus().register(this);

        registerObserver(FilterPartnerList, (OrmValueObserver<List<OrmPartner>>) (oldValue, newValue) -> reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (oldValue, newValue) -> reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) -> reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterShowOnlyNotValidated, (OrmValueObserver<Boolean>) (oldValue, newValue) -> reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterDocumentTypes, (OrmValueObserver<Set<String>>) (oldValue, newValue) -> reload().subscribe(new DisposableReloadObserver()));
    }
    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }
    /**
     * Hardware scanner data is wrapped as a camera scan, so both sources follow one path.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }
    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            OrmDialogFragment dialog = getDialogFragment();
            if (dialog != null && dialog.isVisible()) {
                return;
            }
            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty()) {
                return;
            }
            UUID objectId = BarcodeHelper.objectIdFromNumeralCode(barcode);
            if (objectId == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_object_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }
            // A slot's code chooses the slot that later binds and validations are given.
            OrmWarehouseSlot slot = (OrmWarehouseSlot) ProjectHelper.instance().getDao(OrmWarehouseSlot.class).queryForId(objectId);
            if (slot != null) {
                setSlot(slot);
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_slot, StringHelper.toString(slot)), Snackbar.LENGTH_LONG).show();
                return;
            }

            // Any other id is treated as a document id and bound under all three types. doFinally
            // sits before flatMap, so the progress dialog closes when the bind ends, not after the
            // validation step.
            List<UUID> list = new ArrayList<>(1);
            list.add(objectId);
            bulkBindByDocumentIdList(list)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((d) -> AssembledValidationListFragment.this.showDialog(ProgressDialogFragment.newInstance(R.string.msg_please_wait_a_bit, R.string.msg_please_wait_a_bit)))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doFinally(AssembledValidationListFragment.this::dismissDialog)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((documentItems) ->
                            Single.create((SingleOnSubscribe<AssemblyStateRepository.ResponseDocumentItem>) emitter -> {
                                // No matching document ends the chain with an error carrying a
                                // fixed message, which the observer shows in an alert.
                                if (documentItems.isEmpty()) {
                                    emitter.onError(new Exception("Документ не найден"));
                                    return;
                                }
                                // Every returned item refreshes its row when it is on the current
                                // page, before one is chosen for validation.
                                AssembledValidationAdapter adapter = (AssembledValidationAdapter) getAdapter();
                                if (adapter != null) {
                                    for (AssemblyStateRepository.ResponseDocumentItem it : documentItems) {
                                        long position = adapter.getItemPosition(it);
                                        if (position > -1) {
                                            adapter.getItemList().set((int) position, it);
                                            adapter.notifyItemChanged((int) position);
                                        }
                                    }
                                }
                                // One match goes straight to validation. Several matches open a
                                // chooser that cannot be dismissed by tapping outside, so only a
                                // pick, which emits that item, or Cancel, which emits an error,
                                // ends the Single.
                                if (documentItems.size() == 1) {
                                    emitter.onSuccess(documentItems.get(0));
                                } else {
                                    OrmActivity activity = getOrmActivity();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                    builder.setTitle(R.string.msg_select_document);
                                    ArrayAdapter<String> documentAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
                                    for (AssemblyStateRepository.ResponseDocumentItem item : documentItems) {
                                        documentAdapter.add(StringHelper.toString(item.getDocument()));
                                    }
                                    builder.setNegativeButton(R.string.action_cancel, (dialog1, which) -> emitter.onError(new Exception("Документ не выбран")));
                                    builder.setAdapter(documentAdapter, (d, which) -> {
                                        AssemblyStateRepository.ResponseDocumentItem item = documentItems.get(which);
                                        if (item != null) {
                                            emitter.onSuccess(item);
                                        } else {
                                            emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_cant_assembled)));
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            }))
                    .subscribe(createOnBeginValidationObserver());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode),
                    Snackbar.LENGTH_LONG).show();
        }
    }

}

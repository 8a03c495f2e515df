/*
 * Shows a filterable, searchable list of receipt-of-products documents and a dialog that edits its
 * filters. The fragment gives a query adapter a select statement, which reads static preferences
 * for period, custom from/to dates and sync states each time it builds the query. It also gives a
 * search statement that matches partner names or sequence numbers. Rows and the create action open
 * the detail activity for a result. The list reloads on that result, on any change to the filter
 * preferences, and on a finished sync fetch. The nested FilterDialog writes those same preferences
 * as the user edits, so the fragment's preference observers drive the reloads and the dialog needs
 * no apply step.
 */
package com.elderen.android.tsd.receiptofproducts.receiptofproductslist;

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

import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.receiptofproducts.receiptofproducts.ReceiptOfProductsActivity;
import com.elderen.android.tsd.receiptofproducts.shared.viewfactories.ReceiptOfProductsViewFactory;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid of receipt documents whose query is rebuilt from the shared filter preferences every time
 * the adapter reloads.
 */
public class ReceiptOfProductsListFragment extends OrmGridFragment<OrmReceiptOfProducts> {
    // Constants
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

    // Settings
    private static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, "ReceiptOfProductsListFragment:filter:period", OrmPeriod.Today);
    /**
     * Start date for the custom Period choice, null by default. While null, the range is open at
     * its start, so only an end bound or no date condition applies. The fragment and FilterDialog
     * share these static preferences through their string keys.
     */
    private static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference("ReceiptOfProductsListFragment:filter:periodFrom", null);
    /**
     * End date for the custom Period choice, null by default; the dialog stores it at 23:59:59.999
     * of the picked day.
     */
    private static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference("ReceiptOfProductsListFragment:filter:periodTo", null);
    /**
     * Chosen sync states; the default empty set adds no sync_state condition to the query.
     */
    private static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState = new OrmPreference.OrmEnumSetPreference<>(OrmModel.SyncState.class, "ReceiptOfProductsListFragment:filter:syncState", new HashSet<>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The menu flag and toolbar title are set before the base onCreate runs.
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.document_receipt_of_products_plural));

        super.onCreate(savedInstanceState);

        // Use default adapter
        OrmQueryRecyclerAdapter<OrmReceiptOfProducts> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmReceiptOfProducts.class);
        // Row layout comes from the shared receipt view factory; the observer below reacts to taps
        // on rows it builds.
        adapter.setViewFactory(new ReceiptOfProductsViewFactory());
        // A tap packs the document into a bundle under "object" and opens the detail activity with
        // ACTIVITY_REQUEST_OPEN_DETAIL, which onFragmentResult answers with a reload.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmReceiptOfProducts>() {
            @Override
            public void onClick(final OrmReceiptOfProducts document, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", document);
                Intent intent = new Intent(getContext(), ReceiptOfProductsActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
            }
        });
        // Runs on each reload and reads the preferences at that moment, so a changed filter takes
        // effect at the next reload without rebuilding the adapter. Rows are ordered newest first
        // by created_at.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmReceiptOfProducts, UUID>>() {
            @Override
            public QueryBuilder<OrmReceiptOfProducts, UUID> select(QueryBuilder<OrmReceiptOfProducts, UUID> qb) throws Exception {
                qb.orderBy("created_at", false);

                Where<OrmReceiptOfProducts, UUID> w = qb.where();
                // Hide deleted; the filters below are joined to it with and()
                w.eq("deleted", false);

                // Apply period filter
                OrmPeriod period = FilterPeriod.get();
                // A null period adds no date condition; the list then shows every non-deleted
                // document that passes the sync filter.
                if (period != null) {
                    DateTime start = null;
                    DateTime end = null;
                    if (period.equals(OrmPeriod.Today)) {
                        // Today spans from midnight to 23:59:59.999 of the current day; at 14:30,
                        // for example, that whole day is included.
                        start = DateTime.now().withTimeAtStartOfDay();
                        end = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        // Yesterday uses the same bounds shifted back one day.
                        start = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        end = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // Joda's dayOfWeek is the ISO week, Monday to Sunday, so on a Wednesday
                        // this covers that Monday 00:00 through the following Sunday 23:59:59.999.
                        start = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        end = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Month)) {
                        // Month runs from day 1 at 00:00 to the month's last day at 23:59:59.999,
                        // such as day 30 in a 30-day month.
                        start = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        end = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Period)) {
                        // The custom period takes the stored bounds as they are, and either may be
                        // null. Any period value not matched above leaves both bounds null.
                        start = FilterPeriodFrom.get();
                        end = FilterPeriodTo.get();
                    }
                    // With both bounds, an inclusive between is used; with one, only ge or le. For
                    // example, Period with only a start of the 1st gives created_at >= 1st 00:00.
                    // With neither bound, no date condition is added.
                    if (start != null && end != null) {
                        w.and().between("created_at", start, end);
                    } else if (start != null) {
                        w.and().ge("created_at", start);
                    } else if (end != null) {
                        w.and().le("created_at", end);
                    }
                }
                // Apply sync state filter
                Set<OrmModel.SyncState> states = FilterSyncState.get();
                // A null or empty set adds no condition; otherwise only documents whose sync_state
                // is in the set remain.
                if (states != null && !states.isEmpty()) {
                    w.and().in("sync_state", states);
                }

                return qb;
            }
        });
        // Adds conditions only when the search text is non-empty; otherwise the query passes
        // through unchanged.
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmReceiptOfProducts>() {
            @Override
            public QueryBuilder<OrmReceiptOfProducts, UUID> search(QueryBuilder<OrmReceiptOfProducts, UUID> qb) throws Exception {
                if (this.conditions != null && this.conditions.text() != null && !this.conditions.text().isEmpty()) {
                    // Subquery of partner ids whose search_name matches the text. Spaces become %
                    // wildcards, so "ab cd" becomes "%ab%cd%" and matches "ab" followed anywhere
                    // later by "cd".
                    QueryBuilder<OrmPartner, UUID> pqb = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).queryBuilder();
                    pqb.selectRaw("id").where().like("search_name", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));

                    // A document matches if its partner is in that subquery or its sequence_number
                    // matches the same pattern. SelectArg binds the pattern as a query parameter
                    // instead of splicing it into the SQL.
                    qb.where().in("partner", pqb).or().like("sequence_number", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));
                }
                return qb;
            }
        });
        setAdapter(adapter);
        // Shown when the query returns no rows: a 100dp document icon, a title built from the
        // fragment title, and a fixed description.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_file_document_box)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, ReceiptOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_receipt_of_products_empty_description);
            }
        });
        // Actions
        boolean canCreate = false;
        // If the permission check throws, canCreate stays false and no create action is added.
        try {
            canCreate = ((ReceiptOfProductsDao) ProjectHelper.instance().getDao(OrmReceiptOfProducts.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (canCreate) {
            // Creates an in-memory document with the current employee as responsible and opens it
            // in the same detail activity. The shared request code means a return from creation
            // also reloads the list. A SQLException is logged and its message shown in a snackbar.
            this.addAction(new OrmAction() {
                @Override
                public void onActionClicked() {
                    try {
                        // Create action
                        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
                        OrmReceiptOfProducts order = new OrmReceiptOfProducts();
                        order.setResponsible(employee);
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", order);
                        Intent intent = new Intent(getContext(), ReceiptOfProductsActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), ex.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base grid view is nested inside the content_container of the fragment_list layout,
        // which supplies the outer frame.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ViewGroup contentContainer = view.findViewById(R.id.content_container);
        contentContainer.addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the filter and start-sync items on top of whatever the base menu inflates.
        inflater.inflate(R.menu.receipt_of_products_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Filter opens FilterDialog, whose edits go straight into the preferences this fragment
        // observes.
        if (id == R.id.menu_action_filter) {
            showDialog(FilterDialog.newInstance());
            return true;
        } else if (id == R.id.menu_action_start_sync) {
            // A sync job is scheduled only when at least one sync job row exists. For example, 3
            // rows start a job tagged "sync_job_tag" at once and show a message with the count 3.
            // No rows shows a nothing-to-sync message instead.
            try {
                SyncJobDao syncJobDao = (SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class);
                long syncJobsCount = syncJobDao.countOf();
                if (syncJobsCount > 0) {
                    new JobRequest.Builder("sync_job_tag")
                            .startNow()
                            .build()
                            .schedule();

                    Utils.makeSnackBar(getCoordinatorLayout(),
                            getString(R.string.format_msg_schedule_sync, syncJobsCount),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(),
                            R.string.msg_nothing_to_sync,
                            Snackbar.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                // A query failure is only logged, and the item still counts as handled.
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> bundle) {
        // Only the detail request is handled, and resultCode is not checked, so the list reloads
        // after both a save and a cancel.
        switch (requestCode) {
            case ACTIVITY_REQUEST_OPEN_DETAIL:
                getAdapter().reload().subscribe(new DisposableReloadObserver());
                break;
        }
    }

    @Override
    public void onResume() {
        // The event bus registration lasts only while the fragment is resumed. Each filter
        // preference gets an observer that reloads the adapter on any change, including changes
        // made in FilterDialog.
        super.onResume();

        // EventBus
        ElderenPlatform.instance().getEventBus().register(this);

        // Settings
        registerObserver(FilterPeriod, (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodFrom, (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodTo, (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterSyncState, (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void onPause() {
        // Undoes the event bus registration made in onResume.
        super.onPause();

        // EventBus
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data) {
        // Reloads only for a zero result code on a callback that SyncService identifies as a
        // GetCommand, so fetched documents appear in the list.
        if (resultCode == 0 && SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * Dialog
     */
    public static class FilterDialog extends OrmDialogFragment {
        // Constants
        private static final int FRAGMENT_REQUEST_PARTNER = 0;

        // DataHolder values
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            // Typed accessors over the dialog's data holder. The keys "period", "periodFrom" and
            // "periodTo" must match the keys the controls bind to in onViewCreated.
            // "datePickerDialog" keeps the last picker created.
            return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
        }
        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }
        private OrmPeriod getPeriod() {
            return (OrmPeriod) getValue("period");
        }
        private void setPeriod(OrmPeriod value) {
            setValue("period", value);
        }
        private DateTime getPeriodFrom() {
            return (DateTime) getValue("periodFrom");
        }
        private void setPeriodFrom(DateTime value) {
            setValue("periodFrom", value);
        }
        private DateTime getPeriodTo() {
            return (DateTime) getValue("periodTo");
        }
        private void setPeriodTo(DateTime value) {
            setValue("periodTo", value);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates the filter layout; all binding happens in onViewCreated once the views
            // exist.
            return inflater.inflate(R.layout.dialog_receipt_of_products_list_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // After base setup, the data holder is seeded from the stored preferences, so each
            // bound control opens showing the current filter.
            super.onViewCreated(view, savedInstanceState);

            // DataHolder values
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            // Views
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Tapping the toolbar or its close icon dismisses the dialog. Each change has already
            // been written to the preferences, so dismissing keeps them.
            toolbar.setOnClickListener(v -> getDialog().dismiss());
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
            // Body
            OrmEditTextView etPartner = view.findViewById(R.id.et_partner);
            OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
            ListView lvSyncStates = view.findViewById(R.id.lv_sync_states);
            // Periods spinner
            OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            // Options come from the OrmPeriod enumeration list, and the incoming source list is
            // ignored.
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> source) {
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());
            // The spinner gets its adapter and binding only after the options load. Each selection
            // writes FilterPeriod and shows the date fields only for Period. If loading fails, the
            // spinner is left without an adapter.
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPeriod.setAdapter(periodAdapter);
                    spPeriod.register(new OrmMapObservable<>(FilterDialog.this.getDataHolder(), "period"), (oldValue, newValue) -> {
                        OrmPeriod value = (OrmPeriod) newValue;
                        FilterPeriod.set(value);
                        if (value != null && value.equals(OrmPeriod.Period)) {
                            tilPeriodFrom.setVisibility(View.VISIBLE);
                            tilPeriodTo.setVisibility(View.VISIBLE);
                        } else {
                            tilPeriodFrom.setVisibility(View.GONE);
                            tilPeriodTo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing
                }
            });
            // Initial visibility comes from the stored preference, because the spinner binding
            // above is attached only once its load completes.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }
            // Period from picker
            etPeriodFrom.register(new OrmMapObservable<>(this.getDataHolder(), "periodFrom"),(OrmValueObserver<DateTime>) (oldValue, newValue) -> {
                // Changes to the holder's "periodFrom" value are written to the preference, which
                // the list fragment observes.
                FilterPeriodFrom.set(newValue);
            }, new OrmDateFormatter());
            // Each click builds a new picker whose default is the stored start or, if none, the
            // current time. OK stores the day's start, Clear stores null, and Cancel changes
            // nothing.
            etPeriodFrom.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );
                dateTimeDialogFragment.startAtCalendarView();
                DateTime dateTime = FilterPeriodFrom.get();
                dateTimeDialogFragment.setDefaultDateTime((dateTime != null ? dateTime : DateTime.now()).toDate());
                dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Time is dropped. Picking 15:20 on a day stores 00:00 of that day, so the
                        // between in the query includes the whole day.
                        DateTime value = new DateTime(date).withTimeAtStartOfDay();
                        FilterPeriodFrom.set(value);
                        FilterDialog.this.setPeriodFrom(value);
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clearing writes null to both the preference and the holder, so the start
                        // bound is removed from the query.
                        FilterPeriodFrom.set(null);
                        FilterDialog.this.setPeriodFrom(null);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                        // Do nothing
                    }
                });
                // The picker is kept in the holder, and the period-to click picks it up from
                // there.
                setDatePickerDialog(dateTimeDialogFragment);
                dateTimeDialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });
            // Period to picker
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                // Same Period-only visibility rule as the start field, taken from the stored
                // preference.
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }
            // Changes to the holder's "periodTo" value are written to the end preference, with
            // dates shown through OrmDateFormatter.
            etPeriodTo.register(new OrmMapObservable<>(this.getDataHolder(), "periodTo"),(OrmValueObserver<DateTime>) (oldValue, newValue) -> {
                FilterPeriodTo.set(newValue);
            }, new OrmDateFormatter());
            etPeriodTo.setOnClickListener(v -> {
                // Reuses the picker kept in the holder and creates one only if none exists. The
                // default time, 12-hour mode and listener are then set again, replacing any set on
                // the earlier use.
                SwitchDateTimeDialogFragment dateTimeDialogFragment = this.getDatePickerDialog();
                if (dateTimeDialogFragment == null) {
                    dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                dateTimeDialogFragment.startAtCalendarView();
                dateTimeDialogFragment.set24HoursMode(false);
                DateTime dateTime = FilterPeriodTo.get();
                dateTimeDialogFragment.setDefaultDateTime((dateTime != null ? dateTime : DateTime.now()).toDate());
                dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The end is moved to 23:59:59.999, so choosing a day D keeps every
                        // document created on D inside the range.
                        DateTime value = new DateTime(date).withTime(23, 59, 59, 999);
                        FilterPeriodTo.set(value);
                        FilterDialog.this.setPeriodTo(value);
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        FilterPeriodTo.set(null);
                        FilterDialog.this.setPeriodTo(null);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                        // Do nothing
                    }
                });
                this.setDatePickerDialog(dateTimeDialogFragment);
                dateTimeDialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });
            // The list offers only LOCAL and VERIFIED as choices.
            List<OrmModel.SyncState> items = new ArrayList<>();
            items.add(OrmModel.SyncState.LOCAL);
            items.add(OrmModel.SyncState.VERIFIED);
            ArrayAdapter<OrmModel.SyncState> adapter = new ArrayAdapter<>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, items);
            lvSyncStates.setAdapter(adapter);
            // Multiple choice lets both states be checked at once, which builds an in condition
            // with two values.
            lvSyncStates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Init list selections
            Set<OrmModel.SyncState> syncStates = FilterSyncState.get();
            // Checks the row of each stored state so the list shows the current filter.
            if (syncStates != null) {
                for (OrmModel.SyncState syncState : syncStates) {
                    lvSyncStates.setItemChecked(adapter.getPosition(syncState), true);
                }
            }
            // Each click rebuilds the whole set from the checked positions and writes it. Both
            // checked gives {LOCAL, VERIFIED}, and none checked gives an empty set, which removes
            // the sync filter.
            lvSyncStates.setOnItemClickListener((parent, itemView, position, id) -> {
                Set<OrmModel.SyncState> values = new HashSet<>();
                SparseBooleanArray array = lvSyncStates.getCheckedItemPositions();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (array.get(i, false)) {
                        values.add(adapter.getItem(i));
                    }
                }
                FilterSyncState.set(values);
            });
        }



        /**
         * Plain factory; the dialog reads its state from the preferences, so it takes no
         * arguments.
         */
        public static FilterDialog newInstance() {
            return new FilterDialog();
        }
    }
}

/*
 * Lists write-off-of-products documents, newest first, filtered by four static preferences
 * (period, custom from/to dates and sync states) and searchable by sequence number. The adapter's
 * select statement reads those preferences each time the list reloads. Observers registered in
 * onResume reload the list whenever a preference changes. FilterDialog writes its choices straight
 * into the same preferences, so the list updates while the dialog is still open, with no apply
 * step. Row taps and the add action open WriteOffOfProductsActivity under a single request code,
 * and any result under that code reloads the list; action-mode commands delete, copy, post or
 * unpost the selected documents and then reload or report the error.
 */
package com.elderen.android.tsd.writeoffsofproducts.writeoffsofproductslist;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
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
import com.elderen.android.tsd.shared.adapters.DocumentActionAdapter;
import com.elderen.android.tsd.writeoffsofproducts.shared.WriteOffOfProductsViewFactory;
import com.elderen.android.tsd.writeoffsofproducts.writeoffofproducts.WriteOffOfProductsActivity;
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
 * The base grid fragment supplies the selection, dialogs, data access and the hooks overridden
 * here; this class only configures the adapter, actions and filters for write-off documents.
 */
public class WriteOffOfProductsListFragment extends OrmGridFragment<OrmWriteOffOfProducts> {

    /**
     * Shared by row taps and the add action, so onFragmentResult reloads the list after either
     * kind of detail screen returns.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.menu_item_write_off_of_products_list));
        super.onCreate(savedInstanceState);

        // The adapter builds its query on OrmWriteOffOfProducts; the select and search statements
        // set below decide which rows it loads each time it reloads.
        final OrmQueryRecyclerAdapter<OrmWriteOffOfProducts> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmWriteOffOfProducts.class);

        adapter.setViewFactory(new WriteOffOfProductsViewFactory());
        // A tapped row is handed to the detail activity in a Bundle under the key "object", the
        // same key the add action uses for a new document.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmWriteOffOfProducts>() {
            @Override
            public void onClick(OrmWriteOffOfProducts item, View view, int position) {
                Bundle extras = new Bundle();
                BundleHelper.put(null, extras, "object", item);
                Intent intent = new Intent(getContext(), WriteOffOfProductsActivity.class);
                intent.putExtras(extras);
                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmWriteOffOfProducts, UUID>>() {
            @Override
            public QueryBuilder<OrmWriteOffOfProducts, UUID> select(QueryBuilder<OrmWriteOffOfProducts, UUID> queryBuilder) throws Exception {
                // Newest documents first; the date filters below also work on created_at, so
                // ordering and filtering use the same column.
                queryBuilder.orderBy("created_at", false);

                Where<OrmWriteOffOfProducts, UUID> where = queryBuilder.where();

                // Soft-deleted rows are always hidden, whatever the filters. The filters below are
                // joined to this clause with and().
                where.eq("deleted", false);

                // Read at query time rather than cached, so every reload uses the stored filter; a
                // null period adds no date condition at all.
                OrmPeriod period = FilterPeriod.get();

                if (period != null) {
                    DateTime dateTimeFrom = null;
                    DateTime dateTimeTo = null;

                    // Today at 14:30 gives the range 00:00:00.000 to 23:59:59.999 of the same day;
                    // the other fixed periods stretch the same day bounds to yesterday, the whole
                    // week or the whole month.
                    if (period.equals(OrmPeriod.Today)) {
                        dateTimeFrom = DateTime.now().withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        dateTimeFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // Joda's ISO day-of-week runs from Monday (minimum) to Sunday (maximum),
                        // so Week means Monday 00:00 through Sunday 23:59:59.999 of the current
                        // week.
                        dateTimeFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Month)) {
                        // The minimum and maximum day of month follow the month's real length, so
                        // for February in a leap year the range ends on the 29th at 23:59:59.999.
                        dateTimeFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Period)) {
                        // A custom period takes whatever bounds the filter dialog stored; either
                        // or both may be null.
                        dateTimeFrom = FilterPeriodFrom.get();
                        dateTimeTo = FilterPeriodTo.get();
                    }

                    // Both bounds give an inclusive between; a single bound gives a one-sided ge
                    // or le; no bounds, including any period value not matched above, add no date
                    // clause.
                    if (dateTimeFrom != null && dateTimeTo != null) {
                        where.and().between("created_at", dateTimeFrom, dateTimeTo);
                    } else {
                        if (dateTimeFrom != null) {
                            where.and().ge("created_at", dateTimeFrom);
                        }

                        if (dateTimeTo != null) {
                            where.and().le("created_at", dateTimeTo);
                        }
                    }
                }

                // An empty set means no sync-state filter; the dialog stores an empty set when
                // every box is unchecked.
                Set<OrmModel.SyncState> syncStates = FilterSyncState.get();

                if (syncStates != null && !syncStates.isEmpty()) {
                    where.and().in("sync_state", syncStates);
                }

                return queryBuilder;
            }
        });

        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmWriteOffOfProducts>() {
            @Override
            public QueryBuilder<OrmWriteOffOfProducts, UUID> search(QueryBuilder<OrmWriteOffOfProducts, UUID> queryBuilder) throws Exception {
                // Spaces act as wildcards: typing "12 34" produces the pattern "%12%34%", which
                // matches any sequence number containing 12 followed later by 34. SelectArg binds
                // the pattern as a query parameter instead of splicing it into the SQL.
                if (this.conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    queryBuilder
                            .where()
                            .like("sequence_number",
                                    new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }

                return queryBuilder;
            }
        });

        // Each command works on the rows currently selected in action mode, as returned by
        // getSelectedItems.
        this.setActionModeAdapter(new DocumentActionAdapter(new DocumentActionAdapter.DocumentActionListener() {
            @Override
            public void delete() {
                try {
                    List<OrmWriteOffOfProducts> forDelete = new ArrayList<>();

                    // Only documents whose sync state is LOCAL are deleted; selected documents in
                    // any other state stay in place without a message.
                    for (OrmWriteOffOfProducts writeOffOfProducts : getSelectedItems()) {
                        if (writeOffOfProducts.getSyncState().equals(OrmModel.SyncState.LOCAL)) {
                            forDelete.add(writeOffOfProducts);
                        }
                    }

                    ((WriteOffOfProductsDao) getDao()).delete(forDelete);

                    // The list reloads only after a successful delete; a SQLException skips the
                    // reload and shows its message in a snackbar.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (SQLException e) {
                    e.printStackTrace();

                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void copy() {
                try {
                    // Each selected document is copied and the copy is saved with PostMode.WRITE;
                    // an exception stops the loop at that document, skips the reload and shows the
                    // error in a snackbar.
                    WriteOffOfProductsDao dao = (WriteOffOfProductsDao) getDao();

                    for (OrmWriteOffOfProducts writeOffOfProducts : getSelectedItems()) {
                        dao.makePosted(dao.copy(writeOffOfProducts), DocumentDao.PostMode.WRITE);
                    }

                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception e) {
                    e.printStackTrace();

                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void makePosted() {
                try {
                    // The DAO comes from ProjectHelper here rather than from getDao(); the cast
                    // assumes that lookup returns a WriteOffOfProductsDao.
                    WriteOffOfProductsDao dao = (WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class);

                    List<OrmWriteOffOfProducts> items = getSelectedItems();

                    if (items != null && !items.isEmpty()) {
                        for (OrmWriteOffOfProducts document : items) {
                            // The first document that may not be edited throws and ends the loop,
                            // so documents before it have already been posted and scheduled while
                            // those after it are left untouched.
                            if (!dao.canEdit(document)) {
                                throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                            }

                            dao.makePosted(document, DocumentDao.PostMode.POST);

                            // A sync job is scheduled for each document right after it is posted,
                            // one document per call.
                            SyncJob.schedule(new OrmWriteOffOfProducts[]{document});
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Posting errors go to an alert dialog rather than a snackbar; if the fragment
                    // has no OrmActivity at that moment, nothing is shown beyond the stack trace.
                    OrmActivity activity = getOrmActivity();

                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }

            @Override
            public void makeUnposted() {
                try {
                    WriteOffOfProductsDao dao = (WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class);

                    List<OrmWriteOffOfProducts> items = getSelectedItems();

                    if (items != null && !items.isEmpty()) {
                        for (OrmWriteOffOfProducts document : items) {
                            if (!dao.canEdit(document)) {
                                throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                            }

                            dao.makePosted(document, DocumentDao.PostMode.UNPOST);

                            SyncJob.schedule(new OrmWriteOffOfProducts[]{document});
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    OrmActivity activity = getOrmActivity();

                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_unposting, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }
        }));

        setAdapter(adapter);

        // Shown in place of the list when it has no rows: a 100dp export icon, a title built from
        // this fragment's title, and a fixed description.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_file_export)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, WriteOffOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_write_off_of_products_empty_description);
            }
        });

        // Builds a new unsaved document whose responsible person is the employee from
        // fetchEmployee and opens it in the detail activity; the shared request code makes the
        // list reload when that screen returns.
        addAction(new OrmAction() {
            @Override
            public void onActionClicked() {
                try {
                    EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
                    OrmEmployee employee = employeeDao.fetchEmployee();
                    OrmWriteOffOfProducts item = new OrmWriteOffOfProducts();
                    item.setResponsible(employee);
                    Bundle extras = new Bundle();
                    BundleHelper.put(null, extras, "object", item);
                    Intent intent = new Intent(getContext(), WriteOffOfProductsActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment's view is nested inside the content_container of the fragment_list
        // layout instead of being returned directly.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflated after super's items, so this fragment's filter and sync entries are added to
        // whatever the base class put in the menu.
        inflater.inflate(R.menu.write_off_of_products_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_action_filter) {
            // The dialog changes the filter preferences directly, so the list reacts through the
            // observers set up in onResume and no result is read back here.
            showDialog(FilterDialog.newInstance());

            return true;
        } else if (itemId == R.id.menu_action_start_sync) {
            try {
                // Counts pending sync jobs. A count of 3 schedules an immediate "sync_job_tag" job
                // and shows a snackbar that includes 3; a count of 0 schedules nothing and shows
                // the nothing-to-sync message. A SQLException is only printed, and the menu event
                // still counts as handled.
                long count = ((SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class)).countOf();

                if (count > 0) {
                    new JobRequest.Builder("sync_job_tag").startNow().build().schedule();

                    Utils.makeSnackBar(getCoordinatorLayout(),
                            getString(R.string.format_msg_schedule_sync, count),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_sync, Snackbar.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> data) {
        // Any result under this request code reloads the list, whatever the result code, so edits,
        // saves and cancels all refresh it.
        if (requestCode == ACTIVITY_REQUEST_OPEN_DETAIL) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // One observer per filter preference; a change from FilterDialog or anywhere else reloads
        // the list, and the select statement picks up the new value.
        registerObserver(FilterPeriod, new OrmValueObserver<OrmPeriod>() {
            @Override
            public void onChange(OrmPeriod oldValue, OrmPeriod newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });

        registerObserver(FilterPeriodFrom, new OrmValueObserver<DateTime>() {
            @Override
            public void onChange(DateTime oldValue, DateTime newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });

        registerObserver(FilterPeriodTo, new OrmValueObserver<DateTime>() {
            @Override
            public void onChange(DateTime oldValue, DateTime newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });

        registerObserver(FilterSyncState, new OrmValueObserver<Set<OrmModel.SyncState>>() {
            @Override
            public void onChange(Set<OrmModel.SyncState> oldValue, Set<OrmModel.SyncState> newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
    }

    @Override
    public void onServiceCallback(final int requestCode,
                                  final Intent request,
                                  final int resultCode,
                                  final Bundle data) {
        // Only a result code of 0 for a GetCommand request reloads the list, so data fetched by
        // sync shows up; other service callbacks are ignored.
        if (resultCode == 0) {
            if (SyncService.instance().check(request, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    /**
     * Stored preferences shared by the list and FilterDialog, under keys prefixed with this class
     * name. Defaults: period Today, no custom bounds, and an empty sync-state set, which means no
     * state filter.
     */
    static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, "WriteOffOfProductsListFragment:filter:period", OrmPeriod.Today);
    static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference("WriteOffOfProductsListFragment:filter:periodFrom", null);
    static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference("WriteOffOfProductsListFragment:filter:periodTo", null);
    static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState = new OrmPreference.OrmEnumSetPreference<>(OrmModel.SyncState.class, "WriteOffOfProductsListFragment:filter:syncState", new HashSet<OrmModel.SyncState>());

    /**
     * Filter editor for the list. Each control writes its value to the static preferences as soon
     * as it changes, and the list's observers reload the list. The getters and setters below keep
     * mirror values in the dialog's data holder, which the bound views observe.
     */
    public static class FilterDialog extends OrmDialogFragment {
        /**
         * The period, periodFrom and periodTo values match the names passed to OrmMapObservable
         * below, so the setters and the bound views share the same data-holder entries.
         */
        private static final String DATE_PICKER_DIALOG_KEY = "datePickerDialog";
        private static final String PERIOD_KEY = "period";
        private static final String PERIOD_FROM_KEY = "periodFrom";
        private static final String PERIOD_TO_KEY = "periodTo";

        /**
         * Holds the last date picker created, so the period-to field can reuse it instead of
         * building a new one.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return (SwitchDateTimeDialogFragment) getValue(DATE_PICKER_DIALOG_KEY);
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue(DATE_PICKER_DIALOG_KEY, value);
        }

        public OrmPeriod getPeriod() {
            return (OrmPeriod) getValue(PERIOD_KEY);
        }

        public void setPeriod(OrmPeriod value) {
            setValue(PERIOD_KEY, value);
        }

        public DateTime getPeriodFrom() {
            return (DateTime) getValue(PERIOD_FROM_KEY);
        }

        public void setPeriodFrom(DateTime value) {
            setValue(PERIOD_FROM_KEY, value);
        }

        public DateTime getPeriodTo() {
            return (DateTime) getValue(PERIOD_TO_KEY);
        }

        public void setPeriodTo(DateTime value) {
            setValue(PERIOD_TO_KEY, value);
        }

        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_write_off_of_products_list_filter, container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The data holder is seeded from the preferences before the views are bound, so each
            // control starts out showing the stored filter.
            setPeriod(WriteOffOfProductsListFragment.FilterPeriod.get());
            setPeriodFrom(WriteOffOfProductsListFragment.FilterPeriodFrom.get());
            setPeriodTo(WriteOffOfProductsListFragment.FilterPeriodTo.get());

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Tapping the toolbar or its close icon dismisses the dialog; nothing needs saving
            // because every change has already been written to the preferences.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            final OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);

            final TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            final OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);

            final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

            final ListView lvSyncStates = view.findViewById(R.id.lv_sync_states);

            {
                // The spinner offers every OrmPeriod value from enumListByType; the list passed to
                // select is ignored.
                final OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);

                periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                    @Override
                    public List<OrmPeriod> select(List<OrmPeriod> queryBuilder) {
                        return OrmEnumeration.enumListByType(OrmPeriod.class);
                    }
                });

                periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());

                // The spinner gets its adapter and its binding to the data holder only after the
                // period list has loaded.
                periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spPeriod.setAdapter(periodAdapter);
                        spPeriod.register(new OrmMapObservable<OrmPeriod>(getDataHolder(), "period"),
                                new OrmValueObserver<OrmPeriod>() {
                                    @Override
                                    public void onChange(OrmPeriod oldValue, OrmPeriod newValue) {
                                        // A new selection is stored at once, and the custom-range
                                        // fields are shown only for Period; choosing Today, for
                                        // example, hides them but keeps any stored from/to dates.
                                        WriteOffOfProductsListFragment.FilterPeriod.set(newValue);

                                        if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                                            tilPeriodFrom.setVisibility(View.VISIBLE);
                                            tilPeriodTo.setVisibility(View.VISIBLE);
                                        } else {
                                            tilPeriodFrom.setVisibility(View.GONE);
                                            tilPeriodTo.setVisibility(View.GONE);
                                        }
                                    }
                                }, null);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
            }

            // Sets the initial visibility from the stored period, because the spinner's observer
            // only runs after the asynchronous load finishes.
            if (WriteOffOfProductsListFragment.FilterPeriod.get() != null && WriteOffOfProductsListFragment.FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }

            // When the periodFrom entry changes, this observer copies the new value into the
            // preference; the picker callbacks below also set the preference themselves before
            // updating the entry through setPeriodFrom.
            etPeriodFrom.register(new OrmMapObservable<DateTime>(getDataHolder(), "periodFrom"),
                    new OrmValueObserver<DateTime>() {
                        @Override
                        public void onChange(DateTime oldValue, DateTime newValue) {
                            WriteOffOfProductsListFragment.FilterPeriodFrom.set(newValue);
                        }
                    },
                    new OrmDateFormatter());

            etPeriodFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh picker is built on every tap of the start field and then stored, so
                    // a later tap on the end field reuses this instance.
                    final SwitchDateTimeDialogFragment dateTimeDialogFragment
                            = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());

                    dateTimeDialogFragment.startAtCalendarView();

                    {
                        // The picker opens on the stored start date, or on the current time when
                        // none is stored.
                        DateTime period = WriteOffOfProductsListFragment.FilterPeriodFrom.get();

                        if (period == null) {
                            period = DateTime.now();
                        }

                        dateTimeDialogFragment.setDefaultDateTime(period.toDate());
                    }

                    dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                        @Override
                        public void onNeutralButtonClick(Date date) {
                            WriteOffOfProductsListFragment.FilterPeriodFrom.set(null);
                            setPeriodFrom(null);
                        }

                        @Override
                        public void onPositiveButtonClick(Date date) {
                            // The start is cut back to midnight, so picking 10 March at 15:20
                            // stores 10 March 00:00:00.000 and the whole day is included.
                            DateTime period = new DateTime(date).withTimeAtStartOfDay();
                            WriteOffOfProductsListFragment.FilterPeriodFrom.set(period);
                            setPeriodFrom(period);
                        }

                        @Override
                        public void onNegativeButtonClick(Date date) {
                        }
                    });

                    setDatePickerDialog(dateTimeDialogFragment);

                    dateTimeDialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
                }
            });

            if (WriteOffOfProductsListFragment.FilterPeriod.get() != null && WriteOffOfProductsListFragment.FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }

            etPeriodTo.register(new OrmMapObservable<DateTime>(getDataHolder(), "periodTo"),
                    new OrmValueObserver<DateTime>() {
                        @Override
                        public void onChange(DateTime oldValue, DateTime newValue) {
                            WriteOffOfProductsListFragment.FilterPeriodTo.set(newValue);
                        }
                    },
                    new OrmDateFormatter());

            etPeriodTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the stored picker if there is one, for example the picker last opened
                    // for the start field, and overrides its mode, default date and listener; a
                    // new picker is built only when none is stored.
                    SwitchDateTimeDialogFragment dateTimeDialogFragment = getDatePickerDialog();

                    if (dateTimeDialogFragment == null) {
                        dateTimeDialogFragment
                                = SwitchDateTimeDialogFragment.newInstance(
                                getString(R.string.msg_pick_period),
                                getString(R.string.action_ok),
                                getString(R.string.action_cancel),
                                getString(R.string.action_clear),
                                Locale.getDefault().getLanguage());
                    }

                    dateTimeDialogFragment.startAtCalendarView();

                    dateTimeDialogFragment.set24HoursMode(false);

                    {
                        DateTime period = WriteOffOfProductsListFragment.FilterPeriodTo.get();

                        if (period == null) {
                            period = DateTime.now();
                        }

                        dateTimeDialogFragment.setDefaultDateTime(period.toDate());
                    }

                    dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                        @Override
                        public void onNeutralButtonClick(Date date) {
                            WriteOffOfProductsListFragment.FilterPeriodTo.set(null);
                            setPeriodTo(null);
                        }

                        @Override
                        public void onPositiveButtonClick(Date date) {
                            // The end moves to 23:59:59.999 of the chosen day, so a range from 10
                            // March to 12 March covers three full days under the inclusive
                            // between.
                            DateTime period = new DateTime(date).withTime(23, 59, 59, 999);
                            WriteOffOfProductsListFragment.FilterPeriodTo.set(period);
                            setPeriodTo(period);
                        }

                        @Override
                        public void onNegativeButtonClick(Date date) {
                        }
                    });

                    setDatePickerDialog(dateTimeDialogFragment);

                    dateTimeDialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
                }
            });

            {
                // Only LOCAL and VERIFIED are offered, so the stored filter can hold only these
                // two states.
                List<OrmModel.SyncState> items = new ArrayList<>();
                items.add(OrmModel.SyncState.LOCAL);
                items.add(OrmModel.SyncState.VERIFIED);

                final ArrayAdapter<OrmModel.SyncState> adapter
                        = new ArrayAdapter<>(getOrmActivity(),
                        android.R.layout.simple_list_item_multiple_choice,
                        items);

                lvSyncStates.setAdapter(adapter);

                lvSyncStates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                {
                    // Restores the check marks from the stored set, using each state's position in
                    // the adapter.
                    Set<OrmModel.SyncState> selectedSyncStates = WriteOffOfProductsListFragment.FilterSyncState.get();

                    if (selectedSyncStates != null) {
                        for (OrmModel.SyncState syncState : selectedSyncStates) {
                            lvSyncStates.setItemChecked(adapter.getPosition(syncState), true);
                        }
                    }
                }

                lvSyncStates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rebuilds the whole set from the checked positions on every tap and
                        // stores it; unchecking both entries stores an empty set, which shows
                        // documents in every sync state.
                        Set<OrmModel.SyncState> selectedSyncStates = new HashSet<>();

                        SparseBooleanArray checkedPositions = lvSyncStates.getCheckedItemPositions();

                        for (int index = 0; index < adapter.getCount(); index++) {
                            if (checkedPositions.get(index, false)) {
                                selectedSyncStates.add(adapter.getItem(index));
                            }
                        }

                        WriteOffOfProductsListFragment.FilterSyncState.set(selectedSyncStates);
                    }
                });
            }
        }
    }
}

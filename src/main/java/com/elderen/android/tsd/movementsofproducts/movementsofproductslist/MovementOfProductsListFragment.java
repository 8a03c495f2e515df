/*
 * Builds the list screen for movement-of-products documents on top of OrmGridFragment, with all
 * wiring done in onCreate. An OrmQueryRecyclerAdapter gets its rows from a select statement that
 * filters and orders them and a search statement that narrows by sequence number, and the view
 * factory turns a row tap into open. The bulk actions from DocumentActionAdapter run DAO calls on
 * getSelectedItems and then reload the adapter. open starts MovementOfProductsActivity for a
 * result, and both that result and a finished GET sync reload the list so it matches the database.
 */
package com.elderen.android.tsd.movementsofproducts.movementsofproductslist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.movementsofproducts.shared.MovementOfProductsViewFactory;
import com.elderen.android.tsd.movementsofproducts.movementofproducts.MovementOfProductsActivity;
import com.elderen.android.tsd.shared.adapters.DocumentActionAdapter;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the saved movements of products between warehouses, newest first, with a search by number. A tap opens the document, the
 * add action creates one, and the action mode deletes (local ones only), copies, posts and unposts.
 */
public class MovementOfProductsListFragment extends OrmGridFragment<OrmMovementOfProducts> {

    /**
     * Tags the form launched by open, so onFragmentResult can tell its result from any other.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setToolbarTitle(getString(R.string.document_movement_of_products_plural));
        super.onCreate(savedInstanceState);

        final OrmQueryRecyclerAdapter<OrmMovementOfProducts> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmMovementOfProducts.class);

        adapter.setViewFactory(new MovementOfProductsViewFactory());
        // The observer gets each row tap with its item, and sending it to open makes a tap and the
        // add action use the same path into the form.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmMovementOfProducts>() {
            @Override
            public void onClick(OrmMovementOfProducts item, View view, int position) {
                open(item);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmMovementOfProducts, UUID>>() {
            @Override
            public QueryBuilder<OrmMovementOfProducts, UUID> select(QueryBuilder<OrmMovementOfProducts, UUID> queryBuilder) throws Exception {
                // Newest documents come first; soft-deleted ones are hidden.
                queryBuilder.orderBy("created_at", false);
                // This where() is the only filter in the select statement.
                queryBuilder.where().eq("deleted", false);

                return queryBuilder;
            }
        });

        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmMovementOfProducts>() {
            @Override
            public QueryBuilder<OrmMovementOfProducts, UUID> search(QueryBuilder<OrmMovementOfProducts, UUID> queryBuilder) throws Exception {
                // Spaces act as wildcards: "12 5" matches "1205".
                if (this.conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // SelectArg binds the pattern as a query argument, so the typed text is never
                    // spliced into the SQL. The input "12 5" becomes "%12%5%", which also matches
                    // "1205".
                    queryBuilder.where().like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }

                return queryBuilder;
            }
        });

        setActionModeAdapter(new DocumentActionAdapter(new DocumentActionAdapter.DocumentActionListener() {
            @Override
            public void delete() {
                try {
                    // Only documents the server has not seen yet are deleted.
                    List<OrmMovementOfProducts> forDelete = new ArrayList<>();
                    for (OrmMovementOfProducts document : getSelectedItems()) {
                        // Selected documents whose state is not LOCAL are skipped without notice,
                        // so a mixed selection deletes only part of it.
                        if (document.getSyncState().equals(OrmModel.SyncState.LOCAL)) {
                            forDelete.add(document);
                        }
                    }

                    ((MovementOfProductsDao) getDao()).delete(forDelete);

                    // The reload runs only after a successful delete. A SQLException skips it and
                    // shows the message in a snackbar.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (SQLException e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void copy() {
                try {
                    MovementOfProductsDao dao = (MovementOfProductsDao) getDao();

                    // Copies are written, not posted.
                    for (OrmMovementOfProducts document : getSelectedItems()) {
                        // Each selected document is copied and its copy written, one at a time.
                        dao.makePosted(dao.copy(document), DocumentDao.PostMode.WRITE);
                    }

                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception e) {
                    e.printStackTrace();

                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void makePosted() {
                // POST and UNPOST share one helper and differ only in mode and in the error text
                // format.
                makePosted(DocumentDao.PostMode.POST, R.string.format_error_while_posting);
            }

            @Override
            public void makeUnposted() {
                makePosted(DocumentDao.PostMode.UNPOST, R.string.format_error_while_unposting);
            }

            /**
             * Posts or unposts the selected documents one by one and queues each for sync; the
             * first one that may not be edited stops the rest.
             */
            private void makePosted(DocumentDao.PostMode mode, int errorFormat) {
                try {
                    MovementOfProductsDao dao = (MovementOfProductsDao) getDao();

                    for (OrmMovementOfProducts document : getSelectedItems()) {
                        // The check runs per document inside the loop, so documents earlier in the
                        // selection are already posted and queued for sync when a later one
                        // throws.
                        if (!dao.canEdit(document)) {
                            throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                        }

                        dao.makePosted(document, mode);

                        SyncJob.schedule(new OrmMovementOfProducts[]{document});
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    OrmActivity activity = getOrmActivity();

                    // A fragment detached from its activity shows no dialog, and the error then
                    // appears only in the log.
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(errorFormat, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }

                // This reload sits outside the try, so the list is refreshed after a partial
                // failure as well and shows the documents that did change.
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }));

        // The action mode adapter is set before the row adapter, so both are in place before any
        // selection can start.
        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_swap_horizontal)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The title combines the format string with the fragment's own title, the plural
                // document name set at the top of onCreate.
                return getString(R.string.format_empty_title, MovementOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_movement_of_products_empty_description);
            }
        });

        // A SQLException leaves canCreate false, so the add action is then not offered at all.
        boolean canCreate = false;
        try {
            canCreate = ((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public void onActionClicked() {
                    try {
                        // The new document is not stored here; the form fills its defaults.
                        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
                        OrmMovementOfProducts document = new OrmMovementOfProducts();
                        document.setResponsible(employee);
                        open(document);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void open(OrmMovementOfProducts document) {
        Bundle extras = new Bundle();
        // The activity reads the document under "object" and closes right away if it is absent.
        BundleHelper.put(null, extras, "object", document);
        Intent intent = new Intent(getContext(), MovementOfProductsActivity.class);
        intent.putExtras(extras);
        // Starting for a result with ACTIVITY_REQUEST_OPEN_DETAIL makes onFragmentResult reload
        // the list once the form closes.
        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid's own view is nested inside content_container of fragment_list rather than
        // returned directly, so the outer layout wraps the list.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> data) {
        // The form may have written the document before returning, whatever the result.
        if (requestCode == ACTIVITY_REQUEST_OPEN_DETAIL) {
            // The reload happens for RESULT_CANCELED as well, so every closing of the form
            // refreshes the rows.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onServiceCallback(final int requestCode, final Intent request, final int resultCode, final Bundle data) {
        // Downloaded documents may have changed the rows.
        if (resultCode == 0 && SyncService.instance().check(request, GetCommand.class)) {
            // Only a callback with resultCode 0 for a GetCommand request reloads the list. Other
            // sync commands and other result codes leave it unchanged.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

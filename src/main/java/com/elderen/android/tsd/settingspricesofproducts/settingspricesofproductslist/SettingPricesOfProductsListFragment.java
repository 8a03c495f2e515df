/*
 * Lists price-setting documents from the local database and drives the actions on them. The
 * adapter's select statement orders and filters the rows, and its search statement narrows them by
 * sequence number. Taps open SettingPricesOfProductsActivity for a result. The action mode adapter
 * routes delete, copy, post and unpost to the document DAO, and each path reloads the list on its
 * own. The list also reloads when the form returns and when a GetCommand sync succeeds.
 */
package com.elderen.android.tsd.settingspricesofproducts.settingspricesofproductslist;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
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
import com.elderen.android.tsd.settingspricesofproducts.shared.SettingPricesOfProductsViewFactory;
import com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts.SettingPricesOfProductsActivity;
import com.elderen.android.tsd.shared.adapters.DocumentActionAdapter;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the saved setting-prices documents, newest first, with a search by number. A tap opens the document, the
 * add action creates one, and the action mode deletes (local ones only), copies, posts and unposts.
 */
public class SettingPricesOfProductsListFragment extends OrmGridFragment<OrmSettingPricesOfProducts> {

    /**
     * The only request code this fragment uses; onFragmentResult reloads only for results carrying
     * it.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar title is set before super.onCreate, so it is already in place while the base
        // class's onCreate runs.
        setToolbarTitle(getString(R.string.document_setting_prices_of_products_plural));
        super.onCreate(savedInstanceState);

        final OrmQueryRecyclerAdapter<OrmSettingPricesOfProducts> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmSettingPricesOfProducts.class);

        adapter.setViewFactory(new SettingPricesOfProductsViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSettingPricesOfProducts>() {
            @Override
            public void onClick(OrmSettingPricesOfProducts item, View view, int position) {
                open(item);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmSettingPricesOfProducts, UUID>>() {
            @Override
            public QueryBuilder<OrmSettingPricesOfProducts, UUID> select(QueryBuilder<OrmSettingPricesOfProducts, UUID> queryBuilder) throws Exception {
                // Newest documents come first; soft-deleted ones are hidden.
                queryBuilder.orderBy("created_at", false);
                queryBuilder.where().eq("deleted", false);

                return queryBuilder;
            }
        });

        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmSettingPricesOfProducts>() {
            @Override
            public QueryBuilder<OrmSettingPricesOfProducts, UUID> search(QueryBuilder<OrmSettingPricesOfProducts, UUID> queryBuilder) throws Exception {
                // Spaces act as wildcards: "12 5" matches "1205".
                if (this.conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // With no search text the builder is returned unchanged. Otherwise the text is
                    // wrapped in % and each space becomes %: "12 5" gives the pattern "%12%5%",
                    // bound through SelectArg.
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
                    List<OrmSettingPricesOfProducts> forDelete = new ArrayList<>();
                    for (OrmSettingPricesOfProducts document : getSelectedItems()) {
                        // Documents in any other sync state are skipped without notice; if none is
                        // local, the DAO is handed an empty list.
                        if (document.getSyncState().equals(OrmModel.SyncState.LOCAL)) {
                            forDelete.add(document);
                        }
                    }

                    ((SettingPricesOfProductsDao) getDao()).delete(forDelete);

                    // The list reloads only after a successful delete; on SQLException only a
                    // snackbar appears.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (SQLException e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void copy() {
                try {
                    SettingPricesOfProductsDao dao = (SettingPricesOfProductsDao) getDao();

                    // Copies are written, not posted.
                    for (OrmSettingPricesOfProducts document : getSelectedItems()) {
                        // Each selected document is copied and the copy written in WRITE mode. An
                        // exception stops the loop, so copies made before it stay stored. The
                        // reload below sits inside the try, so the list refreshes only when every
                        // copy succeeded.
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
                // Posting and unposting share one routine and differ only in the mode and the
                // error text format.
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
                    SettingPricesOfProductsDao dao = (SettingPricesOfProductsDao) getDao();

                    for (OrmSettingPricesOfProducts document : getSelectedItems()) {
                        // Documents handled before a refused one are already posted or unposted
                        // and queued for sync; only the rest are left untouched.
                        if (!dao.canEdit(document)) {
                            throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                        }

                        dao.makePosted(document, mode);

                        // Each document is queued for sync right after its own post, as a
                        // one-element array, so a later failure does not undo earlier queues.
                        SyncJob.schedule(new OrmSettingPricesOfProducts[]{document});
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // getOrmActivity may return null, as when the fragment is detached; then the
                    // error is only printed.
                    OrmActivity activity = getOrmActivity();

                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(errorFormat, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }

                // This reload sits outside the try, so it runs after success or failure and shows
                // any partial result.
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }));

        setAdapter(adapter);

        // The fragment's title is reached through SettingPricesOfProductsListFragment.this because
        // a bare getTitle() here would resolve to the adapter's own method.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_tag)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, SettingPricesOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_setting_prices_of_products_empty_description);
            }
        });

        // Stays false if the DAO lookup throws, so the add action is then not offered.
        boolean canCreate = false;
        try {
            canCreate = ((SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class)).canCreate();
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
                        OrmSettingPricesOfProducts document = new OrmSettingPricesOfProducts();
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

    /**
     * Passes the document under "object" and starts the form for a result, so its return is
     * matched by ACTIVITY_REQUEST_OPEN_DETAIL in onFragmentResult.
     */
    private void open(OrmSettingPricesOfProducts document) {
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", document);
        Intent intent = new Intent(getContext(), SettingPricesOfProductsActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid built by the base class is placed inside content_container of the shared
        // fragment_list layout.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> data) {
        // The form may have written the document before returning, whatever the result.
        if (requestCode == ACTIVITY_REQUEST_OPEN_DETAIL) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onServiceCallback(final int requestCode, final Intent request, final int resultCode, final Bundle data) {
        // Downloaded documents may have changed the rows.
        if (resultCode == 0 && SyncService.instance().check(request, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

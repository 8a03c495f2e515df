/*
 * Lists the recount documents that are not deleted, with a search by sequence number. A tap either
 * returns the document to the caller or opens RecountOfProductsActivity, depending on the parent's
 * "selection" flag. The create action appears only when the DAO allows creation and the list is
 * not in selection mode. It builds an unsaved document with the current employee as responsible
 * and opens the form. Whenever that form returns, whatever its result code, and after a successful
 * GetCommand sync, the rows reload.
 */
package com.elderen.android.tsd.recountsofproducts.recountofproductslist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.material.snackbar.Snackbar;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.recountsofproducts.recountofproducts.RecountOfProductsActivity;
import com.elderen.android.tsd.recountsofproducts.shared.RecountOfProductsViewFactory;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Recount documents, newest first. In selection mode a tap returns the document under "object"
 * with RESULT_OK (the write-off and posting forms pick their recount here); otherwise it opens the
 * recount form.
 */
public class RecountOfProductsListFragment extends OrmGridFragment<OrmRecountOfProducts> {

    /**
     * Request code shared by opening an existing document and creating a new one. onFragmentResult
     * reloads for it on any result code.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

    /**
     * The parent's flag, with false as the fallback. It is read on each tap and once when the
     * create action is decided.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar title is set before super.onCreate runs.
        setToolbarTitle(getString(R.string.document_recount_of_products_plural));
        super.onCreate(savedInstanceState);

        final OrmQueryRecyclerAdapter<OrmRecountOfProducts> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmRecountOfProducts.class);

        adapter.setViewFactory(new RecountOfProductsViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRecountOfProducts>() {
            @Override
            public void onClick(OrmRecountOfProducts item, View view, int position) {
                // One bundle carries the document under "object" for both branches: the selection
                // result and the form.
                Bundle extras = new Bundle();
                BundleHelper.put(null, extras, "object", item);
                if (isSelection()) {
                    Intent data = new Intent();
                    data.putExtras(extras);
                    getOrmActivity().setResult(Activity.RESULT_OK, data);
                    getOrmActivity().finish();
                } else {
                    Intent intent = new Intent(getContext(), RecountOfProductsActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                }
            }
        });

        // Deleted documents are never listed; the newest come first.
        adapter.setSelectStatement(queryBuilder -> {
            // Descending by created_at, so the latest recount is first.
            queryBuilder.orderBy("created_at", false);
            queryBuilder.where().eq("deleted", false);
            return queryBuilder;
        });

        // Spaces in the search text act as wildcards over the document number.
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmRecountOfProducts>() {
            @Override
            public QueryBuilder<OrmRecountOfProducts, UUID> search(QueryBuilder<OrmRecountOfProducts, UUID> queryBuilder) throws Exception {
                // With no conditions or empty text, the builder is returned unchanged. Text such
                // as "12 5" becomes the pattern "%12%5%", bound as a SelectArg.
                if (this.conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    queryBuilder.where().like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }
                return queryBuilder;
            }
        });

        setAdapter(adapter);

        // The icon and title follow the shared pattern, but the subtitle is a fixed
        // recount-specific message.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_file_restore)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, RecountOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_recount_of_products_empty_description);
            }
        });

        // A DAO lookup failure leaves canCreate false and only prints the stack trace.
        boolean canCreate = false;
        try {
            canCreate = ((RecountOfProductsDao) ProjectHelper.instance().getDao(OrmRecountOfProducts.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Both conditions are needed: creating is never offered while the list is picking a
        // document for a caller.
        if (canCreate && !isSelection()) {
            addAction(new OrmAction() {
                @Override
                public void onActionClicked() {
                    try {
                        // The new document is not saved here: the form writes it.
                        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
                        OrmRecountOfProducts item = new OrmRecountOfProducts();
                        item.setResponsible(employee);
                        Bundle extras = new Bundle();
                        BundleHelper.put(null, extras, "object", item);
                        Intent intent = new Intent(getContext(), RecountOfProductsActivity.class);
                        intent.putExtras(extras);
                        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // A lookup failure shows in a long snackbar, and the form is not opened.
                        Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid view from super is placed inside content_container of the fragment_list layout.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // The reload happens whatever the result code, unlike the unit lists, which wait for
        // RESULT_OK.
        if (requestCode == ACTIVITY_REQUEST_OPEN_DETAIL) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent request, int resultCode, Bundle data) {
        // Only a successful result, code 0, for a GetCommand request refreshes the rows.
        if (resultCode == 0 && SyncService.instance().check(request, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

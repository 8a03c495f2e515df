/*
 * Lists posting-of-products documents that are not marked deleted, newest first, drawn by
 * PostingOfProductsViewFactory. Searching matches the typed text against the document number. A
 * tap on a document and the create action both open PostingOfProductsActivity under one request
 * code. Any return from that activity, and any successful sync Get command, reloads the adapter.
 * The create action is offered only when PostingOfProductsDao.canCreate returns true. A new
 * document gets the current employee from EmployeeDao as its responsible person.
 */
package com.elderen.android.tsd.postingsofproducts.postingsofproductslist;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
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
import com.elderen.android.tsd.postingsofproducts.postingofproducts.PostingOfProductsActivity;
import com.elderen.android.tsd.postingsofproducts.shared.PostingOfProductsViewFactory;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Posting documents, newest first; a tap opens the posting form.
 */
public class PostingOfProductsListFragment extends OrmGridFragment<OrmPostingOfProducts> {

    /**
     * One code serves both opening an existing document and creating a new one, so
     * onFragmentResult cannot tell the two apart and reloads for either.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar title is set from the plural document name before the base onCreate runs.
        setToolbarTitle(getString(R.string.document_posting_of_products_plural));
        super.onCreate(savedInstanceState);

        final OrmQueryRecyclerAdapter<OrmPostingOfProducts> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmPostingOfProducts.class);

        adapter.setViewFactory(new PostingOfProductsViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPostingOfProducts>() {
            @Override
            public void onClick(OrmPostingOfProducts item, View view, int position) {
                Bundle extras = new Bundle();
                // The document goes to the form under "object", the same key the create action
                // uses for a new document.
                BundleHelper.put(null, extras, "object", item);
                Intent intent = new Intent(getContext(), PostingOfProductsActivity.class);
                intent.putExtras(extras);
                // Starting it for a result is what makes the list reload when the form closes.
                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
            }
        });

        // Deleted documents are never listed; the newest come first.
        adapter.setSelectStatement(queryBuilder -> {
            // Passing false to orderBy sorts descending, so the most recent created_at comes
            // first.
            queryBuilder.orderBy("created_at", false);
            queryBuilder.where().eq("deleted", false);
            return queryBuilder;
        });

        // Spaces in the search text act as wildcards over the document number.
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmPostingOfProducts>() {
            @Override
            public QueryBuilder<OrmPostingOfProducts, UUID> search(QueryBuilder<OrmPostingOfProducts, UUID> queryBuilder) throws Exception {
                // Without conditions, or with null or empty text, the builder comes back untouched
                // and no number filter is added.
                if (this.conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // The text "12 34" becomes "%12%34%", which matches any sequence number
                    // containing 12 followed later by 34. SelectArg passes the pattern as a bound
                    // query argument.
                    queryBuilder.where().like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }
                return queryBuilder;
            }
        });

        setAdapter(adapter);

        // The empty state shows a 100 dp file-import icon in the adapter's colour.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_file_import)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, PostingOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The subtitle is a fixed message for posting documents, unlike the title, which
                // is built from getTitle.
                return getString(R.string.msg_posting_of_products_empty_description);
            }
        });

        // This stays false when the DAO lookup throws SQLException, so the create action is then
        // not offered.
        boolean canCreate = false;
        try {
            canCreate = ((PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public void onActionClicked() {
                    try {
                        // The new document is not saved here: the form writes it.
                        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
                        // The document is built with its constructor, not through a DAO. Only the
                        // responsible field is set before the form opens.
                        OrmPostingOfProducts item = new OrmPostingOfProducts();
                        item.setResponsible(employee);
                        Bundle extras = new Bundle();
                        BundleHelper.put(null, extras, "object", item);
                        Intent intent = new Intent(getContext(), PostingOfProductsActivity.class);
                        intent.putExtras(extras);
                        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // The result code is not checked, so even a cancelled form causes a reload.
        if (requestCode == ACTIVITY_REQUEST_OPEN_DETAIL) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent request, int resultCode, Bundle data) {
        // Only a zero result from a GetCommand triggers a reload. Other commands and failed
        // results leave the list as it is.
        if (resultCode == 0 && SyncService.instance().check(request, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

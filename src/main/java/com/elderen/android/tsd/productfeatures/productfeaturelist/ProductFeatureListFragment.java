/*
 * Lists the product features belonging to the owner stored in the parent's values and opens them
 * in ProductFeatureActivity. onCreate builds a query adapter whose select statement keeps the
 * owner's non-deleted rows, ordered by name. It routes clicks either back to the caller or into
 * the editor, sets the empty-list texts, and adds a create action only when an owner exists and
 * the DAO permits creation. Every editor is started with ACTIVITY_REQUEST_EDIT. The adapter
 * reloads when such an editor returns RESULT_OK or when a successful GetCommand sync callback
 * arrives.
 */
package com.elderen.android.tsd.productfeatures.productfeaturelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productfeatures.productfeature.ProductFeatureActivity;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Features of one owner (a product or a product kind, the parent's "owner" value). Without an
 * owner the list is empty and nothing can be created. In selection mode, tapping a feature returns
 * it to the caller.
 */
public class ProductFeatureListFragment extends OrmGridFragment<OrmProductFeature> {

    /**
     * Used for opening both existing and newly created features, so any editor that returns
     * RESULT_OK triggers a reload in onFragmentResult.
     */
    private static final int ACTIVITY_REQUEST_EDIT = 0;

    private boolean isSelection() {
        // Defaults to false when the parent holds no "selection" value.
        return getParentValue("selection", false);
    }

    private OrmCatalog getOwner() {
        // May return null; the select statement and the create check both test for that before
        // using it.
        return getParentValue("owner");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProductFeature> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductFeature.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmProductFeature>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductFeature>() {
            @Override
            public void onClick(OrmProductFeature item, View view, int position) {
                if (isSelection()) {
                    Bundle bundle = new Bundle();
                    // The tapped feature travels back under the same "object" key the editor
                    // reads.
                    BundleHelper.put(null, bundle, "object", item);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    getOrmActivity().setResult(Activity.RESULT_OK, intent);
                    // Finishing the host right after setResult delivers the chosen feature to
                    // whoever started it for a result.
                    getOrmActivity().finish();
                } else {
                    edit(item);
                }
            }

            @Override
            public void onLongClick(OrmProductFeature item, View view, int position) {
                // A long press opens the editor even in selection mode, so a feature can be
                // changed without picking it.
                edit(item);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductFeature, UUID>>() {
            @Override
            public QueryBuilder<OrmProductFeature, UUID> select(QueryBuilder<OrmProductFeature, UUID> qb) throws Exception {
                // The owner is read each time the query is built, not captured once in onCreate.
                OrmCatalog owner = getOwner();
                if (owner == null) {
                    return null;
                }
                // owner_type is compared with the simple name of the owner's runtime class. Both
                // owner values go through SelectArg, so they are bound as query parameters instead
                // of being placed into the SQL text.
                qb.where().eq("deleted", false)
                        .and().eq("owner_type", new SelectArg(owner.getClass().getSimpleName()))
                        .and().eq("owner_id", new SelectArg(owner.getId()));
                qb.orderBy("name", true);
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmProductFeature>());
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The icon takes the color supplied by the empty adapter and is drawn at 100 dp.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_palette).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, ProductFeatureListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The plural title is lowercased to fit inside a sentence.
                return getString(R.string.format_msg_empty_description, ProductFeatureListFragment.this.getTitle().toLowerCase());
            }
        });

        // Stays false if the DAO lookup throws, so no create action is offered then.
        boolean canCreate = false;
        try {
            // The && short-circuits, so with no owner the DAO is never asked.
            canCreate = getOwner() != null && ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        OrmProductFeature value = ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).newElement();
                        // The new feature gets the current owner before the editor opens, so once
                        // saved it matches this list's owner filter.
                        value.setOwner(getOwner());
                        edit(value);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // The editor is not opened when the DAO fails; the user sees the error
                        // text in a long toast.
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Opens the feature's editor; the list reloads once it returns RESULT_OK.
     */
    private void edit(OrmProductFeature feature) {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", feature);
        Intent intent = new Intent(getActivity(), ProductFeatureActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_REQUEST_EDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid view made by the superclass is placed inside content_container of this wrapper
        // layout, so it must exist before addView is called.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public String getTitle() {
        // Uses the platform context instead of Fragment.getString, which throws when the fragment
        // is not attached.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_feature_plural);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        // A nonzero code is treated as failure and ignored.
        if (code != 0) return;

        // Only GetCommand callbacks reload the list; results of other sync commands leave it as it
        // is.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // An editor closed with RESULT_CANCELED leaves the list unreloaded.
        if (requestCode == ACTIVITY_REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

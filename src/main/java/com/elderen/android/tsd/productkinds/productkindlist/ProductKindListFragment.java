/*
 * Lists non-deleted product kinds with their groups and opens elements and groups in their
 * editors. onCreate builds a query adapter and routes short taps on elements either back to the
 * caller or into ProductKindActivity. Long presses go to the element or group editor.
 * Create-element and create-group actions are added only when the DAO permits creation. New items
 * are started for a result under ACTIVITY_REQUEST_CREATE, and the adapter reloads when such an
 * editor returns RESULT_OK or when a successful GetCommand sync callback arrives.
 */
package com.elderen.android.tsd.productkinds.productkindlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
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
import com.elderen.android.tsd.productkinds.productkind.ProductKindActivity;

import java.sql.SQLException;
import java.util.UUID;

/**
 * List of non-deleted product kinds, with their groups. In selection mode, tapping an element
 * returns it to the caller instead of opening it.
 */
public class ProductKindListFragment extends OrmGridFragment<OrmProductKind> {

    /**
     * Request code for both create actions; onFragmentResult reloads the adapter only for this
     * code.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    private boolean isSelection() {
        // Defaults to false when the parent holds no "selection" value.
        return getParentValue("selection", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProductKind> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductKind.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmProductKind>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductKind>() {
            @Override
            public void onClick(OrmProductKind item, View view, int position) {
                // Short taps on groups do nothing in this observer.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    // The item goes under "object", the key ProductKindActivity reads.
                    BundleHelper.put(null, bundle, "object", item);
                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        // Finishing right after setResult hands the chosen kind to the activity
                        // that asked for a selection.
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), ProductKindActivity.class);
                        intent.putExtras(bundle);
                        // Plain startActivity returns no result, so this path does not reach the
                        // reload in onFragmentResult.
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmProductKind item, View view, int position) {
                // A long press always opens an editor, even in selection mode.
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item);
                // Groups open in CatalogGroupDetailActivity and elements in ProductKindActivity,
                // both with the item under "object".
                Intent intent = new Intent(getActivity(), item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)
                        ? ProductKindActivity.class : CatalogGroupDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductKind, UUID>>() {
            @Override
            public QueryBuilder<OrmProductKind, UUID> select(QueryBuilder<OrmProductKind, UUID> qb) throws Exception {
                // Only deleted rows are filtered out; no ordering is set here.
                qb.where().eq("deleted", false);
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmProductKind>());
        // Groups are listed alongside elements.
        setShowGroups(true);
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_tag_multiple).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, ProductKindListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, ProductKindListFragment.this.getTitle().toLowerCase());
            }
        });

        boolean canCreate = false;
        try {
            // Stays false if the DAO lookup throws, and then neither create action is added.
            canCreate = ((CatalogDao<?>) ProjectHelper.instance().getDao(OrmProductKind.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreate) {
            // Both actions are added together or not at all.
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    create(false);
                }
            });
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }

                @Override
                public void onActionClicked() {
                    create(true);
                }
            });
        }
    }

    /**
     * A new element or group is placed under the group shown; the list reloads once its editor
     * returns RESULT_OK.
     */
    private void create(boolean group) {
        try {
            CatalogDao<OrmProductKind> dao = ProjectHelper.instance().getDao(OrmProductKind.class);
            // The same flag picks the DAO factory method here and the editor class below.
            OrmProductKind value = group ? dao.newGroup() : dao.newElement();
            value.setParent(getCurrentParent());

            Bundle bundle = new Bundle();
            BundleHelper.put(null, bundle, "object", value);
            Intent intent = new Intent(getContext(), group ? CatalogGroupDetailActivity.class : ProductKindActivity.class);
            intent.putExtras(bundle);
            // Started for a result, so a saved new item reloads the list in onFragmentResult.
            startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
        } catch (SQLException e) {
            e.printStackTrace();
            // No editor opens when the DAO fails; the error appears in a long toast.
            Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public String getTitle() {
        // Uses the platform context instead of Fragment.getString, which throws when the fragment
        // is not attached.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_kind_plural);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        // Any nonzero code is ignored.
        if (code != 0) return;

        // Only GetCommand results reload the list; other sync commands leave it unchanged.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // A canceled create leaves the list unreloaded.
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

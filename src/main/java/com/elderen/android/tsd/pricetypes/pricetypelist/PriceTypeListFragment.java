/*
 * Lists the non-deleted price types in a grid backed by an ORM query adapter, and routes taps
 * either back to a caller or into editors. In selection mode, tapping an element returns it with
 * RESULT_OK. Otherwise a tap opens PriceTypeActivity, and a long press opens that activity for an
 * element or the catalog group editor for a group. When the DAO allows creation, two actions
 * create a new element or group under the current parent. The list reloads after a successful
 * create result, or when a successful GetCommand sync callback arrives.
 */
package com.elderen.android.tsd.pricetypes.pricetypelist;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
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
import com.elderen.android.tsd.pricetypes.pricetype.PriceTypeActivity;

import java.sql.SQLException;
import java.util.UUID;

public class PriceTypeListFragment extends OrmGridFragment<OrmPriceType> {

    /**
     * One request code is shared by element and group creation, so a successful return from either
     * editor reloads the list.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * The selection flag is read from the parent and defaults to false, so the list opens editors
     * unless selection is asked for.
     */
    private boolean isSelection() { return getParentValue("selection", false); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<OrmPriceType>(getActivity(), OrmPriceType.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmPriceType>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPriceType>() {
            @Override
            public void onClick(OrmPriceType item, View view, int position) {
                // Taps on groups do nothing here; only elements are selected or opened.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", item);
                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        // In selection mode the hosting activity finishes and hands the tapped
                        // element back under "object".
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    }
                    else {
                        Intent intent = new Intent(getActivity(), PriceTypeActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
            @Override
            public void onLongClick(final OrmPriceType item, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item);
                Intent intent;
                // A long press opens an editor for both kinds: an element goes to
                // PriceTypeActivity, anything else to the group editor.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), PriceTypeActivity.class);
                }
                else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmPriceType, UUID>>() {
            @Override
            public QueryBuilder<OrmPriceType, UUID> select(QueryBuilder<OrmPriceType, UUID> qb) throws Exception {
                //Обойдемся без учета родителей.
                qb.where().eq("deleted", false);
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmPriceType>());
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The empty-state icon is built from the platform context rather than the
                // fragment's, so it does not depend on the fragment being attached.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus).color(getColor()).sizeDp(100);
            }
            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, PriceTypeListFragment.this.getTitle());
            }
            @Override
            public String getSubtitle() {
                // The subtitle reuses the plural list title in lower case, for example inside the
                // format_msg_empty_description text.
                return getString(R.string.format_msg_empty_description, PriceTypeListFragment.this.getTitle().toLowerCase());
            }
        });

        // If the permission lookup throws, can_create stays false and no create actions are added.
        boolean can_create = false;
        try { can_create = ((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).canCreate(); }
        catch (SQLException ex) { ex.printStackTrace(); }

        if (can_create) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }
                @Override
                public void onActionClicked() {
                    try {
                        OrmPriceType value = ((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).newElement();
                        // The new element is placed under the folder currently shown, so it
                        // appears at that level once saved.
                        value.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", value);
                        Intent intent = new Intent(getContext(), PriceTypeActivity.class);
                        intent.putExtras(bundle);
                        // The editor is started for a result so that onFragmentResult can reload
                        // the list after a successful save and exit.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }
                @Override
                public void onActionClicked() {
                    try {
                        // Same as element creation, but the new group opens in
                        // CatalogGroupDetailActivity.
                        OrmPriceType value = ((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).newGroup();
                        value.setParent(getCurrentParent());
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", value);
                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The base class builds the actual grid view; it is placed into this layout's
        // content_container, and nothing is added when it returns null.
        View children_view = super.onCreateView(inflater, container, savedInstanceState); //<- Это обязательная строка.
        if (children_view != null) {
            ViewGroup content_container = view.findViewById(R.id.content_container);
            content_container.addView(children_view);
        }
        return view;
    }

    @Override
    public String getTitle() {
        // Uses the platform context so that the title can be read even when the fragment has no
        // context of its own.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_price_type_plural);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        // Any non-zero code is ignored, so only successful callbacks trigger a reload.
        if (code != 0) return;

        // Only GetCommand responses reload the list; callbacks for any other command are ignored.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // Reloads only when a create editor returned RESULT_OK; a RESULT_CANCELED return, such as
        // leaving without saving, leaves the list as it is.
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

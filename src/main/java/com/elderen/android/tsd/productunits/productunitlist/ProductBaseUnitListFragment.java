/*
 * Lists the units that belong to no product or package set, skipping deleted rows and sorting by
 * name. The parent's "unitTypeList" can narrow them to some unit types. onCreate builds the query
 * adapter, the tap handlers, the empty-state texts and, when the DAO allows creation, a create
 * action. Both tapping outside selection mode and long-pressing go through edit, which opens
 * ProductUnitActivity for a result. The list reloads when that activity returns RESULT_OK or when
 * a GetCommand sync succeeds.
 */
package com.elderen.android.tsd.productunits.productunitlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.sdk.ElderenPlatform;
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
import com.elderen.android.tsd.productunits.productunit.ProductUnitActivity;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Base units: units no product or package set owns. The parent's optional "unitTypeList" keeps only
 * units of those measures (a weight unit for the weight, ...). In selection mode, tapping a unit
 * returns it to the caller.
 */
public class ProductBaseUnitListFragment extends OrmGridFragment<OrmProductUnit> {

    /**
     * Request code used by edit; onFragmentResult reloads only for this code combined with
     * RESULT_OK.
     */
    private static final int ACTIVITY_REQUEST_EDIT = 0;

    /**
     * Passes false as the fallback to getParentValue. It is read again on every tap, so the mode
     * follows the parent's current value.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    /**
     * Read again on each call. A null array means no unit_type condition in the query and no
     * preset type for new units.
     */
    private OrmProductUnitType[] getUnitTypeList() {
        return getParentValue("unitTypeList");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter runs the select statement below against OrmProductUnit rows and renders them
        // with the catalog view factory.
        OrmQueryRecyclerAdapter<OrmProductUnit> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductUnit.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmProductUnit>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductUnit>() {
            @Override
            public void onClick(OrmProductUnit item, View view, int position) {
                // In selection mode the tapped unit goes back under "object" with RESULT_OK and
                // the host activity finishes. Otherwise the tap opens the editor.
                if (isSelection()) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", item);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    getOrmActivity().setResult(Activity.RESULT_OK, intent);
                    getOrmActivity().finish();
                } else {
                    edit(item);
                }
            }

            // A long press opens the editor even in selection mode, so a unit can be changed
            // without being picked.
            @Override
            public void onLongClick(OrmProductUnit item, View view, int position) {
                edit(item);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductUnit, UUID>>() {
            @Override
            public QueryBuilder<OrmProductUnit, UUID> select(QueryBuilder<OrmProductUnit, UUID> qb) throws Exception {
                // A null owner_id keeps only unowned units. The package-unit list queries the
                // opposite side, rows whose owner_type and owner_id match one owner.
                Where<OrmProductUnit, UUID> where = qb.where();
                where.eq("deleted", false).and().isNull("owner_id");
                // The cast hands each type to the in clause as its own value. An array of two
                // types adds "unit_type IN (first, second)", and a one-element array matches that
                // type alone.
                if (getUnitTypeList() != null) {
                    where.and().in("unit_type", (Object[]) getUnitTypeList());
                }
                // Ascending by name, so the order does not depend on insertion.
                qb.orderBy("name", true);
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmProductUnit>());
        setAdapter(adapter);
        // The empty-state title and subtitle both reuse getTitle; the subtitle lowercases it to
        // fit inside the sentence.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_ruler).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, ProductBaseUnitListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, ProductBaseUnitListFragment.this.getTitle().toLowerCase());
            }
        });

        // If the DAO lookup throws, canCreate stays false: the create action is not added and only
        // a stack trace is printed.
        boolean canCreate = false;
        try {
            canCreate = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class)).canCreate();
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
                        // The new element goes straight to the editor through edit, the same path
                        // an existing unit takes.
                        OrmProductUnit value = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class)).newElement();
                        // A unit made for one measure is of that measure.
                        if (getUnitTypeList() != null && getUnitTypeList().length == 1) {
                            value.setValue("unit_type", getUnitTypeList()[0]);
                        }
                        edit(value);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // A failure shows the error text in a long toast, and no editor opens.
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Opens the unit's editor; the list reloads once it returns RESULT_OK.
     */
    private void edit(OrmProductUnit unit) {
        // The unit travels under "object", the same key the selection result uses.
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", unit);
        Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_REQUEST_EDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid view from super is nested in content_container of the fragment_list layout, and
        // the outer view is returned.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public String getTitle() {
        // The empty-state texts above take their wording from this value.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_plural);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        // Any nonzero code stops here. Only code 0 with a GetCommand request reloads the rows.
        if (code != 0) return;

        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // A cancelled edit, or any other request code, leaves the list as it is.
        if (requestCode == ACTIVITY_REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

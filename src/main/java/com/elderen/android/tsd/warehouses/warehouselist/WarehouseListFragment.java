/*
 * Shows the warehouse catalog as a grid that includes groups and leaves out records marked
 * deleted. A tap on an element either opens it or, when the host is in selection mode, hands it
 * back to the caller. onCreate wires everything up. The adapter's view factory routes taps and
 * long taps, its select statement filters out deleted rows, and a catalog search statement handles
 * typed text. If the DAO allows creation, two actions build a new element or a new group under the
 * current parent and open an editor for a result. The list reloads when that editor returns OK, or
 * when a sync Get command reports back with operation type 0.
 */
package com.elderen.android.tsd.warehouses.warehouselist;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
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
import com.elderen.android.tsd.warehouses.warehouse.WarehouseActivity;

import java.sql.SQLException;
import java.util.UUID;

public class WarehouseListFragment extends OrmGridFragment<OrmWarehouse> {
    //<editor-fold defaultstate="collapsed" desc="STATIC - REQUEST_CREATE">

    /**
     * Код активности создания элемента справочника
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PRIVATE - isSelection METHOD">

    /**
     * Получает - для выбора
     *
     * @return В режиме выбора ли?
     */
    private boolean isSelection() {
        // Reads the "selection" flag from the parent values and defaults to false. A plain list
        // therefore opens the tapped element instead of returning it.
        return getParentValue("selection", false);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="OVERRIDE:FRAGMENT METHODS">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Создание просмотра
        OrmQueryRecyclerAdapter<OrmWarehouse> adapter = new OrmQueryRecyclerAdapter<OrmWarehouse>(getActivity(), OrmWarehouse.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmWarehouse>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmWarehouse>() {
            @Override
            public void onClick(OrmWarehouse item, View view, int position) {
                // Only ELEMENT rows react to a short tap in this handler; a tap on any other
                // element type does nothing here.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    // The warehouse is stored under the key "object", the same key the long-tap
                    // path and both create actions use.
                    BundleHelper.put(null, bundle, "object", item);
                    if (isSelection()) {
                        //Передает
                        Intent data = new Intent();
                        data.putExtras(bundle);
                        // In selection mode the chosen warehouse goes back to the calling activity
                        // as RESULT_OK extras and the host activity finishes, so no editor is
                        // opened.
                        getOrmActivity().setResult(Activity.RESULT_OK, data);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), WarehouseActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmWarehouse item, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item);
                //Определение запускаемой активности
                Intent intent;
                // A long tap ignores selection mode and always opens an editor. Elements open in
                // WarehouseActivity and every other element type opens in
                // CatalogGroupDetailActivity.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), WarehouseActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmWarehouse, UUID>>() {
            @Override
            public QueryBuilder<OrmWarehouse, UUID> select(QueryBuilder<OrmWarehouse, UUID> queryBuilder) throws Exception {
                // Narrows the adapter's base query to rows whose deleted column is false.
                Where<OrmWarehouse, UUID> where = queryBuilder.where();
                where.eq("deleted", false);
                return queryBuilder;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmWarehouse>());
        setShowGroups(true);
        setAdapter(adapter);

        //Набор стандартных параметров для отображении
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The outer class is named explicitly because inside this anonymous adapter a bare
                // getTitle() would resolve to the adapter's own getTitle and recurse.
                return getString(R.string.format_empty_title, WarehouseListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // Uses the fragment title in lower case inside the empty-list description text.
                return getString(R.string.format_msg_empty_description, WarehouseListFragment.this.getTitle().toLowerCase());
            }
        });

        //Действия
        boolean canCreate = false;
        // canCreate stays false if the DAO lookup or the check throws SQLException, so the create
        // actions are simply not added.
        try {
            WarehouseDao dao = ProjectHelper.instance().getDao(OrmWarehouse.class);
            canCreate = dao.canCreate();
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
                        WarehouseDao dao = ProjectHelper.instance().getDao(OrmWarehouse.class);
                        OrmWarehouse currentObject = dao.newElement();
                        // The new element is placed under the group currently open in the list. A
                        // group created by the second action is placed the same way.
                        currentObject.setParent(getCurrentParent());
                        Bundle args = new Bundle();
                        BundleHelper.put(null, args, "object", currentObject);
                        //Ввод нового значения
                        Intent intent = new Intent(getContext(), WarehouseActivity.class);
                        intent.putExtras(args);
                        // On failure nothing is opened; the error text is shown in a long toast
                        // after the generic error label.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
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
                        WarehouseDao dao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);
                        OrmWarehouse currentObject = dao.newGroup();
                        currentObject.setParent(getCurrentParent());
                        Bundle args = new Bundle();
                        BundleHelper.put(null, args, "object", currentObject);
                        //Ввод нового значения
                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(args);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The base grid view is placed inside content_container of the fragment_list layout. If
        // the base returns null, the outer layout is returned without it.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        if (content != null) {
            ViewGroup contentContainer = view.findViewById(R.id.content_container);
            contentContainer.addView(content);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_warehouse_plural);
    }

    @Override
    public void onServiceCallback(int requestId, Intent inputIntent, int operationType, Bundle data) {
        //Обновить список после успешной загрузки
        if (operationType == 0 && SyncService.instance().check(inputIntent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // A cancelled create editor or any other request code leaves the list as it is.
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            //После создания нового значения, обновить список
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    //</editor-fold>


}

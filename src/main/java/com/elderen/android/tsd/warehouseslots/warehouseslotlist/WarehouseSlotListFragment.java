/*
 * Shows warehouse slot catalog records in an OrmGridFragment list. onCreate builds a query adapter
 * that only selects rows whose "deleted" column is false, and attaches search, click handlers and
 * an empty-state placeholder. When the slot DAO allows it, onCreate also adds actions that create
 * a new element or group. Short clicks either return the chosen element to the caller in selection
 * mode or open its editor, while long clicks open a detail screen. onCreateView places the base
 * grid inside the fragment_list layout. The adapter reloads after a successful GetCommand sync
 * callback and after a create screen returns RESULT_OK.
 */
package com.elderen.android.tsd.warehouseslots.warehouseslotlist;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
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
import com.elderen.android.tsd.warehouseslots.warehouseslot.WarehouseSlotActivity;

import java.sql.SQLException;
import java.util.UUID;

public class WarehouseSlotListFragment extends OrmGridFragment<OrmWarehouseSlot>
{
    /**
     * Объявление полей
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Возвращает признак выбора элемента
     * @return Признак выбора
     */
    private boolean isSelection()
    {
        // Defaults to false when the parent supplies no "selection" value, so short clicks then
        // open the editor instead of returning the slot to the caller.
        return getParentValue("selection",false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<OrmWarehouseSlot>(getActivity(), OrmWarehouseSlot.class);
        adapter.setViewFactory(new CatalogViewFactory<>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmWarehouseSlot>()
        {
            @Override
            public void onClick(OrmWarehouseSlot model, View view, int position)
            {
                // Only ELEMENT rows react to a short click here; rows of any other element type
                // fall through and this handler does nothing for them.
                if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
                {
                    Bundle bundle = new Bundle();
                    // Every screen launched from this fragment receives its model under the same
                    // "object" key.
                    BundleHelper.put(null, bundle, "object", model);

                    if (isSelection())
                    {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);

                        // In selection mode the picked slot goes back to the activity that started
                        // the host as a RESULT_OK extra, and the host is finished, so the list
                        // closes after one pick.
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), WarehouseSlotActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmWarehouseSlot model, View view, int position)
            {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", model);

                Intent intent;
                // Unlike the short click, a long click also handles non-ELEMENT rows and opens
                // CatalogGroupDetailActivity for them. It does not check isSelection, so it opens
                // a detail screen even in selection mode.
                if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
                {
                    intent = new Intent(getActivity(), WarehouseSlotActivity.class);
                }
                else
                {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmWarehouseSlot, UUID>>()
        {
            @Override
            public QueryBuilder<OrmWarehouseSlot, UUID> select(QueryBuilder<OrmWarehouseSlot, UUID> queryBuilder) throws Exception
            {
                // Filters the adapter's base query so rows with deleted = true are never shown,
                // whether browsing or searching.
                queryBuilder.where().eq("deleted", false);
                return queryBuilder;
            }
        });

        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());
        setShowGroups(true);
        setAdapter(adapter);

        // Empty-state placeholder: a 100dp minus icon plus title and subtitle formatted from this
        // fragment's getTitle(). The subtitle lowercases the title so it reads naturally inside a
        // sentence.
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter()
        {
            @Override
            public Drawable getIcon()
            {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle()
            {
                return getString(R.string.format_empty_title, WarehouseSlotListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle()
            {
                return getString(R.string.format_msg_empty_description, WarehouseSlotListFragment.this.getTitle().toLowerCase());
            }
        });

        // Starts as false so that a SQLException from the DAO lookup simply leaves the create
        // actions out instead of aborting onCreate.
        boolean canCreate = false;
        try
        {
            canCreate = ((WarehouseSlotDao) ProjectHelper.instance().getDao(OrmWarehouseSlot.class)).canCreate();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        if (canCreate)
        {
            addAction(new OrmAction()
            {
                @Override
                public String getTitle()
                {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked()
                {
                    try
                    {
                        // The DAO builds the new element, and setParent places it under
                        // getCurrentParent() so it is created in the group the user is currently
                        // viewing.
                        OrmWarehouseSlot slot = ((WarehouseSlotDao) ProjectHelper.instance().getDao(OrmWarehouseSlot.class)).newElement();
                        slot.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", slot);

                        Intent intent = new Intent(getContext(), WarehouseSlotActivity.class);
                        intent.putExtras(bundle);

                        // Started for a result so that onFragmentResult can reload the list once
                        // the editor reports a save with RESULT_OK.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                        // Creation failures are reported as a long toast: the localized error
                        // string, then a colon, then the exception message.
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            addAction(new OrmAction()
            {
                @Override
                public String getTitle()
                {
                    return getString(R.string.msg_create_group);
                }

                @Override
                public void onActionClicked()
                {
                    try
                    {
                        // Same flow as the element action but with newGroup and the group detail
                        // screen. Because it reuses ACTIVITY_REQUEST_CREATE, both create paths
                        // trigger the same reload.
                        OrmWarehouseSlot slot = ((WarehouseSlotDao) ProjectHelper.instance().getDao(OrmWarehouseSlot.class)).newGroup();
                        slot.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", slot);

                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base grid view from super is inserted into content_container of fragment_list. If
        // super returns null, the root layout is returned without it.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        if (contentView != null)
        {
            ViewGroup viewGroup = rootView.findViewById(R.id.content_container);
            viewGroup.addView(contentView);
        }

        return rootView;
    }

    @Override
    public String getTitle()
    {
        // The string is read through the platform context, not the fragment's own, so getTitle
        // does not depend on the fragment being attached to an activity.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_warehouse_slot_plural);
    }

    @Override
    public void onServiceCallback(int command, Intent intent, int resultCode, Bundle data)
    {
        // При получении данных обновляем адаптер
        if (resultCode == 0 && SyncService.instance().check(intent, GetCommand.class))
        {
            // Reloads only for resultCode 0 on a GetCommand intent; other commands and nonzero
            // codes leave the list unchanged. Subscribing with DisposableReloadObserver starts the
            // reload.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data)
    {
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK)
        {
            // Cancelled creates and results with other request codes leave the current list as it
            // is.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}

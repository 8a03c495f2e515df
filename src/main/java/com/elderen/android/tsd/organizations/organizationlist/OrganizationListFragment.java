/*
 * Shows a searchable grid of organization catalog records that are not flagged deleted. A tap
 * either opens an element for viewing or, when the parent passes a "selection" flag, hands the
 * element back to the calling activity. All setup happens in onCreate: the query adapter, its
 * click observer, the empty-state texts, and a create action that is added only when the DAO
 * reports creation is allowed. New items open in OrganizationActivity with a request code. The
 * list reloads when that screen returns RESULT_OK or when a GetCommand sync callback reports
 * RESULT_CANCELED.
 */
package com.elderen.android.tsd.organizations.organizationlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.organizations.organization.OrganizationActivity;

import java.sql.SQLException;

public class OrganizationListFragment extends OrmGridFragment<OrmOrganization> {

    /**
     * Request code for creating a new element; onFragmentResult matches it so the list reloads
     * only after a creation.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    private boolean isSelection() {
        // Reads the "selection" flag from the parent, defaulting to false, so the list acts as a
        // viewer unless a caller explicitly asks for a picker.
        return getParentValue("selection", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmOrganization> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmOrganization.class);

        adapter.setViewFactory(new CatalogViewFactory<>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmOrganization>() {
            @Override
            public void onClick(OrmOrganization item, @NonNull View v, int index) {
                // Only ELEMENT entries react to a short tap; any other element type is ignored
                // here and can be opened only through a long press.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

                    Bundle bundle = new Bundle();
                    // The item goes under the "object" key in both branches, so the picker result
                    // and the detail screen receive it the same way.
                    BundleHelper.put(null, bundle, "object", item);

                    if (isSelection()) {
                        Intent data = new Intent();
                        data.putExtras(bundle);
                        // In selection mode the hosting activity returns the element with
                        // RESULT_OK and closes, instead of opening a detail screen.
                        getOrmActivity().setResult(Activity.RESULT_OK, data);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmOrganization item, @NonNull View v, int index) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item);

                Intent intent;
                // A long press opens any entry: elements in OrganizationActivity, every other type
                // in the shared group detail screen.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), OrganizationActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Hides rows whose deleted flag is set; the lambda adds the condition to the given query
        // builder and returns that same builder.
        adapter.setSelectStatement(query -> {
            query
                .where()
                    .eq("deleted", false);
            return query;
        });

        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());

        setAdapter(adapter);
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
                // The empty-state title and subtitle reuse this fragment's title, lower-cased in
                // the subtitle; the outer getTitle is named explicitly because the anonymous
                // adapter has its own getTitle.
                return getString(R.string.format_empty_title, OrganizationListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, OrganizationListFragment.this.getTitle().toLowerCase());
            }
        });

        // Starts as false, so a SQLException during the DAO check just leaves the create action
        // out.
        boolean canCreate = false;
        try {
            canCreate = ((OrganizationDao) ProjectHelper.instance().getDao(OrmOrganization.class)).canCreate();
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
                        OrmOrganization item = ((OrganizationDao) ProjectHelper.instance().getDao(OrmOrganization.class)).newElement();

                        // The new element is placed under the group currently open in the grid.
                        item.setParent(getCurrentParent());
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", item);
                        Intent intent = new Intent(getContext(), OrganizationActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // On failure the error is shown in a toast and no screen opens.
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // The base fragment's view is nested inside R.id.content_container of this layout; if the
        // base returns null, the bare layout is shown.
        View parView = super.onCreateView(inflater, container, savedInstanceState);
        if (parView != null) {
            ((ViewGroup) rootView.findViewById(R.id.content_container)).addView(parView);
        }
        return rootView;
    }

    @Override
    public String getTitle() {
        // The title comes from a string resource resolved through the platform-wide context; it
        // also feeds the empty-state texts.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_organization);
    }

    @Override
    public void onServiceCallback(int requestCode, @NonNull Intent intent, int resultCode, @Nullable Bundle resultData) {
        // Reloads only after a GetCommand sync ends with RESULT_CANCELED; other commands and
        // result codes are ignored.
        if (resultCode == Activity.RESULT_CANCELED && SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, @Nullable OrmMap<String, Object> resultData) {
        // Only RESULT_OK from the create screen triggers a reload; a cancelled creation leaves the
        // list as it is.
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}

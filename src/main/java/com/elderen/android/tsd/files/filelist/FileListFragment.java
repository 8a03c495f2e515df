package com.elderen.android.tsd.files.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.files.file.FileActivity;
import com.elderen.android.tsd.files.shared.FileImageFragment;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Images of one owner (the parent's "owner" value) in one folder (the parent's "container"
 * value), as a grid of squares. In selection mode, tapping an image returns it to the caller;
 * otherwise it is shown full size.
 */
public class FileListFragment extends OrmGridFragment<OrmFile> {

    private static final int ACTIVITY_REQUEST_EDIT = 0;

    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    private OrmModel getOwner() {
        return getParentValue("owner");
    }

    private OrmFile getContainer() {
        return getParentValue("container");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmFile> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmFile.class);
        adapter.setViewFactory(new FileViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmFile>() {
            @Override
            public void onClick(OrmFile item, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item);
                if (isSelection()) {
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    getOrmActivity().setResult(Activity.RESULT_OK, intent);
                    getOrmActivity().finish();
                } else {
                    BundleHelper.put(null, bundle, "pagination", false);
                    BundleHelper.put(null, bundle, "fragmentClasses", FileImageFragment.class.getName());
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(OrmFile item, View view, int position) {
                edit(item);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmFile, UUID>>() {
            @Override
            public QueryBuilder<OrmFile, UUID> select(QueryBuilder<OrmFile, UUID> qb) throws Exception {
                Where<OrmFile, UUID> where = qb.where();
                where.eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                if (getOwner() != null) {
                    where.and().eq("owner_type", new SelectArg(getOwner().getClass().getSimpleName()))
                            .and().eq("owner_id", new SelectArg(getOwner().getId()));
                }
                if (getContainer() != null) {
                    where.and().eq("parent_id", new SelectArg(getContainer().getId()));
                }
                qb.orderBy("created_at", false);
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmFile>());
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_image_multiple).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, FileListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, FileListFragment.this.getTitle().toLowerCase());
            }
        });

        boolean canCreate = false;
        try {
            canCreate = ((FileDao) ProjectHelper.instance().getDao(OrmFile.class)).canCreate();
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
                        OrmFile value = ((FileDao) ProjectHelper.instance().getDao(OrmFile.class)).newElement();
                        value.setOwner(getOwner());
                        value.setParent(getContainer());
                        edit(value);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Opens the file's form; the grid reloads once it returns RESULT_OK.
     */
    private void edit(OrmFile file) {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", file);
        Intent intent = new Intent(getActivity(), FileActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_REQUEST_EDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_file_plural);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        if (code != 0) return;

        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        if (requestCode == ACTIVITY_REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * Square cells (row_file) of three in a row: the image and its name.
     */
    private static class FileViewFactory extends RecyclerViewFactory<OrmFile> {

        private IconicsDrawable placeholder = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(FontAwesome.Icon.faw_camera)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);

        @Override
        public int getSpanCount() {
            return 3;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmFile, ?> adapter, ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_file, parent, false)) {
            };
        }

        @Override
        public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmFile, ?> adapter, OrmFile element, RecyclerView.ViewHolder holder, int position) {
            super.bindViewHolder(context, adapter, element, holder, position);
            ((TextView) holder.itemView.findViewById(R.id.tv_name)).setText(StringHelper.toString(element, R.string.unavailable));
            ElderenPlatform.instance().getPicasso()
                    .load(element.getUri("medium"))
                    .stableKey(OrmHelper.extractStringId(element))
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into((ImageView) holder.itemView.findViewById(R.id.iv_image));
        }
    }
}

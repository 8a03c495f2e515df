// Stand-in for the maker's SDK: rows of a catalog list (folder for groups, the name, the sync state).
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class CatalogViewFactory<T> extends RecyclerViewFactory<T> {

    private static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final ImageView ivSyncState;

        ViewHolder(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.sdk_catalog_icon);
            tvName = view.findViewById(R.id.sdk_catalog_name);
            ivSyncState = view.findViewById(R.id.sdk_catalog_sync_state);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sdk_row_catalog, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, adapter, item, viewHolder, position);
        ViewHolder holder = (ViewHolder) viewHolder;
        OrmCatalog catalog = (OrmCatalog) item;
        boolean group = catalog.getElementType() == OrmCatalog.ElementType.GROUP;
        holder.ivIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(group ? CommunityMaterial.Icon.cmd_folder : CommunityMaterial.Icon.cmd_file_document)
                .color(ContextCompat.getColor(context, R.color.sdk_icon))
                .sizeDp(24));
        holder.tvName.setText(StringHelper.toString(catalog.getName(), ""));
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(catalog.getSyncState()));
    }
}

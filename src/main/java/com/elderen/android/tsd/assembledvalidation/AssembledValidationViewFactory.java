package com.elderen.android.tsd.assembledvalidation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

/**
 * Card row for the assembled validation list. The title names the document, the subtitle holds
 * its partner, and a second subtitle holds the assembly state: assembled or not, taken for
 * assembly, and the slot. A sync indicator is also shown.
 */
public class AssembledValidationViewFactory extends RecyclerViewFactory<AssemblyStateRepository.ResponseDocumentItem> {

    private final IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_file_document_box)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<AssemblyStateRepository.ResponseDocumentItem, ?> adapter, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<AssemblyStateRepository.ResponseDocumentItem, ?> adapter, AssemblyStateRepository.ResponseDocumentItem object, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, adapter, object, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;
        OrmDocument document = object.getDocument();

        holder.tvTitle.setText(StringHelper.toString(document));
        // Sales, receipts and refunds all have a partner column.
        holder.tvSubtitle.setText(StringHelper.toString(document.getValue("partner"), R.string.unavailable));

        StringBuilder state = new StringBuilder(context.getString(object.getStatus() == OrmAssemblyStatus.Assembled
                ? R.string.msg_assembly_status_assembled : R.string.msg_assembly_status_not_assembled));
        if (object.isBound()) {
            state.append(" · ").append(context.getString(R.string.msg_assembly_status_bound));
        }
        if (object.getSlot() != null) {
            state.append(" · ").append(context.getString(R.string.format_slot, StringHelper.toString(object.getSlot())));
        }
        holder.tvSubtitle2.setText(state);

        // While the document is syncing, the spinner replaces the sync state icon.
        boolean sync = SyncJob.isSync(document);
        holder.ivSyncState.setVisibility(sync ? View.GONE : View.VISIBLE);
        holder.pbLoading.setVisibility(sync ? View.VISIBLE : View.GONE);
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(document.getSyncState()));

        holder.ivIcon.setIcon(icon);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        ViewHolder(View v) {
            super(v);
            this.ivIcon = v.findViewById(R.id.iv_icon);
            this.tvTitle = v.findViewById(R.id.tv_title);
            this.tvSubtitle = v.findViewById(R.id.tv_subtitle);
            this.tvSubtitle2 = v.findViewById(R.id.tv_subtitle2);
            this.ivSyncState = v.findViewById(R.id.iv_sync_state);
            this.pbLoading = v.findViewById(R.id.pb_sending);
        }
    }
}

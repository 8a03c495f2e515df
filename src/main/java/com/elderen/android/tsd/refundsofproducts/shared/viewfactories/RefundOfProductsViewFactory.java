/*
 * Binds refund documents into card rows, each with a title, two subtitles, a sync indicator and an
 * icon. The title combines the sequence number with the first non-null of the period, posted and
 * created dates. The first subtitle picks a posted or unposted wording around the partner, and the
 * second shows the amount in the document's currency. A row that is syncing shows a progress bar
 * instead of its sync-state image.
 */
package com.elderen.android.tsd.refundsofproducts.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;

import org.joda.time.DateTime;

public class RefundOfProductsViewFactory extends RecyclerViewFactory<OrmRefundOfProducts> {

    /**
     * Built once per factory from the platform context and handed to every bound row's icon view,
     * rather than rebuilt on each bind.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_file_document_box).colorRes(R.color.accent).paddingRes(R.dimen.default_icon_padding).sizeDp(56);

    private static class ViewHolder extends RecyclerView.ViewHolder {

        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = itemView.findViewById(R.id.tv_subtitle2);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmRefundOfProducts, ?> adapter, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmRefundOfProducts, ?> adapter, OrmRefundOfProducts item, RecyclerView.ViewHolder holder, int position) {
        // The base binding runs before the row's own fields are filled.
        super.bindViewHolder(context, adapter, item, holder, position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // The period date wins. If it is null the posted date is used, and then the created date.
        // The chosen date goes into the short document format string together with the sequence
        // number.
        viewHolder.tvTitle.setText(context.getString(R.string.format_default_short_document, item.getSequenceNumber(), DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{item.getPeriodAt(), item.getPostedAt(), item.getCreatedAt()}))));
        // Posted and unposted documents use different subtitle format strings, each filled with
        // the partner's text.
        if (item.isPosted()) {
            viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(item.getPartner())));
        } else {
            viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(item.getPartner())));
        }

        viewHolder.tvSubtitle2.setText(NumberHelper.currencyFormat(item.getAmount(), item.getCurrency()));

        // Each branch sets both views, so a recycled row never keeps the visibility left by the
        // previous item. While syncing, the progress bar replaces the state image.
        if (SyncJob.isSync(item)) {
            viewHolder.ivSyncState.setVisibility(View.GONE);
            viewHolder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivSyncState.setVisibility(View.VISIBLE);
            viewHolder.pbLoading.setVisibility(View.GONE);
        }
        // The sync-state drawable is set even when the image is hidden, so it is already in place
        // when syncing ends and the row is rebound.
        viewHolder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(item.getSyncState()));

        viewHolder.ivIcon.setIcon(icon);
    }

}

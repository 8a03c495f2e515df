/*
 * Renders posting-of-products documents as cards in a RecyclerView. Each card shows the sequence
 * number with a date, the warehouse with a posted or saved wording, the amount in the document's
 * currency, and either a sync-state icon or a progress bar. One icon drawable is built in the
 * constructor and shared by every row.
 */
package com.elderen.android.tsd.postingsofproducts.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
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

/**
 * Вьюер для оприходования товара
 */
public class PostingOfProductsViewFactory extends RecyclerViewFactory<OrmPostingOfProducts> {
    /**
     * Created once and reused for every bound row, instead of being rebuilt on each bind.
     */
    private IconicsDrawable icon;

    public PostingOfProductsViewFactory() {
        // Uses the platform's context, because the constructor receives none.
        icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_file_import)
                .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmPostingOfProducts, ?> adapter, ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.row_card, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmPostingOfProducts, ?> adapter, OrmPostingOfProducts object, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, adapter, object, viewHolder, position);

        final ViewHolder holder = (ViewHolder) viewHolder;

        // The date is the first non-null of period, posted and creation times, in the order passed
        // to Utils.firstNonNull. For example, a saved document with no period or posted time shows
        // its creation date.
        holder.tvTitle.setText(context.getString(R.string.format_default_short_document, object.getSequenceNumber(), DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{object.getPeriodAt(), object.getPostedAt(), object.getCreatedAt()}))));

        // The subtitle wording depends on the posted flag, and both versions include the
        // warehouse.
        if (object.isPosted())
            holder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(object.getWarehouse())));
        else
            holder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(object.getWarehouse())));

        // The color is set on every bind because recycled holders may carry state from an earlier
        // row.
        holder.tvSubtitle2.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        holder.tvSubtitle2.setText(NumberHelper.currencyFormat(object.getAmount(), object.getCurrency()));

        // While the document is syncing, a progress bar replaces the sync-state icon. The icon
        // image is still updated below, so it is current once syncing ends.
        if (SyncJob.isSync(object)) {
            holder.ivSyncState.setVisibility(View.GONE);
            holder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            holder.ivSyncState.setVisibility(View.VISIBLE);
            holder.pbLoading.setVisibility(View.GONE);
        }

        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));
        holder.ivIcon.setIcon(icon);
    }

    /**
     * Note that pbLoading is looked up by the id pb_sending.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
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
}

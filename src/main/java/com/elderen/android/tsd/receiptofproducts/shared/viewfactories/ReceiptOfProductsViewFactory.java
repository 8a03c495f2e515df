/*
 * Renders each receipt of products as a card in a list. Each card shows a title with the receipt's
 * sequence number and date, and a subtitle naming the partner, worded by whether the document is
 * posted. It also shows the amount in the document's own currency and a sync state indicator.
 * While a sync job covers the document, a progress bar replaces the sync state image.
 */
package com.elderen.android.tsd.receiptofproducts.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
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

public class ReceiptOfProductsViewFactory extends RecyclerViewFactory<OrmReceiptOfProducts>
{
    /**
     * Built once per factory from the platform context as a 56 dp accent-coloured icon with the
     * default padding, and set on every bound card.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform
            .instance()
            .getContext())
            .icon(CommunityMaterial.Icon.cmd_file_document_box)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    public ReceiptOfProductsViewFactory()
    {
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmReceiptOfProducts, ?> adapter, ViewGroup parent, int viewType)
    {
        // The shared card layout must contain all six ids that ViewHolder looks up.
        View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmReceiptOfProducts, ?> adapter, OrmReceiptOfProducts object, RecyclerView.ViewHolder viewHolder, int position)
    {
        super.bindViewHolder(context, adapter, object, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;

        holder.tvTitle.setText
                (
                        context.getString
                                (
                                        R.string.format_default_short_document,
                                        object.getSequenceNumber(),
                                        DateTimeHelper.dateFormat(Utils.firstNonNull
                                                (
                                                        new DateTime[]{
                                                                object.getPeriodAt(),
                                                                object.getPostedAt(),
                                                                object.getCreatedAt()
                                                        }
                                                ))
                                )
                );

        // Both format strings take the partner's text; only the wording differs between posted and
        // unposted documents.
        if (object.isPosted())
            holder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(object.getPartner())));
        else
            holder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(object.getPartner())));


        holder.tvSubtitle2.setText(NumberHelper.currencyFormat(object.getAmount(), object.getCurrency()));

        // Both visibilities are set in each branch because recycled holders keep the previous
        // card's state.
        if (SyncJob.isSync(object))
        {
            holder.ivSyncState.setVisibility(View.GONE);
            holder.pbLoading.setVisibility(View.VISIBLE);
        } else
        {
            holder.ivSyncState.setVisibility(View.VISIBLE);
            holder.pbLoading.setVisibility(View.GONE);
        }

        // Assigned whether or not the image is visible; StaticHelper maps the sync state to a
        // drawable resource id.
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));

        holder.ivIcon.setIcon(icon);
    }

    /**
     * Looks up the card views once per holder; the progress bar is found under the pb_sending id.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View v)
        {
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

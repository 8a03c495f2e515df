/*
 * Builds and fills the RecyclerView rows that list settings-of-product-prices documents.
 * createViewHolder inflates the shared card row layout and caches its child views in a ViewHolder,
 * and bindViewHolder then writes the title, posting subtitle, sync indicator and icon into that
 * holder for each document. One tag icon drawable is built when the factory is created and reused
 * on every row.
 */
package com.elderen.android.tsd.settingspricesofproducts.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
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

public class SettingPricesOfProductsViewFactory extends RecyclerViewFactory<OrmSettingPricesOfProducts> {
    /**
     * Looks up each child view once per inflated row, so binding a recycled row does not repeat
     * the findViewById calls.
     */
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
            // The progress bar is the view with id pb_sending, and bindViewHolder shows it while
            // the document is syncing.
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }

    /**
     * Built once per factory from the platform context rather than a row's context, so
     * ElderenPlatform must already hold a context when the factory is constructed; it is sized
     * 56dp, tinted with the accent colour and padded.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_tags)
            .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmSettingPricesOfProducts, ?> adapter, ViewGroup viewGroup, int viewType) {
        // Passing viewGroup with attachToRoot false lets the parent's layout params apply while
        // leaving attachment to the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.row_card, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmSettingPricesOfProducts, ?> adapter, OrmSettingPricesOfProducts ormObject, RecyclerView.ViewHolder holder, int position) {
        // The base factory binds first, and the fields below are then set for this document type.
        super.bindViewHolder(context, adapter, ormObject, holder, position);

        // The cast holds because createViewHolder only returns this ViewHolder type; any other
        // holder type here would throw ClassCastException.
        ViewHolder v = (ViewHolder) holder;

        // The date candidates are listed in preference order: period, then posted, then created. A
        // draft with no period or posting date therefore shows its creation date next to the
        // sequence number.
        v.tvTitle.setText(context.getString(R.string.format_default_short_document,
                ormObject.getSequenceNumber(),
                DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{ormObject.getPeriodAt(), ormObject.getPostedAt(), ormObject.getCreatedAt()}))
        ));

        // Posted and unposted documents use different subtitle format strings, and both show the
        // organization as text.
        if (ormObject.isPosted()) {
            v.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(ormObject.getOrganization())));
        } else {
            v.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(ormObject.getOrganization())));
        }

        // Cleared explicitly because holders are recycled, and text left by a previous row would
        // otherwise stay visible.
        v.tvSubtitle2.setText(null);

        // While the document syncs, the progress bar replaces the sync-state image. Both branches
        // set both visibilities so that a recycled row never keeps the previous row's state.
        if (SyncJob.isSync(ormObject)) {
            v.ivSyncState.setVisibility(View.GONE);
            v.pbLoading.setVisibility(View.VISIBLE);
        } else {
            v.ivSyncState.setVisibility(View.VISIBLE);
            v.pbLoading.setVisibility(View.GONE);
        }
        // The image is set even while it is hidden, so the icon shown after the next bind matches
        // the sync state.
        v.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(ormObject.getSyncState()));

        v.ivIcon.setIcon(icon);
    }
}

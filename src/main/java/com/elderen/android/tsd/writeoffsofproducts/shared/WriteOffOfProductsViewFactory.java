/*
 * Creates and fills the card rows for a RecyclerView list of write-off documents. createViewHolder
 * inflates the shared card layout and caches its child views in ViewHolder. bindViewHolder then
 * writes the document's number and date, its posting state with warehouse, its amount in the
 * document's currency, and its sync indicator. One export icon drawable belongs to the factory and
 * is set on every bound row.
 */
package com.elderen.android.tsd.writeoffsofproducts.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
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

public class WriteOffOfProductsViewFactory extends RecyclerViewFactory<OrmWriteOffOfProducts> {

    /**
     * The drawable is built once per factory from the platform's application context, in the
     * accent colour at 56 dp, and the same instance is reused for every card.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_file_export)
            .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmWriteOffOfProducts, ?> adapter, @Nullable ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmWriteOffOfProducts, ?> adapter, OrmWriteOffOfProducts object, RecyclerView.ViewHolder holder, int position) {

        // The base class binds first; the row's own fields are filled after it.
        super.bindViewHolder(context, adapter, object, holder, position);
        ViewHolder viewHolder = (ViewHolder)holder;

        // The card date is the period date if set, otherwise the posting date, otherwise the
        // creation date. For example, an unposted document with no period date shows when it was
        // created.
        DateTime defaultDate = Utils.firstNonNull(object.getPeriodAt(), object.getPostedAt(), object.getCreatedAt());
        viewHolder.tvTitle.setText(context.getString(R.string.format_default_short_document, object.getSequenceNumber(), DateTimeHelper.dateFormat(defaultDate)));
        // Posted and unposted documents use different subtitle strings, and both name the
        // warehouse.
        if (object.isPosted()) {

            viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(object.getWarehouse())));
        }
        else {

            viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(object.getWarehouse())));
        }
        viewHolder.tvSubtitle2.setText(NumberHelper.currencyFormat(object.getAmount(), object.getCurrency()));

        // While SyncJob reports the document as syncing, a progress bar replaces the state icon.
        // Each branch sets both views because recycled holders keep the visibility of their
        // previous document.
        if (SyncJob.isSync(object)) {

            viewHolder.ivSyncState.setVisibility(View.GONE);
            viewHolder.pbLoading.setVisibility(View.VISIBLE);
        }
        else {

            viewHolder.ivSyncState.setVisibility(View.VISIBLE);
            viewHolder.pbLoading.setVisibility(View.GONE);
        }

        // The state icon is updated even when it is hidden, so it is already correct once syncing
        // ends and the row is bound again.
        viewHolder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));
        viewHolder.ivIcon.setIcon(icon);
    }

    /**
     * Holds the card's views, looked up once when the holder is created instead of on every bind.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View view) {

            super(view);

            ivIcon = view.findViewById(R.id.iv_icon);
            tvTitle = view.findViewById(R.id.tv_title);
            tvSubtitle = view.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = view.findViewById(R.id.tv_subtitle2);
            ivSyncState = view.findViewById(R.id.iv_sync_state);
            // The progress bar is found under the pb_sending id.
            pbLoading = view.findViewById(R.id.pb_sending);
        }
    }
}

/*
 * Builds card rows for a list of recount documents. The title joins the sequence number with a
 * date, the subtitle states posted or written status with the warehouse, and a sync indicator sits
 * beside them. The same icon drawable is set on every card.
 */
package com.elderen.android.tsd.recountsofproducts.shared;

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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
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

public class RecountOfProductsViewFactory extends RecyclerViewFactory<OrmRecountOfProducts> {
  /**
   * One drawable per factory, built from the platform context at construction and reused for every
   * bound row.
   */
  private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
    .icon(CommunityMaterial.Icon.cmd_file_restore)
    .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
    .paddingRes(R.dimen.default_icon_padding)
    .sizeDp(56);

  @Override
  public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmRecountOfProducts, ?> adapter, ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmRecountOfProducts, ?> adapter, OrmRecountOfProducts entity, RecyclerView.ViewHolder holder, int position) {
    super.bindViewHolder(context, adapter, entity, holder, position);

    final ViewHolder vh = (ViewHolder) holder;

    // Uses the first non-null date among period, posted and created. For example, with no period
    // date but a posted date, the posted date is shown.
    String period = DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{entity.getPeriodAt(), entity.getPostedAt(), entity.getCreatedAt()}));

    vh.tvTitle.setText(context.getString(R.string.format_default_short_document, entity.getSequenceNumber(), period));

    // Posted and unposted documents use different subtitle strings, each filled with the warehouse
    // text.
    if (entity.isPosted()) {
      vh.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(entity.getWarehouse())));
    } else {
      vh.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(entity.getWarehouse())));
    }

    // The second subtitle is cleared on every bind, so recycled cards carry no old text.
    vh.tvSubtitle2.setText(null);
    // While the document is syncing, a progress bar replaces the sync-state image. The image is
    // still set below so that it is ready once it is shown.
    if (SyncJob.isSync(entity)) {
      vh.ivSyncState.setVisibility(View.GONE);
      vh.pbLoading.setVisibility(View.VISIBLE);
    } else {
      vh.ivSyncState.setVisibility(View.VISIBLE);
      vh.pbLoading.setVisibility(View.GONE);
    }
    vh.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(entity.getSyncState()));
    vh.ivIcon.setIcon(icon);
  }

  /**
   * Caches the card's views once per inflated row, so binding does no view lookups.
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
      pbLoading = itemView.findViewById(R.id.pb_sending);
    }
  }
}

/*
 * Supplies the recycler adapter with card rows for catalog products: createViewHolder inflates
 * row_card and caches its child views in ViewHolder, and bindViewHolder fills them either as a
 * group row or as an element row. Element rows ask getSubtitle2 for an optional second line, which
 * subclasses override, and the barcode list subclass does. Images load through the platform's
 * shared Picasso instance. The two icon drawables are built once per factory and reused by every
 * row it binds.
 */
package com.elderen.android.tsd.products.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

/**
 * Builds row_card rows for products. Groups show only their name; elements show their name, the
 * article with the unit, and their primary image when they have one.
 */
public class ProductViewFactory extends RecyclerViewFactory<OrmProduct> {

    /**
     * Shown as is when a product has no primary image, and otherwise used as both Picasso's
     * placeholder and its error drawable, so an element row never shows an empty icon.
     */
    private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_package_variant)
            .color(ContextCompat.getColor(getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    /**
     * Set directly on every group row; group rows never start an image load.
     */
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_folder)
            .color(ContextCompat.getColor(getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    /**
     * The second line under the article; none (hidden) here.
     */
    protected String getSubtitle2(Context context, OrmProduct element) {
        // A null result makes bindViewHolder set the second subtitle to GONE; any non-null text
        // makes it VISIBLE.
        return null;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, OrmProduct element, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, adapter, element, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;
        // Drops any image load still pending for this recycled view, so a late image for the
        // product bound here before cannot replace the drawable set below. Group rows need this
        // too, since they set the folder icon directly.
        ElderenPlatform.instance().getPicasso().cancelRequest(holder.ivIcon);

        // Rows are recycled, so each branch sets the visibility of every text view.
        if (element.getElementType() == OrmCatalog.ElementType.GROUP) {
            holder.tvGroup.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the title and subtitle space in the layout, while the second
            // subtitle is removed with GONE.
            holder.tvTitle.setVisibility(View.INVISIBLE);
            holder.tvSubtitle.setVisibility(View.INVISIBLE);
            holder.tvSubtitle2.setVisibility(View.GONE);
            holder.tvGroup.setText(StringHelper.toString(element, R.string.unavailable));
            holder.ivIcon.setImageDrawable(groupIcon);
        } else {
            // Read once before any view is touched, so its visibility and its text come from the
            // same value; in the barcode subclass this runs one count query per bind.
            String subtitle2 = getSubtitle2(context, element);
            holder.tvGroup.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle2.setVisibility(subtitle2 != null ? View.VISIBLE : View.GONE);
            holder.tvTitle.setText(StringHelper.toString(element, R.string.unavailable));
            holder.tvSubtitle.setText(context.getString(R.string.format_article_with_unit,
                    StringHelper.toString(element.getArticle(), R.string.unavailable),
                    StringHelper.toString(element.getUnit(), R.string.unavailable)));
            holder.tvSubtitle2.setText(subtitle2);
            if (element.getPrimaryImage() == null) {
                holder.ivIcon.setImageDrawable(elementIcon);
            } else {
                // Loads the image's "medium" URI. stableKey makes Picasso cache by the image's
                // string id instead of by URI, so rows that show the same image share one cache
                // entry.
                ElderenPlatform.instance().getPicasso()
                        .load(element.getPrimaryImage().getUri("medium"))
                        .stableKey(OrmHelper.extractStringId(element.getPrimaryImage()))
                        .placeholder(elementIcon)
                        .error(elementIcon)
                        .into(holder.ivIcon);
            }
        }

        // While the product is syncing, a spinner replaces the sync state icon.
        boolean sync = SyncJob.isSync(element);
        // Exactly one of the sync state icon and the spinner is visible at a time.
        holder.ivSyncState.setVisibility(sync ? View.GONE : View.VISIBLE);
        holder.pbLoading.setVisibility(sync ? View.VISIBLE : View.GONE);
        // The icon is set even when hidden, so it already matches the sync state.
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(element.getSyncState()));
    }

    /**
     * Finds each child view once when the row is created, so binding does not search the view tree
     * again.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        TextView tvGroup;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        ViewHolder(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.iv_icon);
            tvTitle = view.findViewById(R.id.tv_title);
            tvSubtitle = view.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = view.findViewById(R.id.tv_subtitle2);
            tvGroup = view.findViewById(R.id.tv_group);
            ivSyncState = view.findViewById(R.id.iv_sync_state);
            // The pb_sending view backs the loading spinner.
            pbLoading = view.findViewById(R.id.pb_sending);
        }
    }
}

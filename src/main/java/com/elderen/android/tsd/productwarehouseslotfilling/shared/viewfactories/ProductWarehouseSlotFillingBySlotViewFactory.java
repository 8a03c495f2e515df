/*
 * Fills the card rows of a RecyclerView list of product-to-warehouse-slot filling records, showing
 * for each record the product it refers to. createViewHolder inflates the shared card layout into
 * a ViewHolder that caches its child views, and bindViewHolder fills them from the record's
 * product, that product's primary image and the record's sync state. The package and folder icons
 * are built once in the constructor and serve as Picasso's placeholder and error image while the
 * product image loads or when it fails. When the product is null or has no id, bindViewHolder sets
 * nothing beyond the superclass bind.
 */
package com.elderen.android.tsd.productwarehouseslotfilling.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

public class ProductWarehouseSlotFillingBySlotViewFactory extends RecyclerViewFactory<OrmProductWarehouseSlot> {
    /**
     * Accent-coloured package icon used for products whose element type is ELEMENT; groupIcon
     * covers every other element type.
     */
    private IconicsDrawable elementIcon;
    private IconicsDrawable groupIcon;

    public ProductWarehouseSlotFillingBySlotViewFactory() {
        elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_package)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
        groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_folder)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProductWarehouseSlot, ?> adapter, ViewGroup parent, int itemType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while parent
        // still supplies the layout parameters.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProductWarehouseSlot, ?> adapter, OrmProductWarehouseSlot warehouseSlotFilling, RecyclerView.ViewHolder holder, int position) {
        // The base bind runs before the product fields are applied.
        super.bindViewHolder(context, adapter, warehouseSlotFilling, holder, position);

        OrmProduct product = warehouseSlotFilling.getProduct();
        ViewHolder viewHolder = (ViewHolder) holder;

        if (product != null && product.getId() != null) {
            // For a group only its name is shown in tvGroup; the title is hidden with INVISIBLE so
            // it keeps its space, and both subtitles are cleared so a recycled row shows no stale
            // text.
            if (product.getElementType() == OrmCatalog.ElementType.GROUP) {
                viewHolder.tvTitle.setVisibility(View.INVISIBLE);
                viewHolder.tvGroup.setVisibility(View.VISIBLE);
                viewHolder.tvGroup.setText(StringHelper.toString(product.getName(), R.string.unavailable));
                viewHolder.tvArticle.setText("");
                viewHolder.tvUnit.setText("");
            }
            else {
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
                viewHolder.tvGroup.setVisibility(View.INVISIBLE);
                viewHolder.tvTitle.setText(StringHelper.toString(product.getName(), R.string.unavailable));
                // Article and unit share one string resource, each falling back to
                // R.string.unavailable, so the second subtitle is cleared rather than repeating
                // the unit.
                String info =
                        context.getString(
                                R.string.format_article_with_unit,
                                StringHelper.toString(product.getArticle(), R.string.unavailable),
                                StringHelper.toString(product.getUnit(), R.string.unavailable));
                viewHolder.tvArticle.setText(info);
                viewHolder.tvUnit.setText("");
            }

            // A product may have no primary image, in which case Picasso is given a null URI and
            // the row keeps the element or group icon.
            OrmFile imageFile = product.getPrimaryImage();

            // The same element-type test picks the placeholder and the error image, so a missing
            // image and a failed load show the same icon.
            ElderenPlatform.instance().getPicasso().load(imageFile != null ? imageFile.getUri("medium") : null)
                    .tag(ElderenPlatform.instance().getContext())
                    .stableKey(OrmHelper.extractStringId(imageFile))
                    .error(product.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon)
                    .placeholder(product.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.ivIcon);

            // During a sync the spinner stands in for the state icon; GONE removes the hidden one
            // from the layout so only one of them takes space.
            if (SyncJob.isSync(warehouseSlotFilling)) {
                viewHolder.ivSyncState.setVisibility(View.GONE);
                viewHolder.pbLoading.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.ivSyncState.setVisibility(View.VISIBLE);
                viewHolder.pbLoading.setVisibility(View.GONE);
            }

            // The icon reflects the filling record's sync state, as does the spinner above.
            viewHolder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(warehouseSlotFilling.getSyncState()));
        }
    }

    /**
     * Caches the card's child views once per inflated row so each bind reuses them; tvArticle
     * holds tv_subtitle and tvUnit holds tv_subtitle2.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvArticle;
        TextView tvUnit;
        TextView tvGroup;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvArticle = itemView.findViewById(R.id.tv_subtitle);
            tvUnit = itemView.findViewById(R.id.tv_subtitle2);
            tvGroup = itemView.findViewById(R.id.tv_group);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }

}

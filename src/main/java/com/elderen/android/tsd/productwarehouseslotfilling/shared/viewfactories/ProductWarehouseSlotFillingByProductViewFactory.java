/*
 * Fills the card rows of a RecyclerView list of product-to-warehouse-slot filling records, showing
 * for each record the slot it points to. createViewHolder inflates the shared card layout and
 * caches its child views in a ViewHolder, and bindViewHolder then fills those cached views from
 * the record's slot, its warehouse and its sync state. The three icons are built once in the
 * constructor and reused on every bind as the Picasso placeholder and error image, so no drawable
 * is created per row. When the record's slot is null or has no id, bindViewHolder sets nothing
 * beyond the superclass bind.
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
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

public class ProductWarehouseSlotFillingByProductViewFactory extends RecyclerViewFactory<OrmProductWarehouseSlot> {
    /**
     * Accent-coloured grid icon for a record marked as the primary slot; it shares its glyph with
     * secondarySlotIcon, so the two differ only in colour.
     */
    private IconicsDrawable primarySlotIcon;
    private IconicsDrawable secondarySlotIcon;
    /**
     * Accent-coloured folder icon for any slot whose element type is not ELEMENT, such as a group
     * of slots.
     */
    private IconicsDrawable groupIcon;

    public ProductWarehouseSlotFillingByProductViewFactory() {
        // Each drawable is 56dp with the default icon padding and is built from the platform
        // singleton's context, so it is independent of the context passed to each bind.
        primarySlotIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(FontAwesome.Icon.faw_th)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
        secondarySlotIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(FontAwesome.Icon.faw_th)
                .color(ContextCompat.getColor(getContext(), R.color.secondary_text))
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
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the layout's own parameters apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProductWarehouseSlot, ?> adapter, OrmProductWarehouseSlot warehouseSlotFilling, RecyclerView.ViewHolder holder, int position) {
        // The base bind runs first, and the row-specific fields set below are applied after it.
        super.bindViewHolder(context, adapter, warehouseSlotFilling, holder, position);

        ViewHolder viewHolder = (ViewHolder) holder;

        OrmWarehouseSlot warehouseSlot = warehouseSlotFilling.getSlot();

        // A slot with no id is treated like a missing slot, and the row's views are left as the
        // base bind leaves them.
        if (warehouseSlot != null && warehouseSlot.getId() != null) {
            if (warehouseSlot.getElementType() == OrmCatalog.ElementType.GROUP) {
                // INVISIBLE rather than GONE keeps the title's space in the layout, and the
                // subtitles are cleared because a recycled row could still hold text from an
                // element it showed before.
                viewHolder.tvTitle.setVisibility(View.INVISIBLE);
                viewHolder.tvGroup.setVisibility(View.VISIBLE);
                viewHolder.tvGroup.setText(StringHelper.toString(warehouseSlot, R.string.unavailable));
                viewHolder.tvArticle.setText("");
                viewHolder.tvUnit.setText("");
            }
            else {
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
                viewHolder.tvGroup.setVisibility(View.INVISIBLE);
                viewHolder.tvTitle.setText(StringHelper.toString(warehouseSlot, R.string.unavailable));
                // The subtitle passes the warehouse and the slot type to a two-argument string
                // resource, each with R.string.unavailable as the fallback for
                // StringHelper.toString, so a null warehouse still yields a two-part line.
                String info =
                        context.getString(
                                R.string.format_two_separated_by_commas,
                                StringHelper.toString(warehouseSlotFilling.getWarehouse(), R.string.unavailable),
                                StringHelper.toString(warehouseSlot.getType(), R.string.unavailable));
                viewHolder.tvArticle.setText(info);
                // The second subtitle shows the slot's traversal order formatted by
                // NumberHelper.roundFormat.
                String unit = NumberHelper.roundFormat(warehouseSlot.getTraversalOrder());
                viewHolder.tvUnit.setText(unit);
            }

            IconicsDrawable icon;
            // An ELEMENT slot with isPrimarySlot true gets the accent grid and one with it false
            // gets the grey grid; any other element type, such as GROUP, gets the folder.
            if (warehouseSlot.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                if (warehouseSlotFilling.isPrimarySlot()) {
                    icon = primarySlotIcon;
                }
                else {
                    icon = secondarySlotIcon;
                }
            }
            else {
                icon = groupIcon;
            }

            // Slots have no image, so only the placeholder icon is shown
            ElderenPlatform.instance().getPicasso().load((String) null)
                    .tag(ElderenPlatform.instance().getContext())
                    .stableKey(OrmHelper.extractStringId(warehouseSlot))
                    .error(icon)
                    .placeholder(icon)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.ivIcon);

            // While the record is being synced the spinner replaces the state icon; GONE takes the
            // hidden view out of the layout so the two swap in one place.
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
     * Looks up each child view once per inflated row, so binds reuse the references instead of
     * searching the view tree again; tvArticle holds tv_subtitle and tvUnit holds tv_subtitle2.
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

/*
 * Builds and binds the card rows for partner lists. createViewHolder inflates row_card and caches
 * its child views in ViewHolder. bindViewHolder switches each row between a group layout, which
 * shows only the name, and an element layout, which shows the name, gender and birth date. It then
 * shows a progress bar instead of the sync-state icon while the partner is syncing.
 */
package com.elderen.android.tsd.partners.shared;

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
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

public class PartnerViewFactory extends RecyclerViewFactory<OrmPartner> {

	/**
	 * Built once per factory from the platform context and reused for every element row: an
	 * accent-coloured 56dp icon with the default icon padding.
	 */
	private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
			.icon(CommunityMaterial.Icon.cmd_account_box)
			.color(ContextCompat.getColor(getContext(), R.color.accent))
			.paddingRes(R.dimen.default_icon_padding)
			.sizeDp(56);
	/**
	 * Folder icon with the same size, colour and padding, reused for every row that is not an
	 * ELEMENT.
	 */
	private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
			.icon(CommunityMaterial.Icon.cmd_folder)
			.color(ContextCompat.getColor(getContext(), R.color.accent))
			.paddingRes(R.dimen.default_icon_padding)
			.sizeDp(56);

	@Override public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmPartner, ?> adapter, ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);

		return new ViewHolder(view);
	}

	@Override public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmPartner, ?> adapter, OrmPartner element, RecyclerView.ViewHolder viewHolder, int position) {

		// The base class binds the row first, and the partner-specific views are set after it.
		super.bindViewHolder(context, adapter, element, viewHolder, position);

		ViewHolder holder = (ViewHolder) viewHolder;

		// For groups the three element texts become INVISIBLE and keep their layout space, while
		// for elements tvGroup is GONE and takes no space.
		if (element.getElementType() == OrmCatalog.ElementType.GROUP) {
			holder.tvGroup.setVisibility(View.VISIBLE);
			holder.tvTitle.setVisibility(View.INVISIBLE);
			holder.tvAddress.setVisibility(View.INVISIBLE);
			holder.tvPhone.setVisibility(View.INVISIBLE);
			// R.string.unavailable is passed as the fallback text for the group name.
			holder.tvGroup.setText(StringHelper.toString(element, R.string.unavailable));
		} else {
			holder.tvGroup.setVisibility(View.GONE);
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvAddress.setVisibility(View.VISIBLE);
			holder.tvPhone.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(StringHelper.toString(element, R.string.unavailable));
			// tvAddress carries the formatted gender and tvPhone the birth date formatted by
			// DateTimeHelper, each with the unavailable string as fallback.
			holder.tvAddress.setText(context.getString(R.string.format_gender, StringHelper.toString(element.getGender(), R.string.unavailable)));
			holder.tvPhone.setText(context.getString(R.string.format_birtdate, StringHelper.toString(DateTimeHelper.dateFormat(element.getBirthdate()), R.string.unavailable)));
		}

		// The progress bar and the sync icon are always set to opposite visibility, so exactly one
		// of them shows.
		if (SyncJob.isSync(element)) {
			holder.ivSyncState.setVisibility(View.GONE);
			holder.pbLoading.setVisibility(View.VISIBLE);
		} else {
			holder.ivSyncState.setVisibility(View.VISIBLE);
			holder.pbLoading.setVisibility(View.GONE);
		}

		// The sync-state image is set in both cases, even while the progress bar hides it.
		holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(element.getSyncState()));
		// This test checks for ELEMENT, while the layout switch above checks for GROUP, so any
		// other type gets element texts but the folder icon.
		holder.ivIcon.setImageDrawable(element.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon);
	}

	private static class ViewHolder extends RecyclerView.ViewHolder {

		IconicsImageView ivIcon;
		TextView tvTitle;
		TextView tvAddress;
		TextView tvPhone;
		TextView tvGroup;
		ImageView ivSyncState;
		ProgressBar pbLoading;

		public ViewHolder(View view) {
			super(view);
			ivIcon = view.findViewById(R.id.iv_icon);
			tvTitle = view.findViewById(R.id.tv_title);
			// tv_subtitle and tv_subtitle2 are the fields that hold the gender and birth-date
			// texts in bindViewHolder.
			tvAddress = view.findViewById(R.id.tv_subtitle);
			tvPhone = view.findViewById(R.id.tv_subtitle2);
			tvGroup = view.findViewById(R.id.tv_group);
			ivSyncState = view.findViewById(R.id.iv_sync_state);
			pbLoading = view.findViewById(R.id.pb_sending);
		}
	}
}

/*
 * Binds the rows of a RecyclerView of SlotSelectionItem entries into a two-sided card layout. A
 * group entry shows its name and a folder icon on the face side. An element entry that already has
 * a matching SlotItem in the fragment's "slotItemList" shows the back side: slot title, quantity,
 * and buttons that change the quantity or remove it from the list. Any other element shows the
 * face side with its name and an element icon. The owning fragment is held weakly, and its parent
 * values are read again at bind time and inside click listeners, so each action works on the list
 * current at that moment.
 */
package com.elderen.android.tsd.slotitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.other.SlotSelectionItem;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmObjectFormatter;
import com.elderen.android.tsd.R;

import java.lang.ref.WeakReference;

public class SlotSelectionItemViewFactory extends RecyclerViewFactory<SlotSelectionItem> {

	/**
	 * Looks up every child view once per inflated row. vwFace and vwBack are public so code
	 * outside the class can switch sides.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder  {
		public ViewGroup vwFace;
		public ViewGroup vwBack;

		ImageView ivFaceIcon;
		TextView tvFaceTitle;
		TextView tvFaceInfo;
		TextView tvFaceQuantity;
		TextView tvFaceTitleGroup;
		ImageView ivFaceSyncState;
		OrmTextView<OrmWarehouseSlot> tvBackTitle;
		OrmTextView<OrmDecimal> tvBackQuantity;
		Button bnBackIncrease;
		Button bnBackDecrease;
		Button bnRemove;

		public ViewHolder(View v) {super(v);
			vwFace = v.findViewById(R.id.vw_face);
			vwBack = v.findViewById(R.id.vw_back);

			ivFaceIcon = v.findViewById(R.id.iv_face_icon);
			tvFaceTitle = v.findViewById(R.id.tv_face_title);
			tvFaceInfo = v.findViewById(R.id.tv_face_subtitle);
			tvFaceQuantity = v.findViewById(R.id.tv_face_title_right);
			tvFaceTitleGroup = v.findViewById(R.id.tv_face_group);
			ivFaceSyncState = v.findViewById(R.id.iv_face_sync_state);
			tvBackTitle = v.findViewById(R.id.tv_back_title);
			tvBackQuantity = v.findViewById(R.id.tv_back_quantity);
			bnBackIncrease = v.findViewById(R.id.bn_back_increase);
			bnBackDecrease = v.findViewById(R.id.bn_back_decrease);
			bnRemove = v.findViewById(R.id.bn_remove);
		}
	}

	/**
	 * Weak, so the factory does not keep the fragment alive. It is null when the no-arg
	 * constructor is used, and then every getter below falls back to its default.
	 */
	private WeakReference<OrmFragment> fragmentRef;
	public OrmFragment getFragment() {
		if(this.fragmentRef != null) {
			return fragmentRef.get();
		}
		return null;
	}
	/**
	 * Without a fragment this returns a fresh empty collection, so lookups find nothing and
	 * removals or undos change nothing that persists.
	 */
	private OrmCollection<SlotItem> getSlotItemList() {
		OrmFragment fragment = getFragment();
		if(fragment != null) {
			return fragment.getParentValue("slotItemList");
		}
		return new OrmCollection<>();
	}

	@SuppressWarnings("unused")
	private OrmWarehouse getWarehouse() {
		OrmFragment fragment = getFragment();
		if(fragment != null) {
			return fragment.getParentValue("warehouse");
		}
		return null;
		
	}
	@SuppressWarnings("unused")
	private boolean isAllowEditWarehouse() {
		OrmFragment fragment = getFragment();
		if(fragment != null) {
			return fragment.getParentValue("isAllowEditWarehouse", false);
		}
		return false;
	}

	/**
	 * Chooses between quantity mode (increase and decrease buttons plus the quantity view) and
	 * remove mode (only the remove button). It is false when the fragment is gone or the value is
	 * absent.
	 */
	private boolean isQuantityEnabled() {
		OrmFragment fragment = getFragment();
		if(fragment != null) {
			return fragment.getParentValue("isQuantityEnabled", false);
		}
		return false;
	}

	/**
	 * When false, binding sets texts and listeners but leaves the face/back and title visibility
	 * as the views already have them.
	 */
	private boolean visibleManagment = true;
	public void enableVisibleManagment() {
		visibleManagment = true;
	}
	public void disableVisibleManagment() {
		visibleManagment = false;
	}

	/**
	 * Built once per factory from the platform context and reused on every bind as both the
	 * placeholder and the error image. That way no real image load ever decides what is shown.
	 */
	private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
		.icon(FontAwesome.Icon.faw_th)
		.colorRes(R.color.accent)
		.paddingRes(R.dimen.default_icon_padding)
		.sizeDp(56);
	private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
		.icon(CommunityMaterial.Icon.cmd_folder)
		.colorRes(R.color.accent)
		.paddingRes(R.dimen.default_icon_padding)
		.sizeDp(56);

	public SlotSelectionItemViewFactory() {
		super();
	}
	public SlotSelectionItemViewFactory(OrmFragment fragment) {
		this();
		this.fragmentRef = new WeakReference<>(fragment);
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(Context context,
			OrmRecyclerAdapter<SlotSelectionItem, ?> adapter, ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself.
		View v = LayoutInflater.from(context).inflate(R.layout.row_slot_item_selection_card, parent, false);

		return new ViewHolder(v);
	}

	@Override
	public void bindViewHolder(Context context, final OrmRecyclerAdapter<SlotSelectionItem, ?> adapter, final SlotSelectionItem model, RecyclerView.ViewHolder holder, int position) {
		super.bindViewHolder(context, adapter, model, holder, position);

		ViewHolder cHolder = (ViewHolder)holder;

		OrmCatalog.ElementType elementType = model.getElementType();
		if(elementType == OrmCatalog.ElementType.GROUP) {
			if(visibleManagment) {
				cHolder.vwFace.setVisibility(View.VISIBLE);
				cHolder.vwBack.setVisibility(View.GONE);

				cHolder.tvFaceTitle.setVisibility(View.INVISIBLE);
				cHolder.tvFaceTitleGroup.setVisibility(View.VISIBLE);
			}
			cHolder.tvFaceTitleGroup.setText(StringHelper.toString(model, R.string.unavailable));
			// Holders are recycled, so these texts are cleared to keep a previous element's info
			// and quantity from staying on a group row.
			cHolder.tvFaceInfo.setText("");
			cHolder.tvFaceQuantity.setText("");

			// A null path makes Picasso show the placeholder without starting a request, and any
			// earlier request still pending for this ImageView is cancelled.
			ElderenPlatform.instance().getPicasso()
				.load((String)null)
				.tag(ElderenPlatform.instance().getContext())
				.stableKey("00000000-0000-0000-0000-000000000000")
				.error(groupIcon)
				.placeholder(groupIcon)
				.fit()
				.centerCrop()
				.into(cHolder.ivFaceIcon);

			cHolder.ivFaceSyncState.setImageResource(StaticHelper.drawableForSyncState(model.getSyncState()));
			// Returns so the element binding below never runs for a group.
			return;
		}
		else {
			// A match means this element is already selected into the slot list, and the card
			// shows its back side.
			SlotItem slotItem = SlotItem.findSlotItem(getSlotItemList(), model);
			if (slotItem != null) {
				if(visibleManagment) {
					cHolder.vwFace.setVisibility(View.GONE);
					cHolder.vwBack.setVisibility(View.VISIBLE);
				}

				// Each register call ties a back view to a named property of the found SlotItem,
				// with a formatter for display.
				cHolder.tvBackTitle.register(new OrmModelObservable<>(slotItem, "slot"), null, new OrmObjectFormatter<>());

				cHolder.tvBackQuantity.register(new OrmModelObservable<>(slotItem, "quantity"), null, new OrmDecimalFormatter());
				cHolder.tvBackQuantity.setVisibility(isQuantityEnabled() ? View.VISIBLE : View.GONE);

				cHolder.bnBackIncrease.setOnClickListener(view -> slotItem.setQuantity(slotItem.getQuantity().add(OrmDecimal.ONE)));
				cHolder.bnBackIncrease.setVisibility(isQuantityEnabled() ? View.VISIBLE : View.GONE);

				// Stepping down to zero or below removes the item instead of storing the value.
				// For example, quantity 1 gives 0, so the item is removed; quantity 3 gives 2,
				// which is stored.
				cHolder.bnBackDecrease.setOnClickListener(view -> {
					OrmDecimal value = slotItem.getQuantity().subtract(OrmDecimal.ONE);
					if (value.compareTo(OrmDecimal.ZERO) <= 0) {
						// The list is fetched again at click time, so the item is removed from
						// whatever list the fragment holds now, not from the list seen during
						// binding.
						getSlotItemList().remove(slotItem);

						if (fragmentRef != null) {
							OrmFragment fragment = fragmentRef.get();
							if (fragment != null) {
								Snackbar snackBar = Utils.makeSnackBar(fragment.getCoordinatorLayout(), context.getString(R.string.format_msg_slot_removed, StringHelper.toString(model, R.string.unavailable)), Snackbar.LENGTH_LONG);
								// Undo puts the item back with quantity reset to 1, whatever it
								// held before removal.
								snackBar.setAction(R.string.action_undo, view1 -> {
									slotItem.setQuantity(OrmDecimal.valueOf(1));
									getSlotItemList().add(slotItem);
								});
								snackBar.show();
							}
						}

					} else {
						slotItem.setQuantity(value);
					}
				});
				cHolder.bnBackDecrease.setVisibility(isQuantityEnabled() ? View.VISIBLE : View.GONE);

				cHolder.bnRemove.setOnClickListener(view -> {
					getSlotItemList().remove(slotItem);

					if (fragmentRef != null) {
						OrmFragment fragment = fragmentRef.get();
						if (fragment != null) {
							Snackbar snackBar = Utils.makeSnackBar(fragment.getCoordinatorLayout(), context.getString(R.string.format_msg_slot_removed, StringHelper.toString(model, R.string.unavailable)), Snackbar.LENGTH_LONG);
							snackBar.setAction(R.string.action_undo, view1 -> {
								slotItem.setQuantity(OrmDecimal.valueOf(1));
								getSlotItemList().add(slotItem);
							});
							snackBar.show();
						}
					}
				});

				// This is the inverse of the quantity buttons, so exactly one way of dropping a
				// slot is visible.
				cHolder.bnRemove.setVisibility(isQuantityEnabled() ? View.GONE : View.VISIBLE);
				return;
			}
		}

		// The element is not in the slot list, so the plain face side with title only is shown.
		if(visibleManagment) {
			cHolder.vwFace.setVisibility(View.VISIBLE);
			cHolder.vwBack.setVisibility(View.GONE);

			cHolder.tvFaceTitle.setVisibility(View.VISIBLE);
			cHolder.tvFaceTitleGroup.setVisibility(View.GONE);

			cHolder.tvFaceInfo.setVisibility(View.GONE);
			cHolder.tvFaceQuantity.setVisibility(View.GONE);
		}

		cHolder.tvFaceTitle.setText(StringHelper.toString(model, R.string.unavailable));


		ElderenPlatform.instance().getPicasso()
			.load((String)null)
			.tag(ElderenPlatform.instance().getContext())
			.stableKey("00000000-0000-0000-0000-000000000000")
			.error(elementIcon)
			.placeholder(elementIcon)
			.fit()
			.centerCrop()
			.into(cHolder.ivFaceIcon);

		cHolder.ivFaceSyncState.setImageResource(StaticHelper.drawableForSyncState(model.getSyncState()));
	}

	/**
	 * Passes the same weak reference on, so a copy reads parent values from the same fragment.
	 */
	@Override
	public <T> T copy() {
		SlotSelectionItemViewFactory viewFactory = super.copy();
		viewFactory.fragmentRef = fragmentRef;
		return (T)viewFactory;
	}
}

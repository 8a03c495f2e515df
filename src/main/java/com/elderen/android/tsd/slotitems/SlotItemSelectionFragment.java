/*
 * Builds a list of warehouse slot items, shared with the parent through the "slotItemList" parent
 * value, by tapping slots in a nested grid or by scanning barcodes. The outer fragment creates the
 * shared collection if the parent has none, hosts the grid in its child fragment manager, and
 * offers scan and clear menu actions. The grid lists non-deleted slot selection items: a tap adds
 * a SlotItem with quantity 1 or opens a detail dialog for an existing one. Its list observer
 * reacts to inserts, changes and removals by rebinding the visible row whose item id equals the
 * slot's hashCode, flipping its card. While resumed, scans arrive through the platform event bus
 * and take the same add path, or raise the quantity when quantity is enabled.
 */
package com.elderen.android.tsd.slotitems;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.other.SlotSelectionItem;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.shared.animations.FlipAnimation;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.tsd.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.tsd.warehouseslots.shared.adapters.SlotQuerySearchStatement;
import com.elderen.android.tsd.warehouseslots.warehouseslot.WarehouseSlotActivity;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Child fragment references are kept through getValue/setValue, while the slot list, warehouse and
 * flags are read from the parent.
 */
public class SlotItemSelectionFragment extends OrmFragment {
	// <editor-fold desc="TYPES">


	public static class SlotListFragment extends OrmGridFragment<SlotSelectionItem> {

		/**
		 * Keeps grid cards in sync with the shared list; rows that are off screen get a null
		 * holder and are skipped, and they are bound normally when scrolled into view.
		 */
		private ObservableList.ListObserver<SlotItem> slotItemListObserver = new ObservableList.ListObserver<SlotItem>() {
			@Override
			public void onInsert(Collection<ObservableList.Change<SlotItem>> items) {
				SlotSelectionItemViewFactory viewFactory = (SlotSelectionItemViewFactory) getAdapter().getViewFactory();
				for (ObservableList.Change<SlotItem> item: items) {
					if (item.value.getSlot() != null) {
						SlotSelectionItemViewFactory.ViewHolder holder =
							(SlotSelectionItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView()
								.findViewHolderForItemId(item.value.getSlot().hashCode());
						if (holder != null) {
							// The rebind runs with the factory's visible management off, and the
							// flip starts only while the back view is GONE, so a card already
							// showing its back is not flipped again.
							viewFactory.disableVisibleManagment();
							viewFactory.bindViewHolder(getActivity(), getAdapter(),
								getAdapter().getItem(holder.getAdapterPosition()), holder, holder.getAdapterPosition());
							viewFactory.enableVisibleManagment();
							if (holder.vwBack.getVisibility() == View.GONE) {
								FlipAnimation animation = new FlipAnimation(holder.vwFace, holder.vwBack);
								holder.itemView.startAnimation(animation);
							}
						}
					}
				}
			}

			@Override
			public void onChange(Collection<ObservableList.Change<SlotItem>> items) {
				SlotSelectionItemViewFactory viewFactory = (SlotSelectionItemViewFactory) getAdapter().getViewFactory();
				for (ObservableList.Change<SlotItem> item: items) {
					if (item.value.getSlot() != null) {
						SlotSelectionItemViewFactory.ViewHolder holder =
							(SlotSelectionItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView()
								.findViewHolderForItemId(item.value.getSlot().hashCode());
						if (holder != null) {
							// A change, such as a new quantity, only rebinds the visible row
							// without animation.
							viewFactory.bindViewHolder(getActivity(), getAdapter(), getAdapter().getItem(holder.getAdapterPosition()), holder, holder.getAdapterPosition());
						}
					}
				}
			}

			@Override
			public void onRemove(Collection<ObservableList.Change<SlotItem>> items) {
				SlotSelectionItemViewFactory viewFactory = (SlotSelectionItemViewFactory) getAdapter().getViewFactory();
				for (ObservableList.Change<SlotItem> item: items) {
					if (item.value.getSlot() != null) {
						long itemId = item.value.getSlot().hashCode();
						SlotSelectionItemViewFactory.ViewHolder holder = (SlotSelectionItemViewFactory.ViewHolder)
							getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(itemId);
						if (holder != null) {
							// The slot is looked up again after removal: if no item for it
							// remains, the card flips back with a reversed animation; otherwise it
							// is just rebound.
							SlotItem slotItem = SlotItem.findSlotItem(getSlotItemList(), item.value.getSlot());
							if (slotItem == null) {
								viewFactory.disableVisibleManagment();
								getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
								viewFactory.enableVisibleManagment();
								FlipAnimation animation = new FlipAnimation(holder.vwFace, holder.vwBack);
								animation.reverse();
								holder.itemView.startAnimation(animation);
							} else {
								getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
							}
						}
					}
				}
			}
		};

		// Parent's PROPERTIES
		private OrmCollection<SlotItem> getSlotItemList() { return (OrmCollection<SlotItem>) getParentValue("slotItemList"); }
		private void setSlotItemList(OrmCollection<SlotItem> value) { setParentValue("slotItemList", value); }

		private OrmWarehouse getWarehouse() { return (OrmWarehouse) getParentValue("warehouse"); }
		/**
		 * Both flags default to false when the parent has not set them.
		 */
		private boolean isAllowEditWarehouse() { return getParentValue("isAllowEditWarehouse", false); }
		private boolean isQuantityEnabled() { return getParentValue("isQuantityEnabled", false); }

		// <editor-fold desc="OVERRIDED">
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// A title set before creation is kept; only a missing one falls back to the default
			// selection message.
			String toolbarTitle = getToolbarTitle();
			setToolbarTitle(toolbarTitle == null ? getString(R.string.msg_slot_item_selection) : toolbarTitle);
			setShowGroups(true);
			super.onCreate(savedInstanceState);
			OrmQueryRecyclerAdapter<SlotSelectionItem> adapter = new OrmQueryRecyclerAdapter(getActivity(), SlotSelectionItem.class);
			// Define select statement
			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<SlotSelectionItem, UUID>>() {
				@Override
				public QueryBuilder<SlotSelectionItem, UUID> select(QueryBuilder<SlotSelectionItem, UUID> query) throws Exception {
					// Soft-deleted rows are excluded from the grid.
					query.where().eq("deleted", false);
					return query;
				}
			});
			// Set Searching statement
			adapter.setSearchingStatement(new SlotQuerySearchStatement<>());

			// The view factory gets this fragment; the observer registered right after handles
			// taps on its cards.
			adapter.setViewFactory(new SlotSelectionItemViewFactory(this));
			adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<SlotSelectionItem>() {
				@Override
				public void onClick(SlotSelectionItem object, View view, int position) {
					// Group rows ignore taps; only ELEMENT rows act.
					if (object.getElementType() == OrmCatalog.ElementType.ELEMENT) {
						SlotItem slotItem = SlotItem.findSlotItem(getSlotItemList(), object);
						// First tap adds the slot with quantity 1, and the list observer's
						// onInsert then flips its card; a later tap on the same slot opens the
						// detail dialog instead.
						if (slotItem == null) {
							slotItem = new SlotItem();
							slotItem.setId(UUID.randomUUID());
							slotItem.setSlot(object);
							slotItem.setQuantity(OrmDecimal.valueOf(1));
							getSlotItemList().add(slotItem);
						} else {
							SlotItemDetailFragment fragment = SlotItemDetailFragment.newInstance(
								getSlotItemList().indexOf(slotItem));
							showDialog(fragment);
						}

					}
				}

				@Override
				public void onLongClick(SlotSelectionItem object, View view, int position) {
					// A long press on an element opens the slot's own screen, passing the
					// selection item under "object".
					if (object.getElementType() == OrmCatalog.ElementType.ELEMENT) {
						Bundle bundle = new Bundle();
						BundleHelper.put(getActivity(), bundle, "object", object);
						Intent intent = new Intent(getContext(), WarehouseSlotActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			setAdapter(adapter);
			// Shown when the query yields no rows; title and subtitle reuse the grid title, the
			// subtitle in lower case.
			setEmptyAdapter(new DefaultEmptyAdapter() {
				@Override
				public Drawable getIcon() {
					return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(FontAwesome.Icon.faw_cube).color(getColor()).sizeDp(100);
				}

				@Override
				public String getTitle() {
					return SlotListFragment.this.getString(R.string.format_empty_title, SlotListFragment.this.getTitle());
				}

				@Override
				public String getSubtitle() {
					return SlotListFragment.this.getString(R.string.format_msg_empty_description, SlotListFragment.this.getTitle().toLowerCase());
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// The observer is attached on every resume; the cast expects the shared collection to
			// be an Observable.
			registerObserver((Observable) getSlotItemList(), slotItemListObserver);
		}
		// </editor-fold>

	}

	// </editor-fold>

	// <editor-fold desc="PROPERTIES">

	// Child's PROPERTIES
	private BarcodeScannerFragment getBarcodeScannerFragment() { return (BarcodeScannerFragment) getValue("barcodeScannerFragment"); }
	private void setBarcodeScannerFragment(BarcodeScannerFragment value) { setValue("barcodeScannerFragment", value); }

	private SlotListFragment getSlotListFragment() { return (SlotListFragment) getValue("slotListFragment"); }
	private void setSlotListFragment(SlotListFragment value) { setValue("slotListFragment", value); }

	// Parent's PROPERTIES
	private OrmCollection<SlotItem> getSlotItemList() { return (OrmCollection<SlotItem>) getParentValue("slotItemList"); }
	private void setSlotItemList(OrmCollection<SlotItem> value) { setParentValue("slotItemList", value); }

	private OrmWarehouse getWarehouse() { return (OrmWarehouse) getParentValue("warehouse"); }
	private boolean isAllowEditWarehouse() { return getParentValue("isAllowEditWarehouse", false); }
	private boolean isQuantityEnabled() { return getParentValue("isQuantityEnabled", false); }

	// </editor-fold>

	// <editor-fold desc="OVERRIDED">

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.slot_item_selection_list, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The scan action is hidden on devices without camera hardware.
		menu.findItem(R.id.menu_action_scan).setVisible(ElderenPlatform.instance().isHasCameraHardware());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.menu_action_scan) {
			// The scanner dialog is created once and reused on later scan taps.
			if (getBarcodeScannerFragment() == null) {
				setBarcodeScannerFragment(new BarcodeScannerFragment());
			}
			showDialog(getBarcodeScannerFragment());
		}

		if (id == R.id.menu_action_clear) {
			// Remove all slot items from list
			getSlotItemList().clear();
		}

		// The base handler still runs for every menu item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		// Back is offered first to the base class, then to a visible scanner dialog, and last to
		// the nested grid.
		boolean ret = super.onBackPressed();

		if (!ret && getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible()) {
			getBarcodeScannerFragment().onBackPressed();
			ret = true;
		}

		if (!ret && getSlotListFragment() != null) {
			return getSlotListFragment().onBackPressed();
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for the scan and clear menu actions to appear.
		setHasOptionsMenu(true);

		// Create list to locally save warehouse slot items;
		if (getSlotItemList() == null) {
			setSlotItemList(new OrmCollection<SlotItem>());
		}

		// We request a new slot list fragment to display the warehouse slot list
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// The grid is created and added only once; on later calls the transaction stays empty and
		// the commit is skipped.
		if (getSlotListFragment() == null) {
			setSlotListFragment(new SlotListFragment());
			// Allow restoring state of fragment when orientation is changed
			getSlotListFragment().setRetainInstance(true);
			// The grid goes into list_container, which must exist in the layout inflated by
			// onCreateView.
			fragmentTransaction.replace(R.id.list_container, getSlotListFragment(), "slotListFragment");
		}

		if (!fragmentTransaction.isEmpty()) {
			// Executing pending transactions right away makes the child grid attach during this
			// call rather than at a later point.
			fragmentTransaction.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The generic list layout is the root, and the selection work area is added into its
		// content_container.
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);

		View workareaView = inflater.inflate(R.layout.fragment_slot_item_selection, container, false);
		if (workareaView != null) {
			ViewGroup containerView = rootView.findViewById(R.id.content_container);
			containerView.addView(workareaView);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on resume and unregistered on pause, so scans reach this fragment only while
		// it is in the foreground.
		ElderenPlatform.instance().getEventBus().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ElderenPlatform.instance().getEventBus().unregister(this);
	}

	// </editor-fold>

	// <editor-fold desc="CAMERA">

	@Subscribe
	public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived data) {
		// Hardware scanner data is wrapped as a camera scan event, so both sources share one
		// handler.
		onCameraBarcodeScanned(new OnCameraBarcodeScanned(data.getMessage()));
	}

	@Subscribe
	public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
		try {
			// If the Dialog is invisible then default fragment has to handle scanning
			OrmDialogFragment dialogFragment = getDialogFragment();
			// A visible dialog, such as the scanner or the detail dialog, takes precedence and
			// this handler does nothing.
			if (dialogFragment == null || !dialogFragment.isVisible()) {
				ProjectHelper.instance();
				String barcode = event.getBarcode();
				// Null or empty barcodes are dropped without any message.
				if (barcode != null && !barcode.isEmpty()) {
					// Parsing is limited to warehouse slots, so other object types are not matched
					// here.
					BarcodeHelper.BarcodeParseResult result = BarcodeHelper.parse(barcode, Collections.singletonList(OrmWarehouseSlot.class));
					if (result != null) {
						// Barcode is parsed, check for a warehouse slot
						BarcodeHelper.ObjectParseResult parseResult = result.getObjectParseResult();
						if (parseResult != null && parseResult.getObject() != null) {
							OrmWarehouseSlot slot = (OrmWarehouseSlot) parseResult.getObject();
							SlotItem slotItem = SlotItem.findSlotItem(getSlotItemList(), slot);
							// An unknown slot is added with quantity 1 and a snackbar names it; a
							// known slot gains one only when quantity is enabled, e.g. 2 becomes
							// 3, otherwise the repeat scan changes nothing.
							if (slotItem == null) {
								slotItem = new SlotItem();
								slotItem.setId(UUID.randomUUID());
								slotItem.setSlot(slot);
								slotItem.setQuantity(OrmDecimal.valueOf(1));
								getSlotItemList().add(slotItem);
								Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_slot_added, StringHelper.toString(slotItem)), Snackbar.LENGTH_LONG).show();
							} else if (isQuantityEnabled()) {
								slotItem.setQuantity(slotItem.getQuantity().add(OrmDecimal.ONE));
							}
						} else {
							// A barcode that parses but matches no slot shows the same not-found
							// message as an unparsed one.
							Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_slot_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
						}
					} else {
						Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_slot_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception ex) {
			// Any failure during lookup or adding shows the generic cannot-read-barcode snackbar.
			ex.printStackTrace();
			Utils.makeSnackBar(getCoordinatorLayout(),getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
		}
	}

	// </editor-fold>

}

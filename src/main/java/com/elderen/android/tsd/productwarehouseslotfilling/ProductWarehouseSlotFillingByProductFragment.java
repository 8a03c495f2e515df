/*
 * Shows, for one product, the warehouse slots bound to it, and lets the user bind more slots or
 * unbind them. The product is kept in the fragment's value map under "object" and is read again by
 * every query and action, so nothing can be bound until a product is set. New bindings come from
 * three places: the slot selection screen returning to onFragmentResult, a scanned slot barcode,
 * or a barcode that carries a product. Each new binding is upserted through the product-slot DAO,
 * queued with SyncJob and followed by an adapter reload. Scanner events reach the fragment only
 * between onResume and onPause, while it is registered on the platform event bus.
 */
package com.elderen.android.tsd.productwarehouseslotfilling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Objects;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductWarehouseSlotController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.SlotItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productwarehouseslotfilling.shared.viewfactories.ProductWarehouseSlotFillingByProductViewFactory;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.tsd.slotitems.SlotItemSelectionActivity;
import com.elderen.android.tsd.warehouseslots.warehouseslot.WarehouseSlotActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ProductWarehouseSlotFillingByProductFragment extends OrmGridFragment<OrmProductWarehouseSlot> {
    /**
     * Request code for the slot selection screen; onFragmentResult matches on it to run the
     * binding logic.
     */
    private final static int FRAGMENT_REQUEST_SLOT_SELECTION = 1;
    /**
     * Request code for opening a single slot; its OK result only triggers a reload.
     */
    private final static int FRAGMENT_REQUEST_OPEN_SLOT = 0;

    /**
     * Reads the current product from the base class value map under the key "object", the same key
     * setProduct writes; it is null until a product is chosen or scanned.
     */
    private OrmProduct getProduct() {
        return (OrmProduct) getValue("object");
    }

    private void setProduct(OrmProduct value) {
        setValue("object", value);
    }

    public ProductWarehouseSlotFillingByProductFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the list adapter over product-slot rows and wires in its row view factory, click
        // handling, the plain query and the search query before it is handed to the grid.
        OrmQueryRecyclerAdapter<OrmProductWarehouseSlot> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductWarehouseSlot.class);
        adapter.setViewFactory(new ProductWarehouseSlotFillingByProductViewFactory());

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductWarehouseSlot>() {
            @Override
            public void onClick(final OrmProductWarehouseSlot item, View view, int position) {
                // A tap opens the row's slot in WarehouseSlotActivity, passing the slot under
                // "object"; the result comes back as FRAGMENT_REQUEST_OPEN_SLOT and causes a
                // reload.
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item.getSlot());
                Intent i = new Intent(getContext(), WarehouseSlotActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, FRAGMENT_REQUEST_OPEN_SLOT);
            }

            @Override
            public void onLongClick(final OrmProductWarehouseSlot item, View view, int position) {
                super.onLongClick(item, view, position);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductWarehouseSlot, UUID>>() {
            @Override
            public QueryBuilder<OrmProductWarehouseSlot, UUID> select(QueryBuilder<OrmProductWarehouseSlot, UUID> dataQueryBuilder) throws Exception {
                // With no product there is no query to run, so null is returned instead of a
                // builder; otherwise only the product's rows are listed, oldest period first.
                OrmProduct product = getProduct();
                if (product == null) {
                    return null;
                }
                dataQueryBuilder.where().eq("product", product);
                dataQueryBuilder.orderBy("period", true);
                return dataQueryBuilder;
            }
        });

        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmProductWarehouseSlot>() {
            @Override
            public QueryBuilder<OrmProductWarehouseSlot, UUID> search(QueryBuilder<OrmProductWarehouseSlot, UUID> dataQueryBuilder) throws Exception {
                // The builder is returned untouched when there is no product or no search text, so
                // the list then falls back to its unfiltered order.
                OrmProduct product = getProduct();
                if (product == null | conditions == null || conditions.text() == null || conditions.text().isEmpty()) {
                    return dataQueryBuilder;
                }
                // Builds a subquery of slot ids whose sequence number or search name matches the
                // text, with each space turned into a wildcard; for example "A 12" becomes the
                // pattern "%A%12%", which matches "A-3-12".
                QueryBuilder<OrmWarehouseSlot, UUID> slotsQueryBuilder = ((WarehouseSlotDao) ProjectHelper.instance().getDao(OrmWarehouseSlot.class)).queryBuilder();
                slotsQueryBuilder.selectRaw("id").where().like(
                    "sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")
                ).or().like(
                    "search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")
                );
                // Primary slots sort first (primary_slot descending), then rows by ascending
                // period.
                dataQueryBuilder.orderBy("primary_slot", false).orderBy("period", true);
                // The where clause is reset before the product and slot-subquery conditions are
                // added, so conditions already on the builder are replaced rather than combined.
                Where<OrmProductWarehouseSlot, UUID> where = dataQueryBuilder.where();
                where.reset();
                where.eq("product", product).and();
                where.in("slot", slotsQueryBuilder);
                return dataQueryBuilder;
            }
        });

        // Group headers are turned on before the adapter is attached.
        setShowGroups(true);
        setAdapter(adapter);

        // Placeholder shown when the product has no bound slots, telling the user to scan a slot
        // barcode or add slots by hand.
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                    .icon(FontAwesome.Icon.faw_th)
                    .color(getColor())
                    .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return "Нет привязанных ячеек";
            }

            @Override
            public String getSubtitle() {
                return "Для привязки ячеек к товару отсканируйте штрихкод ячейки или добавьте вручную";
            }
        });

        // Multi-select action that unbinds the selected rows; nothing happens when the selection
        // is null or empty.
        setActionModeAdapter(new DeleteActionAdapter(() -> {
            final List<OrmProductWarehouseSlot> itemList = getSelectedItems();
            if (itemList == null || itemList.isEmpty()) {
                return;
            }
            try {
                // The bulk delete runs on the io scheduler and its outcome is delivered on the
                // main thread, so the snackbar and dialogs below touch views from the UI thread.
                Completable.create(emitter -> {
                    try {
                        ((ProductWarehouseSlotController) ProjectHelper.instance().getController(OrmProductWarehouseSlot.class)).bulkDestroy(itemList);
                        emitter.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_unbinding_warehouse_slot_to_product, R.string.msg_please_wait_a_bit)))
                    .doFinally(() -> dismissDialog())
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_unbinding_complete_warehouse_slot_to_product, Snackbar.LENGTH_LONG).show();
                            // After a successful unbind the list is reloaded so the removed rows
                            // disappear.
                            reload().subscribe(new DisposableReloadObserver());
                        }

                        @Override
                        public void onError(Throwable e) {
                            // An error dialog is shown only while the activity exists and is
                            // neither paused nor finishing; otherwise the error is only printed.
                            if (getOrmActivity() == null || getOrmActivity().isPaused() || getOrmActivity().isFinishing()) {
                                e.printStackTrace();
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(R.string.error);
                            builder.setMessage(StaticHelper.localizeThrowable(e));
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        // Toolbar action that opens the slot selection screen; it first requires a product and
        // shows an error dialog otherwise.
        addAction(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.action_selection);
            }

            @Override
            public void onActionClicked() {
                // Focus is cleared before the product is checked.
                clearFocus();
                OrmProduct product = getProduct();
                if (product == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage("Перед привязкой ячеек, необходимо выбрать/отсканировать товар");
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                    return;
                }
                Bundle bundle = new Bundle();
                // The current rows are converted to slot items and passed in, so the selection
                // screen starts from what is already bound. No warehouse is fixed, the warehouse
                // cannot be edited and quantities are disabled, because only slot bindings matter
                // here.
                BundleHelper.put(getActivity(), bundle, "slotItemList", SlotItemDao.fromProductWarehouseSlotList(getAdapter().getItemList()));
                BundleHelper.put(getActivity(), bundle, "warehouse", null);
                BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", false);
                BundleHelper.put(getActivity(), bundle, "isQuantityEnabled", false);
                Intent i = new Intent(getContext(), SlotItemSelectionActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, FRAGMENT_REQUEST_SLOT_SELECTION);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base grid view is placed inside the content_container of the fragment_list layout,
        // and that outer layout becomes the fragment's root view.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ViewGroup contentContainer = rootView.findViewById(R.id.content_container);
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        contentContainer.addView(parentView);
        return rootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_SLOT_SELECTION:
                    try {
                        // The DAO is taken from the controller registered for
                        // OrmProductWarehouseSlot, so rows are written through the same store the
                        // list reads.
                        final ProductWarehouseSlotDao dao = (ProductWarehouseSlotDao) ((ProductWarehouseSlotController) ProjectHelper.instance().getController(OrmProductWarehouseSlot.class)).getDao();
                        // The selected slot items arrive under "object"; a missing list ends the
                        // case without changes.
                        List slotItemList = (List) data.unsafeGet("object");
                        if (slotItemList == null) {
                            break;
                        }
                        OrmProduct product = getProduct();
                        // The product can be missing when the result arrives, so it is checked
                        // again here.
                        if (product == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(R.string.error);
                            builder.setMessage("Перед привязкой ячеек, необходимо выбрать товар");
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();
                            return;
                        }
                        List<OrmProductWarehouseSlot> productWarehouseSlotList = SlotItemDao.toProductWarehouseSlotList(slotItemList);

                        // Existing bindings for the product and the selected slots are indexed by
                        // the hash of (product, warehouse, slot), and a null row is indexed under
                        // 0. Each selected item is later looked up with the same hash built from
                        // the current product, so only selections without a stored binding are
                        // inserted.
                        final Multimap<Integer, OrmProductWarehouseSlot> slotItemGroupedBySlotMap = Multimaps.index(dao.fetchSlotItemListSlots(product, slotItemList), (OrmProductWarehouseSlot slotItem) -> {
                            if (slotItem != null)
                                return Objects.hashCode(slotItem.getProduct(), slotItem.getWarehouse(), slotItem.getSlot());
                            return 0;
                        });

                        List<OrmProductWarehouseSlot> insertItemList = new OrmCollection<>();
                        // Records warehouses that received a primary slot in this batch. For
                        // example, two new slots in warehouse W with no stored primary: the first
                        // becomes primary and W is added here, so the second is stored as
                        // non-primary.
                        Set<OrmWarehouse> primaryWarehouseSet = new HashSet<>();

                        for (OrmProductWarehouseSlot productWarehouseSlot : productWarehouseSlotList) {
                            int hash = Objects.hashCode(product, productWarehouseSlot.getWarehouse(), productWarehouseSlot.getSlot());
                            if (slotItemGroupedBySlotMap.get(hash).isEmpty()) {
                                productWarehouseSlot.setProduct(product);
                                // A new row becomes primary only when the store holds no primary
                                // slot yet for this warehouse and product, and no earlier row of
                                // this batch took that role.
                                boolean primarySlot = !primaryWarehouseSet.contains(productWarehouseSlot.getWarehouse()) && !dao.hasPrimarySlot(productWarehouseSlot.getWarehouse(), product);
                                if (primarySlot) {
                                    primaryWarehouseSet.add(productWarehouseSlot.getWarehouse());
                                }
                                productWarehouseSlot.setPrimarySlot(primarySlot);
                                insertItemList.add(productWarehouseSlot);
                            }
                        }
                        // Writing, sync scheduling and reloading happen only when at least one new
                        // binding was found, so re-confirming existing slots changes nothing.
                        if (!insertItemList.isEmpty()) {
                            dao.bulkUpsert(insertItemList);
                            SyncJob.schedule(insertItemList);
                            getAdapter().reload().subscribe(new DisposableReloadObserver());
                        }
                    } catch (Exception e) {
                        // Any failure while binding is shown in a dialog naming the product, or a
                        // fallback text when it is unavailable, but only while the activity
                        // exists.
                        if (getOrmActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(R.string.error);
                            builder.setMessage(getString(R.string.format_error_while_filling_product_warehouse_slot_by_product, StringHelper.toString(getProduct(), R.string.unavailable), e.getLocalizedMessage()));
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();
                        }
                    }
                    break;
                case FRAGMENT_REQUEST_OPEN_SLOT:
                    // The opened slot may have been edited there, so the list is re-queried.
                    reload().subscribe(new DisposableReloadObserver());
                    break;
            }
        } else {
            // A cancelled or failed screen may return an exception under "exception"; it is shown
            // only when the activity is alive and active, otherwise only printed.
            Throwable throwable = (Throwable) data.unsafeGet("exception");
            if (throwable != null) {
                if (getOrmActivity() == null || getOrmActivity().isPaused() || getOrmActivity().isFinishing()) {
                    throwable.printStackTrace();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(StaticHelper.localizeThrowable(throwable));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits barcode delivery to the time the
        // fragment is in the foreground, and keeps each register paired with an unregister.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int resultCode, Intent responseIntent, int tag, Bundle data) {
        // Only a callback with tag 0 whose response comes from a GetCommand sync reloads the list,
        // so fresh server data appears.
        if (tag == 0 && SyncService.instance().check(responseIntent, GetCommand.class)) {
            reload().subscribe(new DisposableReloadObserver());
        }
    }

    //region CAMERA EVENT HANDLERS/LISTENERS
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is wrapped as a camera scan event, so both sources go through the
        // same handler.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Scans are ignored while a dialog fragment is visible, so a barcode cannot bind a
            // slot behind an open dialog.
            OrmDialogFragment dialogFragment = getDialogFragment();
            if (dialogFragment != null && dialogFragment.isVisible()) {
                return;
            }
            final ProductWarehouseSlotDao dao = (ProductWarehouseSlotDao) ((ProductWarehouseSlotController) ProjectHelper.instance().getController(OrmProductWarehouseSlot.class)).getDao();
            // Scanning creates bindings, so it stops with a message when the DAO reports that
            // creating is not allowed.
            if (!dao.canCreate()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_creating, Snackbar.LENGTH_LONG).show();
                return;
            }
            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty()) {
                return;
            }
            // The barcode is parsed with OrmWarehouseSlot as the object type to look for; a null
            // result means nothing was recognised and the raw barcode is reported.
            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode, Collections.singletonList(OrmWarehouseSlot.class));
            if (barcodeParseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_object_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }
            BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
            // A recognised product replaces the current one here and in the parent
            // ProductWarehouseSlotFillingFragment, whose UI is refreshed, so the header and list
            // follow the scan.
            if (productParseResult != null) {
                OrmProduct product = productParseResult.getProduct();
                if (product != null) {
                    setProduct(product);
                    OrmFragment parentFragment = (OrmFragment) getParentFragment();
                    if (parentFragment instanceof ProductWarehouseSlotFillingFragment) {
                        ProductWarehouseSlotFillingFragment productWarehouseSlotFillingFragment = (ProductWarehouseSlotFillingFragment) parentFragment;
                        productWarehouseSlotFillingFragment.setProduct(product);
                        productWarehouseSlotFillingFragment.refreshUi();
                    }
                }
            }
            // The product part is handled before the slot part, so a barcode that carries both
            // binds the slot to the newly scanned product.
            BarcodeHelper.ObjectParseResult objectParseResult = barcodeParseResult.getObjectParseResult();
            if (objectParseResult != null) {
                //---------------------отрабатываем кейс, когда отскинировали ячейку
                OrmWarehouseSlot slot = (OrmWarehouseSlot) objectParseResult.getObject();
                // A slot scan needs a current product; without one an error dialog is shown and
                // nothing is written.
                if (slot != null) {
                    OrmProduct product = getProduct();
                    if (product == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage("Перед привязкой ячеек, необходимо выбрать/отсканировать товар");
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }
                    // The slot's owner is taken as its warehouse, and an existing binding of this
                    // warehouse, product and slot stops the scan with a message instead of a
                    // duplicate row.
                    OrmWarehouse warehouse = (OrmWarehouse) slot.getOwner();
                    if (dao.hasSlot(warehouse, product, slot)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_warehouse_slot_already_exists, StringHelper.toString(product), StringHelper.toString(slot)), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    OrmProductWarehouseSlot productWarehouseSlot = new OrmProductWarehouseSlot();
                    productWarehouseSlot.setProduct(product);
                    productWarehouseSlot.setWarehouse(warehouse);
                    productWarehouseSlot.setSlot(slot);
                    // The new binding is primary only when the warehouse has no primary slot for
                    // this product yet; for example, the first slot scanned for a product in a
                    // warehouse becomes primary and later ones do not.
                    productWarehouseSlot.setPrimarySlot(!dao.hasPrimarySlot(warehouse, product));
                    dao.bulkUpsert(Collections.singletonList(productWarehouseSlot));
                    SyncJob.schedule(productWarehouseSlot);
                    // After reloading, the list scrolls to its last item when it has any; reload
                    // errors are ignored.
                    getAdapter().reload().subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            int itemCount = getAdapter().getItemCount();
                            if (itemCount > 0) {
                                scrollTo(itemCount - 1);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            //------nothing
                        }
                    });
                }
            }
            // A barcode that yielded neither a product nor an object gets a not-found message; a
            // result with only a null product and no object also counts as not found.
            if ((productParseResult == null || productParseResult.getProduct() == null) && objectParseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_object_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception while handling a scan is printed, and the user sees a generic
            // cannot-read-barcode message.
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }
    //endregion
}

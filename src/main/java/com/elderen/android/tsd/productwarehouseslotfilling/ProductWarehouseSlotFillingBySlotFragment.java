/*
 * Shows the products bound to one warehouse slot as a selectable list. Products can be bound by
 * scanning barcodes or through a product selection screen, and unbound with a delete action. The
 * current slot lives in the fragment's value store under "object", and the list query, the search
 * query, both actions, the result handler and the barcode handler all read it. A scanned slot
 * barcode replaces that slot. New bindings are written with bulkUpsert, scheduled for sync and
 * followed by an adapter reload, while deletions run through the controller's bulkDestroy on a
 * background thread.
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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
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
import com.elderen.android.tsd.productitems.ProductItemSelectionActivity;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.productwarehouseslotfilling.shared.viewfactories.ProductWarehouseSlotFillingBySlotViewFactory;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Grid fragment whose rows are product-to-slot bindings; the adapter, the empty state, the action
 * mode and the extra action are all wired in onCreate, before the view is built.
 */
public class ProductWarehouseSlotFillingBySlotFragment extends OrmGridFragment<OrmProductWarehouseSlot> {

    /**
     * Request codes passed to startActivityForResult and compared in onFragmentResult, so a result
     * from the product card (0) and from the selection screen (1) each reach their own branch.
     */
    private static final int FRAGMENT_REQUEST_OPEN_PRODUCT = 0;
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Reads the current slot back from the value store; setSlot is the only place in this class
     * that writes the "object" key, which keeps this cast consistent.
     */
    private OrmWarehouseSlot getSlot() {
        return (OrmWarehouseSlot) getValue("object");
    }

    /**
     * Replaces the slot that every query and every binding step uses; called when a slot barcode
     * is scanned.
     */
    private void setSlot(OrmWarehouseSlot slot) {
        setValue("object", slot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProductWarehouseSlot> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductWarehouseSlot.class);

        adapter.setViewFactory(new ProductWarehouseSlotFillingBySlotViewFactory());
        // Tapping a row opens the product card for that row's product; when the card returns
        // RESULT_OK, onFragmentResult reloads the list so changes made there show here. Long
        // clicks are ignored.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductWarehouseSlot>() {
            @Override
            public void onClick(OrmProductWarehouseSlot object, View view, int position) {
                Bundle options = new Bundle();

                BundleHelper.put(null, options, "object", object.getProduct());

                Intent intent = new Intent(getContext(), ProductActivity.class);

                intent.putExtras(options);

                startActivityForResult(intent, FRAGMENT_REQUEST_OPEN_PRODUCT);
            }

            @Override
            public void onLongClick(OrmProductWarehouseSlot object, View view, int position) {
                //do nothing
            }
        });

        // Base query: bindings whose slot column equals the current slot, oldest period first.
        // When no slot is set it returns null instead of a query.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductWarehouseSlot, UUID>>() {
            @Override
            public QueryBuilder<OrmProductWarehouseSlot, UUID> select(QueryBuilder<OrmProductWarehouseSlot, UUID> queryBuilder) throws Exception {
                OrmWarehouseSlot slot = getSlot();

                if (slot == null) {
                    return null;
                }

                queryBuilder.where()
                        .eq("slot", slot);

                queryBuilder.orderBy("period", true);

                return queryBuilder;
            }
        });

        // Search query used when a filter text is present; missing or empty text returns the
        // builder untouched. Otherwise each space becomes a wildcard and the text is wrapped in %,
        // so "red shoe" becomes "%red%shoe%", which also matches "red leather shoe". SelectArg
        // passes the pattern as a bound argument instead of splicing it into the SQL.
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmProductWarehouseSlot>() {
            @Override
            public QueryBuilder<OrmProductWarehouseSlot, UUID> search(QueryBuilder<OrmProductWarehouseSlot, UUID> queryBuilder) throws Exception {
                if (conditions == null || conditions.text() == null || conditions.text().isEmpty()) {
                    return queryBuilder;
                }

                OrmWarehouseSlot slot = getSlot();

                if (slot == null) {
                    return null;
                }

                // Subquery of ids of products whose sequence number, article or search name
                // matches the pattern.
                ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);

                QueryBuilder<OrmProduct, UUID> productQueryBuilder = productDao.queryBuilder();

                productQueryBuilder.selectRaw("id")
                        .where()
                        .like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"))
                        .or().like("article", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"))
                        .or().like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                // Subquery of the product column of barcodes containing the pattern, so part of a
                // barcode finds its product.
                ProductBarcodeDao productBarcodeDao = ((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class));

                QueryBuilder<OrmProductBarcode, UUID> productBarcodeQueryBuilder = productBarcodeDao.queryBuilder();

                productBarcodeQueryBuilder.selectRaw("product")
                        .where()
                        .like("barcode", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                // Search results list primary-slot bindings first (descending boolean), then
                // oldest period first. The where is reset, which drops any clauses already on it,
                // so the slot filter is added again: slot equals the current slot AND (product is
                // in the barcode subquery OR product is in the product subquery).
                queryBuilder.orderBy("primary_slot", false).orderBy("period", true);

                //noinspection unchecked
                Where<OrmProductWarehouseSlot, UUID> where = queryBuilder.where();

                where.reset();
                where.and(
                        where.eq("slot", slot),
                        where.or(
                                where.in("product", productBarcodeQueryBuilder),
                                where.in("product", productQueryBuilder)
                        )
                );

                return queryBuilder;
            }
        });

        // The select and search statements are set before the adapter is handed to the fragment,
        // so its first load already uses them.
        setAdapter(adapter);

        // Empty state shown when the slot has no bindings: a grid icon at 100 dp and text telling
        // the user to scan a product barcode or add products manually.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(FontAwesome.Icon.faw_th).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return "Нет привязанных товаров";
            }

            @Override
            public String getSubtitle() {
                return "Для привязки товаров к ячейке отсканируйте штрихкод товара или добавьте вручную";
            }
        });

        // Delete action for the selected rows; with no selection it returns without doing
        // anything.
        setActionModeAdapter(new DeleteActionAdapter(() -> {
            List<OrmProductWarehouseSlot> items = getSelectedItems();

            if (items == null || items.isEmpty()) {
                return;
            }

            try {
                // The bulk delete runs on the io scheduler and its result is delivered on the main
                // thread. The progress dialog opens on subscribe and doFinally closes it after
                // either outcome. Exceptions from bulkDestroy are printed and forwarded to
                // onError.
                Completable.create(emitter -> {
                    try {
                        ProductWarehouseSlotController controller = (ProductWarehouseSlotController) ProjectHelper.instance().getController(OrmProductWarehouseSlot.class);

                        controller.bulkDestroy(items);

                        emitter.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();

                        emitter.onError(e);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_unbinding_product_to_warehouse_slot, R.string.msg_please_wait_a_bit)))
                        .doFinally(this::dismissDialog)
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                // On success a snackbar confirms the unbinding and the list
                                // reloads to drop the deleted rows.
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_unbinding_complete_product_to_warehouse_slot, Snackbar.LENGTH_LONG).show();

                                reload().subscribe(new DisposableReloadObserver());
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // The error dialog is shown only when the hosting activity exists
                                // and is neither paused nor finishing; otherwise the error is just
                                // printed.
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
                        });
            } catch (Exception e) {
                // Catches exceptions thrown while the chain is being built; failures inside the
                // Completable reach onError instead.
                e.printStackTrace();
            }
        }));

        // Action that opens the product selection screen for binding several products at once.
        addAction(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.action_selection);
            }

            @Override
            public void onActionClicked() {
                clearFocus();

                // Binding needs a slot, so without one an error dialog asks the user to pick or
                // scan a slot first, and nothing is opened.
                OrmWarehouseSlot slot = getSlot();

                if (slot == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                    builder.setTitle(R.string.error);
                    builder.setMessage("Перед привязкой товаров, необходимо выбрать/отсканировать ячейку");
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();

                    return;
                }

                // The selection screen receives the current list converted to product items, the
                // slot's owner as warehouse (the cast assumes the owner is a warehouse), and no
                // organization, price type or currency. The flags turn price display and price,
                // discount and warehouse editing off, and turn stock display on.
                try {
                    Bundle options = new Bundle();

                    BundleHelper.put(getActivity(), options, "productItemList",
                            ProductItemDao.fromProductWarehouseSlotList(getAdapter().getItemList())
                    );

                    BundleHelper.put(getActivity(), options, "organization", null);

                    BundleHelper.put(getActivity(), options, "priceType", null);

                    BundleHelper.put(getActivity(), options, "warehouse", (OrmWarehouse) slot.getOwner());

                    BundleHelper.put(getActivity(), options, "currency", null);

                    BundleHelper.put(getActivity(), options, "isProductPriceEnabled", false);

                    BundleHelper.put(getActivity(), options, "isProductInStockEnabled", true);

                    BundleHelper.put(getActivity(), options, "isAllowEditProductItemPrice", false);

                    BundleHelper.put(getActivity(), options, "isAllowEditProductItemManualDiscount", false);

                    BundleHelper.put(getActivity(), options, "isAllowEditWarehouse", false);

                    BundleHelper.put(getActivity(), options, "isAmountIncludeVat", false);

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);

                    intent.putExtras(options);

                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                } catch (SQLException e) {
                    // The conversion of the current list can throw SQLException; it is printed and
                    // shown in an error dialog, and the screen is not opened.
                    e.printStackTrace();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(e));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        });
    }

    /**
     * Inflates the shared list layout and places the grid view built by the superclass into its
     * content container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        ViewGroup content = view.findViewById(R.id.content_container);

        content.addView(super.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    /**
     * Routes results by request code. A non-OK result only shows a dialog when the options carry
     * an "exception".
     */
    @Override
    public void onFragmentResult(int code, int result, OrmMap<String, Object> options) {
        if (result == Activity.RESULT_OK) {
            if (code == FRAGMENT_REQUEST_OPEN_PRODUCT) {
                // The product card closed with OK, so the list reloads to reflect any edits.
                reload().subscribe(new DisposableReloadObserver());
            } else if (code == FRAGMENT_REQUEST_PRODUCT_SELECTION) {
                try {
                    ProductWarehouseSlotController controller = (ProductWarehouseSlotController) ProjectHelper.instance().getController(OrmProductWarehouseSlot.class);

                    ProductWarehouseSlotDao dao = (ProductWarehouseSlotDao) controller.getDao();

                    // The selected items come back under "object" as a raw list of product items;
                    // null means there is nothing to bind.
                    List productItems = (List) options.unsafeGet("object");

                    if (productItems != null) {
                        OrmWarehouseSlot slot = getSlot();

                        // The slot can be unset by the time the selection returns, so an error
                        // dialog is shown and nothing is written.
                        if (slot == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                            builder.setTitle(R.string.error);
                            builder.setMessage("Перед привязкой товаров, необходимо выбрать ячейку");
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();

                            return;
                        }

                        OrmWarehouse warehouse = (OrmWarehouse) slot.getOwner();

                        // Existing bindings for the selected products in this warehouse are
                        // fetched once and indexed by Objects.hashCode(product, warehouse, slot);
                        // null entries are indexed under 0.
                        List<OrmProductWarehouseSlot> items = ProductItemDao.toProductWarehouseSlotList(productItems);

                        Multimap<Integer, OrmProductWarehouseSlot> itemsMultiMap = Multimaps.index(
                                dao.fetchProductItemListSlots(warehouse, productItems),
                                (productItem -> {
                                    if (productItem != null) {
                                        return Objects.hashCode(productItem.getProduct(), productItem.getWarehouse(), productItem.getSlot());
                                    }

                                    return 0;
                                })
                        );

                        List<OrmProductWarehouseSlot> productWarehouseSlotList = new OrmCollection<>();

                        // Each selected item is keyed the same way with the current warehouse and
                        // slot, and an item whose key already has an entry is skipped. For
                        // example, if product A is already bound to this slot, selecting A and B
                        // creates only the B binding.
                        for (OrmProductWarehouseSlot item : items) {
                            int itemPrimaryKey = Objects.hashCode(item.getProduct(), warehouse, slot);

                            if (!itemsMultiMap.get(itemPrimaryKey).isEmpty()) {
                                continue;
                            }

                            item.setWarehouse(warehouse);
                            item.setSlot(slot);
                            // The new binding becomes primary only when the product has no primary
                            // slot in this warehouse yet, so a product's first slot there becomes
                            // its primary one.
                            item.setPrimarySlot(!dao.hasPrimarySlot(warehouse, item.getProduct()));

                            productWarehouseSlotList.add(item);
                        }

                        // The write, the sync and the reload happen only when at least one new
                        // binding remains; if every selected product was already bound, nothing
                        // changes.
                        if (!productWarehouseSlotList.isEmpty()) {
                            dao.bulkUpsert(productWarehouseSlotList);

                            SyncJob.schedule(productWarehouseSlotList);

                            getAdapter().reload().subscribe(new DisposableReloadObserver());
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this branch shows an error dialog with the slot's text (or
                    // "unavailable") and the exception message, provided an activity is present.
                    if (getOrmActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_filling_product_warehouse_slot_by_slot, StringHelper.toString(getSlot(), R.string.unavailable), e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }
        } else {
            // A non-OK result with no "exception" entry is treated as a plain cancel and ignored.
            Throwable throwable = (Throwable) options.unsafeGet("exception");

            if (throwable == null) {
                return;
            }

            // As in the delete path, the dialog is skipped on an inactive screen and the throwable
            // is printed instead.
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

    @Override
    public void onResume() {
        super.onResume();

        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * When a service request ends with result code 0 and was a GetCommand sync, the list reloads
     * to show the fetched data.
     */
    @Override
    public void onServiceCallback(int requestCode, Intent requestIntent, int resultCode, Bundle resultData) {
        if (resultCode == 0) {
            if (SyncService.instance().check(requestIntent, GetCommand.class)) {
                reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    /**
     * Hardware scanner data is wrapped into a camera scan event so both sources go through the
     * same handler.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Handles a scanned barcode. A slot barcode switches the current slot, and a product barcode
     * binds the product to the current slot.
     */
    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Scans are ignored while a dialog is visible, such as the delete progress dialog or
            // an error dialog.
            OrmDialogFragment dialog = getDialogFragment();

            if (dialog != null && dialog.isVisible()) {
                return;
            }

            ProductWarehouseSlotController controller = (ProductWarehouseSlotController) ProjectHelper.instance().getController(OrmProductWarehouseSlot.class);

            ProductWarehouseSlotDao dao = (ProductWarehouseSlotDao) controller.getDao();

            // Creation permission is checked before parsing because a scan may create a binding;
            // when creation is denied, a snackbar is shown instead.
            if (!dao.canCreate()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_creating, Snackbar.LENGTH_LONG).show();

                return;
            }

            String barcode = event.getBarcode();

            if (barcode == null || barcode.isEmpty()) {
                return;
            }

            //получаем результат парсинга штрихкода
            BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode, Collections.singletonList(OrmWarehouseSlot.class));
            //обрабатываем ошибку, если она есть
            if (parseResult == null) {
                // Parsing searches for warehouse slots as barcode objects; a null result means
                // nothing matched, and the raw barcode is shown in a snackbar.
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_object_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                return;
            }

            //парсим, если результат найден
            BarcodeHelper.ObjectParseResult objectParseResult = parseResult.getObjectParseResult();

            // The slot part updates this fragment and, when the parent is the slot filling
            // fragment, its selected slot and UI too. Because it runs before the product part, a
            // barcode that yields both a slot and a product binds the product to the new slot.
            if (objectParseResult != null) {
                OrmWarehouseSlot slot = (OrmWarehouseSlot) objectParseResult.getObject();

                if (slot != null) {
                    setSlot(slot);

                    //пытаемся найти родительский фрагмент "заполнение ячеек товаров"
                    OrmFragment fragment = (OrmFragment) getParentFragment();

                    //если найден такой фрагмент, обновляем у него выбранную ячейку
                    if (fragment instanceof ProductWarehouseSlotFillingFragment) {
                        ProductWarehouseSlotFillingFragment fillingFragment = (ProductWarehouseSlotFillingFragment) fragment;

                        fillingFragment.setSlot(slot);
                        fillingFragment.refreshUi();
                    }
                }
            }

            //если в штрихкоде найден товар, привязываем его к ячейке
            BarcodeHelper.ProductParseResult productParseResult = parseResult.getProductBarcodeParseResult();

            // The product part runs independently of the slot part; a barcode with neither changes
            // nothing.
            if (productParseResult != null) {
                OrmProduct product = productParseResult.getProduct();

                if (product != null) {
                    OrmWarehouseSlot slot = getSlot();

                    // Without a current slot the product cannot be bound, so an error dialog asks
                    // for a slot first.
                    if (slot == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                        builder.setTitle(R.string.error);
                        builder.setMessage("Перед привязкой товаров, необходимо выбрать/отсканировать ячейку");
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();

                        return;
                    }

                    OrmWarehouse warehouse = (OrmWarehouse) slot.getOwner();

                    // If the product is already bound to this slot in this warehouse, a snackbar
                    // names both and nothing is written.
                    if (dao.hasSlot(warehouse, product, slot)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_warehouse_slot_already_exists, StringHelper.toString(product), StringHelper.toString(slot)), Snackbar.LENGTH_LONG).show();

                        return;
                    }

                    // The new binding is primary only when the product has no primary slot in this
                    // warehouse, as in the selection path.
                    OrmProductWarehouseSlot productWarehouseSlot = new OrmProductWarehouseSlot();

                    productWarehouseSlot.setProduct(product);
                    productWarehouseSlot.setWarehouse(warehouse);
                    productWarehouseSlot.setSlot(slot);
                    productWarehouseSlot.setPrimarySlot(!dao.hasPrimarySlot(warehouse, product));

                    // A one-element bulkUpsert, the same write path that the selection result
                    // uses, followed by a sync for this binding.
                    dao.bulkUpsert(Collections.singletonList(productWarehouseSlot));

                    SyncJob.schedule(productWarehouseSlot);

                    // After the reload the list scrolls to its last row, so with 5 rows it scrolls
                    // to position 4; an empty list is not scrolled and reload errors are ignored.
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
                            //do nothing
                        }
                    });
                }

            }
        } catch (Exception e) {
            // Any exception in the handler, including parse and DAO errors, is printed and
            // reported to the user as an unreadable barcode.
            e.printStackTrace();

            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

}

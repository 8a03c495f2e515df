/*
 * Lists non-deleted products in a grid so a user can attach barcodes to them: tapping an element
 * or scanning a code opens ProductBarcodeFillingDialogFragment with a prefilled OrmProductBarcode.
 * The list query is rebuilt on each reload from three persisted preferences. The nested
 * FilterDialog writes those preferences as soon as a control changes, and observers registered in
 * onResume then reload the list. Scanner events arrive over the platform event bus only between
 * onResume and onPause. The menu opens the filter or schedules a sync, and the list also reloads
 * after the product screen returns and after a successful GetCommand sync callback.
 */
package com.elderen.android.tsd.productbarcodefilling.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.tsd.products.shared.viewfactories.ProductBarcodeFillingViewFactory;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ProductBarcodeFillingListFragment extends OrmGridFragment<OrmProduct> {

    /**
     * Filter preferences are stored under fixed string keys and default to off, off and no
     * warehouse; the select statement reads them each time a reload runs.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock = new OrmPreference.OrmBooleanPreference("ProductBarcodeFillingListFragment:filter:show_only_in_stock", false);
    private static final OrmPreference.OrmBooleanPreference FilterShowOnlyProductWithoutBarcode = new OrmPreference.OrmBooleanPreference("ProductBarcodeFillingListFragment:filter:showOnlyProductWithoutBarcode", false);
    /**
     * The warehouse only narrows the stock subquery, so it has no effect on the list unless
     * FilterShowOnlyInStock is on.
     */
    public static final OrmPreference.OrmModelPreference<OrmWarehouse> FilterWarehouse = new OrmPreference.OrmModelPreference<>("ProductBarcodeFillingListFragment:filter:warehouse", null);

    /**
     * Request code for the product screen; onFragmentResult reloads the list when a result with
     * this code comes back, whatever its result code.
     */
    private static final int ACTIVITY_REQUEST_OPEN_PRODUCT = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        setToolbarTitle(getString(R.string.menu_item_product_barcode_filling));

        super.onCreate(savedInstanceState);

        // The adapter queries OrmProduct directly; the view factory's observer handles taps, and
        // the select statement below adds the filters.
        OrmQueryRecyclerAdapter<OrmProduct> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProduct.class);
        adapter.setViewFactory(new ProductBarcodeFillingViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProduct>() {
            @Override
            public void onClick(OrmProduct model, View view, int position) {
                // Only catalog elements open the barcode dialog, so a tap on a group does nothing
                // here. The new barcode record is prefilled with the product and the product's
                // unit.
                if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    OrmProductBarcode productBarcode = new OrmProductBarcode();
                    productBarcode.setProduct(model);
                    productBarcode.setUnit(model.getUnit());

                    ProductBarcodeFillingDialogFragment fragment = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                    showDialog(fragment);
                }
            }

            @Override
            public void onLongClick(OrmProduct model, View view, int position) {
                // A long tap opens the product screen, passing the model under the key "object";
                // the request code makes the list reload after that screen returns.
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", model);

                Intent intent = new Intent(getContext(), ProductActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_PRODUCT);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProduct, UUID>>() {
            @Override
            public QueryBuilder<OrmProduct, UUID> select(QueryBuilder<OrmProduct, UUID> builder) throws Exception {
                // Every query starts with deleted = false; the optional filters below are appended
                // to this same where.
                Where<OrmProduct, UUID> where = builder.where();
                where.eq("deleted", false);

                // Preferences are read each time the select runs, so a reload after a filter
                // change picks up the new value.
                if (FilterShowOnlyProductWithoutBarcode.get()) {
                    ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
                    ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);

                    // Subquery p selects ids of products that have at least one barcode: the inner
                    // join drops products with none, and grouping by id collapses a product with,
                    // say, three barcodes to one row. The main query then keeps only ids not in p.
                    QueryBuilder<OrmProduct, UUID> p = productDao.queryBuilder();
                    p.selectColumns("id");
                    p.join(productBarcodeDao.queryBuilder(), QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);
                    p.groupBy("id");

                    where.and().notIn("id", p);
                }

                // Further down, and(2) combines the or-clause with the clause built before it, so
                // the final condition reads: not deleted, without a barcode when that filter is
                // on, and either a group or an element with positive stock.
                if (FilterShowOnlyInStock.get()) {
                    ProductInStockDao productInStockDao = (ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class);
                    // Per-product stock subquery. It selects the products whose summed in_stock
                    // is positive; the HAVING removes the others.
                    QueryBuilder<OrmProductInStock, UUID> sq = productInStockDao.queryBuilder();
                    // Only the product column is selected so the subquery can feed the id IN test
                    // on the main query.
                    sq.selectRaw("product");

                    // With a saved warehouse only that warehouse's stock rows are summed; with
                    // none, stock is summed across all warehouses.
                    if (FilterWarehouse.get() != null)
                        sq.where().eq("warehouse", FilterWarehouse.get());

                    sq.groupBy("product");
                    // The format only inserts the column name, giving total(in_stock) > 0.
                    // Example: a product with rows 5 and -5 totals 0 and is dropped, while rows 2
                    // and 1 total 3 and the product is kept.
                    sq.having(String.format(Locale.getDefault(), "total(%s) > 0", "in_stock"));

                    // Groups are always kept; elements only when their stock total is positive
                    where.or(where.eq("element_type", OrmCatalog.ElementType.GROUP), where.in("id", sq));
                    where.and(2);
                }

                return builder;
            }
        });
        // Search text filtering is delegated to ProductQuerySearchStatement.
        adapter.setSearchingStatement(new ProductQuerySearchStatement<>());

        // Groups are shown in the grid, and the in-stock filter above never hides group rows.
        setShowGroups(true);
        setAdapter(adapter);
        // Shown when the query returns no rows: a 100 dp document icon, a title built from this
        // fragment's title, and a description string.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_file_document_box)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, ProductBarcodeFillingListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_product_barcode_filling_empty_description);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid view built by the superclass is placed inside the content_container of the
        // fragment_list layout, and that outer layout is what gets returned.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) rootView.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the filter and start-sync items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.product_barcode_filling_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_action_filter) {
            showDialog(FilterDialog.newInstance());
            return true;
        } else if (id == R.id.menu_action_start_sync) {
            try {
                // Sync is scheduled only when queued OrmSyncJob rows exist. The job is tagged
                // "sync_job_tag" and started now, and the snackbar reports the queued count; for
                // example, 4 pending jobs gives a message formatted with 4. A SQLException while
                // counting is only printed, and the item is still reported as handled.
                SyncJobDao syncJobDao = (SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class);
                long count = syncJobDao.countOf();
                if (count > 0) {
                    new JobRequest.Builder("sync_job_tag").startNow().build().schedule();
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_schedule_sync, count), Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_sync, Snackbar.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_OPEN_PRODUCT:
                reload().subscribe(new DisposableReloadObserver());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits scanner handling to the time the
        // fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // Each filter preference gets an observer, so a change made in FilterDialog reloads the
        // list at once. The barcode filter reloads through the fragment's reload(), while the
        // other two reload the adapter directly.
        registerObserver(FilterShowOnlyProductWithoutBarcode, (OrmValueObserver<Boolean>) (oldValue, newValue) -> {
            reload().subscribe(new DisposableReloadObserver());
        });
        registerObserver(FilterWarehouse, (OrmValueObserver<OrmWarehouse>) (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
        registerObserver(FilterShowOnlyInStock, (OrmValueObserver<Boolean>) (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent request, int resultCode, Bundle data) {
        // Only a result code of 0 is handled; any other result is ignored.
        if (resultCode != 0)
            return;

        // Of the handled service results, only GetCommand requests reload the list.
        if (SyncService.instance().check(request, GetCommand.class)) {
            reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is wrapped in an OnCameraBarcodeScanned event so both scan sources
        // share one handler.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // A scan while a dialog is showing is dropped, so repeated scans don't open dialogs
            // over each other. Scans are also dropped when the barcode DAO disallows creating
            // records, or when the code is null or empty.
            OrmDialogFragment dialog = getDialogFragment();
            if (dialog != null && dialog.isVisible())
                return;

            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            OrmProductBarcode productBarcode = null;
            if (!productBarcodeDao.canCreate())
                return;

            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty())
                return;

            // First the code is resolved through BarcodeHelper; when that yields a product
            // barcode, that record is opened in the dialog and the handler stops.
            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
            if (barcodeParseResult != null) {
                BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
                if (productParseResult != null) {
                    productBarcode = productParseResult.getProductBarcode();
                    if (productBarcode != null) {
                        showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                        return;
                    }
                }
            }

            // Otherwise a new record is built. A code that doesn't parse as a DataMatrix marking
            // code throws, and that exception is swallowed, leaving markingCode null.
            productBarcode = new OrmProductBarcode();
            MarkingCode markingCode = null;

            try {
                markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
            } catch (Exception e) {
                // ignored
            }

            // A plain code is stored as the barcode; a marking code contributes only its GTIN, and
            // the barcode field stays unset.
            if (markingCode == null) {
                productBarcode.setBarcode(barcode);
            } else {
                productBarcode.setGtin(markingCode.getGtin());
            }

            showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
        } catch (Exception e) {
            // Any other failure, such as a DAO error, is printed and reported to the user as an
            // unreadable barcode.
            e.printStackTrace();

            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Edits the three filter preferences. Its values live in the dialog's data holder under string
     * keys, read and written through the accessors below. Every control change is written straight
     * to the matching preference, so there is no apply step.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        public boolean isShowOnlyProductWithoutBarcode() {
            return getValue("showOnlyProductWithoutBarcode");
        }

        public void setShowOnlyProductWithoutBarcode(boolean showOnlyProductWithoutBarcode) {
            setValue("showOnlyProductWithoutBarcode", showOnlyProductWithoutBarcode);
        }

        public boolean isShowOnlyInStock() {
            return getValue("showOnlyInStock");
        }

        public void setShowOnlyInStock(boolean showOnlyInStock) {
            setValue("showOnlyInStock", showOnlyInStock);
        }

        public OrmWarehouse getWarehouse() {
            return getValue("warehouse");
        }

        public void setWarehouse(OrmWarehouse warehouse) {
            setValue("warehouse", warehouse);
        }

        private OrmCheckBoxView cbShowOnlyProductWithoutBarcode;
        private OrmCheckBoxView cbShowOnlyInStock;
        private TextView tvWarehouse;
        private OrmSpinnerView<OrmWarehouse> spWarehouse;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_product_barcode_filling_list_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The data holder is seeded from the saved preferences before the controls are bound,
            // so each control opens showing the current filter.
            setShowOnlyProductWithoutBarcode(FilterShowOnlyProductWithoutBarcode.get());
            setShowOnlyInStock(FilterShowOnlyInStock.get());
            setWarehouse(FilterWarehouse.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Tapping the toolbar or its close icon dismisses the dialog; any changes have already
            // been saved by then.
            toolbar.setOnClickListener(view1 -> getDialog().dismiss());
            toolbar.setNavigationOnClickListener(view1 -> getDialog().dismiss());

            cbShowOnlyProductWithoutBarcode = view.findViewById(R.id.cb_show_only_product_without_barcode);
            cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);
            tvWarehouse = view.findViewById(R.id.tv_warehouse);
            spWarehouse = view.findViewById(R.id.sp_warehouse);

            // Binding connects each control to its data-holder key, and the callback copies the
            // new value into the preference that the list fragment observes.
            cbShowOnlyProductWithoutBarcode.register(new OrmMapObservable(getDataHolder(), "showOnlyProductWithoutBarcode"), (oldValue, newValue) -> FilterShowOnlyProductWithoutBarcode.set(newValue), null);
            // Besides saving the value, toggling in-stock shows or hides the warehouse controls.
            cbShowOnlyInStock.register(new OrmMapObservable(getDataHolder(), "showOnlyInStock"), (oldValue, newValue) -> {
                FilterShowOnlyInStock.set(newValue);

                refreshUiAvailability(true);
            }, null);

            OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            // The spinner lists only warehouse elements, sorted by search_name in ascending order.
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> models) throws Exception {
                    WarehouseDao warehouseDao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);
                    QueryBuilder<OrmWarehouse, UUID> builder = warehouseDao.queryBuilder();
                    builder.orderBy("search_name", true);
                    builder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    return builder.query();
                }
            });
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner gets its adapter and its binding to FilterWarehouse only after the
            // warehouse list has loaded. The nothing-selected wrapper adds an entry labelled with
            // msg_not_selected.
            warehouseAdapter
                    .reload()
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(warehouseAdapter, getActivity(), OrmWarehouse.class, getString(R.string.msg_not_selected), true));
                            spWarehouse.register(new OrmMapObservable<>(getDataHolder(), "warehouse"), (oldValue, newValue) -> FilterWarehouse.set(newValue), null);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });

            // Sets the initial warehouse visibility from the seeded in-stock value.
            refreshUiAvailability(true);
        }

        /**
         * Shows and enables the warehouse label and spinner only when visible is true and the
         * in-stock filter is on, which matches the query, where the warehouse is used only inside
         * the stock subquery.
         */
        private void refreshUiAvailability(boolean visible) {
            tvWarehouse.setVisibility(visible && this.isShowOnlyInStock() ? View.VISIBLE : View.GONE);
            spWarehouse.setVisibility(visible && this.isShowOnlyInStock() ? View.VISIBLE : View.GONE);
            spWarehouse.setEnabled(visible && this.isShowOnlyInStock());
        }
    }
}

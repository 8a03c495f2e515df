/*
 * Lets the user build a shared list of product lines by scanning barcodes or by tapping products
 * in a grid, and the grid shows which products are already in that list. Scans arrive on the
 * platform event bus while the fragment is resumed. One handler parses each code, then adds a new
 * ProductItem, raises the quantity of a matching one, or offers to create a missing barcode. The
 * nested ProductListFragment queries products, optionally with stock totals, and adds a line on
 * tap. It also observes the shared collection so it can rebind and flip rows as lines come and go.
 * All three classes read the same named values, such as productItemList, warehouse and priceType,
 * through getParentValue, and the nested FilterDialog changes the in-stock preference that the
 * grid watches to reload its query.
 */
package com.elderen.android.tsd.productitems;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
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
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.animations.FlipAnimation;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.tsd.shared.fragments.BarcodeScannerFragment;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

/**
 * Host screen that owns the child list fragment and the lazily created scanner dialog, and handles
 * scans and the toolbar menu. Its boolean options come from named values with defaults, so a
 * caller that sets none gets prices on and every other option off.
 */
public class ProductItemSelectionFragment extends OrmFragment {

    /**
     * Persisted grid filter flag, false by default. FilterDialog writes it, ProductListFragment
     * reloads when it changes, and the product query only applies it in the stock branch.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock = new OrmPreference.OrmBooleanPreference("ProductItemSelectionFragment:filter:show_only_in_stock", false);

    /**
     * Kept in the fragment's value store rather than a field. It stays null until the scan menu
     * action first creates it, and that instance is reused for later scans.
     */
    private BarcodeScannerFragment getBarcodeScannerFragment() {
        return (BarcodeScannerFragment)getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment barcodeScannerFragment) {
        setValue("barcodeScannerFragment", barcodeScannerFragment);
    }

    private ProductListFragment getProductListFragment() {
        return (ProductListFragment)getValue("productListFragment");
    }

    private void setProductListFragment(ProductListFragment productListFragment) {
        setValue("productListFragment", productListFragment);
    }

    /**
     * The collection of chosen lines, stored under the key productItemList. The nested list
     * fragment reads the same key, so both work on one collection. onCreate creates an empty one
     * when no value is present.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        return (OrmCollection<ProductItem>)getParentValue("productItemList");
    }

    private void setProductItemList(OrmCollection<ProductItem> productItemList) {
        setParentValue("productItemList", productItemList);
    }

    /**
     * Organization, price type and warehouse come from named values set by the caller. Each is
     * copied onto new lines or used for price and VAT lookups exactly as found, null included.
     */
    private OrmOrganization getOrganization() {
        return (OrmOrganization)getParentValue("organization");
    }

    private OrmPriceType getPriceType() {
        return (OrmPriceType)getParentValue("priceType");
    }

    private OrmWarehouse getWarehouse() {
        return (OrmWarehouse)getParentValue("warehouse");
    }

    private String getToolbarTitle() {
        return (String)getParentValue("toolbarTitle");
    }

    /**
     * Prices are on unless the caller turns them off; the other flags below default to false.
     */
    private boolean isProductPriceEnabled() {
        return getParentValue("isProductPriceEnabled", true);
    }

    private boolean isProductInStockEnabled() {
        return getParentValue("isProductInStockEnabled", false);
    }

    private boolean isAllowEditProductItemPrice() {
        return getParentValue("isAllowEditProductItemPrice", false);
    }

    private boolean isAllowEditProductItemManualDiscount() {
        return getParentValue("isAllowEditProductItemManualDiscount", false);
    }

    private boolean isAllowEditWarehouse() {
        return getParentValue("isAllowEditWarehouse", false);
    }

    private boolean isAmountIncludeVat() {
        return getParentValue("isAmountIncludeVat", false);
    }

    private boolean isUseCustomerDisplay() {
        return getParentValue("isUseCustomerDisplay", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.product_item_selection_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The camera scan action is hidden on devices without camera hardware; scanner equipment
        // input still reaches the event bus handler.
        MenuItem vScan = menu.findItem(R.id.menu_action_scan);
        vScan.setVisible(ElderenPlatform.instance().isHasCameraHardware());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to super, so the result is whatever the base class returns.
        // Clearing empties the shared collection in place, where the grid's observer sees it.
        int id = item.getItemId();
        if (id == R.id.menu_action_filter) {
            showDialog(FilterDialog.newInstance());
        } else if (id == R.id.menu_action_scan) {
            if (getBarcodeScannerFragment() == null)
                setBarcodeScannerFragment(new BarcodeScannerFragment());
            showDialog(getBarcodeScannerFragment());
        } else if (id == R.id.menu_action_clear) {
            getProductItemList().clear();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed in a fixed order: the base class first, then a visible scanner dialog,
        // then the child list fragment, whose answer is returned as is.
        boolean pressed = super.onBackPressed();
        if (!pressed) {
            if (getBarcodeScannerFragment() != null) {
                if (getBarcodeScannerFragment().isVisible()) {
                    getBarcodeScannerFragment().onBackPressed();
                    pressed = true;
                }
            }
            if (!pressed && getProductListFragment() != null) {
                return getProductListFragment().onBackPressed();
            }
        }
        return pressed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // An empty collection is only created when none is present, so lines already held under
        // productItemList survive recreation of this fragment.
        if (getProductItemList() == null)
            setProductItemList(new OrmCollection<ProductItem>());

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The child is added once and retained, so a later onCreate that finds the stored
        // reference adds nothing to the transaction.
        if (getProductListFragment() == null) {
            ProductListFragment productListFragment = new ProductListFragment();
            productListFragment.setRetainInstance(true);
            setProductListFragment(productListFragment);
            transaction.replace(R.id.list_container, getProductListFragment(), "productListFragment");
        }

        // An empty transaction is not committed. executePendingTransactions runs the commit at
        // once, so the child is attached before onCreate returns.
        if(!transaction.isEmpty()) {
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The generic list frame is the returned root, and the selection layout is placed inside
        // its content_container.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        View view = inflater.inflate(R.layout.fragment_product_item_selection, container, false);
        if (view != null) {
            ViewGroup contentContainer = rootView.findViewById(R.id.content_container);
            contentContainer.addView(view);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from resume to pause, and onPause undoes it, so scans that arrive
        // while the screen is paused are not handled here.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived data) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(data.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // While a dialog such as the line detail or the barcode filling dialog is shown, scans
            // are dropped instead of changing the list behind it.
            OrmDialogFragment dialogFragment = getDialogFragment();
            if (dialogFragment != null && dialogFragment.isVisible())
                return;

            ProjectHelper projectHelper = ProjectHelper.instance();
            ProductBarcodeDao productBarcodeDao = projectHelper.getDao(OrmProductBarcode.class);
            ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);

            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty())
                return;

            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);

            if (barcodeParseResult != null) {
                BarcodeHelper.ProductParseResult productBarcodeParseResult = barcodeParseResult.getProductBarcodeParseResult();
                if (productBarcodeParseResult != null && productBarcodeParseResult.getProduct() != null) {
                    OrmProduct product = productBarcodeParseResult.getProduct();
                    OrmProductFeature feature = productBarcodeParseResult.getFeature();
                    OrmProductUnit unit = productBarcodeParseResult.getUnit();

                    // A barcode without its own unit falls back to the product's unit, so both the
                    // match below and a new line carry a unit.
                    if (product != null && unit == null) {
                        unit = product.getUnit();
                    }

                    OrmProductSeries series = productBarcodeParseResult.getSeries();
                    OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();

                    // Lines match on product, feature, unit and serial number. Series is stored on
                    // a new line but takes no part in the match.
                    ProductItem productItem = ProductItem.findProductItem(getProductItemList(), product, feature, unit, serialNumber);
                    if (productItem == null) {
                        productItem = new ProductItem();
                        productItem.setId(UUID.randomUUID());
                        productItem.setProduct(product);
                        productItem.setFeature(feature);
                        productItem.setUnit(unit);
                        // The VAT rate comes from the organization and the product. The price is
                        // fetched for this line with the current price type and the
                        // isAmountIncludeVat flag.
                        productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), product));
                        productItem.setSeries(series);
                        productItem.setSerialNumber(serialNumber);
                        productItem.setWarehouse(getWarehouse());
                        productItem.setPriceType(getPriceType());
                        productItem.setPrice(productPriceDao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));
                        // Serial-numbered products start at 1 and others take the configured
                        // default; for example, a default of 1 gives quantity 1 and an amount of
                        // one unit price.
                        productItem.setQuantity(OrmDecimal.valueOf(product.isUseSerialNumbers() ? 1 : OrmPreferences.DefaultProductItemQuantity.get()));
                        // This runs only after price and quantity are set, since the amount is
                        // derived from them and from whether amounts include VAT.
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                        // A line is refused only when prices are enabled, the fetched price is
                        // zero or less, and price changes are not allowed. For example, price 0
                        // with AllowProductItemChangePrice off shows the price-type message and
                        // adds nothing, while with prices disabled the same line is added.
                        if (isProductPriceEnabled() && productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && (!OrmPreferences.AllowProductItemChangePrice.get())) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found,
                                    Snackbar.LENGTH_LONG).show();
                        } else {
                            getProductItemList().add(productItem);
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added,
                                    StringHelper.toString(productItem)), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // On a repeat scan a serial-numbered line stays at 1 and any other line
                        // goes up by one, so 3 becomes 4; the amount is then recomputed.
                        if (product.isUseSerialNumbers())
                            productItem.setQuantity(OrmDecimal.ONE);
                        else
                            productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                    }
                } else {
                    // For an unknown product with the suggestion preference on and create rights
                    // on the barcode DAO, the user gets the not-found message plus a barcode
                    // filling dialog. Without rights a permission message is shown, and with the
                    // preference off only the not-found message appears.
                    if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                        if (productBarcodeDao.canCreate()) {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found,
                                    barcode), Snackbar.LENGTH_LONG).show();
                            OrmProductBarcode productBarcode = new OrmProductBarcode();
                            MarkingCode markingCode = null;
                            try {
                                // A code that parses as a marking code fills only the GTIN of the
                                // new barcode record. Any parse exception or null result makes the
                                // raw scanned text the barcode instead.
                                markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                            } catch (Exception e) {
                                // not a marking code, the raw barcode is used
                            }
                            if (markingCode == null)
                                productBarcode.setBarcode(barcode);
                            else
                                productBarcode.setGtin(markingCode.getGtin());
                            showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found,
                                barcode), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                // parse returned no result at all; this takes the same path as a parsed code that
                // found no product.
                if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                    if (productBarcodeDao.canCreate()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found,
                                barcode), Snackbar.LENGTH_LONG).show();
                        OrmProductBarcode productBarcode = new OrmProductBarcode();
                        MarkingCode markingCode = null;
                        try {
                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                        } catch (Exception e) {
                            // not a marking code, the raw barcode is used
                        }
                        if (markingCode == null)
                            productBarcode.setBarcode(barcode);
                        else
                            productBarcode.setGtin(markingCode.getGtin());
                        showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied),
                                Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found,
                            barcode), Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Any exception from the DAO calls or from parsing ends here with a generic
            // unreadable-barcode message after the stack trace is printed.
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Product grid with groups shown, whose rows are ProductSelectionItem records from the query
     * built in onCreate. Each row has a face view and a back view, and the list observer flips
     * them as lines for that product are added or removed.
     */
    public static class ProductListFragment extends OrmGridFragment<ProductSelectionItem> {
        private OrmCollection<ProductItem> getProductItemList() {
            return (OrmCollection<ProductItem>)getParentValue("productItemList");
        }

        private void setProductItemList(OrmCollection<ProductItem> productItemList) {
            setParentValue("productItemList", productItemList);
        }

        private OrmOrganization getOrganization() {
            return (OrmOrganization)getParentValue("organization");
        }

        private OrmPriceType getPriceType() {
            return (OrmPriceType)getParentValue("priceType");
        }

        private void setPriceType(OrmPriceType priceType) {
            setParentValue("priceType", priceType);
        }

        private OrmWarehouse getWarehouse() {
            return (OrmWarehouse)getParentValue("warehouse");
        }

        private void setWarehouse(OrmWarehouse warehouse) {
            setParentValue("warehouse", warehouse);
        }

        private boolean isAmountIncludeVat() {
            return getParentValue("isAmountIncludeVat", false);
        }

        private boolean isProductPriceEnabled() {
            return getParentValue("isProductPriceEnabled", true);
        }

        private boolean isProductInStockEnabled() {
            return getParentValue("isProductInStockEnabled", false);
        }

        private boolean isUseCustomerDisplay() {
            return getParentValue("isUseCustomerDisplay", false);
        }

        /**
         * Turns changes of the shared collection into row updates. Rows are looked up by the item
         * id product.hashCode(), which only finds a row if the adapter reports that value as the
         * row's stable id. Rows not currently attached give null and are skipped, and changes
         * without a product are ignored.
         */
        private ObservableList.ListObserver<ProductItem> productItemListObserver = new ObservableList.ListObserver<ProductItem>() {
            @Override
            public void onChange(Collection<ObservableList.Change<ProductItem>> changes) {
                // A changed line, such as a new quantity, only needs its visible row bound again.
                ProductSelectionItemViewFactory viewFactory = (ProductSelectionItemViewFactory)getAdapter().getViewFactory();
                for(ObservableList.Change<ProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        ProductSelectionItemViewFactory.ViewHolder holder = (ProductSelectionItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(change.value.getProduct().hashCode());
                        if (holder != null) {
                            viewFactory.bindViewHolder(getActivity(), getAdapter(), getAdapter().getItem(holder.getAdapterPosition()), holder, holder.getAdapterPosition());
                        }
                    }
                }
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<ProductItem>> changes) {
                ProductSelectionItemViewFactory viewFactory = (ProductSelectionItemViewFactory)getAdapter().getViewFactory();
                for(ObservableList.Change<ProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        ProductSelectionItemViewFactory.ViewHolder holder = (ProductSelectionItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(change.value.getProduct().hashCode());
                        if (holder != null) {
                            // The bind runs with the factory's visible management turned off and
                            // then back on. The flip starts only if the back view is still GONE
                            // afterwards, so a row already showing its back is just rebound.
                            viewFactory.disableVisibleManagment();
                            viewFactory.bindViewHolder(getActivity(), getAdapter(), getAdapter().getItem(holder.getAdapterPosition()), holder, holder.getAdapterPosition());
                            viewFactory.enableVisibleManagment();
                            if(holder.vwBack.getVisibility() == View.GONE) {
                                FlipAnimation flipAnimation = new FlipAnimation(holder.vwFace, holder.vwBack);
                                holder.itemView.startAnimation(flipAnimation);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<ProductItem>> changes) {
                ProductSelectionItemViewFactory viewFactory = (ProductSelectionItemViewFactory)getAdapter().getViewFactory();
                for(ObservableList.Change<ProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        // The int hash is widened to long to match the RecyclerView item id type.
                        long itemId = change.value.getProduct().hashCode();
                        ProductSelectionItemViewFactory.ViewHolder holder = (ProductSelectionItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(itemId);
                        if (holder != null) {
                            // The lookup uses the product only. If another line for it
                            // remains, the row is just rebound; otherwise it flips back to the
                            // face.
                            ProductItem productItem = ProductItem.findProductItem(getProductItemList(), change.value.getProduct(), null, null);
                            if (productItem != null) {
                                getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
                            } else {
                                viewFactory.disableVisibleManagment();
                                getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
                                viewFactory.enableVisibleManagment();
                                FlipAnimation flipAnimation = new FlipAnimation(holder.vwFace, holder.vwBack);
                                flipAnimation.reverse();
                                holder.itemView.startAnimation(flipAnimation);
                            }
                        }
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A title given by the caller under toolbarTitle wins; without one, the default
            // selection title is used.
            String toolbarTitle = getToolbarTitle();
            setToolbarTitle(toolbarTitle == null ? getString(R.string.msg_product_item_selection) : toolbarTitle);

            setShowGroups(true);

            super.onCreate(savedInstanceState);

            // Each load runs the select statement below, then the product search statement, and
            // rows are drawn by ProductSelectionItemViewFactory.
            OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(getActivity(), ProductSelectionItem.class);
            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<ProductSelectionItem, UUID>>() {
                @Override
                public QueryBuilder<ProductSelectionItem, UUID> select(QueryBuilder<ProductSelectionItem, UUID> queryBuilder) throws Exception {
                    // Deleted and unknown products are always left out, in both branches below.
                    Where<ProductSelectionItem, UUID> where = queryBuilder.where();
                    where.eq("deleted", false).and().eq("unknown", false);

                    if(isProductInStockEnabled()) {
                        ProductInStockDao productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);

                        // Stock totals of the row's product, read by correlated subqueries of the
                        // product list below. They cover one warehouse, or rows with no warehouse
                        // when none is set, unless the overall-stock preference is on.
                        QueryBuilder<OrmProductInStock, UUID> productInStockQueryBuilder;
                        productInStockQueryBuilder = productInStockDao.queryBuilder();

                        // Only elements are summed, so groups always show 0 stock.
                        Where<OrmProductInStock, UUID> productInStockWhere = productInStockQueryBuilder.where();
                        // The raw text ties each stock row to the outer row of the product table
                        // by id, so each subquery sums per product.
                        productInStockWhere.raw("`product`.`element_type` = 'ELEMENT' AND `product`.`id` = `product_in_stock`.`product`");
                        if (!OrmPreferences.ShowOverallProductInStock.get()) {
                            if(getWarehouse() != null)
                                productInStockWhere.and().eq("warehouse", getWarehouse());
                            else
                                productInStockWhere.and().isNull("warehouse");
                        }
                        // The where is rendered to SQL text so it can be embedded in the raw
                        // subqueries, and the same condition string serves both the in_stock sum
                        // and the in_reserve sum.
                        String productInStockCondition = productInStockWhere.getStatement();

                        // Each product row gets its stock and reserve totals from correlated
                        // subqueries, plus a constant price of 0. SQLite total() yields 0.0 when
                        // there are no rows, and ifnull adds a second guard. For example, stock
                        // rows of 2 and 3 in the chosen warehouse give in_stock 5, and no rows
                        // give 0.
                        queryBuilder.selectRaw(
                                "`product`.*",
                                String.format(Locale.getDefault(), "ifnull((SELECT total(%s) FROM `product_in_stock` WHERE %s), 0) as %s", "in_stock", productInStockCondition, "in_stock"),
                                String.format(Locale.getDefault(), "ifnull((SELECT total(%s) FROM `product_in_stock` WHERE %s), 0) as %s", "in_reserve", productInStockCondition, "in_reserve"),
                                "0 as price");

                        // Grouping by id gives one row per product, which the HAVING clause below
                        // works on.
                        queryBuilder.groupBy("id");

                        if(FilterShowOnlyInStock.get()) {
                            // Groups are always kept, since their stock is 0, while elements are
                            // kept only when in_stock is above 0. A product with 0 stock is
                            // hidden, but its group stays.
                            queryBuilder.having("`product`.`element_type` = 'GROUP' OR in_stock > 0");
                        }

                        return queryBuilder;
                    } else {
                        // Without stock, in_stock and in_reserve are constant 0 columns, so the
                        // row type still finds them; the in-stock filter has no effect in this
                        // branch.
                        queryBuilder.selectRaw("*");
                        queryBuilder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_stock"));
                        queryBuilder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_reserve"));
                        return queryBuilder;
                    }
                }
            });
            adapter.setSearchingStatement(new ProductQuerySearchStatement<ProductSelectionItem>());
            adapter.setViewFactory(new ProductSelectionItemViewFactory(this));
            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<ProductSelectionItem>() {
                @Override
                public void onClick(ProductSelectionItem object, View view, int position) {
                    // Only elements react to taps; a tap on a group does nothing in this observer.
                    if (object.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                        try {
                            ProductPriceDao dao = ProjectHelper.instance().getDao(OrmProductPrice.class);

                            // This lookup uses the product only, with no feature. Tapping a
                            // product that is already in the list therefore opens that line's
                            // detail dialog instead of adding another.
                            ProductItem productItem = ProductItem.findProductItem(getProductItemList(), object, null, null);
                            if (productItem == null) {
                                productItem = new ProductItem();
                                productItem.setId(UUID.randomUUID());
                                productItem.setProduct(object);
                                productItem.setFeature(null);
                                productItem.setUnit(object.getUnit());
                                productItem.setWarehouse(getWarehouse());
                                productItem.setPriceType(getPriceType());
                                productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), object));
                                // Defaults match a scanned line: quantity 1 for serial-numbered
                                // products, otherwise the preference default. Here the price is
                                // fetched after the quantity is set.
                                productItem.setQuantity(OrmDecimal.valueOf(object.isUseSerialNumbers() ? 1 : OrmPreferences.DefaultProductItemQuantity.get()));
                                productItem.setPrice(dao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));
                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                // The refusal rule is the same as for scans. An accepted line is
                                // added silently, and the observer's onInsert then flips its row.
                                if (isProductPriceEnabled() && productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && (!OrmPreferences.AllowProductItemChangePrice.get())) {
                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    getProductItemList().add(productItem);
                                }
                            } else {
                                // The detail dialog is addressed by the line's position in the
                                // shared collection.
                                ProductItemDetailFragment fragment = ProductItemDetailFragment.newInstance(getProductItemList().indexOf(productItem));
                                showDialog(fragment);
                            }
                        } catch (SQLException e) {
                            // DAO errors are only printed, so the tap then has no visible effect.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLongClick(ProductSelectionItem object, View view, int position) {
                    // A long press on an element opens the product card, passing the product in
                    // the bundle under the key object.
                    if (object.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", object);

                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            setAdapter(adapter);

            // Shown when the query returns no rows; the title and subtitle embed this list's
            // title, the subtitle in lower case.
            setEmptyAdapter(new DefaultEmptyAdapter() {
                @Override
                public Drawable getIcon() {
                    return new IconicsDrawable(ElderenPlatform.instance().getContext())
                            .icon(FontAwesome.Icon.faw_cube)
                            .color(getColor())
                            .sizeDp(100);
                }

                @Override
                public String getTitle() {
                    return getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
                }

                @Override
                public String getSubtitle() {
                    return getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // The observer is attached on each resume, so row updates follow the collection
            // currently stored under productItemList.
            registerObserver((Observable)getProductItemList(), productItemListObserver);

            // Each change of the filter preference reloads the query, which adds or drops the
            // HAVING clause on stock.
            registerObserver(FilterShowOnlyInStock, new OrmValueObserver<Boolean>() {
                @Override
                public void onChange(Boolean oldValue, Boolean newValue) {
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }
            });
        }

    }

    /**
     * Small dialog with one checkbox that edits FilterShowOnlyInStock. The checkbox is bound to
     * showOnlyInStock in the dialog's data holder, which is seeded from the preference when the
     * view is created.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            FilterDialog dialog = new FilterDialog();
            return dialog;
        }

        private boolean isProductInStockEnabled() {
            return getParentValue("isProductInStockEnabled", false);
        }

        public boolean isShowOnlyInStock() {
            // Unboxes the stored value, which onViewCreated sets from the preference.
            return (Boolean)getValue("showOnlyInStock");
        }

        public void setShowOnlyInStock(boolean showOnlyInStock) {
            setValue("showOnlyInStock", showOnlyInStock);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_product_item_selection_filter, container, false);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // This is seeded before the checkbox is registered, so the checkbox starts in the
            // preference's current state.
            setShowOnlyInStock(FilterShowOnlyInStock.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // A tap on the toolbar and a tap on its close icon both dismiss the dialog; by then
            // the choice has already been written to the preference.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);
            cbShowOnlyInStock.register(new OrmMapObservable(getDataHolder(), "showOnlyInStock"), new OrmValueObserver<Boolean>() {
                @Override
                public void onChange(Boolean oldValue, Boolean newValue) {
                    // Writing the preference is what the grid observes, so the list reloads while
                    // the dialog is still open.
                    FilterShowOnlyInStock.set(newValue);
                }
            }, null);
            // The checkbox is hidden when stock is disabled, because the filter only takes effect
            // in the stock query branch.
            cbShowOnlyInStock.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);
        }
    }
}

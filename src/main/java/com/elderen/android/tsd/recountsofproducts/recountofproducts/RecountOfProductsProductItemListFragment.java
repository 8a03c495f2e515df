/*
 * Shows and edits the product lines of a recount-of-products document as a card grid, with a
 * footer that totals counted quantity against accounting quantity. The document is read from the
 * parent's "object" value, and the adapter shows its product item list directly, so that list is
 * the single source of rows. Observers attached in onResume turn list inserts, removals and field
 * edits into adapter notifications. Lines come from the add action, from a product selection
 * activity whose result replaces the whole list, or from barcode scans that arrive through event
 * bus subscriptions between onResume and onPause. Editing is offered only while the document is
 * not posted or the AllowChangeVerifiedObjects flag is set.
 */
package com.elderen.android.tsd.recountsofproducts.recountofproducts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.productitems.ProductItemSelectionActivity;
import com.elderen.android.tsd.recountsofproducts.shared.RecountOfProductsProductItemFragment;
import com.elderen.android.tsd.recountsofproducts.shared.RecountOfProductsProductItemViewFactory;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.tsd.shared.fragments.BarcodeScannerFragment;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RecountOfProductsProductItemListFragment extends OrmGridFragment<OrmRecountOfProducts.OrmProductItem>
{
    /**
     * Request code passed to startActivityForResult by the selection action and matched again in
     * onFragmentResult.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * The document is looked up from the parent under "object" on every call rather than cached
     * here, so each method sees whatever the parent currently holds.
     */
    private OrmRecountOfProducts getRecountOfProducts()
    {
        return (OrmRecountOfProducts) getParentValue("object");
    }

    /**
     * The scanner dialog is kept in the fragment's value store under "barcodeScannerFragment"; it
     * is null until the first tap on the scan menu item, and after that the same instance is
     * reused.
     */
    private BarcodeScannerFragment getBarcodeScannerFragment()
    {
        return (BarcodeScannerFragment) getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment fragment)
    {
        setValue("barcodeScannerFragment", fragment);
    }

    /**
     * Redraws a single card whenever any field of a product item changes, finding its adapter
     * position from the item's index in the document list. Positions match indices because the
     * select statement returns that list unchanged and sorting is disabled.
     */
    private OrmKeyValueObserver<OrmRecountOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmRecountOfProducts.OrmProductItem, Object>()
    {
        @Override
        public void onChange(OrmRecountOfProducts.OrmProductItem object, String fieldName, Object oldValue, Object newValue)
        {
            getAdapter().notifyItemChanged(getRecountOfProducts().getProductItemList().indexOf(object));
        }
    };
    /**
     * Translates change events on the document's item list into adapter notifications, so the grid
     * follows edits made anywhere in the list without a full reload.
     */
    private ObservableList.ListObserver<OrmRecountOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmRecountOfProducts.OrmProductItem>()
    {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmRecountOfProducts.OrmProductItem>> changes)
        {
            for (ObservableList.Change<OrmRecountOfProducts.OrmProductItem> change : changes)
                getAdapter().notifyItemChanged(change.index);
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmRecountOfProducts.OrmProductItem>> changes)
        {
            for (ObservableList.Change<OrmRecountOfProducts.OrmProductItem> change : changes)
            {
                // The field observer is attached before the insert is announced, so edits made
                // right after adding, such as in the dialog opened by the add action, already
                // redraw the new card.
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmRecountOfProducts.OrmProductItem>> changes)
        {
            for (ObservableList.Change<OrmRecountOfProducts.OrmProductItem> change : changes)
            {
                // Removed items lose their field observer so that later edits to them no longer
                // try to redraw a position that has left the list.
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState)
    {
        // Turns on the options menu so that onCreateOptionsMenu runs and the scan item is shown.
        super.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Computed once at creation: it decides whether the delete action mode and the add and
        // selection actions are installed at all. The scan handler checks the same condition again
        // on each scan, because posting can change while the fragment is open.
        boolean editable = !getRecountOfProducts().isPosted() || StaticHelper.AllowChangeVerifiedObjects.get();

        OrmListRecyclerAdapter<OrmRecountOfProducts.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmRecountOfProducts.OrmProductItem.class);
        adapter.setViewFactory(new RecountOfProductsProductItemViewFactory());
        // A tap on a card opens the item editor with the adapter position, which the editor uses
        // as the index into the document list.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRecountOfProducts.OrmProductItem>()
        {
            @Override
            public void onClick(OrmRecountOfProducts.OrmProductItem object, View view, int position)
            {
                RecountOfProductsProductItemFragment dialogFragment = RecountOfProductsProductItemFragment.newInstance(position);
                RecountOfProductsProductItemListFragment.this.showDialog(dialogFragment);
            }
        });
        // The select statement ignores its argument and returns the document's own list, so the
        // adapter shows the live list and not a copy of it.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmRecountOfProducts.OrmProductItem>>()
        {
            @Override
            public List<OrmRecountOfProducts.OrmProductItem> select(List<OrmRecountOfProducts.OrmProductItem> p)
            {
                return getRecountOfProducts().getProductItemList();
            }
        });
        // Two column names are declared for the sort UI, but sort returns its input unchanged and
        // is switched off just below, so rows always keep list order.
        adapter.setSortingStatement(new OrmSortStatement<List<OrmRecountOfProducts.OrmProductItem>>()
        {
            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public String getColumnName(int index)
            {
                switch (index)
                {
                    case 0:
                        return getString(R.string.field_product);
                    case 1:
                        return getString(R.string.field_quantity_actual_accounting);
                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public List<OrmRecountOfProducts.OrmProductItem> sort(List<OrmRecountOfProducts.OrmProductItem> p) throws Exception
            {
                return p;
            }
        });
        adapter.getSortingStatement().setEnabled(false);
        // Two result slots are declared; only index 1 gets a value, and every other index yields
        // an empty string.
        adapter.setResultStatement(new OrmListResultStatement<OrmRecountOfProducts.OrmProductItem>()
        {
            @Override
            public int getResultCount()
            {
                return 2;
            }

            @Override
            public String getResult(int index) throws Exception
            {
                switch (index)
                {
                    case 1:
                        // Both totals are summed over all lines and shown as "counted/accounting".
                        // For example, lines with quantity 2 and 3 and accounting quantity 5 and 1
                        // give 5 and 6, formatted by NumberHelper.standartFormat into "5/6".
                        OrmDecimal quantity = OrmDecimal.ZERO;
                        OrmDecimal quantityAccounting = OrmDecimal.ZERO;

                        for (OrmRecountOfProducts.OrmProductItem productItem : getRecountOfProducts().getProductItemList())
                        {
                            quantity = quantity.add(productItem.getQuantity());
                            quantityAccounting = quantityAccounting.add(productItem.getQuantityAccounting());
                        }

                        return String.format(Locale.getDefault(), "%s/%s", NumberHelper.standartFormat(quantity), NumberHelper.standartFormat(quantityAccounting));

                    default:
                        return "";
                }
            }
        });
        setAdapter(adapter);

        // Shown when the list is empty: a large package icon, a title built from the plural
        // product name, and a hint text.
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter()
        {
            @Override
            public Drawable getIcon()
            {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle()
            {
                return RecountOfProductsProductItemListFragment.this.getString(R.string.format_empty_title, RecountOfProductsProductItemListFragment.this.getString(R.string.catalog_product_plural));
            }

            @Override
            public String getSubtitle()
            {
                return RecountOfProductsProductItemListFragment.this.getString(R.string.msg_recount_of_products_product_item_empty_description);
            }
        });

        if (editable)
        {
            // Deletes the selected cards by removing them from the document list; the list
            // observer's onRemove then updates the adapter and detaches the field observers.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmRecountOfProducts.OrmProductItem> selectedObjects = getSelectedItems();
                getRecountOfProducts().getProductItemList().removeAll(selectedObjects);
            }));

            addAction(new OrmAction()
            {
                @Override
                public String getTitle()
                {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked()
                {
                    // Creates a blank line with a fresh random id and appends it, which fires
                    // onInsert, and then opens the editor at its index, which is the last position
                    // of the list.
                    OrmRecountOfProducts.OrmProductItem productItem = new OrmRecountOfProducts.OrmProductItem();
                    productItem.setId(UUID.randomUUID());

                    getRecountOfProducts().getProductItemList().add(productItem);

                    RecountOfProductsProductItemFragment dialogFragment = RecountOfProductsProductItemFragment.newInstance(getRecountOfProducts().getProductItemList().indexOf(productItem));
                    showDialog(dialogFragment);
                }
            });

            addAction(new OrmAction()
            {
                @Override
                public String getTitle()
                {
                    return getString(R.string.action_selection);
                }

                @Override
                public void onActionClicked()
                {
                    clearFocus();

                    // The selection activity receives the current lines, converted to generic
                    // product items, and the document's organization and warehouse. Price type and
                    // currency are null and the flags turn off prices, discounts and VAT, while
                    // stock display and warehouse editing are turned on, since a recount deals
                    // only in quantities.
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromRecountOfProductsProductItemList(getRecountOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), bundle, "organization", getRecountOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), bundle, "priceType", null);
                    BundleHelper.put(getActivity(), bundle, "warehouse", getRecountOfProducts().getWarehouse());
                    BundleHelper.put(getActivity(), bundle, "currency", null);
                    BundleHelper.put(getActivity(), bundle, "isProductPriceEnabled", Boolean.FALSE);
                    BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", Boolean.TRUE);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", Boolean.FALSE);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", Boolean.FALSE);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", Boolean.TRUE);
                    BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", Boolean.FALSE);

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(bundle);
                    // The chosen lines come back through onFragmentResult under
                    // FRAGMENT_REQUEST_PRODUCT_SELECTION.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.recount_of_products_product_item_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The scanner dialog is created on first use and shown on every tap. The call still falls
        // through to super so the base class also sees the menu item.
        if (item.getItemId() == R.id.menu_action_scan)
        {
            if (getBarcodeScannerFragment() == null)
                setBarcodeScannerFragment(new BarcodeScannerFragment());

            showDialog(getBarcodeScannerFragment());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed()
    {
        // The base class handles back first. Only when it declines and the scanner dialog is
        // visible is the press forwarded to the scanner and reported as consumed.
        boolean result = super.onBackPressed();
        if (!result && getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible())
        {
            getBarcodeScannerFragment().onBackPressed();
            result = true;
        }
        return result;
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The card grid layout is inflated on its own and placed inside the table layout's
        // content_container, taking its enabled state from isEnabled.
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View contentView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        contentView.setEnabled(isEnabled());
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(contentView);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Event bus registration is paired with the unregistration in onPause, so scans reach this
        // fragment only while it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
        // The casts pick distinct registerObserver overloads: the List form with the field
        // observer, and the Observable form with the list observer on the list itself.
        registerObserver((List) getRecountOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getRecountOfProducts().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Data from a hardware scanner is wrapped in the camera scan event, so both scan sources go
     * through the same handler below.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event)
    {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event)
    {
        try
        {
            OrmDialogFragment currentDialogFragment = getDialogFragment();
            // Scans are ignored while a dialog fragment from getDialogFragment is visible, so a
            // scan never changes the list under an open dialog.
            if (currentDialogFragment == null || !currentDialogFragment.isVisible())
            {
                ProjectHelper helper = ProjectHelper.instance();
                ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) helper.getDao(OrmProductBarcode.class);
                ProductInStockDao productInStockDao = (ProductInStockDao) helper.getDao(OrmProductInStock.class);

                // Editability is checked again per scan; a posted document without the override
                // only shows a "prohibited from editing" snackbar.
                if (!getRecountOfProducts().isPosted() || StaticHelper.AllowChangeVerifiedObjects.get())
                {
                    String barcode = event.getBarcode();
                    // A null or empty barcode is dropped without any message.
                    if (barcode != null && !barcode.isEmpty())
                    {
                        BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
                        // A null parse result means the barcode is unknown. If the preference asks
                        // for it and barcode records may be created, the user gets a "not found"
                        // snackbar and a prefilled barcode dialog; otherwise the snackbar reports
                        // permission denied or barcode not found.
                        if (barcodeParseResult == null)
                        {
                            if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get())
                            {
                                if (productBarcodeDao.canCreate())
                                {
                                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                                    OrmProductBarcode productBarcode = new OrmProductBarcode();
                                    MarkingCode markingCode = null;
                                    try
                                    {
                                        // If the scanned string parses as a DataMatrix marking
                                        // code, the new barcode record is given its GTIN instead
                                        // of the raw string; any parse failure leaves markingCode
                                        // null and the raw barcode is stored.
                                        markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                                    }
                                    catch (Exception e)
                                    { /* если не код маркировки */ }

                                    if (markingCode == null)
                                        productBarcode.setBarcode(barcode);
                                    else
                                        productBarcode.setGtin(markingCode.getGtin());

                                    showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                                }
                                else
                                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                            }
                            else
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                        }
                        else
                        {
                            BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
                            // A barcode that parses but resolves to no product takes the same
                            // create-or-report path as an unknown barcode above.
                            if (productParseResult == null || productParseResult.getProduct() == null)
                            {
                                if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get())
                                {
                                    if (productBarcodeDao.canCreate())
                                    {
                                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                                        OrmProductBarcode productBarcode = new OrmProductBarcode();
                                        MarkingCode markingCode = null;
                                        try
                                        {
                                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                                        }
                                        catch (Exception e)
                                        { /* если не код маркировки */ }

                                        if (markingCode == null)
                                            productBarcode.setBarcode(barcode);
                                        else
                                            productBarcode.setGtin(markingCode.getGtin());

                                        showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                                    }
                                    else
                                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                                }
                                else
                                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                            }
                            else
                            {
                                OrmProduct product = productParseResult.getProduct();
                                OrmProductFeature feature = productParseResult.getFeature();
                                OrmProductUnit unit = productParseResult.getUnit();
                                // With no unit in the barcode, the product's own unit is used, so
                                // both the lookup and any new line carry a concrete unit.
                                if (unit == null && product != null)
                                    unit = product.getUnit();
                                OrmProductSeries series = productParseResult.getSeries();
                                OrmSerialNumber serialNumber = productParseResult.getSerialNumber();

                                // With manual quantity on, a repeat scan never increments and the
                                // editor opens instead. With it off, each repeat scan of a
                                // matching line adds one, so a default quantity of 1 and two scans
                                // of the same code give a quantity of 2.
                                boolean manualSetOfQuantity = OrmPreferences.ManualSetOfQuantityWhenScanning.get();

                                // Lines are matched by product, feature, unit and serial number;
                                // the series is not part of the match and is only copied onto new
                                // lines.
                                OrmRecountOfProducts.OrmProductItem productItem = OrmRecountOfProducts.OrmProductItem.findProductItem(getRecountOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                                if (productItem == null)
                                {
                                    productItem = new OrmRecountOfProducts.OrmProductItem();
                                    productItem.setId(UUID.randomUUID());

                                    productItem.setOwner(getRecountOfProducts());
                                    productItem.setProduct(product);
                                    productItem.setFeature(feature);
                                    productItem.setUnit(unit);
                                    productItem.setSeries(series);
                                    productItem.setSerialNumber(serialNumber);

                                    // A new line starts at the DefaultProductItemQuantity
                                    // preference. Its accounting quantity is the first element
                                    // returned by the stock lookup for the product and feature in
                                    // the document's warehouse.
                                    productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                                    OrmDecimal[] result = productInStockDao.getInStock(productItem.getProduct(), productItem.getFeature(), getRecountOfProducts().getWarehouse());
                                    productItem.setQuantityAccounting(result[0]);

                                    // Appending fires onInsert, which attaches the field observer
                                    // and inserts the card.
                                    getRecountOfProducts().getProductItemList().add(productItem);
                                }
                                else if (!manualSetOfQuantity)
                                    productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));

                                // In manual mode the editor opens both for a new line and for an
                                // existing one, located by its list index.
                                if (manualSetOfQuantity)
                                    showDialog(RecountOfProductsProductItemFragment.newInstance(getRecountOfProducts().getProductItemList().indexOf(productItem)));

                                // Brings the new or updated line into view so the user can see the
                                // result of the scan.
                                scrollTo(productItem);
                            }
                        }
                    }
                }
                else
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            // Any exception from the DAO lookups, parsing or dialogs ends up here and is reported
            // as an unreadable barcode.
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:
                    try
                    {
                        ProjectHelper helper = ProjectHelper.instance();
                        ProductInStockDao productInStockDao = (ProductInStockDao) helper.getDao(OrmProductInStock.class);

                        // "object" carries the generic product items chosen in the selection
                        // activity; a null value leaves the document unchanged.
                        List productItemList = (List) data.unsafeGet("object");
                        if (productItemList != null)
                        {
                            // The chosen items are converted back to recount lines, and each gets
                            // its accounting quantity from stock in the document's warehouse
                            // before any of them is added to the list.
                            List objectProductItemList = ProductItemDao.toRecountOfProductsProductItemList(productItemList);
                            for (OrmRecountOfProducts.OrmProductItem productItem : (List<OrmRecountOfProducts.OrmProductItem>) objectProductItemList)
                            {
                                OrmDecimal[] result = productInStockDao.getInStock(productItem.getProduct(), productItem.getFeature(), getRecountOfProducts().getWarehouse());
                                productItem.setQuantityAccounting(result[0]);
                            }

                            // The whole list is replaced: clearing fires onRemove for every old
                            // line and addAll fires onInsert for each new one, so the grid and the
                            // observers follow.
                            getRecountOfProducts().getProductItemList().clear();
                            getRecountOfProducts().getProductItemList().addAll(objectProductItemList);
                        }
                    }
                    catch (SQLException e)
                    {
                        // Stock lookups run before the list is cleared, so an SQLException raised
                        // during conversion or lookup leaves the document's lines as they were.
                        e.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.error), Snackbar.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        else
        {
            // On a non-OK result an "exception" entry, if present, is shown as a localized error
            // alert while an activity is attached, and is printed otherwise.
            Throwable exception = (Throwable) data.unsafeGet("exception");
            if (exception != null)
                if (getActivity() != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(exception));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
                else
                    exception.printStackTrace();
        }
    }
}

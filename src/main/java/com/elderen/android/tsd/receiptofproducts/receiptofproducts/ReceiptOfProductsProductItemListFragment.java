/*
 * Shows the product lines of a receipt-of-products document as a card grid. When the document can
 * be edited, it also lets the user delete lines, add an empty line, open a bulk product selection,
 * and add lines by scanning barcodes. The document comes from the parent's "object" value, and the
 * adapter reads that document's live product item list. Observers registered in onResume turn list
 * inserts and removals, and field changes on single lines, into adapter notifications. While the
 * fragment is resumed, scanner and camera events arrive through the platform event bus. A
 * successful scan finds or creates a line, adjusts its quantity and, for marked goods, records a
 * package barcode item.
 */
package com.elderen.android.tsd.receiptofproducts.receiptofproducts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.productitems.ProductItemSelectionActivity;
import com.elderen.android.tsd.receiptofproducts.shared.adapters.ReceiptOfProductsProductItemListResultStatement;
import com.elderen.android.tsd.receiptofproducts.shared.adapters.ReceiptOfProductsProductItemListSortStatement;
import com.elderen.android.tsd.receiptofproducts.shared.fragments.ReceiptOfProductsProductItemFragment;
import com.elderen.android.tsd.receiptofproducts.shared.viewfactories.ReceiptOfProductsProductItemViewFactory;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ReceiptOfProductsProductItemListFragment extends OrmGridFragment<OrmReceiptOfProducts.OrmProductItem> {

    /**
     * Request code passed to startActivityForResult by the selection action and matched again in
     * onFragmentResult.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Reads the document from the parent on every call instead of caching it, so each use sees the
     * parent's current "object" value. A value of another type makes the cast throw
     * ClassCastException.
     */
    private OrmReceiptOfProducts getReceiptOfProducts(){
        return (OrmReceiptOfProducts) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        boolean canEdit;
        // Editability is decided once, at creation. A database error counts as read-only, so the
        // delete, add and selection actions below are never installed. The scan handler checks
        // editability again on each scan.
        try {
            ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) ProjectHelper.instance().getDao(OrmReceiptOfProducts.class);
            canEdit = receiptOfProductsDao.canEdit(getReceiptOfProducts());
        } catch (SQLException e) {
            e.printStackTrace();
            canEdit = false;
        }

        OrmListRecyclerAdapter<OrmReceiptOfProducts.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmReceiptOfProducts.OrmProductItem.class);
        // Ignores the old value and returns the document's own list, so adapter positions are
        // indices into that list.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmReceiptOfProducts.OrmProductItem>>() {
            @Override
            public List<OrmReceiptOfProducts.OrmProductItem> select(List<OrmReceiptOfProducts.OrmProductItem> oldValue) throws Exception {
                return getReceiptOfProducts().getProductItemList();
            }
        });
        adapter.setViewFactory(new ReceiptOfProductsProductItemViewFactory(this));
        adapter.setSortingStatement(new ReceiptOfProductsProductItemListSortStatement());
        // The sort statement is installed but disabled, so cards stay in list order. This matters
        // because click positions, item dialogs and change notifications all use indices into the
        // document's list.
        adapter.getSortingStatement().setEnabled(false);
        // A tap opens the item editor dialog for the tapped position. This is valid only because
        // display order matches list order.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmReceiptOfProducts.OrmProductItem>() {
            @Override
            public void onClick(OrmReceiptOfProducts.OrmProductItem object, View view, int position) {
                ReceiptOfProductsProductItemFragment fragment = ReceiptOfProductsProductItemFragment.newInstance(position);
                showDialog(fragment);
            }
        });
        adapter.setResultStatement(new ReceiptOfProductsProductItemListResultStatement(this));
        setAdapter(adapter);

        // Empty-state content shown when the document has no product lines: a large package icon
        // with a title and a description.
        setEmptyAdapter(new DefaultEmptyAdapter(){

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.document_receipt_of_products_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_receipt_of_products_product_item_empty_description);
            }

        });

        if (canEdit){
            // Deleting removes the selected lines straight from the document's list. The list
            // observer's onRemove then updates the grid and drops the package barcode items bound
            // to those lines.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmReceiptOfProducts.OrmProductItem> selectedItems = getSelectedItems();
                getReceiptOfProducts().getProductItemList().removeAll(selectedItems);
            }));

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {
                    // The new line gets a fresh UUID and is appended before the dialog opens. The
                    // dialog is addressed by list index, so the line must already be in the list
                    // when indexOf runs.
                    OrmReceiptOfProducts.OrmProductItem productItem = new OrmReceiptOfProducts.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    getReceiptOfProducts().getProductItemList().add(productItem);

                    ReceiptOfProductsProductItemFragment fragment = ReceiptOfProductsProductItemFragment.newInstance(getReceiptOfProducts().getProductItemList().indexOf(productItem));
                    showDialog(fragment);
                }
            });

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_selection);
                }

                @Override
                public void onActionClicked() {
                    // Clears focus before leaving for the selection activity.
                    clearFocus();

                    // The selection activity receives the current lines, converted by
                    // ProductItemDao, plus the document's organization, price type, warehouse,
                    // currency and VAT-inclusion flag. Warehouse editing is always allowed there.
                    // Price and manual-discount editing follow the app preferences.
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromReceiptOfProductsProductItemList(getReceiptOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), bundle, "organization", getReceiptOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), bundle, "priceType", getReceiptOfProducts().getPriceType());
                    BundleHelper.put(getActivity(), bundle, "warehouse", getReceiptOfProducts().getWarehouse());
                    BundleHelper.put(getActivity(), bundle, "currency", getReceiptOfProducts().getCurrency());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", OrmPreferences.AllowProductItemManualDiscount.get());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", true);
                    BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", getReceiptOfProducts().isAmountIncludeVat());

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the table layout and inserts the card grid into its content_container. The
        // grid's enabled state follows the fragment's isEnabled at inflation time.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        gridView.setEnabled(isEnabled());

        ((ViewGroup)view.findViewById(R.id.content_container)).addView(gridView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with unregistering in onPause, so scans reach this fragment only
        // while it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // The List cast and the Observable cast select different registerObserver overloads for
        // the same list object: one for the per-line field observer and one for the list observer.
        registerObserver((List) getReceiptOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getReceiptOfProducts().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Any field change on a line refreshes that line's card. The position comes from indexOf, so
     * it is -1 for a line that is no longer in the document's list.
     */
    private OrmKeyValueObserver<OrmReceiptOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmReceiptOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmReceiptOfProducts.OrmProductItem receiver, String key, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getReceiptOfProducts().getProductItemList().indexOf(receiver));
        }
    };

    private ObservableList.ListObserver<OrmReceiptOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmReceiptOfProducts.OrmProductItem>(){
        @Override
        public void onChange(Collection<ObservableList.Change<OrmReceiptOfProducts.OrmProductItem>> changes) {
            // Field replacements inside the list refresh each affected position in place.
            for(ObservableList.Change<OrmReceiptOfProducts.OrmProductItem> change : changes){
                getAdapter().notifyItemChanged(change.index);
            }
        }
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmReceiptOfProducts.OrmProductItem>> changes) {
            // Newly inserted lines get the field observer, so later edits to them refresh their
            // cards.
            for (ObservableList.Change<OrmReceiptOfProducts.OrmProductItem> change : changes) {
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }
        @Override
        public void onRemove(Collection<ObservableList.Change<OrmReceiptOfProducts.OrmProductItem>> changes) {
            // Removing a line also detaches its field observer and deletes the package barcode
            // items tied to it. This keeps marking codes from staying in the document after their
            // line is gone.
            OrmCollection<OrmReceiptOfProducts.OrmPackageBarcodeItem> packageBarcodeItemList = getReceiptOfProducts().getPackageBarcodeItemList();

            for (ObservableList.Change<OrmReceiptOfProducts.OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
                OrmReceiptOfProducts.OrmPackageBarcodeItem.removePackageBarcodeItemList(packageBarcodeItemList, change.value);
            }
        }
    };

    /**
     * Data from the hardware scanner is wrapped in the camera event, so both sources go through
     * the same handler below.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event){
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Scan handling runs in this order: scans are ignored while a dialog is visible, refused when
     * the document is not editable, and ignored when empty. The barcode is then parsed. If it
     * matches no product, the user may be offered creation of a product barcode. If it resolves to
     * a product, a line is found or created and the scan is recorded. Any exception shows a
     * generic "can't read barcode" message.
     */
    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            OrmDialogFragment dialogFragment = getDialogFragment();
            // While a dialog such as the item editor is showing, scans are dropped so they cannot
            // change the list behind it.
            if (dialogFragment != null && dialogFragment.isVisible()) return;

            ProjectHelper helper = ProjectHelper.instance();
            ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) helper.getDao(OrmReceiptOfProducts.class);
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) helper.getDao(OrmProductBarcode.class);
            ProductPriceDao productPriceDao = (ProductPriceDao) helper.getDao(OrmProductPrice.class);

            // Editability is checked again on each scan instead of reusing the value computed in
            // onCreate.
            if (!receiptOfProductsDao.canEdit(getReceiptOfProducts())){
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }

            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty()) return;

            BarcodeHelper.BarcodeParseResult result = BarcodeHelper.parse(barcode);
            // A null parse result means the barcode was not recognised at all.
            if (result == null){
                if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()){
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                }else{
                    // Offering to create a barcode needs both the preference and the DAO's create
                    // permission. The not-found message is shown either way, and the creation
                    // dialog opens only when permission is granted.
                    if (productBarcodeDao.canCreate()){
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                        OrmProductBarcode productBarcode = new OrmProductBarcode();

                        MarkingCode markingCode = null;
                        // Marking-code parse failures are swallowed. A plain barcode is stored as
                        // the barcode value. A DataMatrix marking code contributes only its GTIN
                        // to the new product barcode.
                        try{
                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                        }catch (Exception ignored){}

                        if (markingCode == null){
                            productBarcode.setBarcode(barcode);
                        }else{
                            productBarcode.setGtin(markingCode.getGtin());
                        }
                        showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                    }
                }
            }else{
                BarcodeHelper.ProductParseResult productBarcodeParseResult = result.getProductBarcodeParseResult();
                // The barcode was parsed but no product was resolved. This branch gives the same
                // outcomes as the null-result branch, with the preference tested first.
                if (productBarcodeParseResult == null || productBarcodeParseResult.getProduct() == null){
                    if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()){
                        if (productBarcodeDao.canCreate()){
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                            OrmProductBarcode productBarcode = new OrmProductBarcode();

                            MarkingCode markingCode = null;
                            try{
                                markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                            }catch (Exception ignored){}

                            if (markingCode == null){
                                productBarcode.setBarcode(barcode);
                            }else{
                                productBarcode.setGtin(markingCode.getGtin());
                            }
                            showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                        }
                    }else{
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    }
                }else{
                    OrmProduct product = productBarcodeParseResult.getProduct();
                    OrmProductFeature feature = productBarcodeParseResult.getFeature();
                    OrmProductUnit unit = productBarcodeParseResult.getUnit();
                    // Without a unit from the barcode, the product's own unit is used for both
                    // matching and new lines.
                    if (product != null && unit == null) unit = product.getUnit();
                    OrmProductSeries series = productBarcodeParseResult.getSeries();
                    OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();
                    MarkingCode markingCode = productBarcodeParseResult.getMarkingCode();

                    OrmReceiptOfProducts.OrmProductItem productItem = null;

                    // A marking code already recorded in the document is rejected, so each marking
                    // code is counted at most once.
                    if (markingCode != null && OrmReceiptOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItem(getReceiptOfProducts().getPackageBarcodeItemList(), markingCode) != null){
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    boolean manualSetOfQuantityWhenScanning = OrmPreferences.ManualSetOfQuantityWhenScanning.get();

                    // For marked products, the first matching line whose package barcode items do
                    // not yet cover it is preferred. Repeated scans of different codes therefore
                    // fill lines that still need codes before other matches are considered.
                    if (product.isMarking()) {
                        OrmCollection<OrmReceiptOfProducts.OrmProductItem> productItemLiftAll = OrmReceiptOfProducts.OrmProductItem.findProductItemList(getReceiptOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                        OrmCollection<OrmReceiptOfProducts.OrmProductItem> productItemListWithoutPackageBarcodeItemList = new OrmCollection<>(Collections2.filter(productItemLiftAll, productItem1 -> !OrmReceiptOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getReceiptOfProducts().getPackageBarcodeItemList(), productItem1)));
                        if (!productItemListWithoutPackageBarcodeItemList.isEmpty()) productItem = productItemListWithoutPackageBarcodeItemList.get(0);
                    }
                    // Falls back to the general match on product, feature, unit and serial number.
                    // For a marked product this may return a line that is already fully covered,
                    // and the check before creating the package barcode item catches that case.
                    if (productItem == null) productItem = OrmReceiptOfProducts.OrmProductItem.findProductItem(getReceiptOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                    // No matching line exists, so a new line is built. VAT rate comes from the
                    // organization and product, price type from the document, and price from the
                    // price register for this document and line.
                    if (productItem == null) {
                        productItem = new OrmReceiptOfProducts.OrmProductItem();
                        productItem.setId(UUID.randomUUID());
                        productItem.setProduct(product);
                        productItem.setFeature(feature);
                        productItem.setUnit(unit);
                        productItem.setVatRate(VatRateHelper.fetchVatRate(getReceiptOfProducts().getOrganization(), product));
                        productItem.setSeries(series);
                        productItem.setSerialNumber(serialNumber);

                        productItem.setPriceType(getReceiptOfProducts().getPriceType());
                        productItem.setPrice(productPriceDao.fetchPrice(getReceiptOfProducts(), productItem));

                        // A zero or negative price stops the scan unless the user may edit prices.
                        // The new line has not been added to the list yet, so the document is
                        // unchanged.
                        if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()){
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        // The starting quantity is 1 for serial-numbered products and 0 for
                        // products whose weight is entered manually; a 0 opens the editor further
                        // down. Otherwise it is the default-quantity preference truncated by
                        // intValue, so a default of 2 gives 2.
                        productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(product.isUseSerialNumbers() ? 1 : (productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()) ? 0 : OrmPreferences.DefaultProductItemQuantity.get().intValue())));
                    }else{
                        // An existing marked line that still lacks codes keeps its quantity.
                        // Instead, a quantity change is announced with equal old and new values so
                        // observers refresh while the line's code count grows.
                        if (product.isMarking() && markingCode != null && !OrmReceiptOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getReceiptOfProducts().getPackageBarcodeItemList(), productItem)){
                            productItem.notifyFieldChanged("quantity", productItem.getQuantity(), productItem.getQuantity(), true);
                        }else{
                            // When manual quantity entry on scanning is off, a serial-numbered
                            // line is set to 1 and any other line gains one unit, for example 2
                            // becoming 3. When it is on, the quantity is left for the user to
                            // enter.
                            if (!manualSetOfQuantityWhenScanning){
                                if (product.isUseSerialNumbers()){
                                    productItem.setQuantity(OrmDecimal.ONE);
                                }else{
                                    productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                                }
                            }
                        }
                    }

                    // The line amount is recalculated on every path that reaches here, using the
                    // document's VAT-inclusion flag.
                    OrmReceiptOfProducts.OrmProductItem.updateProductItemAmount(productItem, getReceiptOfProducts().isAmountIncludeVat());

                    if (product.isMarking() && markingCode != null){
                        // When the line's codes already cover it, the scan records nothing more. A
                        // new line that stops here is never appended to the list.
                        if (OrmReceiptOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getReceiptOfProducts().getPackageBarcodeItemList(), productItem)){
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_product_item_already_has_marking_item, Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        // The package barcode item is bound to the line through its binding key.
                        // It copies the line's product, feature, unit and series, and keeps the
                        // raw barcode plus the marking code's GTIN and serial.
                        OrmReceiptOfProducts.OrmPackageBarcodeItem packageBarcodeItem = new OrmReceiptOfProducts.OrmPackageBarcodeItem();
                        packageBarcodeItem.setId(UUID.randomUUID());
                        packageBarcodeItem.setBindingKey(productItem);
                        packageBarcodeItem.setProduct(productItem.getProduct());
                        packageBarcodeItem.setFeature(productItem.getFeature());
                        packageBarcodeItem.setUnit(productItem.getUnit());
                        packageBarcodeItem.setSeries(productItem.getSeries());
                        packageBarcodeItem.setBarcode(barcode);
                        packageBarcodeItem.setGtin(markingCode.getGtin());
                        packageBarcodeItem.setSerial(markingCode.getSerial());
                        getReceiptOfProducts().getPackageBarcodeItemList().add(packageBarcodeItem);
                    }

                    // A new line joins the list only here, after the price and marking checks.
                    // Existing lines are already in the list and are not added twice.
                    if (!getReceiptOfProducts().getProductItemList().contains(productItem)){
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(productItem)), Snackbar.LENGTH_LONG).show();
                        getReceiptOfProducts().getProductItemList().add(productItem);
                    }
                    // A zero quantity, for example a product weighed by hand, opens the line
                    // editor so the user can enter the amount. The index is looked up after the
                    // line has been appended.
                    if (productItem.getQuantity().equals(OrmDecimal.ZERO)) showDialog(ReceiptOfProductsProductItemFragment.newInstance(getReceiptOfProducts().getProductItemList().indexOf(productItem)));

                    // Scrolls the grid to the affected line, whether it was newly added or already
                    // present.
                    scrollTo(productItem);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * A successful selection result replaces the whole product list with the returned items
     * converted back into receipt lines. Other OK request codes are ignored.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:
                    // A missing "object" entry leaves the current list unchanged. Otherwise the
                    // list is cleared first, so it ends up holding exactly the selection.
                    List objectList = (List) data.unsafeGet("object");
                    if (objectList != null){
                        getReceiptOfProducts().getProductItemList().clear();
                        getReceiptOfProducts().getProductItemList().addAll((List)ProductItemDao.toReceiptOfProductsProductItemList(objectList));
                    }
                    break;
            }
        }else{
            // A non-OK result shows an error only when an "exception" entry is present. The error
            // appears as a localized alert, or is printed when no activity is attached. A cancel
            // without an exception does nothing.
            Throwable throwable = (Throwable) data.unsafeGet("exception");
            if (throwable != null) {
                OrmActivity activity = getOrmActivity();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(throwable));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                } else {
                    throwable.printStackTrace();
                }
            }
        }
    }
}

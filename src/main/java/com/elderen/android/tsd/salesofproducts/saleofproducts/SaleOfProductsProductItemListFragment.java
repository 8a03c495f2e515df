/*
 * Shows a sale document's product lines as a card grid and keeps the grid in step with the
 * document's observable line list. onCreate builds an adapter whose select statement reads the
 * lines straight from the document. When the document DAO allows editing, it also adds a delete
 * action mode plus add and selection actions. Scanned barcodes, from scanner equipment or the
 * camera, are resolved to a product and either merged into a matching line or appended as a new
 * one, with marking codes kept in the package barcode list. Observers registered in onResume turn
 * document changes into adapter notifications, and results from the product selection activity
 * replace the whole line list.
 */
package com.elderen.android.tsd.salesofproducts.saleofproducts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts.OrmPackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableList.Change;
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
import com.elderen.android.tsd.salesofproducts.shared.adapters.SaleOfProductsProductItemListResultStatement;
import com.elderen.android.tsd.salesofproducts.shared.adapters.SaleOfProductsProductItemListSortStatement;
import com.elderen.android.tsd.salesofproducts.shared.fragments.SaleOfProductsProductItemFragment;
import com.elderen.android.tsd.salesofproducts.shared.viewfactories.SaleOfProductsProductItemViewFactory;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class SaleOfProductsProductItemListFragment extends OrmGridFragment<OrmProductItem> {
    /**
     * Request code passed to startActivityForResult when opening the selection activity;
     * onFragmentResult matches the same value in its switch to recognise the selection result.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Reads the parent's value stored under "object" and casts it to the sale document. Every
     * method here calls this afresh rather than keeping a field, so each call sees whatever the
     * parent currently holds.
     */
    private OrmSaleOfProducts getSaleOfProducts() {
        return (OrmSaleOfProducts) getParentValue("object");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // editAllow stays false when the DAO lookup or canEdit throws SQLException. After a
        // database error the list is therefore read-only, with no delete mode and no add or
        // selection actions.
        boolean editAllow = false;

        SaleOfProductsDao dao = null;
        try {
            dao = (SaleOfProductsDao)ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
            editAllow = dao.canEdit(getSaleOfProducts());

        } catch (SQLException e) {
            e.printStackTrace();
        }

        OrmListRecyclerAdapter<OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmProductItem.class);
        // The select statement ignores oldList and returns getProductItemList itself. The
        // adapter's content and the list the observers watch therefore come from the same source.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmProductItem>>() {
            @Override
            public List<OrmProductItem> select(List<OrmProductItem> oldList) throws Exception {
                return getSaleOfProducts().getProductItemList();
            }
        });
        adapter.setViewFactory(new SaleOfProductsProductItemViewFactory(this));
        adapter.setSortingStatement(new SaleOfProductsProductItemListSortStatement());
        // A sort statement is attached but switched off, so rows appear in list order. The click
        // position passed to the edit dialog and the indexes used by the observers' notify calls
        // are list indexes, and they match rows only while this order holds.
        adapter.getSortingStatement().setEnabled(false);
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductItem>() {
            @Override
            public void onClick(OrmProductItem item, @NonNull View view, int p) {
                // The clicked position is handed over as the line index, so the edit fragment
                // identifies the line by its place in the document list rather than by the object.
                SaleOfProductsProductItemFragment fragment = SaleOfProductsProductItemFragment.newInstance(p);
                showDialog(fragment);
            }
        });
        adapter.setResultStatement(new SaleOfProductsProductItemListResultStatement(this));

        // Установка слушателей событий, адаптеров
        setAdapter(adapter);
        // Empty-state content used when the document has no lines: a 100dp package icon in the
        // adapter colour, a title built from the plural document name, and a hint subtitle.
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.document_sale_of_products_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_sale_of_products_product_item_empty_description);
            }
        });
        // Editing controls are wired only when editAllow is true. A document that cannot be edited
        // gets neither the delete action mode nor the add and selection actions, and scans are
        // refused separately in the scan handler.
        if (editAllow) {
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                // Removing the selected lines from the observable list reaches
                // productItemListObserver.onRemove, which unregisters each line, removes its row
                // and drops the package barcode items bound to it.
                List<OrmProductItem> selection = getSelectedItems();
                getSaleOfProducts().getProductItemList().removeAll(selection);
            }));
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {

                    // A blank line with a fresh random id is appended first and its index looked
                    // up afterwards, so the edit dialog opens on the line just added. The add also
                    // reaches onInsert, which attaches the field observer to the new line.
                    OrmProductItem productItem = new OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    getSaleOfProducts().getProductItemList().add(productItem);

                    int index = getSaleOfProducts().getProductItemList().indexOf(productItem);
                    SaleOfProductsProductItemFragment fragment = SaleOfProductsProductItemFragment.newInstance(index);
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
                    clearFocus();

                    Bundle args = new Bundle();
                    // The selection activity receives the current lines converted by
                    // ProductItemDao, plus the document's organization, price type, warehouse,
                    // currency and VAT mode, and the two price-editing preferences. Warehouse
                    // editing is always passed as allowed.
                    BundleHelper.put(getActivity(), args, "productItemList", ProductItemDao.fromSaleOfProductsProductItemList(getSaleOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), args, "organization", getSaleOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), args, "priceType", getSaleOfProducts().getPriceType());
                    BundleHelper.put(getActivity(), args, "warehouse", getSaleOfProducts().getWarehouse());
                    BundleHelper.put(getActivity(), args, "currency", getSaleOfProducts().getCurrency());
                    BundleHelper.put(getActivity(), args, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                    BundleHelper.put(getActivity(), args, "isAllowEditProductItemManualDiscount", OrmPreferences.AllowProductItemManualDiscount.get());
                    BundleHelper.put(getActivity(), args, "isAllowEditWarehouse", true);
                    BundleHelper.put(getActivity(), args, "isAmountIncludeVat", getSaleOfProducts().isAmountIncludeVat());

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(args);
                    // The chosen lines come back under "object" in onFragmentResult, where they
                    // replace the document's lines.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table layout is the outer frame. The card grid is inflated separately, given the
        // fragment's enabled state, and added into the frame's content_container.
        View v = inflater.inflate(R.layout.fragment_table, container, false);

        View contentView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        contentView.setEnabled(isEnabled());

        ViewGroup contentContainerView = v.findViewById(R.id.content_container);
        contentContainerView.addView(contentView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Event bus registration is paired with the unregister in onPause, so scan events are
        // handled only while the fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
        // The casts choose which registerObserver overload runs: the List form attaches
        // productItemFieldObserver, and the Observable form attaches productItemListObserver to
        // the list itself.
        registerObserver((List) getSaleOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getSaleOfProducts().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Scanner equipment data is wrapped in the camera event type, so both sources go through the
     * same handler below.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // A scan is dropped while a dialog fragment is visible, so an open edit or barcode
            // filling dialog is not disturbed by lines changing underneath it.
            OrmDialogFragment dialog = getDialogFragment();
            if (dialog != null && dialog.isVisible())
                return;

            ProjectHelper helper = ProjectHelper.instance();
            SaleOfProductsDao saleOfProductsDao = (SaleOfProductsDao)helper.getDao(OrmSaleOfProducts.class);
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao)helper.getDao(OrmProductBarcode.class);
            ProductPriceDao productPriceDao = (ProductPriceDao)helper.getDao(OrmProductPrice.class);

            // Edit permission is checked again for every scan instead of reusing editAllow from
            // onCreate.
            if (!saleOfProductsDao.canEdit(getSaleOfProducts())) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }

            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty())
                return;

            BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);
            // A null parse result means the barcode is unknown. With the suggestion preference
            // off, only a not-found message is shown. With it on and create permission granted, a
            // barcode filling dialog opens for a new product barcode. Without permission, a denied
            // message is shown. Every branch returns without touching the lines.
            if (parseResult == null) {
                if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (productBarcodeDao.canCreate()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                    OrmProductBarcode productBarcode = new OrmProductBarcode();

                    MarkingCode markingCode = null;
                    try {
                        // If the scan parses as a DataMatrix marking code, the new barcode record
                        // gets that code's GTIN instead of the raw string. A parse exception is
                        // swallowed, and the scan is then stored as a plain barcode.
                        markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                    } catch (Exception ignored) {
                    }

                    if (markingCode == null)
                        productBarcode.setBarcode(barcode);
                    else
                        productBarcode.setGtin(markingCode.getGtin());

                    ProductBarcodeFillingDialogFragment fragment = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                    showDialog(fragment);

                } else
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();

                return;
            }
            BarcodeHelper.ProductParseResult productParseResult = parseResult.getProductBarcodeParseResult();
            // Handles a barcode that parsed but resolved to no product. It follows the same
            // suggestion, permission and filling-dialog flow as the unknown-barcode case above.
            if (productParseResult == null || productParseResult.getProduct() == null) {
                if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    return;
                }

                if (productBarcodeDao.canCreate()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                    OrmProductBarcode productBarcode = new OrmProductBarcode();

                    MarkingCode markingCode = null;
                    try {
                        markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                    } catch (Exception ignored) {
                    }

                    if (markingCode == null)
                        productBarcode.setBarcode(barcode);
                    else
                        productBarcode.setGtin(markingCode.getGtin());

                    ProductBarcodeFillingDialogFragment fragment = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                    showDialog(fragment);

                } else
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();

                return;
            }

            OrmProduct product = productParseResult.getProduct();
            OrmProductFeature feature = productParseResult.getFeature();
            OrmProductUnit unit = productParseResult.getUnit();
            // When the barcode carries no unit, the product's own unit is used, so line matching
            // and any new line use that unit. Here product is already known to be non-null from
            // the check above.
            if (product != null && unit == null)
                unit = product.getUnit();

            OrmProductSeries series = productParseResult.getSeries();
            OrmSerialNumber serialNumber = productParseResult.getSerialNumber();
            MarkingCode markingCode = productParseResult.getMarkingCode();

            if (markingCode != null) {
                // A marking code that is already in the document's package barcode list rejects
                // the scan, so one marked item cannot be counted twice.
                if (OrmPackageBarcodeItem.findPackageBarcodeItem(getSaleOfProducts().getPackageBarcodeItemList(), markingCode) != null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
                    return;
                }
            }

            OrmProductItem dstProductItem = null;
            boolean manualSetOfQuantity = OrmPreferences.ManualSetOfQuantityWhenScanning.get();

            // Если товар является маркированным, то проверяется, есть ли непривязанные к позициям кода маркировки, позиции
            if (product.isMarking()) {
                // For marked products, this first looks among the lines matching product, feature,
                // unit and serial number for those where isAllPackageBarcodeItemListed returns
                // false, and takes the first of them. A new marking code can thus go to a line
                // that can still take one, before any other match is considered.
                OrmCollection<OrmProductItem> dstProductItemList = OrmProductItem.findProductItemList(getSaleOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                OrmCollection<OrmProductItem> filteredEmptyProductItemList = new OrmCollection<>(Collections2.filter(dstProductItemList, item -> !OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getSaleOfProducts().getPackageBarcodeItemList(), item)));

                if (!filteredEmptyProductItemList.isEmpty())
                    dstProductItem = filteredEmptyProductItemList.get(0);
            }
            // Without such a line, any line matching the same product, feature, unit and serial
            // number is used.
            if (dstProductItem == null)
                dstProductItem = OrmProductItem.findProductItem(getSaleOfProducts().getProductItemList(), product, feature, unit, serialNumber);

            // No matching line exists, so a new one is built from the parse result and the
            // document. Its VAT rate comes from the organization and product, and its price comes
            // from ProductPriceDao for this document and line.
            if (dstProductItem == null) {
                dstProductItem = new OrmProductItem();
                dstProductItem.setId(UUID.randomUUID());
                dstProductItem.setProduct(product);
                dstProductItem.setFeature(feature);
                dstProductItem.setUnit(unit);
                dstProductItem.setVatRate(VatRateHelper.fetchVatRate(getSaleOfProducts().getOrganization(), product));
                dstProductItem.setSeries(series);
                dstProductItem.setSerialNumber(serialNumber);
                dstProductItem.setPriceType(getSaleOfProducts().getPriceType());
                dstProductItem.setPrice(productPriceDao.fetchPrice(getSaleOfProducts(), dstProductItem));

                // A zero or negative price stops the scan unless price editing is allowed. The
                // return comes before the list add, so the line is never appended.
                if (dstProductItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Starting quantity depends on the product. It is 1 for serial-number products and
                // 0 when weight can be set by hand, otherwise the default-quantity preference. For
                // example, a hand-weighed product starts at 0, which later opens the edit dialog
                // so the weight can be entered.
                int defaultQuantity;
                if (product.isUseSerialNumbers())
                    defaultQuantity = 1;
                // Проверка, можно ли изменить объем/вес
                else if (dstProductItem.getProduct() != null && dstProductItem.getProduct().isWeightCanManuallySet())
                    defaultQuantity = 0;
                else
                    defaultQuantity = OrmPreferences.DefaultProductItemQuantity.get();
                // The chosen integer is converted to OrmDecimal for the line's quantity.
                dstProductItem.setQuantity(OrmDecimal.valueOf(defaultQuantity));

            } else if (product.isMarking() && markingCode != null && !OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getSaleOfProducts().getPackageBarcodeItemList(), dstProductItem)) {
                // Формирует событие об изменении количества
                dstProductItem.notifyFieldChanged("quantity", dstProductItem.getQuantity(), dstProductItem.getQuantity(), true);

            } else if (!manualSetOfQuantity) {
                // Для товаров с серийными номерами количество всегда равно 1
                if (product.isUseSerialNumbers())
                    dstProductItem.setQuantity(OrmDecimal.ONE);
                else
                    dstProductItem.setQuantity(dstProductItem.getQuantity().add(OrmDecimal.ONE));
            }

            // Расчет резервирования товара
            Boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);
            // When the reservation constant is on, reserve is set to the quantity as just
            // computed. For example, a line raised from 2 to 3 gets a reserve of 3.
            if (allowProductReservation)
                dstProductItem.setReserve(dstProductItem.getQuantity());

            // The line amount is recalculated after any price or quantity change above, using the
            // document's setting for whether amounts include VAT.
            OrmProductItem.updateProductItemAmount(dstProductItem, getSaleOfProducts().isAmountIncludeVat());

            if (product.isMarking() && markingCode != null) {
                // This check runs after the quantity and amount updates. When
                // isAllPackageBarcodeItemListed now reports the line as covered, a message is
                // shown, and the scan stops before any package barcode item is added or the line
                // is appended.
                if (OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getSaleOfProducts().getPackageBarcodeItemList(), dstProductItem)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_product_item_already_has_marking_item, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // The new package barcode item is bound to the line through setBindingKey and
                // copies the line's product, feature, unit and series, along with the raw barcode,
                // GTIN and serial. onRemove uses this binding to delete the item together with its
                // line.
                OrmPackageBarcodeItem markingCodeItem = new OrmPackageBarcodeItem();
                markingCodeItem.setId(UUID.randomUUID());
                markingCodeItem.setBindingKey(dstProductItem);
                markingCodeItem.setProduct(dstProductItem.getProduct());
                markingCodeItem.setFeature(dstProductItem.getFeature());
                markingCodeItem.setUnit(dstProductItem.getUnit());
                markingCodeItem.setSeries(dstProductItem.getSeries());
                markingCodeItem.setBarcode(barcode);
                markingCodeItem.setGtin(markingCode.getGtin());
                markingCodeItem.setSerial(markingCode.getSerial());

                getSaleOfProducts().getPackageBarcodeItemList().add(markingCodeItem);
            }

            // Only a newly built line is missing from the list. Appending it reaches onInsert, and
            // the snackbar names the added line through StringHelper.
            if (!getSaleOfProducts().getProductItemList().contains(dstProductItem)) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(dstProductItem)), Snackbar.LENGTH_LONG).show();
                getSaleOfProducts().getProductItemList().add(dstProductItem);
            }
            // A zero quantity, such as a new hand-weighed line, opens the edit dialog at that
            // line's index so the quantity can be entered.
            if (dstProductItem.getQuantity().equals(OrmDecimal.ZERO))
                showDialog(SaleOfProductsProductItemFragment.newInstance(getSaleOfProducts().getProductItemList().indexOf(dstProductItem)));

            // Scrolls the grid to the affected line, whether it was new or already present.
            scrollTo(dstProductItem);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the row of any line whose field changes, finding the row by the line's current
     * index in the document list.
     */
    private OrmKeyValueObserver<OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmProductItem, Object>() {
        @Override
        public void onChange(OrmProductItem sender, String key, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getSaleOfProducts().getProductItemList().indexOf(sender));
        }
    };

    /**
     * Turns structural changes of the document's line list into adapter notifications, using the
     * index carried by each change.
     */
    private ObservableList.ListObserver<OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmProductItem>() {
        @Override
        public void onChange(Collection<Change<OrmProductItem>> changes) {
            for (Change<OrmProductItem> change : changes)
                getAdapter().notifyItemChanged(change.index);
        }

        @Override
        public void onInsert(Collection<Change<OrmProductItem>> changes) {
            for (Change<OrmProductItem> change : changes) {
                // Each inserted line gets the field observer, so later edits to it, such as a
                // quantity set by a scan, refresh its row.
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }

        @Override
        public void onRemove(Collection<Change<OrmProductItem>> changes) {
            // The package barcode list is fetched once, before the loop. For each removed line,
            // the field observer is detached, the row removal is announced, and the marking code
            // items bound to that line are deleted, so no marking code outlives its line.
            OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList = getSaleOfProducts().getPackageBarcodeItemList();

            for (Change<OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);

                OrmPackageBarcodeItem.removePackageBarcodeItemList(packageBarcodeItemList, change.value);
            }
        }
    };

    @Override
    public void onFragmentResult(int requestId, int result, OrmMap<String, Object> data) {
        // Only RESULT_OK is handled for the selection request. Any other result takes the error
        // path below.
        if (result == Activity.RESULT_OK) {
            switch (requestId) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:
                    // A null result list leaves the lines untouched. Otherwise the current lines
                    // are cleared rather than merged, and the converted selection becomes the
                    // complete line list.
                    List productItemSelectionResultList = (List) data.unsafeGet("object");
                    if (productItemSelectionResultList != null) {
                        getSaleOfProducts().getProductItemList().clear();
                        getSaleOfProducts().getProductItemList().addAll(ProductItemDao.toSaleOfProductsProductItemList(productItemSelectionResultList));
                    }
                    break;
            }
        } else {
            // On a failed result, an exception carried in data is shown as a localized message in
            // an error dialog. When no OrmActivity is available, its stack trace is printed
            // instead, and with no exception nothing is shown.
            Throwable throwable = (Throwable) data.unsafeGet("exception");
            if (throwable != null) {
                OrmActivity activity = getOrmActivity();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(throwable));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();

                } else
                    throwable.printStackTrace();
            }
        }
    }
}

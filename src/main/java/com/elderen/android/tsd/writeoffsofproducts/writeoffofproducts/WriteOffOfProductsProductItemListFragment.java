/*
 * Shows and edits the product rows of a write-off document as a three-column table (product with
 * feature, quantity with unit, amount), with footer totals and an empty-state placeholder. The
 * document is read from the parent's "object" value. Actions, scanned barcodes and selection
 * results all change the document's observable product list. The list and field observers turn
 * those changes into adapter notifications, so the table follows the list instead of being
 * refreshed by hand. The delete mode and the Add and Selection actions are installed only when the
 * document DAO reports the document editable in onCreate. Barcode events arrive through the
 * platform event bus between onResume and onPause; each one either merges into a matching row or
 * appends a new one.
 */
package com.elderen.android.tsd.writeoffsofproducts.writeoffofproducts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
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
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.tsd.writeoffsofproducts.shared.WriteOffOfProductsProductItemFragment;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Grid fragment over the document's product rows. It keeps no copy of the rows: each read goes
 * through getWriteOffOfProducts(), so the adapter, the footer and the handlers all work on the
 * same live list.
 */
public class WriteOffOfProductsProductItemListFragment extends OrmGridFragment<OrmWriteOffOfProducts.OrmProductItem> {
    /**
     * Request code for the product selection activity. It is the only code onFragmentResult acts
     * on, so an OK result under any other code is ignored.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;
    /**
     * Field-level observer: a change to any field of one row redraws only that row. The row's
     * position is found by searching the document list, so the adapter position must match the
     * list index.
     */
    private OrmKeyValueObserver<OrmWriteOffOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmWriteOffOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmWriteOffOfProducts.OrmProductItem target, String fieldName, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getWriteOffOfProducts().getProductItemList().indexOf(target));
        }
    };
    /**
     * Keeps the adapter in step with structural changes to the document list. Change.index is the
     * position the list reports and is passed straight to the adapter.
     */
    private ObservableList.ListObserver<OrmWriteOffOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmWriteOffOfProducts.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem> change : changes) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem> change : changes) {
                // Attaching the field observer on insert means rows added later by scanning, by
                // the Add action or by a selection result also redraw when edited, not only rows
                // present at onResume.
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmWriteOffOfProducts.OrmProductItem> change : changes) {
                // Detaching on removal stops edits to a row that has left the list from reaching
                // the adapter through a search that no longer finds it.
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
        }
    };

    /**
     * Unchecked cast of the parent's "object" value, so the parent must hold an
     * OrmWriteOffOfProducts under that key before any callback here runs. The value is read again
     * on every call, not cached.
     */
    private OrmWriteOffOfProducts getWriteOffOfProducts() {
        return (OrmWriteOffOfProducts) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Editability is decided once, at creation. An SQLException from the permission check
        // leaves it false, so the fragment falls back to read-only (no delete mode, no Add or
        // Selection action) instead of failing.
        boolean isAvailableEdit;
        try {
            isAvailableEdit = ((WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class)).canEdit(getWriteOffOfProducts());
        } catch (SQLException exception) {
            exception.printStackTrace();
            isAvailableEdit = false;
        }
        OrmListRecyclerAdapter<OrmWriteOffOfProducts.OrmProductItem> adapter = new OrmListRecyclerAdapter<OrmWriteOffOfProducts.OrmProductItem>(getActivity(), OrmWriteOffOfProducts.OrmProductItem.class);
        adapter.setViewFactory(new TableViewFactory<OrmWriteOffOfProducts.OrmProductItem>() {
            @Override
            public int getColumnCount() {
                // Three display columns, matching the three sort column names and the three footer
                // result columns defined below.
                return 3;
            }

            @Override
            public String getColumnValue(Context context, OrmWriteOffOfProducts.OrmProductItem item, int column) {
                switch (column) {
                    case 0:
                        // Column 0 shows only the product when the row has no feature, otherwise
                        // "product, feature". A missing product or feature prints the unavailable
                        // string in its place.
                        if (item.getFeature() == null) {
                            return StringHelper.toString(item.getProduct(), R.string.unavailable);
                        }
                        return String.format(Locale.getDefault(), "%s, %s"
                                , StringHelper.toString(item.getProduct(), R.string.unavailable)
                                , StringHelper.toString(item.getFeature(), R.string.unavailable));
                    case 1: {
                        // Column 1 joins the quantity, rounded by NumberHelper.roundFormat, with
                        // the unit name, separated by a space. A row with no unit shows the
                        // unavailable string after the number.
                        return String.format(Locale.getDefault(), "%s %s"
                                , NumberHelper.roundFormat(item.getQuantity())
                                , StringHelper.toString(item.getUnit(), R.string.unavailable));
                    }
                    case 2:
                        // The row amount uses the standard number format. Only the footer total is
                        // formatted as currency.
                        return NumberHelper.standartFormat(item.getAmount());
                    default:
                        return getString(R.string.unavailable);
                }
            }
        });
        // Tapping a row opens the row editor by position, not by item. This works because the
        // select statement returns the document list unfiltered and sorting is disabled, so
        // adapter positions equal list indexes.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmWriteOffOfProducts.OrmProductItem>() {
            @Override
            public void onClick(OrmWriteOffOfProducts.OrmProductItem item, View view, int position) {
                WriteOffOfProductsProductItemFragment fragment = WriteOffOfProductsProductItemFragment.newInstance(position);
                showDialog(fragment);
            }
        });
        // The incoming data is ignored; the adapter always shows the document's live list object
        // itself.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmWriteOffOfProducts.OrmProductItem>>() {
            @Override
            public List<OrmWriteOffOfProducts.OrmProductItem> select(List<OrmWriteOffOfProducts.OrmProductItem> data) {
                return getWriteOffOfProducts().getProductItemList();
            }
        });
        // The sort statement only supplies the column names; its sort returns the data unchanged.
        adapter.setSortingStatement(new OrmSortStatement<List<OrmWriteOffOfProducts.OrmProductItem>>() {
            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return getString(R.string.field_product);
                    case 1:
                        return getString(R.string.field_quantity);
                    case 2:
                        return getString(R.string.field_amount);
                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public List<OrmWriteOffOfProducts.OrmProductItem> sort(List<OrmWriteOffOfProducts.OrmProductItem> data) throws Exception {
                return data;
            }
        });
        // Sorting is switched off so rows stay in document order, which the position-based row
        // editor and the index-based list notifications depend on.
        adapter.getSortingStatement().setEnabled(false);
        // Footer: column 0 stays blank, column 1 totals the quantities, column 2 totals the
        // amounts.
        adapter.setResultStatement(new OrmListResultStatement<OrmWriteOffOfProducts.OrmProductItem>() {
            @Override
            public int getResultCount() {
                return 3;
            }

            @Override
            public String getResult(int column) throws Exception {
                if (column == 1) {
                    // The sum starts from ZERO, so an empty list shows zero. For example, rows
                    // with quantities 2 and 3 give a footer of 5, mixing units if the rows differ.
                    OrmDecimal quantity = OrmDecimal.ZERO;
                    for (OrmWriteOffOfProducts.OrmProductItem productItem : getWriteOffOfProducts().getProductItemList()) {
                        quantity = quantity.add(productItem.getQuantity());
                    }
                    return NumberHelper.standartFormat(quantity);
                } else if (column == 2) {
                    // Amounts are summed as currency numbers and formatted with the predefined
                    // constant read under "DefaultCurrency".
                    OrmCurrencyNumber number = OrmCurrencyNumber.ZERO;
                    for (OrmWriteOffOfProducts.OrmProductItem productItem : getWriteOffOfProducts().getProductItemList()) {
                        number = number.add(productItem.getAmount());
                    }
                    return NumberHelper.currencyFormat(number, (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency"));
                }
                // Column 0, and any column index outside 1 and 2, gets an empty footer cell.
                return "";
            }
        });
        setAdapter(adapter);

        // Placeholder shown when the document has no rows: a 100dp package icon tinted with
        // getColor(), a title built from the product plural name, and a write-off specific
        // description.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.catalog_product_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_write_off_of_products_product_item_empty_description);
            }
        });
        // Read-only documents get neither multi-select delete nor the Add and Selection actions.
        if (isAvailableEdit) {
            // Delete removes the selected rows from the document list. The adapter is not touched
            // here; it is updated through the list observer's onRemove.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmWriteOffOfProducts.OrmProductItem> selectedItems = getSelectedItems();
                getWriteOffOfProducts().getProductItemList().removeAll(selectedItems);
            }));
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {
                    // Add appends a blank row with a fresh random id, then opens the editor at
                    // that row's index. The row is already in the list while the editor is open.
                    OrmWriteOffOfProducts.OrmProductItem productItem = new OrmWriteOffOfProducts.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    getWriteOffOfProducts().getProductItemList().add(productItem);
                    WriteOffOfProductsProductItemFragment fragment = WriteOffOfProductsProductItemFragment.newInstance(getWriteOffOfProducts().getProductItemList().indexOf(productItem));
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
                    Bundle bundle = new Bundle();
                    // The rows are converted to the generic product-item form for the selection
                    // activity, together with the organization, price type, warehouse and
                    // currency. The flags turn stock display and warehouse editing on, and manual
                    // discount and VAT-inclusive amounts off. Price editing follows the
                    // AllowProductItemChangePrice preference.
                    BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromWriteOffOfProductsProductItemList(getWriteOffOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), bundle, "organization", getWriteOffOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), bundle, "priceType", getWriteOffOfProducts().getPriceType());
                    BundleHelper.put(getActivity(), bundle, "warehouse", getWriteOffOfProducts().getWarehouse());
                    BundleHelper.put(getActivity(), bundle, "currency", getWriteOffOfProducts().getCurrency());
                    BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", true);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", false);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", true);
                    BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", false);
                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(bundle);
                    // The request code is matched in onFragmentResult, which replaces the rows
                    // with the activity's result.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated separately and placed into the table layout's
        // content_container, so the table frame wraps the grid. The grid's enabled state is copied
        // from isEnabled() once, at view creation.
        View layout = inflater.inflate(R.layout.fragment_table, container, false);
        View view = inflater.inflate(R.layout.fragment_card_grid, container, false);
        view.setEnabled(isEnabled());
        ViewGroup tableContainerViewGroup = layout.findViewById(R.id.content_container);
        tableContainerViewGroup.addView(view);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Event bus registration is tied to resume and pause, so scans reach this fragment only
        // while it is in the foreground.
        ElderenPlatform.instance().getEventBus().register(this);
        // The raw-type casts select the base class's registerObserver overloads: one takes a list
        // and the field observer, the other an Observable and the list observer.
        registerObserver((List) getWriteOffOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getWriteOffOfProducts().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Scans are ignored while any dialog of this fragment is visible. Scanning while a row
            // editor or the barcode creation dialog is open therefore does not change the list
            // behind it.
            OrmDialogFragment dialogFragment = getDialogFragment();
            if (dialogFragment != null && dialogFragment.isVisible()) {
                return;
            }
            ProjectHelper projectHelper = ProjectHelper.instance();
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) projectHelper.getDao(OrmProductBarcode.class);
            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
            // A posted document rejects scans unless AllowChangeVerifiedObjects is set. This check
            // runs on every scan, separately from the editability computed in onCreate.
            if (getWriteOffOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }
            String barcode = event.getBarcode();
            // A null or empty barcode is dropped without any message.
            if (barcode == null || barcode.isEmpty()) {
                return;
            }
            BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);
            // Three outcomes follow: the barcode is not recognised at all, it is recognised but
            // maps to no product, or it resolves to a product.
            if (parseResult == null) {
                // Unrecognised barcode: with the creation suggestion off, only the not-found
                // message is shown. With it on, creation further requires DAO permission;
                // otherwise a permission-denied message is shown.
                if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (productBarcodeDao.canCreate()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    OrmProductBarcode productBarcode = new OrmProductBarcode();
                    MarkingCode markingCode = null;
                    // A parse failure here is treated the same as "not a marking code".
                    try {
                        markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                    } catch (Exception ex) {
                        // Игнорирование ошибки
                    }
                    // A barcode that parses as a DataMatrix marking code pre-fills only its GTIN
                    // in the new barcode record; any other barcode pre-fills the raw string.
                    if (markingCode == null) {
                        productBarcode.setBarcode(barcode);
                    } else {
                        productBarcode.setGtin(markingCode.getGtin());
                    }
                    ProductBarcodeFillingDialogFragment fragment = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                    showDialog(fragment);
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                }
            } else if (parseResult.getProductBarcodeParseResult() == null || parseResult.getProductBarcodeParseResult().getProduct() == null) {
                // Recognised but without a product: same creation flow as above. When the
                // suggestion is off, this path also ends with just the not-found message.
                if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                    if (productBarcodeDao.canCreate()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                        OrmProductBarcode productBarcode = new OrmProductBarcode();
                        MarkingCode markingCode = null;
                        try {
                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                        } catch (Exception ex) {
                            // Игнорирование ошибки
                        }
                        if (markingCode == null) {
                            productBarcode.setBarcode(barcode);
                        } else {
                            productBarcode.setGtin(markingCode.getGtin());
                        }
                        ProductBarcodeFillingDialogFragment fragment = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                        showDialog(fragment);
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                }
            } else {
                BarcodeHelper.ProductParseResult productBarcodeParseResult = parseResult.getProductBarcodeParseResult();
                OrmProduct product = productBarcodeParseResult.getProduct();
                OrmProductFeature feature = productBarcodeParseResult.getFeature();
                OrmProductUnit unit = productBarcodeParseResult.getUnit();
                // When the barcode carries no unit, the product's own unit is used, so the row
                // lookup and the new row share that unit.
                if (product != null && unit == null) {
                    unit = product.getUnit();
                }
                OrmProductSeries series = productBarcodeParseResult.getSeries();
                OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();
                boolean manualSetOfQuantity = OrmPreferences.ManualSetOfQuantityWhenScanning.get();
                // An existing row matches on product, feature, unit and serial number. Series is
                // not part of the match, so a scan with a different series adds to the first
                // matching row.
                OrmWriteOffOfProducts.OrmProductItem productItem = OrmWriteOffOfProducts.OrmProductItem.findProductItem(getWriteOffOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                // No match: a new row is built with this document as owner and a price fetched for
                // the document and row. Its quantity comes from the DefaultProductItemQuantity
                // preference, even in manual quantity mode. Adding it to the list triggers
                // onInsert.
                if (productItem == null) {
                    productItem = new OrmWriteOffOfProducts.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    productItem.setOwner(getWriteOffOfProducts());
                    productItem.setProduct(product);
                    productItem.setFeature(feature);
                    productItem.setUnit(unit);
                    productItem.setSeries(series);
                    productItem.setSerialNumber(serialNumber);
                    productItem.setPrice(productPriceDao.fetchPrice(getWriteOffOfProducts(), productItem));
                    productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                    getWriteOffOfProducts().getProductItemList().add(productItem);
                } else if (!manualSetOfQuantity) {
                    productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                }
                // The amount is recalculated on both paths, so the amount column and the footer
                // total follow the new quantity and price.
                OrmWriteOffOfProducts.OrmProductItem.updateProductItemAmount(productItem);
                if (manualSetOfQuantity) {
                    // In manual mode the editor opens on the scanned row, found by its index in
                    // the document list.
                    showDialog(WriteOffOfProductsProductItemFragment.newInstance(getWriteOffOfProducts().getProductItemList().indexOf(productItem)));
                }
                // The table scrolls to the affected row, whether it was new or merged.
                scrollTo(productItem);
            }
        } catch (Exception exception) {
            // Any exception in lookup, DAO access or row building ends in a single "can't read
            // barcode" message; the stack trace goes only to the log output.
            exception.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Only an OK result is applied. The current rows are cleared and replaced by the
        // activity's list, converted back from the generic form. A missing "object" value leaves
        // the document unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION: {
                    List productItemList = (List) data.unsafeGet("object");
                    if (productItemList != null) {
                        getWriteOffOfProducts().getProductItemList().clear();
                        getWriteOffOfProducts().getProductItemList().addAll(ProductItemDao.toWriteOffOfProductsProductItemList(productItemList));
                    }
                }
                break;
            }
        } else {
            // On a non-OK result, an attached exception is shown as a localized error dialog.
            // Without an activity it is only printed. No exception (for example, a plain cancel)
            // means nothing happens.
            Throwable exception = (Throwable) data.unsafeGet("exception");
            if (exception != null) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(exception));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                } else {
                    exception.printStackTrace();
                }
            }
        }
    }
}

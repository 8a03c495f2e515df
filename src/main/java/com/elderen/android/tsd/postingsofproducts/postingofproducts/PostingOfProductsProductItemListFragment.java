/*
 * Shows the product lines of a posting-of-products document as a three-column table (product with
 * feature, quantity with unit, amount) with a totals row, and lets the user change them when the
 * document's DAO allows editing. The table reads the document's own list on every select, and
 * observers registered in onResume turn list inserts, removals and field changes into adapter
 * notifications, so the add action, the delete action mode, the scan handler and the selection
 * result only change the document's list. Scans arriving over the event bus while no dialog is
 * visible look the barcode up and then offer to create a barcode record, raise an existing line's
 * quantity, or add a new line. The selection action sends the current lines and document settings
 * to a selection activity, and the whole list is replaced with what comes back in
 * onFragmentResult.
 */
package com.elderen.android.tsd.postingsofproducts.postingofproducts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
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
import com.elderen.android.tsd.postingsofproducts.shared.PostingOfProductsProductItemFragment;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.productitems.ProductItemSelectionActivity;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PostingOfProductsProductItemListFragment extends OrmGridFragment<OrmPostingOfProducts.OrmProductItem> {
    /**
     * Request code passed to startActivityForResult by the selection action and matched again in
     * onFragmentResult.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    //region "Fields"
    private OrmKeyValueObserver<OrmPostingOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmPostingOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmPostingOfProducts.OrmProductItem observable, String key, Object oldValue, Object newValue) {
            // The row is found from the item's current position in the document list, so the
            // notification follows the item even after earlier rows were inserted or removed.
            getAdapter().notifyItemChanged(getPostingOfProducts().getProductItemList().indexOf(observable));
        }
    };

    /**
     * Mirrors structural changes of the product list into the adapter; each change's index is used
     * directly as the row position, and inserts and removals also attach or detach the field
     * observer, so only items still in the list report field edits.
     */
    private ObservableList.ListObserver<OrmPostingOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmPostingOfProducts.OrmProductItem>() {
        @Override
        public void onRemove(Collection<ObservableList.Change<OrmPostingOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmPostingOfProducts.OrmProductItem> change : changes) {
                // Detaching here stops later field changes on a removed item from reaching the
                // adapter.
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
        }

        @Override
        public void onChange(Collection<ObservableList.Change<OrmPostingOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmPostingOfProducts.OrmProductItem> change : changes) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmPostingOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmPostingOfProducts.OrmProductItem> change : changes) {
                // New items from the add action, a scan or the selection result get the field
                // observer here, so later edits in the item dialog refresh their row.
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }
    };
    //endregion

    //region "Getters / Setters"
    private OrmPostingOfProducts getPostingOfProducts() {
        // Reads the document from the parent's value under "object" on each call instead of
        // keeping a copy, so every callback below works on whatever the parent holds at that
        // moment; the cast assumes that value is an OrmPostingOfProducts.
        return (OrmPostingOfProducts) getParentValue("object");
    }
    //endregion

    //region "OrmFragment Methods"
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        boolean canEdit;
        // Editing rights are decided once, at creation; a database error counts as read-only, and
        // in that case neither the delete action mode nor the add and selection actions are
        // installed.
        try {
            final PostingOfProductsDao dao = (PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class);
            canEdit = dao.canEdit(getPostingOfProducts());
        } catch (SQLException e) {
            e.printStackTrace();

            canEdit = false;
        }

        //region "Adapter"
        final OrmListRecyclerAdapter<OrmPostingOfProducts.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmPostingOfProducts.OrmProductItem.class);
        RecyclerViewFactory<OrmPostingOfProducts.OrmProductItem> viewFactory = new TableViewFactory<OrmPostingOfProducts.OrmProductItem>() {
            @NonNull
            @Override
            public String getColumnValue(@NonNull Context context, @NonNull OrmPostingOfProducts.OrmProductItem item, int position) {
                // Column 0 joins product and feature with a comma only when a feature is set, e.g.
                // product "A" with feature "B" gives "A, B"; column 1 is the formatted quantity
                // followed by the unit; column 2 is the amount. Any missing product, feature or
                // unit is shown with the unavailable string.
                switch (position) {
                    case 0: {
                        if (item.getFeature() == null) {
                            return StringHelper.toString(item.getProduct(), R.string.unavailable);
                        } else {
                            return String.format(Locale.getDefault(), "%s, %s", StringHelper.toString(item.getProduct(), R.string.unavailable), StringHelper.toString(item.getFeature(), R.string.unavailable));
                        }
                    }
                    case 1: {
                        return String.format(Locale.getDefault(), "%s %s", NumberHelper.roundFormat(item.getQuantity()), StringHelper.toString(item.getUnit(), R.string.unavailable));
                    }
                    case 2: {
                        return NumberHelper.standartFormat(item.getAmount());
                    }
                }

                // Reached only for positions outside the three columns above.
                return PostingOfProductsProductItemListFragment.this.getString(R.string.unavailable);
            }

            @Override
            public int getColumnCount() {
                return 3;
            }
        };
        viewFactory.registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPostingOfProducts.OrmProductItem>() {
            @Override
            public void onClick(@NonNull OrmPostingOfProducts.OrmProductItem item, @NonNull View view, int position) {
                // The row position is passed on as the item's index in the document list; this
                // matches because sorting is disabled and select returns the list in its own
                // order.
                PostingOfProductsProductItemFragment fragment = PostingOfProductsProductItemFragment.newInstance(position);
                showDialog(fragment);
            }
        });
        adapter.setViewFactory(viewFactory);
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmPostingOfProducts.OrmProductItem>>() {
            @Override
            public List<OrmPostingOfProducts.OrmProductItem> select(List<OrmPostingOfProducts.OrmProductItem> list) {
                // The incoming list is ignored and the document's own list is returned, so the
                // table always shows the live list that the observers watch.
                return getPostingOfProducts().getProductItemList();
            }
        });
        adapter.setSortingStatement(new OrmSortStatement<List<OrmPostingOfProducts.OrmProductItem>>() {
            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0: {
                        return getString(R.string.field_product);
                    }
                    case 1: {
                        return getString(R.string.field_quantity);
                    }
                    case 2: {
                        return getString(R.string.field_amount);
                    }
                }

                return getString(R.string.unavailable);
            }

            @Override
            public List<OrmPostingOfProducts.OrmProductItem> sort(List<OrmPostingOfProducts.OrmProductItem> list) throws Exception {
                // Rows keep list order; together with the disabled sorting below, row position
                // equals list index, which the click handler, the item dialog and the observers
                // rely on.
                return list;
            }
        });
        adapter.getSortingStatement().setEnabled(false);
        adapter.setResultStatement(new OrmListResultStatement<OrmPostingOfProducts.OrmProductItem>() {
            @Override
            public int getResultCount() {
                return 3;
            }

            @Override
            public String getResult(int column) throws Exception {
                // Column 0 has no total and falls through to the empty string. Column 1 adds up
                // quantities of all lines regardless of unit, e.g. lines of 2 and 3.5 give 5.5;
                // column 2 adds up amounts and formats the sum in the document currency.
                switch (column) {
                    case 1: {
                        // Starting from zero means an empty list still shows a formatted zero
                        // total rather than an empty cell.
                        OrmDecimal quantity = OrmDecimal.ZERO;
                        for (OrmPostingOfProducts.OrmProductItem item : getPostingOfProducts().getProductItemList()) {
                            quantity = quantity.add(item.getQuantity());
                        }

                        return NumberHelper.standartFormat(quantity);
                    }
                    case 2: {
                        OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
                        for (OrmPostingOfProducts.OrmProductItem item : getPostingOfProducts().getProductItemList()) {
                            amount = amount.add(item.getAmount());
                        }

                        return NumberHelper.currencyFormat(amount, getPostingOfProducts().getCurrency());
                    }
                }

                return "";
            }
        });

        setAdapter(adapter);
        //endregion

        //region "EmptyAdapter"
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // Empty state icon is drawn from the icon font at 100 dp, tinted with the
                // adapter's color.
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
                return getString(R.string.msg_posting_of_products_product_item_empty_description);
            }
        });
        //endregion

        //region "ActionModeAdapter"
        if (canEdit) {
            // Removing the selected items from the document list is enough: the list observer's
            // onRemove detaches them and updates the table.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmPostingOfProducts.OrmProductItem> selectedItems = getSelectedItems();
                getPostingOfProducts().getProductItemList().removeAll(selectedItems);
            }));
        }
        //endregion

        //region "Actions"
        if (canEdit) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {
                    // A new line gets a random id and is added before the dialog opens, because
                    // the dialog is given the line's index in the list; the add also fires
                    // onInsert, which shows the row.
                    OrmPostingOfProducts.OrmProductItem item = new OrmPostingOfProducts.OrmProductItem();
                    item.setId(UUID.randomUUID());

                    getPostingOfProducts().getProductItemList().add(item);

                    PostingOfProductsProductItemFragment fragment = PostingOfProductsProductItemFragment.newInstance(getPostingOfProducts().getProductItemList().indexOf(item));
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
                    // The current lines are converted to generic product items and sent with the
                    // document's organization, price type, warehouse and currency; the flags turn
                    // stock display and warehouse editing on, manual discount editing off and
                    // VAT-inclusive amounts off, while price editing follows the preference.
                    BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromPostingOfProductsProductItemList(getPostingOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), bundle, "organization", getPostingOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), bundle, "priceType", getPostingOfProducts().getPriceType());
                    BundleHelper.put(getActivity(), bundle, "warehouse", getPostingOfProducts().getWarehouse());
                    BundleHelper.put(getActivity(), bundle, "currency", getPostingOfProducts().getCurrency());
                    BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", Boolean.TRUE);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", Boolean.FALSE);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", Boolean.TRUE);
                    BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", Boolean.FALSE);

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(bundle);

                    // The chosen lines come back through onFragmentResult under this request code.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
        //endregion
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table layout acts as a frame; the card grid is inflated separately, takes its
        // enabled state from isEnabled() and is placed inside the frame's content_container.
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View grid = inflater.inflate(R.layout.fragment_card_grid, container, false);
        grid.setEnabled(isEnabled());
        //noinspection ConstantConditions
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(grid);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Event-bus registration lasts only from onResume to onPause, so scans are handled only
        // while the fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // The raw casts choose the List and the Observable overloads of registerObserver: one ties
        // the field observer to the product list, the other the structural list observer.
        registerObserver((List) getPostingOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getPostingOfProducts().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }
    //endregion

    //region "EventReceivers"
    @SuppressWarnings("unused")
    @Subscribe
    public void onCameraBarcodeScanned(@NonNull ScannerEquipment.OnDataReceived event) {
        // Data from the hardware scanner is wrapped as a camera scan event so both sources go
        // through the same handler below.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCameraBarcodeScanned(@NonNull OnCameraBarcodeScanned event) {
        try {
            OrmDialogFragment dialogFragment = getDialogFragment();
            // Scans are dropped while a dialog is visible, so a scan cannot change lines under an
            // open item dialog or barcode filling dialog.
            if (dialogFragment == null || !dialogFragment.isVisible()) {

                //region "Prepare"
                final ProjectHelper projectHelper = ProjectHelper.instance();
                final ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) projectHelper.getDao(OrmProductBarcode.class);
                final ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
                //endregion

                //region "Check"
                if (getPostingOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get()) {
                    Utils
                            .makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();

                    return;
                }
                //endregion

                final String barcode = event.getBarcode();
                // A null or empty scan is ignored without any message.
                if (barcode == null || barcode.isEmpty()) return;

                final BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
                // No parse result means the barcode is unknown: with the suggestion preference off
                // only a message is shown, and creating a barcode record also needs create rights
                // on the barcode DAO.
                if (barcodeParseResult == null) {
                    if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                        Utils
                                .makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG)
                                .show();

                        return;
                    }

                    if (!productBarcodeDao.canCreate()) {
                        Utils
                                .makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG)
                                .show();

                        return;
                    }

                    //region "Create product barcode"
                    Utils
                            .makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG)
                            .show();

                    OrmProductBarcode productBarcode = new OrmProductBarcode();

                    // The scan is tried as a DataMatrix marking code; when that throws or gives
                    // nothing, the raw string becomes the barcode, otherwise only the code's GTIN
                    // is set, and the filling dialog opens with the prepared record.
                    MarkingCode markingCode = null;
                    try {
                        markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                    } catch (Exception exception) {
                        // not a marking code, the plain barcode is used
                    }

                    if (markingCode == null)
                        productBarcode.setBarcode(barcode);
                    else
                        productBarcode.setGtin(markingCode.getGtin());

                    showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                    //endregion

                    return;
                }

                // A barcode that parses but yields no product goes through the same steps as an
                // unknown barcode above.
                final BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
                final OrmProduct product = productParseResult == null ? null : productParseResult.getProduct();
                if (product == null) {
                    if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                        Utils
                                .makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG)
                                .show();

                        return;
                    }

                    if (!productBarcodeDao.canCreate()) {
                        Utils
                                .makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG)
                                .show();

                        return;
                    }

                    //region "Create product barcode"
                    Utils
                            .makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG)
                            .show();

                    OrmProductBarcode productBarcode = new OrmProductBarcode();

                    MarkingCode markingCode = null;
                    try {
                        markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                    } catch (Exception exception) {
                        // not a marking code, the plain barcode is used
                    }

                    if (markingCode == null)
                        productBarcode.setBarcode(barcode);
                    else
                        productBarcode.setGtin(markingCode.getGtin());

                    showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                    //endregion

                    return;
                }

                final OrmProductFeature feature = productParseResult.getFeature();
                final OrmProductUnit parsedUnit = productParseResult.getUnit();
                // A unit taken from the barcode wins; otherwise the product's own unit is used,
                // and that choice is part of the line match below.
                final OrmProductUnit unit = parsedUnit == null ? product.getUnit() : parsedUnit;
                final OrmProductSeries series = productParseResult.getSeries();
                final OrmSerialNumber serialNumber = productParseResult.getSerialNumber();

                final boolean manualSetOfQuantityWhenScanning = OrmPreferences.ManualSetOfQuantityWhenScanning.get();

                // An existing line is matched on product, feature, unit and serial number; series
                // is not passed, so it does not separate lines.
                OrmPostingOfProducts.OrmProductItem item = OrmPostingOfProducts.OrmProductItem.findProductItem(getPostingOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                if (item == null) {
                    item = new OrmPostingOfProducts.OrmProductItem();
                    item.setId(UUID.randomUUID());
                    item.setOwner(getPostingOfProducts());
                    item.setProduct(product);
                    item.setFeature(feature);
                    item.setUnit(unit);
                    item.setSeries(series);
                    item.setSerialNumber(serialNumber);
                    // The price lookup receives the item itself, so product, feature, unit, series
                    // and serial number are set before it; the quantity then comes from the
                    // default-quantity preference and the amount is recomputed from it. Adding the
                    // item fires onInsert, which shows the row.
                    item.setPrice(productPriceDao.fetchPrice(getPostingOfProducts(), item));
                    item.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                    OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(item);

                    getPostingOfProducts().getProductItemList().add(item);
                } else {
                    // For a line that already exists, each scan adds one, e.g. 3 becomes 4, and
                    // the amount is recomputed; in manual mode the quantity is left as it is and
                    // the dialog below handles it.
                    if (!manualSetOfQuantityWhenScanning) {
                        item.setQuantity(item.getQuantity().add(OrmDecimal.ONE));
                        OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(item);
                    }
                }

                if (manualSetOfQuantityWhenScanning) {
                    // In manual mode the item dialog opens for both new and existing lines,
                    // located by the item's index in the list.
                    PostingOfProductsProductItemFragment fragment = PostingOfProductsProductItemFragment.newInstance(getPostingOfProducts().getProductItemList().indexOf(item));
                    showDialog(fragment);
                }

                // Brings the scanned line into view whether it was added or updated.
                scrollTo(item);
            }
        } catch (Exception exception) {
            //noinspection CallToPrintStackTrace
            exception.printStackTrace();

            // Any failure in lookup, price fetch or dialog handling ends in the same "can't read
            // barcode" message.
            Utils
                    .makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG)
                    .show();
        }
    }
    //endregion

    //region "FragmentResultReceivers"
    @Override
    public void onFragmentResult(int requestCode, int resultCode, @NonNull OrmMap<String, Object> result) {
        // A successful selection replaces the whole list: clear then addAll, so observers see
        // every old row removed and the new rows inserted; a null payload leaves the list as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION: {
                    //noinspection unchecked
                    List items = (List) result.unsafeGet("object");
                    if (items != null) {
                        getPostingOfProducts().getProductItemList().clear();
                        getPostingOfProducts().getProductItemList().addAll(ProductItemDao.toPostingOfProductsProductItemList(items));
                    }

                    break;
                }
            }
        } else {
            // A non-OK result shows its exception in an error dialog when the fragment is attached
            // to an activity and only prints it otherwise; a non-OK result without an exception is
            // ignored.
            Throwable exception = (Throwable) result.unsafeGet("exception");
            if (exception != null) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(exception));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                } else {
                    //noinspection CallToPrintStackTrace
                    exception.printStackTrace();
                }
            }
        }
    }
    //endregion
}

/*
 * Displays the lines of the movement-of-products document held by the parent as a two-column
 * table: product with feature, and quantity with unit. A totals row sums the quantities. The
 * adapter reads the document's observable line list directly, and two observers keep the rows in
 * step when lines are added, removed or edited. When the document is editable, the fragment adds a
 * delete mode, an action that appends an empty line and opens the line editor, and a selection
 * action that opens a picker activity whose result replaces the lines in onFragmentResult. While
 * resumed, it listens on the platform event bus for scanned barcodes and turns each one into a new
 * line or an increment of an existing line.
 */
package com.elderen.android.tsd.movementsofproducts.movementofproducts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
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
import com.elderen.android.tsd.movementsofproducts.shared.MovementOfProductsProductItemFragment;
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

public class MovementOfProductsProductItemListFragment extends OrmGridFragment<OrmMovementOfProducts.OrmProductItem> {

    /**
     * Request code passed to startActivityForResult for the product picker and matched again in
     * onFragmentResult, so the two places must use the same constant.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Свойства
     */
    private OrmMovementOfProducts getMovementOfProducts() {
        // Reads the document from the parent's "object" value on every call rather than caching
        // it, so the observers, adapter statements and actions all work on whatever document the
        // parent currently holds; the cast fails if that value has another type.
        return (OrmMovementOfProducts) getParentValue("object");
    }

    /**
     * Гуи
     */
    private OrmKeyValueObserver<OrmMovementOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmMovementOfProducts.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmMovementOfProducts.OrmProductItem productItem, String key, Object newValue, Object oldValue) {
            getAdapter().notifyItemChanged(getMovementOfProducts().getProductItemList().indexOf(productItem));
        }
    };

    /**
     * Structural observer on the line list; each change carries the index where it happened, so
     * the adapter updates single rows instead of reloading the whole table.
     */
    private ObservableList.ListObserver<OrmMovementOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmMovementOfProducts.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmMovementOfProducts.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmMovementOfProducts.OrmProductItem> change : changes)
                getAdapter().notifyItemChanged(change.index);
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmMovementOfProducts.OrmProductItem>> inserts) {
            for (ObservableList.Change<OrmMovementOfProducts.OrmProductItem> insert : inserts) {
                // Inserted lines get the field observer so that later edits, for example in the
                // line editor dialog, redraw their row; onRemove detaches it again before the row
                // is removed.
                registerObserver(insert.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(insert.index);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmMovementOfProducts.OrmProductItem>> removes) {
            for (ObservableList.Change<OrmMovementOfProducts.OrmProductItem> remove : removes) {
                unregisterObserver(remove.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(remove.index);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Edit rights default to false: if the DAO lookup or the check throws SQLException, the
        // error is only printed and the table is built read-only, without the delete mode and the
        // add and selection actions.
        boolean canEdit = false;
        try {
            MovementOfProductsDao dao = (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
            canEdit = dao.canEdit(getMovementOfProducts());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        OrmListRecyclerAdapter<OrmMovementOfProducts.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmMovementOfProducts.OrmProductItem.class);
        // Ignores the list it is given and returns the document's own line list, so the adapter
        // shows and indexes the same list object the observers watch; row positions therefore
        // equal list indexes, which the click handler and the observers rely on.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmMovementOfProducts.OrmProductItem>>() {
            @Override
            public List<OrmMovementOfProducts.OrmProductItem> select(List<OrmMovementOfProducts.OrmProductItem> list) {
                return getMovementOfProducts().getProductItemList();
            }
        });
        adapter.setViewFactory(new TableViewFactory<OrmMovementOfProducts.OrmProductItem>() {
            @Override
            public String getColumnValue(Context context, OrmMovementOfProducts.OrmProductItem productItem, int column) {
                switch (column) {
                    case 0:
                        // Column 0 shows the product, followed by ", feature" only when a feature
                        // is set. For example, product "Milk" with feature "1 l" gives "Milk, 1
                        // l", and a missing product is replaced by the "unavailable" string.
                        if (productItem.getFeature() == null)
                            return StringHelper.toString(productItem.getProduct(), R.string.unavailable);
                        return String.format(Locale.getDefault(), "%s, %s",
                                StringHelper.toString(productItem.getProduct(), R.string.unavailable),
                                StringHelper.toString(productItem.getFeature(), R.string.unavailable));
                    case 1:
                        // Column 1 joins the quantity, formatted by NumberHelper.roundFormat, with
                        // a space and the unit name; a missing unit shows the "unavailable"
                        // string.
                        return String.format(Locale.getDefault(), "%s %s",
                                NumberHelper.roundFormat(productItem.getQuantity()),
                                StringHelper.toString(productItem.getUnit(), R.string.unavailable));
                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        });
        // Tapping a row opens the line editor for that position; the position works as a list
        // index because of the select statement above.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmMovementOfProducts.OrmProductItem>() {
            @Override
            public void onClick(OrmMovementOfProducts.OrmProductItem productItem, View view, int position) {
                MovementOfProductsProductItemFragment dialogFragment = MovementOfProductsProductItemFragment.newInstance(position);
                showDialog(dialogFragment);
            }
        });
        // The sort statement returns the list unchanged and is disabled right after; it is still
        // needed for the header titles and its column count of two, which matches the view
        // factory.
        adapter.setSortingStatement(new OrmSortStatement<List<OrmMovementOfProducts.OrmProductItem>>() {
            @Override
            public List<OrmMovementOfProducts.OrmProductItem> sort(List<OrmMovementOfProducts.OrmProductItem> list) throws Exception {
                return list;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return getString(R.string.field_product);
                    case 1:
                        return getString(R.string.field_quantity);
                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        });
        adapter.getSortingStatement().setEnabled(false);
        // Totals row: column 0 stays blank, and column 1 adds up every line's quantity as it is,
        // whatever the line's unit, starting from zero so an empty document shows a formatted
        // zero. For example, lines of 2 and 3.5 give 5.5 before formatting.
        adapter.setResultStatement(new OrmListResultStatement<OrmMovementOfProducts.OrmProductItem>() {
            @Override
            public String getResult(int column) throws Exception {
                switch (column) {
                    case 0:
                        return "";
                    case 1:
                        OrmDecimal quantity = OrmDecimal.ZERO;
                        for (OrmMovementOfProducts.OrmProductItem productItem : getMovementOfProducts().getProductItemList()) {
                            quantity = quantity.add(productItem.getQuantity());
                        }
                        return NumberHelper.standartFormat(quantity);
                    default:
                        return "";
                }
            }

            @Override
            public int getResultCount() {
                return 2;
            }
        });
        setAdapter(adapter);
        // Placeholder shown when there are no lines: a 100 dp package icon, a title built from the
        // plural product name, and a description message.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.catalog_product_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_movement_of_products_product_item_empty_description);
            }
        });

        if (canEdit) {
            // Removes all selected lines from the document list in a single removeAll. No adapter
            // call is made here; row updates are left to the list observers registered in
            // onResume.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmMovementOfProducts.OrmProductItem> selectedItemList = getSelectedItems();
                getMovementOfProducts().getProductItemList().removeAll(selectedItemList);
            }));

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {
                    // The new line gets a random id and is appended before the dialog opens,
                    // because the editor is created with the line's index in the list; product,
                    // unit and quantity stay unset until they are filled in the editor.
                    OrmMovementOfProducts.OrmProductItem productItem = new OrmMovementOfProducts.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    getMovementOfProducts().getProductItemList().add(productItem);

                    MovementOfProductsProductItemFragment dialogFragment = MovementOfProductsProductItemFragment.newInstance(getMovementOfProducts().getProductItemList().indexOf(productItem));
                    showDialog(dialogFragment);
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
                    Bundle extras = new Bundle();
                    // Gives the picker the current lines, converted by ProductItemDao, together
                    // with the document's organization and sender warehouse, and flags that turn
                    // off prices, currency, discounts and VAT while enabling stock display and
                    // warehouse editing.
                    BundleHelper.put(getActivity(), extras, "productItemList", ProductItemDao.fromMovementOfProductsProductItemList(getMovementOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), extras, "organization", getMovementOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), extras, "priceType", null);
                    BundleHelper.put(getActivity(), extras, "warehouse", getMovementOfProducts().getWarehouseSender());
                    BundleHelper.put(getActivity(), extras, "currency", null);
                    BundleHelper.put(getActivity(), extras, "isProductPriceEnabled", false);
                    BundleHelper.put(getActivity(), extras, "isAllowEditProductItemPrice", false);
                    BundleHelper.put(getActivity(), extras, "isProductInStockEnabled", true);
                    BundleHelper.put(getActivity(), extras, "isAllowEditProductItemPrice", false);
                    BundleHelper.put(getActivity(), extras, "isAllowEditProductItemManualDiscount", false);
                    BundleHelper.put(getActivity(), extras, "isAllowEditWarehouse", true);
                    BundleHelper.put(getActivity(), extras, "isAmountIncludeVat", false);

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(extras);
                    // The picker's result comes back under FRAGMENT_REQUEST_PRODUCT_SELECTION and
                    // is applied in onFragmentResult.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflates the table layout first and nests the card grid inside its content_container;
        // the grid copies the fragment's enabled state, so a disabled fragment shows a disabled
        // grid.
        View view = layoutInflater.inflate(R.layout.fragment_table, viewGroup, false);
        ViewGroup container = view.findViewById(R.id.content_container);
        View contentView = layoutInflater.inflate(R.layout.fragment_card_grid, viewGroup, false);
        contentView.setEnabled(isEnabled());
        container.addView(contentView);
        return view;
    }

    /**
     * События
     */
    @Override
    public void onResume() {
        super.onResume();
        // Bus registration is tied to the resumed state and undone in onPause, so scans reach this
        // fragment only while it is on screen. The observers on the line list are attached at the
        // same point.
        ElderenPlatform.instance().getEventBus().register(this);
        registerObserver(getMovementOfProducts().getProductItemList(), productItemFieldObserver);
        registerObserver(getMovementOfProducts().getProductItemList(), productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Евент шины
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Wraps hardware scanner data into the camera scan event, so both input sources go through
        // the same handling below.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Ignores scans while one of this fragment's dialogs is visible, so scanning inside
            // the line editor or the barcode dialog does not change lines behind it.
            OrmDialogFragment dialogFragment = getDialogFragment();
            if (dialogFragment != null && dialogFragment.isVisible())
                return;

            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);

            // A posted document may change only when the global AllowChangeVerifiedObjects setting
            // allows it; otherwise the scan is refused with a snackbar before any lookup.
            if (getMovementOfProducts().isPosted()
                    && !StaticHelper.AllowChangeVerifiedObjects.get()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }

            String barcode = event.getBarcode();
            // Null or empty barcodes are dropped without any message.
            if (barcode != null && !barcode.isEmpty()) {
                BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
                // A null parse result means the barcode is unknown. If
                // SuggestCreateProductBarcodeIfDoNotExist is on and the barcode DAO allows
                // creation, a dialog opens to register the raw barcode. If creation is not
                // allowed, a permission message is shown. If the preference is off, only a
                // not-found message appears.
                if (barcodeParseResult == null) {
                    if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                        if (productBarcodeDao.canCreate()) {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                            OrmProductBarcode productBarcode = new OrmProductBarcode();
                            productBarcode.setBarcode(barcode);
                            ProductBarcodeFillingDialogFragment dialogFragment1 = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                            showDialog(dialogFragment1);
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    BarcodeHelper.ProductParseResult productBarcodeParseResult = barcodeParseResult.getProductBarcodeParseResult();
                    // A parse result without a product takes the same three outcomes, but first
                    // the code is tried as a DataMatrix marking code: if that succeeds, the new
                    // barcode record is filled with its GTIN instead of the raw string.
                    if (productBarcodeParseResult == null || productBarcodeParseResult.getProduct() == null) {
                        if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                            if (productBarcodeDao.canCreate()) {
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                                OrmProductBarcode productBarcode = new OrmProductBarcode();
                                MarkingCode markingCode = null;
                                try {
                                    // Ordinary barcodes make this parse throw; the exception is
                                    // swallowed, markingCode stays null, and the raw barcode is
                                    // used.
                                    markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                                } catch (Exception e) {
                                    // не код маркировки, сохраняется как обычный штрихкод
                                }

                                if (markingCode == null) {
                                    productBarcode.setBarcode(barcode);
                                } else {
                                    productBarcode.setGtin(markingCode.getGtin());
                                }
                                ProductBarcodeFillingDialogFragment dialogFragment1 = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                                showDialog(dialogFragment1);
                            } else {
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        OrmProduct product = productBarcodeParseResult.getProduct();
                        OrmProductFeature feature = productBarcodeParseResult.getFeature();
                        OrmProductUnit unit = productBarcodeParseResult.getUnit();
                        // When the barcode names no unit, the product's own unit is used, so such
                        // scans match lines that were created with the product's unit.
                        if (product != null && unit == null)
                            unit = product.getUnit();
                        OrmProductSeries series = productBarcodeParseResult.getSeries();
                        OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();

                        // Chooses the scan mode: automatic mode adds one per scan, while manual
                        // mode opens the line editor for the scanned line.
                        boolean isManualSetOfQuantity = OrmPreferences.ManualSetOfQuantityWhenScanning.get();
                        // Looks for an existing line with the same product, feature, unit and
                        // serial number; the series is not passed, so it plays no part in the
                        // match.
                        OrmMovementOfProducts.OrmProductItem productItem = OrmMovementOfProducts.OrmProductItem.findProductItem(getMovementOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                        // A new line gets the document as owner, every parsed attribute and
                        // DefaultProductItemQuantity as its quantity, in both modes. An existing
                        // line grows by one only in automatic mode, for example from 2 to 3; in
                        // manual mode it stays at 2 and the editor lets the user enter the value.
                        if (productItem == null) {
                            productItem = new OrmMovementOfProducts.OrmProductItem();
                            productItem.setId(UUID.randomUUID());
                            productItem.setOwner(getMovementOfProducts());
                            productItem.setProduct(product);
                            productItem.setFeature(feature);
                            productItem.setUnit(unit);
                            productItem.setSeries(series);
                            productItem.setSerialNumber(serialNumber);
                            productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                            getMovementOfProducts().getProductItemList().add(productItem);
                        } else {
                            if (!isManualSetOfQuantity)
                                productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                        }

                        if (isManualSetOfQuantity) {
                            // The editor's index is looked up after any insertion, so it points at
                            // the new or matched line.
                            MovementOfProductsProductItemFragment dialogFragment1 = MovementOfProductsProductItemFragment.newInstance(getMovementOfProducts().getProductItemList().indexOf(productItem));
                            showDialog(dialogFragment1);
                        }

                        // Scrolls to the line whether it was just created or already existed.
                        scrollTo(productItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * OrmDialogFragment
     */
    @Override
    public void onFragmentResult(int requestId, int resultCode, OrmMap<String, Object> args) {
        // With RESULT_OK, only the selection request changes data; other request ids are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestId) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:
                    List productItemList = (List) args.unsafeGet("object");

                    if (productItemList != null) {
                        // The picker returns the full set of lines, so the document's lines are
                        // cleared and replaced rather than merged; a null "object" leaves them
                        // untouched. Both calls go through the observable list that the observers
                        // watch.
                        getMovementOfProducts().getProductItemList().clear();
                        getMovementOfProducts().getProductItemList().addAll(ProductItemDao.toMovementOfProductsProductItemList(productItemList));
                    }
                    break;
            }
        } else {
            // For any result other than RESULT_OK, an "exception" entry is shown as a localized
            // error dialog when an activity is attached, and only printed otherwise; without that
            // entry, nothing happens.
            Throwable throwable = (Throwable) args.unsafeGet("exception");
            if (throwable != null) {
                if (getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    alertDialogBuilder.setTitle(R.string.error);
                    alertDialogBuilder.setMessage(StaticHelper.localizeThrowable(throwable));
                    alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                    alertDialogBuilder.show();
                } else {
                    throwable.printStackTrace();
                }
            }
        }
    }
}

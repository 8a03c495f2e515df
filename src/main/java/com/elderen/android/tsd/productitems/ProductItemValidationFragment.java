/*
 * Runs a warehouse check of a document's product items. Each scanned or tapped item adds to its
 * checked quantity. Products that carry a marking code are counted only through their individual
 * package codes. Camera scans and hardware scanner events both go to onCameraBarcodeScanned, which
 * resolves the barcode to a product, picks a matching item and adds one to its checked quantity.
 * The nested ProductListFragment shows the items and watches each item's checked quantity to flip
 * rows and reload. It also lets the user count by tapping or in bulk through action mode. Both
 * fragments read the item list, package code list, warehouse and slots through the same
 * parent-value keys, and FilterDialog writes a stored flag that hides items already checked.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmListSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmListSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.helpers.ToneHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.animations.FlipAnimation;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.tsd.shared.fragments.BarcodeScannerFragment;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The outer fragment owns the toolbar menu, the scanner dialog and barcode handling, and hosts
 * ProductListFragment as a child inside content_container.
 */
public class ProductItemValidationFragment extends OrmFragment {

    /**
     * Stored flag, false by default, that limits the list to items not yet checked. The list's
     * select statement and the observers of both fragments read it; FilterDialog writes it.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyNotValidated = new OrmPreference.OrmBooleanPreference("ProductItemValidationFragment:filter:show_only_not_validated", false);

    /**
     * The scanner dialog is created on the first scan menu click and kept in this fragment's value
     * store, so later clicks show the same instance again.
     */
    private BarcodeScannerFragment getBarcodeScannerFragment() {
        return (BarcodeScannerFragment) getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment barcodeScannerFragment) {
        setValue("barcodeScannerFragment", barcodeScannerFragment);
    }

    private ProductListFragment getProductListFragment() {
        return (ProductListFragment) getValue("productListFragment");
    }

    private void setProductListFragment(ProductListFragment productListFragment) {
        setValue("productListFragment", productListFragment);
    }

    /**
     * Unchecked cast: T is inferred from the caller, so a wrong type only fails where the returned
     * value is used.
     */
    private <T extends OrmDocument> T getDocument() {
        return (T) getParentValue("object");
    }

    private <T extends OrmDocument> void setDocument(T document) {
        setParentValue("object", document);
    }

    private OrmWarehouse getWarehouse() {
        return (OrmWarehouse) getParentValue("warehouse");
    }

    private void setWarehouse(OrmWarehouse value) {
        setParentValue("warehouse", value);
    }

    /**
     * ProductListFragment registers its observers on the collection returned under this key, so
     * code that wants the list to refresh changes this object in place rather than storing a new
     * one.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        return (OrmCollection<ProductItem>) getParentValue("productItemList");
    }

    private void setProductItemList(OrmCollection<ProductItem> value) {
        setParentValue("productItemList", value);
    }

    /**
     * Package code entries, one per scanned marking code. Each is bound to a product item through
     * its id as binding key and carries its own checked flag.
     */
    private OrmCollection<PackageBarcodeItem> getPackageBarcodeItemList() {
        return (OrmCollection<PackageBarcodeItem>) getParentValue("packageBarcodeItemList");
    }

    private void setPackageBarcodeItemList(OrmCollection<PackageBarcodeItem> value) {
        setParentValue("packageBarcodeItemList", value);
    }

    /**
     * Falls back to a new empty collection when no slot list has been stored, so callers get an
     * empty list rather than null.
     */
    private OrmCollection<OrmProductWarehouseSlot> getProductWarehouseSlotList() {
        return getParentValue("productWarehouseSlotList", new OrmCollection<OrmProductWarehouseSlot>());
    }

    private void setProductWarehouseSlotList(OrmCollection<OrmProductWarehouseSlot> value) {
        setParentValue("productWarehouseSlotList", value);
    }

    private String getToolbarTitle() {
        return (String) getParentValue("toolbarTitle");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The inflated menu supplies the filter, scan and clear actions handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.product_item_validation_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The scan action is offered only when the platform reports camera hardware.
        menu.findItem(R.id.menu_action_scan).setVisible(ElderenPlatform.instance().isHasCameraHardware());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_action_filter) {
            // The dialog edits FilterShowOnlyNotValidated; the list then reloads through the
            // observer that onResume registers on that flag.
            showDialog(FilterDialog.newInstance());
            return true;
        } else if (id == R.id.menu_action_scan) {
            if (getBarcodeScannerFragment() == null) {
                setBarcodeScannerFragment(new BarcodeScannerFragment());
            }
            showDialog(getBarcodeScannerFragment());
            return true;
        } else if (id == R.id.menu_action_clear) {
            // Clear rebuilds the item list through the DAO from its current contents. It then
            // clears and refills the same collection instead of storing a new one, so the
            // observers ProductListFragment registered on it stay attached.
            OrmCollection<ProductItem> productItemList = ProductItemDao.fromProductItemList(getProductItemList());
            getProductItemList().clear();
            getProductItemList().addAll(productItemList);
            // Every package code is unchecked as well, so each marking code can be scanned again.
            for (PackageBarcodeItem packageBarcodeItem : getPackageBarcodeItemList()) {
                packageBarcodeItem.setChecked(false);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back is first offered to the base class, then to a visible scanner dialog, and last to
        // the list fragment, whose answer is returned as is.
        boolean handled = super.onBackPressed();
        if (!handled && getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible()) {
            getBarcodeScannerFragment().onBackPressed();
            handled = true;
        }
        if (!handled && getProductListFragment() != null) {
            return getProductListFragment().onBackPressed();
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The list fragment is created once and retained. When the stored instance already exists,
        // nothing is added and the transaction stays empty.
        if (getProductListFragment() == null) {
            ProductListFragment productListFragment = new ProductListFragment();
            productListFragment.setRetainInstance(true);
            setProductListFragment(productListFragment);
            fragmentTransaction.replace(R.id.content_container, getProductListFragment(), "productListFragment");
        }

        // Commits only when a fragment was added. executePendingTransactions attaches the child at
        // once, and commitAllowingStateLoss does not throw if state was already saved.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class view is nested inside this fragment's own layout, in the
        // content_container view group.
        View rootView = inflater.inflate(R.layout.fragment_product_item_validation, container, false);
        View parentRootView = super.onCreateView(inflater, container, savedInstanceState);
        if (parentRootView != null) {
            ViewGroup contentContainer = rootView.findViewById(R.id.content_container);
            contentContainer.addView(parentRootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scan events are handled only between resume and pause. Each resume also registers a
        // filter observer that reloads the list whenever the flag changes.
        ElderenPlatform.instance().getEventBus().register(this);
        registerObserver(FilterShowOnlyNotValidated, (OrmValueObserver<Boolean>) (key, value) -> {
            getProductListFragment().reload().subscribe(new DisposableReloadObserver());
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Hardware scanner data is wrapped in the camera event type so both sources share one handler.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived onDataReceived) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(onDataReceived.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned onCameraBarcodeScanned) {
        // Any exception anywhere in the handler ends in a stack trace and a cannot-read-barcode
        // snackbar instead of propagating.
        try {
            // Scans are ignored while the current dialog fragment is visible.
            OrmDialogFragment fragment = getDialogFragment();
            if (fragment != null && fragment.isVisible()) {
                return;
            }
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);

            String barcode = onCameraBarcodeScanned.getBarcode();
            // Null or empty scans are dropped before any parsing.
            if (barcode == null || barcode.isEmpty()) {
                return;
            }

            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);

            // A null parse result means the barcode is unknown. When the suggest-create preference
            // is on and the DAO allows creating, a new barcode record is prefilled and the filling
            // dialog opens; otherwise only a snackbar is shown.
            if (barcodeParseResult == null) {
                if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                    if (productBarcodeDao.canCreate()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                        OrmProductBarcode productBarcode = new OrmProductBarcode();
                        MarkingCode markingCode = null;
                        // The data matrix parse is best effort: any exception leaves markingCode
                        // null. With no marking code the raw barcode is stored; with one, only its
                        // GTIN is stored.
                        try {
                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                        } catch (Exception e) {
                        }
                        if (markingCode == null) {
                            productBarcode.setBarcode(barcode);
                        } else {
                            productBarcode.setGtin(markingCode.getGtin());
                        }
                        showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // The barcode parsed but named no product, so the same offer to create a barcode
                // record applies as in the branch above.
                BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();

                if (productParseResult == null || productParseResult.getProduct() == null) {
                    if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                        if (productBarcodeDao.canCreate()) {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                            OrmProductBarcode productBarcode = new OrmProductBarcode();
                            MarkingCode markingCode = null;
                            try {
                                markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                            } catch (Exception e) {
                            }
                            if (markingCode == null) {
                                productBarcode.setBarcode(barcode);
                            } else {
                                productBarcode.setGtin(markingCode.getGtin());
                            }
                            showDialog(ProductBarcodeFillingDialogFragment.newInstance(productBarcode));
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    OrmProduct product = productParseResult.getProduct();
                    OrmProductFeature feature = productParseResult.getFeature();
                    OrmProductUnit unit = productParseResult.getUnit();
                    // The product's own unit stands in when the barcode carries none, so the item
                    // lookup below matches on a concrete unit.
                    if (product != null && unit == null) {
                        unit = product.getUnit();
                    }
                    OrmProductSeries series = productParseResult.getSeries();
                    OrmSerialNumber serialNumber = productParseResult.getSerialNumber();
                    MarkingCode markingCode = productParseResult.getMarkingCode();

                    ProductItem productItem = null;
                    // Items of a marking product are counted only by marking code; a plain product
                    // barcode for them is rejected with a snackbar.
                    if (product.isMarking()) {
                        if (markingCode == null) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_required, Snackbar.LENGTH_LONG).show();
                            return;
                        } else {
                            // A marking code already in the package list is either a repeat, when
                            // it is checked, or a re-scan after an uncheck. In the re-scan case
                            // its bound item is found and the code is marked checked again.
                            PackageBarcodeItem packageBarcodeItem = PackageBarcodeItem.findPackageBarcodeItem(getPackageBarcodeItemList(), markingCode);
                            if (packageBarcodeItem != null) {
                                if (packageBarcodeItem.isChecked()) {
                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
                                    return;
                                } else {
                                    productItem = ProductItem.findProductItem(getProductItemList(), packageBarcodeItem);
                                    if (productItem != null) {
                                        packageBarcodeItem.setChecked(true);
                                    }
                                }
                            } else {

                                // A new marking code is matched to items by product, feature,
                                // unit, series and serial number. If none match, an error dialog
                                // ends the scan.
                                OrmCollection<ProductItem> productItemList = ProductItem.findProductItemList(getProductItemList(), product, feature, unit, series, serialNumber);

                                if (productItemList.isEmpty()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(getString(R.string.format_msg_product_not_found, StringHelper.toString(product)));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                    return;
                                }

                                // Prefers the first matching item whose package codes are not all
                                // listed yet. If every match is full, the first match takes the
                                // extra code. Example: with two matches, the first full and the
                                // second not, the second is chosen.
                                OrmCollection<ProductItem> productItemCandidateList = new OrmCollection<>(Collections2.filter(productItemList, input -> !PackageBarcodeItem.isAllPackageBarcodeItemListed(getPackageBarcodeItemList(), input)));
                                if (!productItemCandidateList.isEmpty()) {
                                    productItem = productItemCandidateList.get(0);
                                } else {
                                    productItem = productItemList.get(0);
                                }

                                // The new entry gets a random id, the chosen item's id as binding
                                // key, its product attributes, the raw barcode and the code's GTIN
                                // and serial. It starts checked.
                                packageBarcodeItem = new PackageBarcodeItem();
                                packageBarcodeItem.setId(UUID.randomUUID());
                                packageBarcodeItem.setBindingKey(productItem.getId());
                                packageBarcodeItem.setProduct(productItem.getProduct());
                                packageBarcodeItem.setFeature(productItem.getFeature());
                                packageBarcodeItem.setUnit(productItem.getUnit());
                                packageBarcodeItem.setSeries(productItem.getSeries());
                                packageBarcodeItem.setBarcode(barcode);
                                packageBarcodeItem.setGtin(markingCode.getGtin());
                                packageBarcodeItem.setSerial(markingCode.getSerial());
                                packageBarcodeItem.setChecked(true);
                                getPackageBarcodeItemList().add(packageBarcodeItem);
                            }
                        }
                    } else {
                        // A plain product is matched by the same five attributes. An empty result
                        // shows the not-found dialog and stops.
                        OrmCollection<ProductItem> productItemList = ProductItem.findProductItemList(getProductItemList(), product, feature, unit, series, serialNumber);
                        if (productItemList.isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(R.string.error);
                            builder.setMessage(getString(R.string.format_msg_product_not_found, StringHelper.toString(product)));
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();
                            return;
                        } else {
                            // Prefers the first match whose quantity is still above its checked
                            // quantity. When all are complete, the first match is taken, so its
                            // count can pass its quantity. Example: matches at 2 of 2 and 1 of 3
                            // pick the second, which becomes 2 of 3.
                            OrmCollection<ProductItem> productItemCandidateList = new OrmCollection<>(Collections2.filter(productItemList, input -> input.getQuantity().compareTo(input.getCheckedQuantity()) > 0));
                            if (!productItemCandidateList.isEmpty()) {
                                productItem = productItemCandidateList.get(0);
                            } else {
                                productItem = productItemList.get(0);
                            }
                        }
                    }

                    // Null here comes only from a listed but unchecked marking code for which no
                    // bound item was found.
                    if (productItem == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_msg_product_not_found, StringHelper.toString(product)));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }

                    // Adding one is the change that ProductListFragment's checked_quantity
                    // observer reacts to. The row is then scrolled into view.
                    productItem.setCheckedQuantity(productItem.getCheckedQuantity().add(OrmDecimal.ONE));
                    getProductListFragment().scrollTo(productItem, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the shared item list as a grid with grouping, slot-based sorting, regex search, tap
     * and bulk counting, and an empty state.
     */
    public static class ProductListFragment extends OrmGridFragment<ProductItem> {
        /**
         * Reacts to each change of an item's checked quantity. It is registered on the list in
         * onResume and on each inserted item, and removed from each removed item.
         */
        private OrmKeyValueObserver<ProductItem, OrmDecimal> productItemFieldObserver = new OrmKeyValueObserver<ProductItem, OrmDecimal>() {
            @Override
            public String getKey() {
                return "checked_quantity";
            }

            @Override
            public void onChange(ProductItem productItem, String key, OrmDecimal from, OrmDecimal to) {
                // With the filter on, an item that is now checked triggers a reload, which drops
                // it from the rows, and nothing else runs.
                if (FilterShowOnlyNotValidated.get()) {
                    if (productItem.isChecked()) {
                        reload().subscribe(new DisposableReloadObserver());
                        return;
                    }
                }

                // Change from zero to above zero. Example: 0 to 1 takes this branch, while 1 to 2
                // falls to the last branch.
                if (from.compareTo(OrmDecimal.ZERO) == 0 && to.compareTo(OrmDecimal.ZERO) > 0) {
                    //OnChecked
                    ProductValidationItemViewFactory viewFactory = (ProductValidationItemViewFactory) getAdapter().getViewFactory();
                    viewFactory.setBottomMarginEnabled(true);
                    viewFactory.setBottomMargin(80);

                    // The holder is looked up with the item's hashCode as its id. When the row is
                    // not on screen the result is null and nothing more happens.
                    ProductValidationItemViewFactory.ViewHolder findViewHolder = (ProductValidationItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(productItem.hashCode());
                    if (findViewHolder != null) {

                        viewFactory.disableVisibleManagment();
                        viewFactory.bindViewHolder(getActivity(), getAdapter(), productItem, findViewHolder, findViewHolder.getAdapterPosition());
                        viewFactory.enableVisibleManagment();

                        // The flip from face to back runs only if the back is still hidden, so a
                        // row that already shows its back is not turned again.
                        if (findViewHolder.vwBack.getVisibility() == View.GONE) {
                            FlipAnimation rotation = new FlipAnimation(findViewHolder.vwFace, findViewHolder.vwBack);
                            findViewHolder.vwRoot.startAnimation(rotation);
                        }
                        return;
                    }
                } else if (from.compareTo(OrmDecimal.ZERO) > 0 && to.compareTo(OrmDecimal.ZERO) == 0) {
                    //UnChecked
                    OrmProduct product = productItem.getProduct();
                    if (product != null && product.isMarking()) {
                        OrmCollection<PackageBarcodeItem> packageBarcodeList = PackageBarcodeItem.findPackageBarcodeItemList(getPackageBarcodeItemList(), productItem);
                        for (PackageBarcodeItem packageBarcodeItem : packageBarcodeList) {
                            packageBarcodeItem.setChecked(false);
                        }
                    }

                    if (FilterShowOnlyNotValidated.get()) {
                        // With the filter on, a drop straight from the full quantity reloads the
                        // list instead of animating. Example with quantity 3: 3 to 0 reloads,
                        // while 2 to 0 rebinds and flips.
                        if (from.compareTo(productItem.getQuantity()) == 0) {
                            reload().subscribe(new DisposableReloadObserver());
                            return;
                        }
                    }

                    ProductValidationItemViewFactory viewFactory = (ProductValidationItemViewFactory) getAdapter().getViewFactory();
                    viewFactory.setBottomMarginEnabled(true);
                    viewFactory.setBottomMargin(80);

                    ProductValidationItemViewFactory.ViewHolder findViewHolder = (ProductValidationItemViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(productItem.hashCode());
                    if (findViewHolder != null) {

                        viewFactory.disableVisibleManagment();
                        getAdapter().bindViewHolder(findViewHolder, findViewHolder.getAdapterPosition());
                        viewFactory.enableVisibleManagment();

                        FlipAnimation rotation = new FlipAnimation(findViewHolder.vwFace, findViewHolder.vwBack);
                        // Reversed, the flip turns the row from its back to its face.
                        rotation.reverse();
                        findViewHolder.vwRoot.startAnimation(rotation);

                        return;
                    }
                } else {
                    // Any other change reloads the filtered list only when it crosses from exactly
                    // the quantity to above it. Example with quantity 2: 2 to 3 reloads, 1 to 2
                    // does not.
                    if (FilterShowOnlyNotValidated.get()) {
                        if (from.compareTo(productItem.getQuantity()) == 0 && to.compareTo(productItem.getQuantity()) > 0) {
                            reload().subscribe(new DisposableReloadObserver());
                        }
                    }
                }
            }
        };

        /**
         * Keeps per-item observers in step with the list's membership and reloads after every
         * change. Removals are also announced to the adapter by index before the reload.
         */
        private ObservableList.ListObserver<ProductItem> productItemListObserver = new ObservableList.ListObserver<ProductItem>() {
            @Override
            public void onChange(Collection<ObservableList.Change<ProductItem>> changeList) {
                reload().subscribe(new DisposableReloadObserver());
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<ProductItem>> changeList) {
                for (ObservableList.Change<ProductItem> change : changeList) {
                    registerObserver(change.value, productItemFieldObserver);
                }
                reload().subscribe(new DisposableReloadObserver());
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<ProductItem>> changeList) {
                for (ObservableList.Change<ProductItem> change : changeList) {
                    unregisterObserver(change.value, productItemFieldObserver);
                    getAdapter().notifyItemRemoved(change.index);

                }
                reload().subscribe(new DisposableReloadObserver());
            }
        };


        private OrmWarehouse getWarehouse() {
            return (OrmWarehouse) getParentValue("warehouse");
        }

        private void setWarehouse(OrmWarehouse value) {
            setParentValue("warehouse", value);
        }

        private OrmCollection<ProductItem> getProductItemList() {
            return (OrmCollection<ProductItem>) getParentValue("productItemList");
        }

        private void setProductItemList(OrmCollection<ProductItem> value) {
            setParentValue("productItemList", value);
        }

        private OrmCollection<PackageBarcodeItem> getPackageBarcodeItemList() {
            return (OrmCollection<PackageBarcodeItem>) getParentValue("packageBarcodeItemList");
        }

        private void setPackageBarcodeItemList(OrmCollection<PackageBarcodeItem> value) {
            setParentValue("packageBarcodeItemList", value);
        }

        private OrmCollection<OrmProductWarehouseSlot> getProductWarehouseSlotList() {
            return getParentValue("productWarehouseSlotList", new OrmCollection<OrmProductWarehouseSlot>());
        }

        private void setProductWarehouseSlotList(OrmCollection<OrmProductWarehouseSlot> value) {
            setParentValue("productWarehouseSlotList", value);
        }

        /**
         * Example: "a(b" is not a valid expression, so it falls back to matching the literal text
         * "a(b".
         */
        private static Pattern compileSearchPattern(String text) {
            try {
                return Pattern.compile(text, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                return Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            String toolbarTitle = getToolbarTitle();
            // Keeps an existing toolbar title and uses the validation string only when none is
            // set. Grouping is switched on before the base onCreate runs.
            setToolbarTitle(toolbarTitle == null ? getString(R.string.msg_product_item_validation) : toolbarTitle);
            setShowGroups(true);

            super.onCreate(savedInstanceState);

            OrmListRecyclerAdapter<ProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), ProductItem.class);
            adapter.setSelectStatement(new OrmListSelectStatement<ProductItem>() {
                @Override
                public List<ProductItem> select(List<ProductItem> list) {
                    // The incoming list is ignored: rows always come from the shared item list.
                    // When the filter is on, nulls and checked items are dropped.
                    return FilterShowOnlyNotValidated.get() ? new ArrayList<ProductItem>(Collections2.filter(getProductItemList(), o -> o != null && !o.isChecked())) : new ArrayList<>(getProductItemList());
                }
            });
            adapter.setSearchingStatement(new OrmListSearchStatement<ProductItem>() {
                @Override
                public List<ProductItem> search(List<ProductItem> list) {
                    // The search text is used as a case-insensitive regular expression, or as a
                    // literal when it is not a valid one. For example, "a.c" matches "ABC". It is
                    // tested against the product's string form.
                    if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                        final Pattern pattern = compileSearchPattern(conditions.text());
                        return FluentIterable.from(list).filter(o -> o != null && pattern.matcher(StringHelper.toString(o.getProduct())).find()).toList();
                    }
                    return list;
                }
            });

            // Slot ordering is set up only for warehouses that allow slots. If the fetch throws
            // SQLException, no sorting statement is installed and the default order stays.
            if (WarehouseDao.isAllowSlots(getWarehouse())) {
                ProductWarehouseSlotDao productWarehouseSlotDao;
                try {
                    productWarehouseSlotDao = (ProductWarehouseSlotDao) ProjectHelper.instance().getDao(OrmProductWarehouseSlot.class);
                    setProductWarehouseSlotList(productWarehouseSlotDao.fetchProductItemListSlots(getWarehouse(), getProductItemList()));

                    // Indexes the slots by product once, so each comparison looks up a product's
                    // slots without scanning the whole slot list.
                    final Multimap<OrmProduct, OrmProductWarehouseSlot> productWarehouseSlotListByProduct = Multimaps.index(getProductWarehouseSlotList(), OrmProductWarehouseSlot::getProduct);

                    adapter.setSortingStatement(new OrmSortStatement<List<ProductItem>>() {
                        @Override
                        public List<ProductItem> sort(List<ProductItem> list) throws Exception {
                            // Items sort by the traversal order of their product's first slot.
                            // Items lacking a product, slot or slot reference get
                            // Integer.MAX_VALUE and go last. Ties keep item list order by index.
                            // Example: orders 5 and none put the first ahead; two slotless items
                            // at indexes 3 and 1 come out 1 then 3.
                            Collections.sort(list, (o1, o2) -> {

                                OrmDecimal traversalOrder1 = OrmDecimal.valueOf(Integer.MAX_VALUE);
                                if (o1 != null) {
                                    OrmProduct product = o1.getProduct();
                                    if (product != null) {
                                        // When a product has several slots, only the first one in
                                        // the multimap decides its position.
                                        OrmCollection<OrmProductWarehouseSlot> productWarehouseSlotList = new OrmCollection<>(productWarehouseSlotListByProduct.get(product));
                                        if (!productWarehouseSlotList.isEmpty()) {
                                            OrmProductWarehouseSlot productWarehouseSlot = productWarehouseSlotList.get(0);
                                            if (productWarehouseSlot != null) {
                                                OrmWarehouseSlot slot = productWarehouseSlot.getSlot();
                                                if (slot != null) {
                                                    traversalOrder1 = slot.getTraversalOrder();
                                                }
                                            }
                                        }
                                    }
                                }

                                OrmDecimal traversalOrder2 = OrmDecimal.valueOf(Integer.MAX_VALUE);
                                if (o2 != null) {
                                    OrmProduct product = o2.getProduct();
                                    if (product != null) {
                                        OrmCollection<OrmProductWarehouseSlot> productWarehouseSlotList = new OrmCollection<>(productWarehouseSlotListByProduct.get(product));
                                        if (!productWarehouseSlotList.isEmpty()) {
                                            OrmProductWarehouseSlot productWarehouseSlot = productWarehouseSlotList.get(0);
                                            if (productWarehouseSlot != null) {
                                                OrmWarehouseSlot slot = productWarehouseSlot.getSlot();
                                                if (slot != null) {
                                                    traversalOrder2 = slot.getTraversalOrder();
                                                }
                                            }
                                        }
                                    }
                                }
                                return ComparisonChain.start()
                                        .compare(traversalOrder1, traversalOrder2)
                                        .compare(getProductItemList().indexOf(o1), getProductItemList().indexOf(o2))
                                        .result();
                            });
                            return list;
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // These margin settings match what the field observer reapplies before it rebinds a
            // row.
            adapter.setViewFactory(new ProductValidationItemViewFactory(this));
            adapter.getViewFactory().setBottomMarginEnabled(true);
            adapter.getViewFactory().setBottomMargin(80);

            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<ProductItem>() {
                @Override
                public void onClick(ProductItem item, View view, int position) {
                    // A tap counts one more unit only for items that are not yet checked, not
                    // already above their quantity, and not marking products, which need a scanned
                    // code. Each refusal beeps and shows a dialog.
                    if (item.isChecked()) {
                        ToneHelper.beep();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_msg_product_full_validated, item.getProduct()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    } else if (item.getQuantity().compareTo(item.getCheckedQuantity()) < 0) {
                        ToneHelper.beep();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_msg_product_excess_validated, item.getProduct()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }

                    if (item.getProduct() != null && item.getProduct().isMarking()) {
                        ToneHelper.beep();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.msg_marking_item_required);
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }

                    // As with scans, the checked_quantity observer handles the row update from
                    // this change.
                    item.setCheckedQuantity(item.getCheckedQuantity().add(OrmDecimal.ONE));
                }

                @Override
                public void onLongClick(ProductItem item, View view, int position) {
                    // Long press opens the product's card, with the product passed under "object".
                    // Items without a product ignore it.
                    if (item.getProduct() != null) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", item.getProduct());

                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            setActionModeAdapter(new ActionModeAdapter() {
                @Override
                public int getMenuId() {
                    return R.menu.product_item_validation_action_mode_list;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Validate sets the checked quantity to the full quantity for each selected
                    // item that is not yet checked. Selected items without a product or with a
                    // marking product are left unchanged.
                    if (item.getItemId() == R.id.action_validate) {
                        for (ProductItem productItem : getSelectedItems()) {
                            OrmProduct product = productItem.getProduct();
                            if (product == null || product.isMarking()) {
                                continue;
                            }
                            if (!productItem.isChecked()) {
                                productItem.setCheckedQuantity(productItem.getQuantity());
                            }
                        }

                        return true;
                    }

                    return false;
                }
            });

            setAdapter(adapter);

            // Empty state shown when the list has no rows: a 100dp check icon with the
            // validation-finished title and subtitle.
            OrmGridFragment.DefaultEmptyAdapter emptyAdapter = new OrmGridFragment.DefaultEmptyAdapter() {

                @Override
                public Drawable getIcon() {
                    return new IconicsDrawable(ElderenPlatform.instance().getContext())
                            .icon(CommunityMaterial.Icon.cmd_check)
                            .color(getColor())
                            .sizeDp(100);
                }

                @Override
                public String getTitle() {
                    return ProductListFragment.this.getString(R.string.msg_product_item_validation_finished_title);
                }


                @Override
                public String getSubtitle() {
                    return ProductListFragment.this.getString(R.string.msg_product_item_validation_finished_subtitle);
                }

            };
            setEmptyAdapter(emptyAdapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both observers are registered on every resume: the field observer on the list's
            // items and the list observer on the collection itself.
            registerObserver((List<ProductItem>) getProductItemList(), (Object) productItemFieldObserver);
            registerObserver((Observable) getProductItemList(), (Object) productItemListObserver);
        }
    }

    /**
     * Dialog with a single checkbox that edits FilterShowOnlyNotValidated.
     */
    public static class FilterDialog extends OrmDialogFragment {
        public static FilterDialog newInstance() {
            FilterDialog filterDialog = new FilterDialog();
            return filterDialog;
        }

        /**
         * Reads the value that onViewCreated seeds under the checkbox's key.
         */
        public boolean isShowOnlyNotValidated() {
            return (Boolean) getValue("showOnlyNotValidated");
        }

        public void setShowOnlyInStock(boolean value) {
            setValue("showOnlyNotValidated", value);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_product_item_validation_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Seeds the checkbox's backing value from the stored flag, under the same key the
            // checkbox is bound to below.
            setShowOnlyInStock(FilterShowOnlyNotValidated.get().booleanValue());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Both the close icon and a click anywhere on the toolbar dismiss the dialog.
            toolbar.setNavigationOnClickListener(view1 -> getDialog().dismiss());
            toolbar.setOnClickListener(view1 -> getDialog().dismiss());

            OrmCheckBoxView cbShowOnlyNotValidated = view.findViewById(R.id.cb_show_only_not_validated);
            // Each checkbox change is written to the stored flag, and the outer fragment's
            // observer on that flag reloads the list.
            cbShowOnlyNotValidated.register(new OrmMapObservable(getDataHolder(), "showOnlyNotValidated"), (key, value) -> {
                FilterShowOnlyNotValidated.set(value);
            }, null);
        }

    }
}

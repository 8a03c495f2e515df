/*
 * Edits one product line of a receipt document in a dialog. The receipt comes from the parent's
 * "object" value, and the line is chosen by the "position" argument. onViewCreated binds each view
 * to a named property of that line through OrmModelObservable and loads every spinner's list
 * asynchronously, attaching the adapter and binding only when the load completes. Observers chain
 * the fields: a new product clears the feature and refreshes the feature, warehouse and unit
 * lists; a feature or unit change refetches the price; quantity and price changes recompute the
 * amounts. Products are picked in a separate list screen, and the choice comes back through
 * onFragmentResult. The receipt's edit permission decides which views are enabled.
 */
package com.elderen.android.tsd.receiptofproducts.shared.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;
import com.elderen.android.tsd.shared.viewfactories.WarehouseWithInStockSpinnerViewFactory;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReceiptOfProductsProductItemFragment extends OrmDialogFragment {



    /**
     * Request code for the product picker, started from the product field's click handler;
     * onFragmentResult accepts a result only when it carries this code.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * Puts the line's index into the arguments under "position", which getPosition reads back as
     * an index into the receipt's product item list. No context is passed to BundleHelper here
     * because the fragment is not attached yet.
     */
    public static ReceiptOfProductsProductItemFragment newInstance(int position) {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "position", position);
        ReceiptOfProductsProductItemFragment fragment = new ReceiptOfProductsProductItemFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The receipt is the parent's "object" value and may be null; the range check in onViewCreated
     * guards against that before any other use.
     */
    private OrmReceiptOfProducts getReceiptOfProducts() {
        return (OrmReceiptOfProducts) this.getParentValue("object");
    }

    /**
     * Returns -1 when no position was supplied, which the range check in onViewCreated treats as
     * invalid and answers by dismissing the dialog.
     */
    private int getPosition() {
        return this.getValue("position", Integer.valueOf(-1)).intValue();
    }

    /**
     * The line taken from the receipt's own list by get, so every edit made through the bound
     * views changes the receipt's item itself. All observers, select statements and validators
     * below read this field rather than a copy.
     */
    private OrmReceiptOfProducts.OrmProductItem productItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the dialog attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_receipt_of_products_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        final TextView tvFeature = view.findViewById(R.id.tv_feature);
        final OrmSpinnerView spFeature = view.findViewById(R.id.sp_feature);
        final OrmSpinnerView spUnit = view.findViewById(R.id.sp_unit);
        final TextView tvSerialNumber = view.findViewById(R.id.tv_serial_number);
        final OrmSpinnerView spSerialNumber = view.findViewById(R.id.sp_serial_number);
        final OrmSpinnerView spOrganization = view.findViewById(R.id.sp_organization);
        final OrmSpinnerView spWarehouse = view.findViewById(R.id.sp_warehouse);
        final OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);
        final OrmEditTextView etPrice = view.findViewById(R.id.et_price);
        final OrmEditTextView etVatRate = view.findViewById(R.id.et_vat_rate);
        final TextView tvVatRate = view.findViewById(R.id.tv_vat_rate);
        final TextView tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        final OrmEditTextView etVatAmount = view.findViewById(R.id.et_vat_amount);
        final OrmEditTextView etAmount = view.findViewById(R.id.et_amount);
        final TextView tvAmountWithVat = view.findViewById(R.id.tv_amount_with_vat);
        final OrmEditTextView etAmountWithVat = view.findViewById(R.id.et_amount_with_vat);

        // Keeps the soft keyboard hidden while the dialog opens; it is shown explicitly at the end
        // only when the quantity is zero.
        OrmActivity ormActivity = getOrmActivity();
        if (ormActivity != null) {
            ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // The index must lie within the receipt's list, and the receipt and list must be non-null.
        // Otherwise the dialog closes and the method returns before any binding, so nothing below
        // dereferences a null productItem.
        if (getPosition() >= 0 && getReceiptOfProducts() != null && getReceiptOfProducts().getProductItemList() != null && getReceiptOfProducts().getProductItemList().size() > getPosition()) {
            this.productItem = getReceiptOfProducts().getProductItemList().get(getPosition());
        } else {
            this.getDialog().dismiss();
            return;
        }

        // A SQLException thrown anywhere in the setup below ends in the catch at the bottom, which
        // shows a toast and closes the dialog. Bindings already registered by then stay in place.
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            // Each DAO is looked up by its model class and cast to its concrete type, so the
            // helper must hand out these exact DAO classes for these models or the cast throws
            // ClassCastException.
            ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) ProjectHelper.instance().getDao(OrmReceiptOfProducts.class);
            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
            ProductFeatureDao productFeatureDao = (ProductFeatureDao) projectHelper.getDao(OrmProductFeature.class);
            ProductUnitDao productUnitDao = (ProductUnitDao) projectHelper.getDao(OrmProductUnit.class);
            SerialNumberDao serialNumberDao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
            PriceTypeDao priceTypeDao = (PriceTypeDao) projectHelper.getDao(OrmPriceType.class);
            OrganizationDao organizationDao = (OrganizationDao) projectHelper.getDao(OrmOrganization.class);
            WarehouseDao warehouseDao = (WarehouseDao) projectHelper.getDao(OrmWarehouse.class);

            final Toolbar toolbar = view.findViewById(R.id.toolbar);

            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Both a tap on the toolbar and its back arrow close the dialog.
            toolbar.setOnClickListener(v -> getDialog().dismiss());
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            // Runs when the line's product changes. For a non-null product it drops a feature left
            // over from a different product and rebuilds the feature and warehouse view factories
            // around the new product. It then reloads the dependent lists and removes this line's
            // package barcode items. The title and the feature row are updated in every case,
            // including a null product.
            OrmValueObserver<OrmProduct> productObserver = (oldValue, newValue) -> {
                if (newValue != null) {
                    // The feature is kept when the same product is set again, so only a real
                    // change of product clears it.
                    if (!newValue.equals(oldValue)) {
                        if (productItem.getFeature() != null) {
                            productItem.setFeature(null);
                        }
                    }

                    ((OrmSpinnerAdapter) spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(
                            productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getReceiptOfProducts().getWarehouse())));

                    ((OrmSpinnerAdapter) spWarehouse.getAdapter()).setViewFactory(new WarehouseWithInStockSpinnerViewFactory(
                            productItem.getProduct(), productItem.getFeature()));

                    // concatArray subscribes to each refresh only after the previous one
                    // completes, so the feature, warehouse and unit lists reload one after another
                    // in that order.
                    Completable.concatArray(spFeature.refresh(), spWarehouse.refresh(), spUnit.refresh())
                            .subscribe(new DisposableReloadObserver());

                    // Runs for every non-null product, including the same product set again, so
                    // this line's package barcode items are dropped each time.
                    OrmReceiptOfProducts.OrmPackageBarcodeItem.removePackageBarcodeItemList(getReceiptOfProducts().getPackageBarcodeItemList(), productItem);
                }
                toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));
                // The feature label and spinner are shown only for a product whose feature option
                // is anything other than NotUsed. The same rule sets the initial visibility
                // further down.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                    tvFeature.setVisibility(View.VISIBLE);
                else
                    tvFeature.setVisibility(View.GONE);
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                    spFeature.setVisibility(View.VISIBLE);
                else
                    spFeature.setVisibility(View.GONE);
            };
            // Binds the product field to the line's "product" property with this observer; no
            // formatter is passed.
            etProduct.register(new OrmModelObservable(productItem, "product"), productObserver, null);
            // Opens the product list inside ContainerActivity in selection mode without
            // pagination. The picked product arrives in onFragmentResult under the request code
            // above.
            etProduct.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "title", getString(R.string.msg_select_product));
                BundleHelper.put(getActivity(), bundle, "pagination", false);
                BundleHelper.put(getActivity(), bundle, "selection", true);
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductListFragment.class.getName());

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });
            // A long press opens the current product's card instead of the picker. Returning true
            // consumes the press, so the click handler does not also fire. The keyboard is forced
            // hidden again first.
            etProduct.setOnLongClickListener(v -> {

                if (ormActivity != null) {
                    ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                if (productItem.getProduct() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "object", productItem.getProduct());
                    Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });


            // Lists the features that can be chosen for the line.
            OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<OrmProductFeature>(getActivity(), OrmProductFeature.class);
            featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> source) throws Exception {
                    // With no product, or a product that does not use features, the list is empty
                    // rather than a query with a null product.
                    if (productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                        return new ArrayList<>();

                    // Otherwise it lists the product's features that are in stock at the effective
                    // warehouse, read when each reload runs, so a warehouse change takes effect on
                    // the next refresh.
                    return productFeatureDao.builderByProductWithInStock(productItem.getProduct(), Utils.firstNonNull(
                            productItem.getWarehouse(), getReceiptOfProducts().getWarehouse())).query();
                }
            });
            featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(
                    productItem.getWarehouse(), getReceiptOfProducts().getWarehouse())));
            // The spinner receives its adapter, observer and validator only after the first load
            // completes. If the load fails, onError does nothing, and the spinner stays without an
            // adapter and unbound to the line.
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spFeature.setOnItemSelectedListener(null);
                    // The loaded adapter is wrapped in OrmNothingSelectedSpinnerAdapter, and the
                    // old item listener is cleared before the swap.
                    spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureAdapter, getActivity(), OrmProductFeature.class));
                    OrmValueObserver<OrmProductFeature> featureObserver = (oldValue, newValue) -> {
                        // Compares by reference, so only a different feature object triggers the
                        // update. The warehouse spinner then shows stock for the new feature, and
                        // the price is refetched when a product is set.
                        if (oldValue != newValue) {
                            ((OrmSpinnerAdapter) spWarehouse.getAdapter()).setViewFactory(new WarehouseWithInStockSpinnerViewFactory(
                                    productItem.getProduct(), newValue));

                            if (productItem.getProduct() != null) {
                                try {
                                    // The fetched price overwrites whatever price the line held,
                                    // including one typed in by hand. A failed fetch leaves the
                                    // old price in place and shows the error as a toast.
                                    productItem.setPrice(productPriceDao.fetchPrice(getReceiptOfProducts(), productItem));
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    };
                    spFeature.register(new OrmModelObservable(productItem, "feature"), featureObserver, null);
                    // Rejects a feature if another line of the receipt already has the same
                    // product with the same non-null feature. Pairs are compared by Guava's
                    // Objects.hashCode of (product, feature), and the edited line is skipped by
                    // identity. Example: line A holds product P with feature F. Choosing F while
                    // editing line B, also for P, gives equal hashes, and A's feature is non-null,
                    // so a toast appears and the choice is refused.
                    spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Override
                        public OrmValueValidator.ValidationResult validate(OrmProductFeature object) {
                            for (OrmReceiptOfProducts.OrmProductItem productItem : getReceiptOfProducts().getProductItemList()) {
                                // The loop variable shadows the field, which is why the edited
                                // line is reached through
                                // ReceiptOfProductsProductItemFragment.this.
                                long productItemHashCode = Objects.hashCode(productItem.getProduct(), productItem.getFeature());
                                long productFeatureHashCode = Objects.hashCode(ReceiptOfProductsProductItemFragment.this.productItem.getProduct(), object);
                                if (productItem != ReceiptOfProductsProductItemFragment.this.productItem && productItemHashCode == productFeatureHashCode && productItem.getFeature() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(object)), Toast.LENGTH_LONG).show();
                                    return OrmValueValidator.ValidationResult.newInstance(false, null);
                                }
                            }
                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Units come from the product itself; with no product the list is empty.
            OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter(getActivity(), OrmProductUnit.class);
            unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> source) throws Exception {
                    if (productItem.getProduct() == null) return new ArrayList<>();

                    return productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(unitAdapter, getActivity(), OrmProductUnit.class));

                    // Every unit change refetches the price from the receipt and the line. Unlike
                    // the feature observer there is no old-versus-new check, so setting the same
                    // unit again also refetches.
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"), (OrmValueObserver<OrmProductUnit>) (oldValue, newValue) -> {
                        try {
                            productItem.setPrice(productPriceDao.fetchPrice(getReceiptOfProducts(), productItem));
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Serial numbers are listed for the current product, or empty when none is set. The
            // spinner is bound to "serial_number" without an observer, so a selection writes only
            // that property.
            OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter = new OrmListSpinnerAdapter(getActivity(), OrmSerialNumber.class);
            serialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                @Override
                public List<OrmSerialNumber> select(List<OrmSerialNumber> source) throws Exception {
                    if (productItem.getProduct() == null) return new ArrayList<>();

                    return serialNumberDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmSerialNumber>());
            serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spSerialNumber.setOnItemSelectedListener(null);
                    spSerialNumber.setAdapter(new OrmNothingSelectedSpinnerAdapter(serialNumberAdapter, getActivity(), OrmSerialNumber.class));

                    spSerialNumber.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);

                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Organizations come from the DAO's default query with no filter by product. This
            // spinner only receives its adapter; no register call ties it to a property of the
            // line.
            OrmListSpinnerAdapter organizationAdapter = new OrmListSpinnerAdapter(getActivity(), OrmOrganization.class);
            organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override
                public List<OrmOrganization> select(List<OrmOrganization> source) throws Exception {
                    return organizationDao.defaultBuilder().query();
                }
            });
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmOrganization>());
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spOrganization.setOnItemSelectedListener(null);
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class));
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Warehouses are limited to those where the current product is in stock, and each
            // warehouse is displayed with that stock for the line's product and feature.
            final OrmListSpinnerAdapter warehouseAdapter = new OrmListSpinnerAdapter(getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> source) throws Exception {
                    return warehouseDao.builderForProductInStock(productItem.getProduct()).query();
                }
            });
            warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouse.setOnItemSelectedListener(null);
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class));

                    // A warehouse change rebuilds the feature view factory around the effective
                    // warehouse. It then refreshes the feature spinner, whose select statement
                    // reads the warehouse again, so the feature list follows the stock in the new
                    // place.
                    OrmValueObserver<OrmWarehouse> warehouseObserver = (oldValue, newValue) -> {
                        featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(
                                productItem.getWarehouse(), getReceiptOfProducts().getWarehouse())));
                        spFeature.refresh().subscribe(new DisposableReloadObserver());
                    };
                    spWarehouse.register(new OrmModelObservable<>(productItem, "warehouse"), warehouseObserver, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // A zero quantity is replaced by the default quantity preference before the field is
            // bound. As a result, the zero check at the end of setup only passes when that
            // preference is itself zero.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0)
                productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));

            // Quantity and price changes both recompute the line's amounts, using the receipt's
            // flag that says whether amounts include VAT.
            OrmValueObserver<OrmDecimal> quantityObserver = (oldValue, newValue) -> OrmReceiptOfProducts.OrmProductItem.updateProductItemAmount(productItem, getReceiptOfProducts().isAmountIncludeVat());
            etQuantity.register(new OrmModelObservable(productItem, "quantity"), quantityObserver, new OrmDecimalFormatter());

            etPrice.register(new OrmModelObservable(productItem, "price"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) ->
                    OrmReceiptOfProducts.OrmProductItem.updateProductItemAmount(productItem, getReceiptOfProducts().isAmountIncludeVat()), new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getReceiptOfProducts().getCurrency();
                }
            });

            // The VAT rate is shown through an enumeration formatter and bound without an
            // observer; the field is disabled further down, so it only displays the value.
            etVatRate.register(new OrmModelObservable(productItem, "vat_rate"), null, new OrmEnumerationFormatter<OrmVatRate>());

            etVatAmount.register(new OrmModelObservable(productItem, "vat_amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getReceiptOfProducts().getCurrency();
                }
            });

            // The VAT amount label names whether VAT is included in the amount or added on top,
            // following the receipt's flag.
            if (getReceiptOfProducts().isAmountIncludeVat())
                tvVatAmount.setText(R.string.field_vat_include);
            else
                tvVatAmount.setText(R.string.field_vat_not_include);

            etAmount.register(new OrmModelObservable(productItem, "amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getReceiptOfProducts().getCurrency();
                }
            });

            etAmountWithVat.register(new OrmModelObservable(productItem, "amount_with_vat"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getReceiptOfProducts().getCurrency();
                }
            });

            boolean editable;

            // Editability comes from the receipt DAO and gates every user-editable control below;
            // the computed amount fields are disabled regardless.
            if (getReceiptOfProducts() == null || receiptOfProductsDao.canEdit(getReceiptOfProducts()))
                editable = true;
            else
                editable = false;

            //region Configure
            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                tvFeature.setVisibility(View.VISIBLE);
            else
                tvFeature.setVisibility(View.GONE);

            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                spFeature.setVisibility(View.VISIBLE);
            else
                spFeature.setVisibility(View.GONE);

            // The serial number row is shown only if three things hold: product reservation is
            // allowed by a predefined constant (false when absent), a product is set, and that
            // product uses serial numbers. It is enabled only if the line is also editable and the
            // product is not a gift card; a null product type counts as not a gift card.
            boolean allowReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.valueOf(false)).booleanValue();

            boolean isVisibleSerialNumberView = allowReservation && productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();

            boolean isEnabledSerialNumberView = editable && isVisibleSerialNumberView && (productItem.getProduct().getType() == null || !productItem.getProduct().getType().equals(OrmProductType.GiftCard));

            // The VAT rate row follows the organization's VAT use. The VAT amount and
            // amount-with-VAT rows also need a rate other than NoVat, so a null rate or NoVat
            // hides both even when the organization uses VAT.
            boolean isUseVat = VatRateHelper.isUseVat(getReceiptOfProducts().getOrganization());

            boolean isVisibleVatAmount = isUseVat && productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat);

            etProduct.setEnabled(editable);
            spFeature.setEnabled(editable);
            spUnit.setEnabled(editable);
            tvSerialNumber.setVisibility(isVisibleSerialNumberView ? View.VISIBLE : View.GONE);
            spSerialNumber.setVisibility(isVisibleSerialNumberView ? View.VISIBLE : View.GONE);
            spSerialNumber.setEnabled(isEnabledSerialNumberView);
            spOrganization.setEnabled(editable);
            spWarehouse.setEnabled(editable);
            etQuantity.setEnabled(editable);
            // Price can be edited only when the document is editable and the preference allows
            // changing a line's price.
            etPrice.setEnabled(editable && OrmPreferences.AllowProductItemChangePrice.get().booleanValue());

            // The VAT rate, VAT amount, amount with VAT and amount are always disabled, because
            // they are derived from other fields by the recalculation above.
            etVatRate.setEnabled(false);
            tvVatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);
            etVatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);

            etVatAmount.setEnabled(false);
            tvVatAmount.setVisibility(isVisibleVatAmount ? View.VISIBLE : View.GONE);
            etVatAmount.setVisibility(isVisibleVatAmount ? View.VISIBLE : View.GONE);

            etAmountWithVat.setEnabled(false);
            tvAmountWithVat.setVisibility(isVisibleVatAmount ? View.VISIBLE : View.GONE);
            etAmountWithVat.setVisibility(isVisibleVatAmount ? View.VISIBLE : View.GONE);

            etAmount.setEnabled(false);
            //endregion

            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0)
                etQuantity.post(() -> {
                    etQuantity.requestFocus();
                    InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                });
            else
                view.requestFocus();
        } catch (SQLException e) {
            // A database error is logged and shown as a toast, and the dialog is closed without
            // finishing the remaining setup.
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            getDialog().dismiss();
        }
    }

    /**
     * Only an OK result from the product picker is applied. The returned "object" is cast to
     * OrmProduct and written to the line; the product field is bound to that property with the
     * product observer.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT && resultCode == Activity.RESULT_OK)
            this.productItem.setProduct((OrmProduct) data.unsafeGet("object"));
    }
}

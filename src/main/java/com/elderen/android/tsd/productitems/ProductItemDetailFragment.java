/*
 * Edits one line of a product list held by the parent screen, in a dialog, and finds that line by
 * the position stored in the fragment arguments. onViewCreated looks up the line and binds each of
 * its fields to a view through model observables. It then loads the feature, unit, serial-number,
 * price-type and warehouse spinners asynchronously from their DAOs. Observers pass changes along:
 * a new product resets the VAT rate and feature, a new feature or unit refetches the price, a new
 * price type refetches it after a confirmation, and quantity, price and discount edits recompute
 * the amounts and refresh the computed discount field. Flags from the parent and from preferences
 * decide which views are shown or editable. A product chosen in a separate list screen comes back
 * through onFragmentResult.
 */
package com.elderen.android.tsd.productitems;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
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
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;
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

public class ProductItemDetailFragment extends OrmDialogFragment {
    /**
     * Request code for the product picker started by the product field's click listener;
     * onFragmentResult reacts only to results carrying this code.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * The line being edited, taken from the parent's list in onViewCreated. Every binding,
     * observer and validator below reads and writes this object. It stays null when the position
     * check fails and the dialog is dismissed.
     */
    private ProductItem productItem;

    /**
     * Stores the position in the arguments under "position", the key that getPosition reads back.
     * A fragment built without this factory reads -1 and closes itself in onViewCreated.
     */
    public static ProductItemDetailFragment newInstance(int position) {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "position", position);

        ProductItemDetailFragment fragment = new ProductItemDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Reads the shared list from the parent under "productItemList". The feature validator scans
     * the same list to find other lines with the same product and feature.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        return getParentValue("productItemList");
    }

    private void setProductItemList(OrmCollection<ProductItem> productItemList) {
        setParentValue("productItemList", productItemList);
    }

    /**
     * Organization from the parent; it feeds the VAT rate lookup when the product changes and
     * decides whether the VAT views are shown at all.
     */
    private OrmOrganization getOrganization() {
        return getParentValue("organization");
    }

    /**
     * Parent's price type, used as the fallback whenever the line itself has no price type before
     * a price is fetched.
     */
    private OrmPriceType getPriceType() {
        return getParentValue("priceType");
    }

    /**
     * Parent's warehouse, used as the fallback when the line has no warehouse of its own for
     * stock-aware feature lists.
     */
    private OrmWarehouse getWarehouse() {
        return getParentValue("warehouse");
    }

    /**
     * Every currency formatter in this class calls this at format time, so amounts are formatted
     * with whatever currency the parent holds then.
     */
    private OrmCurrency getCurrency() {
        return getParentValue("currency");
    }

    /**
     * The boolean parent flags below all default to false when the parent has no value. A missing
     * setting therefore gives plain lists, locked price and discount fields, and a hidden
     * warehouse row.
     */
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

    /**
     * Passed to every price fetch and amount recomputation, and picks the label text of the VAT
     * amount row.
     */
    private boolean isAmountIncludeVat() {
        return getParentValue("isAmountIncludeVat", false);
    }

    /**
     * A default of -1 always fails the range check in onViewCreated, which then dismisses the
     * dialog.
     */
    private int getPosition() {
        return getValue("position", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OrmEditTextView etProductView = view.findViewById(R.id.et_product);

        TextView tvFeatureView = view.findViewById(R.id.tv_feature);
        OrmSpinnerView spFeatureView = view.findViewById(R.id.sp_feature);

        OrmSpinnerView spUnitView = view.findViewById(R.id.sp_unit);

        TextView tvSerialNumberView = view.findViewById(R.id.tv_serial_number);
        OrmSpinnerView spSerialNumberView = view.findViewById(R.id.sp_serial_number);

        OrmSpinnerView spPriceTypeView = view.findViewById(R.id.sp_price_type);

        TextView tvWarehouseView = view.findViewById(R.id.tv_warehouse);
        OrmSpinnerView spWarehouseView = view.findViewById(R.id.sp_warehouse);

        OrmEditTextView etQuantityView = view.findViewById(R.id.et_quantity);

        OrmEditTextView etPriceView = view.findViewById(R.id.et_price);

        OrmEditTextView etAutoDiscountPercentView = view.findViewById(R.id.et_auto_discount_percent);
        OrmEditTextView etManualDiscountPercentView = view.findViewById(R.id.et_manual_discount_percent);
        OrmEditTextView etDiscount = view.findViewById(R.id.et_discount);

        TextView tvVatRateView = view.findViewById(R.id.tv_vat_rate);
        OrmEditTextView etVatRateView = view.findViewById(R.id.et_vat_rate);

        OrmEditTextView etVatAmountView = view.findViewById(R.id.et_vat_amount);
        TextView tvVatAmountView = view.findViewById(R.id.tv_vat_amount);

        OrmEditTextView etAmountView = view.findViewById(R.id.et_amount);

        TextView tvAmountWithVatView = view.findViewById(R.id.tv_amount_with_vat);
        OrmEditTextView etAmountWithVatView = view.findViewById(R.id.et_amount_with_vat);

        // Keeps the soft keyboard hidden when the dialog opens. The focus step at the end may
        // still show it explicitly for the quantity field.
        OrmActivity activity = getOrmActivity();
        if (activity != null)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Accepts only 0 <= position < size. For example, a list of 3 lines accepts positions 0 to
        // 2, while position 3 or the default -1 leads straight to dismissing the dialog.
        if (getPosition() >= 0 && getProductItemList() != null && getProductItemList().size() > getPosition()) {
            this.productItem = getProductItemList().get(getPosition());
            try {
                // All synchronous setup runs inside this try, so an SQLException while the views
                // are wired shows a toast and closes the dialog through the catch at the end.
                ProjectHelper projectHelper = ProjectHelper.instance();

                ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
                ProductFeatureDao productFeatureDao = (ProductFeatureDao) projectHelper.getDao(OrmProductFeature.class);
                ProductUnitDao productUnitDao = (ProductUnitDao) projectHelper.getDao(OrmProductUnit.class);
                SerialNumberDao serialNumberDao = (SerialNumberDao) projectHelper.getDao(OrmSerialNumber.class);
                PriceTypeDao priceTypeDao = (PriceTypeDao) projectHelper.getDao(OrmPriceType.class);
                WarehouseDao warehouseDao = (WarehouseDao) projectHelper.getDao(OrmWarehouse.class);

                Toolbar toolbar = view.findViewById(R.id.toolbar);
                toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
                toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
                // A tap on the toolbar or on its back arrow closes the dialog.
                toolbar.setOnClickListener(v -> getDialog().dismiss());
                toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

                // Product observer. It recomputes the VAT rate, drops a feature left over from a
                // different product and rebuilds the stock-aware view factories. It then refreshes
                // quantity, feature and unit, updates the title and toggles the feature row.
                etProductView.register(new OrmModelObservable<>(productItem, "product"), (OrmValueObserver<OrmProduct>) (oldValue, newValue) -> {
                    if (newValue != null) {
                        // The VAT rate depends on both the organization and the product, so it is
                        // fetched again for every non-null product.
                        productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), newValue));

                        // A feature belongs to one product, so a change to a different product
                        // clears it. Picking the same product again keeps the feature.
                        if (!newValue.equals(oldValue) && productItem.getFeature() != null)
                            productItem.setFeature(null);

                        // In stock mode the row factories are rebuilt so that the feature rows
                        // show stock of the new product at the line's warehouse, or at the
                        // parent's warehouse when the line has none. The warehouse rows show stock
                        // of the new product and its current feature.
                        if (isProductInStockEnabled()) {
                            OrmWarehouse warehouse = Utils.firstNonNull(productItem.getWarehouse(), getWarehouse());
                            ((OrmSpinnerAdapter) spFeatureView.getAdapter())
                                    .setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), warehouse));

                            ((OrmSpinnerAdapter) spWarehouseView.getAdapter())
                                    .setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));
                        }

                        // concatArray runs the three refreshes one after another, in this order;
                        // the feature and unit lists query again for the new product.
                        Completable.concatArray(etQuantityView.refresh(), spFeatureView.refresh(), spUnitView.refresh())
                                .subscribe(new DisposableReloadObserver());
                    }

                    // The title changes even when the product is cleared, falling back to the
                    // unavailable text.
                    toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));

                    // The same visibility rule as the initial setup further down, applied again
                    // because the feature option belongs to the product.
                    if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                        tvFeatureView.setVisibility(View.VISIBLE);
                        spFeatureView.setVisibility(View.VISIBLE);
                    } else {
                        tvFeatureView.setVisibility(View.GONE);
                        spFeatureView.setVisibility(View.GONE);
                    }
                }, null);

                // Opens the product list in selection mode, without pagination, inside
                // ContainerActivity. The chosen product comes back through onFragmentResult under
                // FRAGMENT_REQUEST_PICK_PRODUCT.
                etProductView.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "title", getString(R.string.msg_select_product));
                    BundleHelper.put(getActivity(), bundle, "pagination", false);
                    BundleHelper.put(getActivity(), bundle, "selection", true);
                    BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
                });

                // A long press opens the card of the current product and does nothing without one.
                // Returning true consumes the press, so the click listener does not also start the
                // picker.
                etProductView.setOnLongClickListener(v -> {
                    if (activity != null)
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    if (productItem.getProduct() != null) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", productItem.getProduct());

                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }

                    return true;
                });

                // Feature list: empty when there is no product or the product does not use
                // features.
                OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
                featureAdapter.setSelectStatement(collection -> {
                    if (productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                        return new ArrayList<>();

                    // In stock mode only features in stock at the line's warehouse, or at the
                    // parent's warehouse when the line has none, are listed; otherwise all
                    // features of the product are.
                    if (isProductInStockEnabled()) {
                        OrmWarehouse warehouse = Utils.firstNonNull(productItem.getWarehouse(), getWarehouse());
                        return productFeatureDao.builderByProductWithInStock(productItem.getProduct(), warehouse).query();
                    } else
                        return productFeatureDao.builderByProduct(productItem.getProduct()).query();
                });

                // The initial row factory follows the same rule. The product and warehouse
                // observers replace it later.
                if (isProductInStockEnabled()) {
                    OrmWarehouse warehouse = Utils.firstNonNull(productItem.getWarehouse(), getWarehouse());
                    featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), warehouse));
                } else
                    featureAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

                // The reload is asynchronous, so the spinner gets its adapter, binding and
                // validator only after the list has loaded.
                featureAdapter
                        .reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                // Detaches any earlier listener before the adapter is swapped in.
                                spFeatureView.setOnItemSelectedListener(null);
                                // Wraps the loaded list so that the spinner can show a
                                // nothing-selected entry.
                                spFeatureView.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(featureAdapter, getActivity(), OrmProductFeature.class));

                                spFeatureView.register(new OrmModelObservable<>(productItem, "feature"), (oldValue, newValue) -> {
                                    // Compares by reference; the same feature object, or null to
                                    // null, triggers nothing.
                                    if (oldValue == newValue)
                                        return;

                                    // In stock mode the warehouse rows are rebuilt to show stock
                                    // of the new feature.
                                    if (isProductInStockEnabled()) {
                                        ((OrmSpinnerAdapter) spWarehouseView.getAdapter())
                                                .setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), (OrmProductFeature) newValue));
                                    }

                                    // A feature can change the price, so it is refetched when a
                                    // product is set. The line's price type wins over the
                                    // parent's; for example, a line without a price type uses the
                                    // parent's type.
                                    if (productItem.getProduct() != null) {
                                        try {
                                            OrmPriceType priceType = Utils.firstNonNull(productItem.getPriceType(), getPriceType());
                                            productItem.setPrice(productPriceDao.fetchPrice(productItem, priceType, isAmountIncludeVat()));
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, null);

                                // Rejects a feature already used by another item of the same product
                                spFeatureView.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                                    @Override
                                    public OrmValueValidator.ValidationResult validate(OrmProductFeature entity) {
                                        // Builds Objects.hashCode over the product and feature of
                                        // every other line and over this line's product with the
                                        // candidate feature. Another line, compared by reference,
                                        // with an equal code and a non-null feature rejects the
                                        // choice and shows a toast. For example, if another line
                                        // for product A holds feature Red, choosing Red here fails
                                        // while Blue passes.
                                        for (ProductItem dbProductItem : getProductItemList()) {
                                            long dbHashCode = Objects.hashCode(dbProductItem.getProduct(), dbProductItem.getFeature());
                                            long productItemHashCode = Objects.hashCode(productItem.getProduct(), entity);
                                            if (dbProductItem != productItem && dbHashCode == productItemHashCode && dbProductItem.getFeature() != null) {
                                                Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(entity)), Toast.LENGTH_LONG).show();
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

                // Unit list: empty without a product, otherwise the units of the line's product.
                OrmListSpinnerAdapter<OrmProductUnit> productItemListAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
                productItemListAdapter.setSelectStatement(collection -> {
                    if (productItem.getProduct() == null)
                        return new ArrayList<>();
                    else
                        return productUnitDao.builderForProduct(productItem.getProduct()).query();
                });
                productItemListAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                productItemListAdapter
                        .reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                spUnitView.setOnItemSelectedListener(null);
                                spUnitView.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(productItemListAdapter, getActivity(), OrmProductUnit.class));

                                // Each change of unit refetches the price for the line, using the
                                // same price type fallback as the feature observer.
                                spUnitView.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {
                                    try {
                                        OrmPriceType priceType = Utils.firstNonNull(productItem.getPriceType(), getPriceType());
                                        productItem.setPrice(productPriceDao.fetchPrice(productItem, priceType, isAmountIncludeVat()));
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

                // Serial number list: empty without a product, otherwise the serial numbers of the
                // line's product.
                OrmListSpinnerAdapter<OrmSerialNumber> partieListAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
                partieListAdapter.setSelectStatement(collection -> {
                    if (productItem.getProduct() == null)
                        return new ArrayList<>();
                    else
                        return serialNumberDao.builderForProduct(productItem.getProduct()).query();
                });
                partieListAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                partieListAdapter
                        .reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                spSerialNumberView.setOnItemSelectedListener(null);
                                spSerialNumberView.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(partieListAdapter, getActivity(), OrmSerialNumber.class));

                                // Bound with no observer and no formatter, so a selection only
                                // writes serial_number on the line.
                                spSerialNumberView.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });

                // Lists every price type through the DAO's default query.
                OrmListSpinnerAdapter<OrmPriceType> priceTypeListSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
                priceTypeListSpinnerAdapter.setSelectStatement(collection -> priceTypeDao.defaultBuilder().query());
                priceTypeListSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                priceTypeListSpinnerAdapter
                        .reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                spPriceTypeView.setOnItemSelectedListener(null);

                                // The AllowProductItemChangePrice preference picks which adapter
                                // variant wraps the list. The longer constructor also gets the
                                // not-selected label text and a true flag.
                                boolean isAllowEditPriceType = OrmPreferences.AllowProductItemChangePrice.get();
                                if (isAllowEditPriceType) {
                                    OrmNothingSelectedSpinnerAdapter<OrmPriceType> adapter = new OrmNothingSelectedSpinnerAdapter<>(priceTypeListSpinnerAdapter, getActivity(), OrmPriceType.class, getString(R.string.msg_not_selected), true);
                                    spPriceTypeView.setAdapter(adapter);
                                } else {
                                    OrmNothingSelectedSpinnerAdapter<OrmPriceType> adapter = new OrmNothingSelectedSpinnerAdapter<>(priceTypeListSpinnerAdapter, getActivity(), OrmPriceType.class);
                                    spPriceTypeView.setAdapter(adapter);
                                }

                                // Ignores a cleared or unchanged price type, and any change while
                                // the fragment has no activity, because the confirmation dialog
                                // needs one. Only Yes refetches the price and refreshes the
                                // discount; No leaves the old price on the line.
                                spPriceTypeView.register(new OrmModelObservable<>(productItem, "price_type"), (oldValue, newValue) -> {
                                    if (newValue == null || oldValue == newValue || getActivity() == null)
                                        return;

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                    builder.setCancelable(true);
                                    builder.setTitle(R.string.msg_attention);
                                    builder.setMessage(R.string.msg_question_recalculate_prices);
                                    builder.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                                        try {
                                            OrmPriceType priceType = Utils.firstNonNull(productItem.getPriceType(), getPriceType());
                                            productItem.setPrice(productPriceDao.fetchPrice(productItem, priceType, isAmountIncludeVat()));

                                            // The discount is computed from the line, so it is
                                            // refreshed after the new price.
                                            etDiscount.refresh().subscribe(new DisposableReloadObserver());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    builder.setNegativeButton(R.string.action_no, null);
                                    builder.show();
                                }, null);
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });

                // Warehouse list: in stock mode only warehouses that hold the product, otherwise
                // all warehouses.
                OrmListSpinnerAdapter<OrmWarehouse> warehouseSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
                warehouseSpinnerAdapter.setSelectStatement(collection -> {
                    if (isProductInStockEnabled())
                        return warehouseDao.builderForProductInStock(productItem.getProduct()).query();
                    else
                        return warehouseDao.defaultBuilder().query();
                });

                // The initial row factory shows stock of the product and its current feature in
                // stock mode; the product and feature observers replace it later.
                if (isProductInStockEnabled())
                    warehouseSpinnerAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));
                else
                    warehouseSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

                warehouseSpinnerAdapter
                        .reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                spWarehouseView.setOnItemSelectedListener(null);
                                spWarehouseView.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(warehouseSpinnerAdapter, getActivity(), OrmWarehouse.class));

                                // In stock mode a warehouse change rebuilds the feature rows so
                                // that they show stock at the selected warehouse, falling back to
                                // the parent's warehouse when the selection is cleared.
                                spWarehouseView.register(new OrmModelObservable<>(productItem, "warehouse"), (oldValue, newValue) -> {
                                    if (!isProductInStockEnabled())
                                        return;

                                    OrmWarehouse warehouse = Utils.firstNonNull(productItem.getWarehouse(), getWarehouse());
                                    featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), warehouse));
                                }, null);
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });

                // Products with serial numbers default to a quantity of one
                if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                    // Starts at 1, which products with serial numbers keep. Other lines, or a line
                    // with no product, take the preference default; for example, a default of 3
                    // sets quantity 3.
                    Integer quantity = 1;

                    if (productItem.getProduct() == null || !productItem.getProduct().isUseSerialNumbers())
                        quantity = OrmPreferences.DefaultProductItemQuantity.get().intValue();

                    productItem.setQuantity(OrmDecimal.valueOf(quantity));
                }

                // A quantity change recomputes the line amounts first and then refreshes the
                // discount field, which reads them.
                etQuantityView.register(new OrmModelObservable<>(productItem, "quantity"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                }, new OrmDecimalFormatter());

                // Products with serial numbers accept at most 1. For example, 2 is rejected with
                // the limit message, while 1 or 0.5 passes. Null values and products without
                // serial numbers always pass.
                etQuantityView.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                    @Override
                    public ValidationResult validate(OrmDecimal object) throws Exception {
                        OrmProduct product = productItem.getProduct();
                        if (product != null && product.isUseSerialNumbers() && object != null) {
                            if (object.compareTo(OrmDecimal.ONE) > 0) {
                                return ValidationResult.newInstance(false, R.string.msg_product_serial_number_quantity_limit);
                            }
                        }

                        return ValidationResult.newInstance(true, null);
                    }
                });

                // A price edit takes the same recompute-then-refresh path as quantity.
                etPriceView.register(new OrmModelObservable<>(productItem, "price"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) -> {
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                }, new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProductItemDetailFragment.this.getCurrency();
                    }
                });

                // The same recompute path applies to the automatic discount percent, although its
                // view is disabled further down.
                etAutoDiscountPercentView.register(new OrmModelObservable<>(productItem, "auto_discount_percent"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                }, new OrmPercentFormatter());

                // A manual discount change also recomputes the amounts and refreshes the discount
                // field.
                etManualDiscountPercentView.register(new OrmModelObservable<>(productItem, "manual_discount_percent"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                }, new OrmPercentFormatter());

                etManualDiscountPercentView.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                    @Override
                    public ValidationResult validate(OrmDecimal object) {
                        // The manual discount is held as a fraction in [0, 1). For example, 0 and
                        // 0.15 pass, while 1 or -0.1 are rejected.
                        return ValidationResult.newInstance(object.compareTo(OrmDecimal.ZERO) >= 0 && object.compareTo(OrmDecimal.ONE) < 0, null);
                    }
                });

                // The discount is not a stored field. This computed observable calls fetchDiscount
                // on each refresh, which is why every observer that changes amounts ends with
                // etDiscount.refresh().
                etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                    @Override
                    public OrmCurrencyNumber get() {
                        return ProductItem.fetchDiscount(productItem);
                    }
                }, null, new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProductItemDetailFragment.this.getCurrency();
                    }
                });

                // Display only. The product observer writes the VAT rate.
                etVatRateView.register(new OrmModelObservable<>(productItem, "vat_rate"), null, new OrmEnumerationFormatter<>());

                // Display only, with no observer; it shows the VAT amount held on the line in the
                // parent's currency.
                etVatAmountView.register(new OrmModelObservable<>(productItem, "vat_amount"), null, new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProductItemDetailFragment.this.getCurrency();
                    }
                });

                // The label says whether the VAT amount shown is included in the amount, following
                // the parent's isAmountIncludeVat flag.
                if (isAmountIncludeVat())
                    tvVatAmountView.setText(R.string.field_vat_include);
                else
                    tvVatAmountView.setText(R.string.field_vat_not_include);

                etAmountView.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProductItemDetailFragment.this.getCurrency();
                    }
                });

                etAmountWithVatView.register(new OrmModelObservable<>(productItem, "amount_with_vat"), null, new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProductItemDetailFragment.this.getCurrency();
                    }
                });

                // Initial feature row visibility. The product observer applies the same rule again
                // on each change.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    tvFeatureView.setVisibility(View.VISIBLE);
                    spFeatureView.setVisibility(View.VISIBLE);
                } else {
                    tvFeatureView.setVisibility(View.GONE);
                    spFeatureView.setVisibility(View.GONE);
                }

                // Serial numbers are shown only when the predefined AllowProductReservation
                // constant holds, with false passed for the default, and the line's product uses
                // serial numbers.
                boolean useSerialNumber = ConstantDao.getPredefinedConstant("AllowProductReservation", false)
                        && productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();

                // Editable only when shown and the product is not a gift card; a product with no
                // type counts as editable.
                boolean editableSerialNumber = useSerialNumber && (productItem.getProduct().getType() == null || !productItem.getProduct().getType().equals(OrmProductType.GiftCard));

                boolean useVat = VatRateHelper.isUseVat(getOrganization());

                // For example, a line whose rate is NoVat, or an organization without VAT, hides
                // both the VAT amount rows and the amount-with-VAT rows.
                boolean showVatAmount = useVat && productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat);

                // Product, feature and unit views are enabled together through this one flag.
                boolean editableProductItem = true;

                etProductView.setEnabled(editableProductItem);
                spFeatureView.setEnabled(editableProductItem);
                spUnitView.setEnabled(editableProductItem);
                tvSerialNumberView.setVisibility(useSerialNumber ? View.VISIBLE : View.GONE);
                spSerialNumberView.setVisibility(useSerialNumber ? View.VISIBLE : View.GONE);
                spSerialNumberView.setEnabled(editableSerialNumber);
                // Whether the price type can be changed comes from the
                // AllowProductItemChangePriceType preference.
                spPriceTypeView.setEnabled(OrmPreferences.AllowProductItemChangePriceType.get());
                // The parent's isAllowEditWarehouse flag shows and enables the warehouse row
                // together.
                tvWarehouseView.setVisibility(isAllowEditWarehouse() ? View.VISIBLE : View.GONE);
                spWarehouseView.setVisibility(isAllowEditWarehouse() ? View.VISIBLE : View.GONE);
                spWarehouseView.setEnabled(isAllowEditWarehouse());
                etQuantityView.setEnabled(true);
                etPriceView.setEnabled(isAllowEditProductItemPrice());
                // The automatic discount, VAT rate, VAT amount, amount with VAT, discount and
                // amount views are display only; observers fill them.
                etAutoDiscountPercentView.setEnabled(false);
                // Focusability is set with enabled, so a manual discount that may not be edited
                // can't take focus either.
                etManualDiscountPercentView.setFocusable(isAllowEditProductItemManualDiscount());
                etManualDiscountPercentView.setFocusableInTouchMode(isAllowEditProductItemManualDiscount());
                etManualDiscountPercentView.setEnabled(isAllowEditProductItemManualDiscount());
                etVatRateView.setEnabled(false);
                tvVatRateView.setVisibility(useVat ? View.VISIBLE : View.GONE);
                etVatRateView.setVisibility(useVat ? View.VISIBLE : View.GONE);
                etVatAmountView.setEnabled(false);
                tvVatAmountView.setVisibility(showVatAmount ? View.VISIBLE : View.GONE);
                etVatAmountView.setVisibility(showVatAmount ? View.VISIBLE : View.GONE);
                etAmountWithVatView.setEnabled(false);
                tvAmountWithVatView.setVisibility(showVatAmount ? View.VISIBLE : View.GONE);
                etAmountWithVatView.setVisibility(showVatAmount ? View.VISIBLE : View.GONE);
                etDiscount.setEnabled(false);
                etAmountView.setEnabled(false);

                // Reached only when the quantity is still zero after defaulting above, for example
                // when the preference default is 0. Posting defers focus and the keyboard until
                // the view is attached, overriding the hidden-keyboard mode set earlier. Otherwise
                // the root view requests focus and the keyboard stays hidden.
                if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                    etQuantityView.post(() -> {
                        etQuantityView.requestFocus();
                        ElderenPlatform platform = ElderenPlatform.instance();
                        InputMethodManager imm = (InputMethodManager) platform.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etQuantityView, InputMethodManager.SHOW_IMPLICIT);
                    });
                } else
                    view.requestFocus();
            } catch (SQLException e) {
                // A setup failure is logged, shown as a toast, and closes the dialog.
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                getDialog().dismiss();
            }

        } else
            getDialog().dismiss();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> arguments) {
        // Only the product picker's request code is handled; other codes are ignored. RESULT_OK
        // stores the picked product, read under "object", on the line, while a cancelled pick
        // leaves the product unchanged.
        switch (requestCode) {
            case FRAGMENT_REQUEST_PICK_PRODUCT:
                if (resultCode == Activity.RESULT_OK)
                    productItem.setProduct(arguments.unsafeGet("object"));
                break;
        }
    }
}

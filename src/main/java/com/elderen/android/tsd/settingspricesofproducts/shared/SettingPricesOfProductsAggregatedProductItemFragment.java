/*
 * Shows a dialog for editing one aggregated price line of a price-setting document. The line is
 * picked from a list supplied by the parent, using the "position" argument, and the aggregation
 * mode decides which fields appear. In onViewCreated each widget is bound to a field of the line,
 * and the feature, unit and price-type spinners are loaded asynchronously. A price edit is copied
 * into the nested lines, and then prices are recalculated across the whole parent list. The
 * composition button opens the nested lines one aggregation level deeper. onFragmentResult applies
 * a chosen product or an edited composition, and onResume re-derives which widgets are enabled and
 * visible.
 */
package com.elderen.android.tsd.settingspricesofproducts.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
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
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.database.dao.SettingPricesOfProductsAggregatedProductItemDao;
import com.elderen.android.tsd.core.models.SettingPricesOfProductsAggregatedProductItem;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts.SettingPricesOfProductsAggregatedProductItemListActivity;
import com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts.SettingPricesOfProductsAggregatedProductItemListFragment;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SettingPricesOfProductsAggregatedProductItemFragment extends OrmDialogFragment {
    /**
     * Request codes that onFragmentResult uses to tell the product picker's result from the
     * composition screen's result.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PRODUCT = 0;
    private static final int ACTIVITY_REQUEST_COMPOSITION = 1;

    /**
     * Aggregation levels form a drill-down chain: the composition button moves from product (0) to
     * price type (1), and from price type to feature (2).
     */
    public static final int AGGREGATION_MODE_PRODUCT = 0;
    public static final int AGGREGATION_MODE_PRICE_TYPE = 1;
    public static final int AGGREGATION_MODE_FEATURE = 2;

    /**
     * Only the position and the mode go into the arguments. The document and the line list are
     * read from the parent at run time, so the caller must host this dialog where the parent
     * supplies "object" and "settingPricesOfProductsAggregatedProductItemList".
     */
    public static SettingPricesOfProductsAggregatedProductItemFragment newInstance(int position, int aggregationMode) {
        Bundle arguments = new Bundle();

        BundleHelper.put(null, arguments, "position", position);
        BundleHelper.put(null, arguments, "aggregationMode", aggregationMode);

        SettingPricesOfProductsAggregatedProductItemFragment instance = new SettingPricesOfProductsAggregatedProductItemFragment();
        instance.setArguments(arguments);
        return instance;
    }

    private Toolbar tbToolbar;

    private OrmEditTextView<OrmProduct> etProduct;
    private TextView tvProductFeature;
    private OrmSpinnerView<OrmProductFeature> spProductFeature;
    private TextView tvProductUnit;
    private OrmSpinnerView<OrmProductUnit> spProductUnit;
    private TextView tvPriceType;
    private OrmSpinnerView<OrmPriceType> spPriceType;
    private TextView tvPrice;
    private OrmEditTextView<OrmCurrencyNumber> etPrice;
    private AppCompatButton bnProductItemComposition;

    /**
     * The line being edited, taken from the parent list at getPosition(). It stays null when
     * onViewCreated dismisses early, and onResume checks for that.
     */
    private SettingPricesOfProductsAggregatedProductItem productItem;

    /**
     * The document the lines belong to. Its period, organization and edit permission drive the
     * price recalculation and the enabled state.
     */
    private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
        return getParentValue("object");
    }

    @SuppressWarnings("unchecked")
    private OrmCollection<SettingPricesOfProductsAggregatedProductItem> getSettingPricesOfProductsAggregatedProductItemList() {
        return getParentValue("settingPricesOfProductsAggregatedProductItemList");
    }

    private int getAggregationMode() {
        // Defaults to product mode (0) when no mode argument is present.
        return getValue("aggregationMode", 0);
    }

    private int getPosition() {
        // Defaults to -1, which the range check in onViewCreated treats as invalid and answers by
        // dismissing.
        return getValue("position", -1);
    }

    public SettingPricesOfProductsAggregatedProductItemFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_prices_of_products_aggregated_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.etProduct = view.findViewById(R.id.et_product);
        this.tvProductFeature = view.findViewById(R.id.tv_product_feature);
        this.spProductFeature = view.findViewById(R.id.sp_product_feature);
        this.tvProductUnit = view.findViewById(R.id.tv_product_unit);
        this.spProductUnit = view.findViewById(R.id.sp_product_unit);
        this.tvPriceType = view.findViewById(R.id.tv_price_type);
        this.spPriceType = view.findViewById(R.id.sp_price_type);
        this.tvPrice = view.findViewById(R.id.tv_price);
        this.etPrice = view.findViewById(R.id.et_price);
        this.bnProductItemComposition = view.findViewById(R.id.bn_product_item_composition);

        // Keeps the keyboard hidden when the dialog opens. The price field shows it explicitly
        // further down when the price is zero.
        final OrmActivity activity = getOrmActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // The position must index an existing line. For example, a position of 3 against a
        // 3-element list, a negative position or a missing list all dismiss the dialog before any
        // field is bound.
        if (getPosition() < 0
            || getSettingPricesOfProductsAggregatedProductItemList() == null
            || getSettingPricesOfProductsAggregatedProductItemList().size() <= getPosition()) {
            getDialog().dismiss();
            return;
        }

        this.productItem = getSettingPricesOfProductsAggregatedProductItemList().get(getPosition());

        this.tbToolbar = view.findViewById(R.id.toolbar);
        this.tbToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        // The navigation icon and a tap anywhere on the toolbar both just close the dialog. Edits
        // have already been written to the line by the bound widgets.
        this.tbToolbar.setNavigationOnClickListener(view1 -> {
            getDialog().dismiss();
        });
        this.tbToolbar.setOnClickListener(view1 -> {
            getDialog().dismiss();
        });

        try {
            final SettingPricesOfProductsDao settingPricesOfProductsDao = (SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class);
            final OrmSettingPricesOfProducts settingPricesOfProducts = getSettingPricesOfProducts();
            // A single permission check decides editability for the whole dialog. The product
            // click handler checks it, and refreshUiAvailability receives it.
            final boolean enabled = settingPricesOfProductsDao.canEdit(settingPricesOfProducts);

            // The listener runs with the old and new product. When a different product is chosen,
            // the stored feature is cleared because it belongs to the previous product. The
            // feature and unit spinners then reload one after the other through concatArray, so
            // their lists match the new product. The title and feature visibility are refreshed
            // even when the new value is null.
            this.etProduct.register(new OrmModelObservable<OrmProduct>(productItem, "product"), (oldValue, newValue) -> {
                if (newValue != null) {
                    if (!newValue.equals(oldValue)) {
                        if (productItem.getFeature() != null) {
                            productItem.setFeature(null);
                        }
                    }

                    @SuppressWarnings("unchecked") final OrmSpinnerAdapter<OrmProductFeature> adapter = (OrmSpinnerAdapter<OrmProductFeature>) spProductFeature.getAdapter();
                    adapter.setViewFactory(new DefaultSpinnerViewFactory<>());

                    Completable.concatArray(spProductFeature.refresh(), spProductUnit.refresh())
                               .subscribe(new DisposableReloadObserver());
                }

                refreshToolbar();
                refreshProductFeature();
            }, null);
            // Opens the product list in selection mode without pagination. The chosen product
            // comes back to onFragmentResult under ACTIVITY_REQUEST_SELECT_PRODUCT. A read-only
            // document ignores the tap.
            this.etProduct.setOnClickListener(view1 -> {
                if (!enabled) {
                    return;
                }

                final Bundle arguments = new Bundle();
                BundleHelper.put(null, arguments, "pagination", false);
                BundleHelper.put(null, arguments, "selection", true);
                BundleHelper.put(null, arguments, "fragmentClasses", ProductListFragment.class.getName());

                final Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRODUCT);
            });
            // A long press opens the product's own card when a product is set. It returns true in
            // every case, so the long press is always consumed.
            this.etProduct.setOnLongClickListener(view1 -> {
                if (productItem.getProduct() != null) {
                    final Bundle arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", productItem.getProduct());

                    final Intent intent = new Intent(getActivity(), ProductActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }

                return true;
            });

            final OrmListSpinnerAdapter<OrmProductFeature> productFeatureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            // Features are offered only for a product whose feature option is not NotUsed. With no
            // product, or with NotUsed, the list is empty.
            productFeatureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> baseList) throws Exception {
                    final ProductFeatureDao productFeatureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                    return productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) ?
                            new ArrayList<>()
                            : productFeatureDao.builderByProduct(productItem.getProduct()).query();
                }
            });
            productFeatureAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner gets its adapter only after the first load completes. The old item
            // listener is removed before the adapter is swapped, and register then binds the
            // spinner to the line's "feature" field. The nothing-selected wrapper lets an empty
            // value show without picking the first item. A load error leaves the spinner without
            // this adapter.
            productFeatureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spProductFeature.setOnItemSelectedListener(null);
                    spProductFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            productFeatureAdapter,
                            getActivity(),
                            OrmProductFeature.class
                    ));
                    spProductFeature.register(new OrmModelObservable<OrmProductFeature>(productItem, "feature"), null, null);
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

            final OrmListSpinnerAdapter<OrmProductUnit> productUnitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
            // Units are queried for the line's product. With no product the list is empty.
            productUnitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> baseList) throws Exception {
                    final ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
                    return productItem.getProduct() == null ?
                            new ArrayList<>()
                            : productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            productUnitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // Follows the same load, swap and bind sequence as the feature spinner, this time
            // bound to the line's "unit" field.
            productUnitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spProductUnit.setOnItemSelectedListener(null);
                    spProductUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            productUnitAdapter,
                            getActivity(),
                            OrmProductUnit.class
                    ));
                    spProductUnit.register(new OrmModelObservable<OrmProductUnit>(productItem, "unit"), null, null);
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

            final OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
            // Price types do not depend on the product, so the default query returns the full
            // list.
            priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                @Override
                public List<OrmPriceType> select(List<OrmPriceType> baseList) throws Exception {
                    final PriceTypeDao priceTypeDao = (PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class);
                    return priceTypeDao.defaultBuilder().query();
                }
            });
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // Follows the same load, swap and bind sequence, bound to "price_type". That value
            // also supplies the currency for the price formatter below.
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPriceType.setOnItemSelectedListener(null);
                    spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            priceTypeAdapter,
                            getActivity(),
                            OrmPriceType.class
                    ));
                    spPriceType.register(new OrmModelObservable<OrmPriceType>(productItem, "price_type"), null, null);
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

            // Any price edit marks this line as manually priced, and every nested line gets the
            // same price and flag. Prices across the whole parent list are then recalculated for
            // the document's period. VAT is treated as included unless an organization is set that
            // says otherwise.
            this.etPrice.register(new OrmModelObservable<OrmCurrencyNumber>(productItem, "price"), (oldValue, newValue) -> {
                productItem.setPriceChangedManually(true);

                final List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList = productItem.getAggregatedProductItemList();
                if (aggregatedProductItemList != null && !aggregatedProductItemList.isEmpty()) {
                    for (final SettingPricesOfProductsAggregatedProductItem aggregatedProductItem : aggregatedProductItemList) {
                        aggregatedProductItem.setPrice(newValue);
                        aggregatedProductItem.setPriceChangedManually(true);
                    }
                }

                final boolean amountIncludeVat = settingPricesOfProducts.getOrganization() != null
                        ? settingPricesOfProducts.getOrganization().isAmountIncludeVat()
                        : true;
                SettingPricesOfProductsAggregatedProductItemDao.recalculateProductItemListPrices(
                        getSettingPricesOfProducts().getPeriodAt(),
                        getSettingPricesOfProductsAggregatedProductItemList(),
                        amountIncludeVat
                );
            }, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return productItem.getPriceType() != null ? productItem.getPriceType().getCurrency() : null;
                }
            });

            // Opens the nested lines one level deeper. From product mode it opens price-type mode
            // titled with the product; from price-type mode it opens feature mode titled with the
            // price type. In feature mode no branch matches, so the mode stays -1 and the title
            // stays null. The edited list returns to onFragmentResult under
            // ACTIVITY_REQUEST_COMPOSITION.
            this.bnProductItemComposition.setOnClickListener(view1 -> {
                String title = null;
                int aggregationMode = -1;
                if (getAggregationMode() == SettingPricesOfProductsAggregatedProductItemFragment.AGGREGATION_MODE_PRODUCT) {
                    title = StringHelper.toString(productItem.getProduct(), R.string.unavailable);
                    aggregationMode = SettingPricesOfProductsAggregatedProductItemFragment.AGGREGATION_MODE_PRICE_TYPE;
                } else if (getAggregationMode() == SettingPricesOfProductsAggregatedProductItemFragment.AGGREGATION_MODE_PRICE_TYPE) {
                    title = StringHelper.toString(productItem.getPriceType(), R.string.unavailable);
                    aggregationMode = SettingPricesOfProductsAggregatedProductItemFragment.AGGREGATION_MODE_FEATURE;
                }

                final Bundle arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "aggregationMode", aggregationMode);
                BundleHelper.put(getActivity(), arguments, "title", title);
                BundleHelper.put(getActivity(), arguments, "object", getSettingPricesOfProducts());
                BundleHelper.put(getActivity(), arguments, "settingPricesOfProductsAggregatedProductItemList", productItem.getAggregatedProductItemList());

                final Intent intent = new Intent(getContext(), SettingPricesOfProductsAggregatedProductItemListActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_COMPOSITION);
            });

            refreshUiAvailability(enabled);

            // A zero price means no price has been entered yet. The focus and keyboard request is
            // posted so it runs after the view is laid out, which overrides the always-hidden
            // keyboard state set above. Otherwise the root view takes focus, and the keyboard
            // stays hidden.
            if (this.productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) == 0) {
                this.etPrice.post(() -> {
                    etPrice.requestFocus();

                    final InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(this.etPrice, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            } else {
                view.requestFocus();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            getDialog().dismiss();
        }
    }

    private void refreshToolbar() {
        // The title is the line's string form, or the "unavailable" text when StringHelper gets
        // nothing usable.
        this.tbToolbar.setTitle(StringHelper.toString(this.productItem, R.string.unavailable));
    }

    private void refreshProductFeature() {
        // Features are shown only at the feature level and only for a product whose feature option
        // is not NotUsed. At the product and price-type levels they stay hidden.
        final boolean productFeatureVisible = getAggregationMode() == AGGREGATION_MODE_FEATURE
                                           && productItem.getProduct() != null
                                           && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed);
        this.tvProductFeature.setVisibility(productFeatureVisible ? View.VISIBLE : View.GONE);
        this.spProductFeature.setVisibility(productFeatureVisible ? View.VISIBLE : View.GONE);
    }

    private void refreshProductUnit() {
        // Because && binds tighter than ||, the unit is always shown in feature mode. In
        // price-type mode it shows only when there is no product or the product does not use
        // features, since the feature level then handles the unit. Product mode never shows it.
        // For example, in price-type mode with a product that uses features, the unit is hidden.
        final boolean productUnitVisible = getAggregationMode() == AGGREGATION_MODE_FEATURE
                                        || getAggregationMode() == AGGREGATION_MODE_PRICE_TYPE
                                            && (productItem.getProduct() == null
                                                || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed));
        this.tvProductUnit.setVisibility(productUnitVisible ? View.VISIBLE : View.GONE);
        this.spProductUnit.setVisibility(productUnitVisible ? View.VISIBLE : View.GONE);
    }

    private void refreshPriceType() {
        // Price type is shown at every level except product mode (0).
        final boolean priceTypeVisible = getAggregationMode() == AGGREGATION_MODE_FEATURE
                                      || getAggregationMode() == AGGREGATION_MODE_PRICE_TYPE;
        this.tvPriceType.setVisibility(priceTypeVisible ? View.VISIBLE : View.GONE);
        this.spPriceType.setVisibility(priceTypeVisible ? View.VISIBLE : View.GONE);
    }

    private void refreshPrice() {
        // The price is editable only when all aggregated items share a single price
        boolean priceVisible = false;
        // Never shown in product mode. Elsewhere it shows for a line with no nested lines, or when
        // the nested lines' minimum and maximum prices are equal. For example, min 10 and max 10
        // show the field, while min 10 and max 12 hide it.
        if (getAggregationMode() != AGGREGATION_MODE_PRODUCT) {
            priceVisible = productItem.getAggregatedProductItemList().isEmpty();
            if (!priceVisible) {
                final OrmCurrencyNumber[] minMaxPrices = SettingPricesOfProductsAggregatedProductItemDao.getMinMaxPrices(productItem.getAggregatedProductItemList());
                priceVisible = minMaxPrices[0].compareTo(minMaxPrices[1]) == 0;
            }
        }
        this.tvPrice.setVisibility(priceVisible ? View.VISIBLE : View.GONE);
        this.etPrice.setVisibility(priceVisible ? View.VISIBLE : View.GONE);
    }

    private void refreshProductItemComposition() {
        // The button appears only when the line has nested lines. Its label counts them, as price
        // types in product mode or as features in price-type mode. In feature mode the label keeps
        // its layout text.
        final boolean visible = !productItem.getAggregatedProductItemList().isEmpty();
        this.bnProductItemComposition.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }

        if (getAggregationMode() == AGGREGATION_MODE_PRODUCT) {
            this.bnProductItemComposition.setText(getString(R.string.format_composition_of_price_type_list, productItem.getAggregatedProductItemList().size()));
        } else if (getAggregationMode() == AGGREGATION_MODE_PRICE_TYPE) {
            this.bnProductItemComposition.setText(getString(R.string.format_composition_of_feature_list, productItem.getAggregatedProductItemList().size()));
        }
    }

    /**
     * Applies the editable state to each field and then recomputes every visibility rule, so it
     * can be called repeatedly. onViewCreated calls it once and onResume calls it on each resume.
     */
    private void refreshUiAvailability(boolean enabled) {
        refreshToolbar();

        this.etProduct.setEnabled(enabled);
        // The product field never takes focus or the keyboard. It is changed only through the
        // picker opened by its click handler.
        this.etProduct.setFocusable(false);
        this.etProduct.setClickable(enabled);
        // Feature and price type are always read-only here, whatever the document's edit
        // permission.
        this.spProductFeature.setEnabled(false);
        this.spProductFeature.setFocusable(false);
        this.spProductFeature.setClickable(false);
        refreshProductFeature();
        this.spProductUnit.setEnabled(enabled);
        this.spProductUnit.setFocusable(enabled);
        this.spProductUnit.setClickable(enabled);
        refreshProductUnit();
        this.spPriceType.setEnabled(false);
        this.spPriceType.setFocusable(false);
        this.spPriceType.setClickable(false);
        refreshPriceType();
        this.etPrice.setEnabled(enabled);
        // In a read-only document the input type is set to TYPE_NULL, so the price field shows no
        // keyboard. In an editable one it accepts decimal numbers.
        this.etPrice.setInputType(enabled ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
        this.etPrice.setFocusable(enabled);
        this.etPrice.setClickable(enabled);
        refreshPrice();

        refreshProductItemComposition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // productItem is null when onViewCreated dismissed early, and then there is nothing to
        // refresh.
        if (this.productItem == null) {
            return;
        }

        try {
            final SettingPricesOfProductsDao settingPricesOfProductsDao = (SettingPricesOfProductsDao) ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class);
            final OrmSettingPricesOfProducts settingPricesOfProducts = getSettingPricesOfProducts();
            // The permission and the visibility rules are re-evaluated on every resume, so the
            // fields reflect the line after any product or composition change. A database error
            // here is only logged, and the previous state stays.
            final boolean enabled = settingPricesOfProductsDao.canEdit(settingPricesOfProducts);

            refreshUiAvailability(enabled);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFragmentResult(int requestCode, int resultCode, final OrmMap<String, Object> arguments) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_PRODUCT:
                // The picker's result is used only when it is RESULT_OK and carries "object". A
                // cancelled pick leaves the product unchanged.
                if (resultCode == Activity.RESULT_OK && arguments.containsKey("object")) {
                    final OrmProduct product = (OrmProduct) arguments.unsafeGet("object");
                    this.productItem.setProduct(product);
                }
                break;
            case ACTIVITY_REQUEST_COMPOSITION:
                // Takes the edited nested lines back from the composition screen and puts them on
                // this line. It then recalculates prices across this level's list using the same
                // period and VAT rule as a price edit. When the parent is the list fragment, it
                // reloads so its rows show the new totals.
                if (resultCode == Activity.RESULT_OK && arguments.containsKey("object")) {
                    final OrmCollection<SettingPricesOfProductsAggregatedProductItem> productItemCollection = (OrmCollection<SettingPricesOfProductsAggregatedProductItem>) arguments.unsafeGet("object");
                    this.productItem.setAggregatedProductItemList(productItemCollection);

                    final boolean amountIncludeVat = getSettingPricesOfProducts().getOrganization() != null
                            ? getSettingPricesOfProducts().getOrganization().isAmountIncludeVat()
                            : true;
                    SettingPricesOfProductsAggregatedProductItemDao.recalculateProductItemListPrices(
                            getSettingPricesOfProducts().getPeriodAt(),
                            getSettingPricesOfProductsAggregatedProductItemList(),
                            amountIncludeVat
                    );

                    final Fragment parentFragment = getParentFragment();
                    if (parentFragment instanceof SettingPricesOfProductsAggregatedProductItemListFragment) {
                        ((SettingPricesOfProductsAggregatedProductItemListFragment) parentFragment).reload().subscribe(new DisposableReloadObserver());
                    }
                }
                break;
        }
    }
}

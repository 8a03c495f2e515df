/*
 * Edits one product line of a posting-of-products document in a dialog. The parent supplies the
 * document under "object", and the "position" argument picks the line. onViewCreated checks that
 * position, then binds the edit fields and spinners to the line's fields through
 * OrmModelObservable, so edits go straight into the line object held in the document's list. A
 * product change clears the feature and reloads the feature and unit spinners. A feature or unit
 * change fetches a new price, and a price or quantity change recomputes the amount. onDestroyView
 * releases the spinner adapters.
 */
package com.elderen.android.tsd.postingsofproducts.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmBaseAdapter;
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
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Оприходование товара
 */
public class PostingOfProductsProductItemFragment extends OrmDialogFragment {
    /**
     * Request code for the product picker; onFragmentResult acts only on results that carry this
     * code.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * The element taken from the document's own item list, not a copy, so every setter call
     * changes the document. It is assigned only after the position check passes, and
     * onFragmentResult relies on that.
     */
    private OrmPostingOfProducts.OrmProductItem productItem;

    /**
     * Kept as fields so that onDestroyView can release their adapters.
     */
    private OrmSpinnerView<OrmProductFeature> spFeature;
    private OrmSpinnerView<OrmProductUnit> spUnit;

    /**
     * Only the index is stored in the arguments; the document itself is read from the parent each
     * time it is needed.
     */
    public static PostingOfProductsProductItemFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        BundleHelper.put(null, arguments, "position", position);
        PostingOfProductsProductItemFragment fragment = new PostingOfProductsProductItemFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * May return null, and onViewCreated dismisses the dialog in that case.
     */
    private OrmPostingOfProducts getPostingOfProducts() {
        return (OrmPostingOfProducts) getParentValue("object");
    }

    /**
     * Returns -1 when the argument is absent, which onViewCreated rejects as out of range.
     */
    private int getPosition() {
        return getValue("position", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_posting_of_products_product_item, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        final TextView tvFeature = view.findViewById(R.id.tv_feature);
        spFeature = view.findViewById(R.id.sp_feature);
        spUnit = view.findViewById(R.id.sp_unit);
        final OrmEditTextView etPrice = view.findViewById(R.id.et_price);
        final OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);
        final OrmEditTextView etAmount = view.findViewById(R.id.et_amount);

        final OrmActivity activity = getOrmActivity();
        // Keeps the soft keyboard hidden when the dialog window gets focus. The long-click handler
        // applies the same mode again.
        if (activity != null)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // The position must lie in [0, size). For example, with 3 lines a position of 3 fails
            // size <= position, and the method returns before productItem is set.
            if (getPosition() < 0 || getPostingOfProducts() == null ||
                    getPostingOfProducts().getProductItemList() == null ||
                    getPostingOfProducts().getProductItemList().size() <= getPosition()) {
                getDialog().dismiss();
                return;
            }

            productItem = getPostingOfProducts().getProductItemList().get(getPosition());

            // DAOs are looked up by model class and cast to their concrete types for the
            // product-specific queries used below.
            final PostingOfProductsDao postingOfProductsDao = (PostingOfProductsDao) ProjectHelper.instance().getDao(OrmPostingOfProducts.class);
            final ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
            final ProductFeatureDao productFeatureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
            final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            // Shows the product's text, or the "unavailable" string when the line has no product
            // yet.
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener((v) -> getDialog().dismiss());
            toolbar.setOnClickListener((v) -> getDialog().dismiss());
            // Runs whenever the line's product changes. A different non-null product drops the old
            // feature, because a feature belongs to its product. It also swaps in a feature view
            // factory for the new product and the document's warehouse. A null product skips the
            // reload, sets the title to "unavailable" and hides the feature row.
            etProduct.register(new OrmModelObservable<>(productItem, "product"), (OrmValueObserver<OrmProduct>) (oldValue, newValue) -> {
                if (newValue != null) {
                    if (!newValue.equals(oldValue) && productItem.getFeature() != null)
                        productItem.setFeature(null);

                    final FeatureWithInStockSpinnerViewFactory viewFactory = new FeatureWithInStockSpinnerViewFactory(newValue, getPostingOfProducts().getWarehouse());

                    ((OrmSpinnerAdapter<OrmProductFeature>) spFeature.getAdapter()).setViewFactory(viewFactory);
                    // concatArray refreshes the feature spinner first and the unit spinner after
                    // it. Each refresh re-runs its select statement, which reads the line's
                    // current product.
                    Completable.concatArray(spFeature.refresh(), spUnit.refresh()).subscribe(new DisposableReloadObserver());
                }

                toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));

                // The feature row is hidden when the product does not use features or is null.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    tvFeature.setVisibility(View.VISIBLE);
                    spFeature.setVisibility(View.VISIBLE);
                } else {
                    tvFeature.setVisibility(View.GONE);
                    spFeature.setVisibility(View.GONE);
                }
            }, null);
            // Opens the product list in selection mode, without pagination, inside
            // ContainerActivity. onFragmentResult handles the reply for
            // FRAGMENT_REQUEST_PICK_PRODUCT.
            etProduct.setOnClickListener((v) -> {
                final Bundle data = new Bundle();
                BundleHelper.put(getActivity(), data, "title", getString(R.string.msg_select_product));
                BundleHelper.put(getActivity(), data, "pagination", false);
                BundleHelper.put(getActivity(), data, "selection", true);
                BundleHelper.put(getActivity(), data, "fragmentClasses", ProductListFragment.class.getName());

                final Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(data);

                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });
            // Opens the product's card when a product is set. Returning true consumes the long
            // press even when no product is set.
            etProduct.setOnLongClickListener((v) -> {
                if (activity != null)
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (productItem.getProduct() != null) {
                    final Bundle data = new Bundle();
                    BundleHelper.put(getActivity(), data, "object", productItem.getProduct());

                    final Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(data);
                    startActivity(intent);
                }

                return true;
            });
            // The select statement is called on each reload and reads productItem at that moment.
            // It returns an empty list when there is no product, so the spinner shows nothing to
            // choose.
            final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> defaultValue) throws Exception {
                    if (productItem.getProduct() == null)
                        return new ArrayList<>();

                    return productFeatureDao.builderByProduct(productItem.getProduct()).query();
                }
            });
            // Initial view factory for the current product, which may be null. The product
            // observer replaces it when the product changes.
            final FeatureWithInStockSpinnerViewFactory viewFactory = new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getPostingOfProducts().getWarehouse());
            featureAdapter.setViewFactory(viewFactory);
            // The spinner is wired only after the first load completes. The nothing-selected
            // wrapper allows an empty choice, and the listener is cleared before the adapter swap
            // so the swap reaches no earlier listener.
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spFeature.setOnItemSelectedListener(null);
                    spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(featureAdapter, getActivity(), OrmProductFeature.class));
                    // A feature change triggers a price lookup for the document and this line. If
                    // the lookup fails with SQLException, the old price stays and the error is
                    // shown in a toast.
                    spFeature.register(new OrmModelObservable<>(productItem, "feature"), (oldValue, newValue) -> {
                        if (oldValue == newValue)
                            return;

                        try {
                            productItem.setPrice(productPriceDao.fetchPrice(getPostingOfProducts(), productItem));
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }, null);
                    // Rejects a feature when another line already has the same product with a
                    // non-null feature. Lines are matched by comparing Objects.hashCode of the
                    // (product, feature) pairs. For example, if line A holds (P, F1) and this line
                    // with product P picks F1, the hashes are equal, so the toast is shown and the
                    // result is invalid. The current line and lines without a feature are skipped.
                    spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Override
                        public OrmValueValidator.ValidationResult validate(OrmProductFeature _feature) {
                            for (final OrmPostingOfProducts.OrmProductItem _productItem : getPostingOfProducts().getProductItemList()) {
                                final long assortment1 = Objects.hashCode(_productItem.getProduct(), _productItem.getFeature());
                                final long assortment2 = Objects.hashCode(productItem.getProduct(), _feature);

                                if (_productItem == productItem || assortment1 != assortment2 || _productItem.getFeature() == null)
                                    continue;

                                Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(_feature)), Toast.LENGTH_LONG).show();
                                return OrmValueValidator.ValidationResult.newInstance(false, null);
                            }

                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                }
            });
            // Same pattern as the feature adapter: units are queried for the current product, with
            // an empty list when there is none.
            final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
            unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> defaultValue) throws Exception {
                    if (productItem.getProduct() == null)
                        return new ArrayList<>();

                    return productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            // Units use the default view factory; unlike features, they carry no warehouse or
            // stock data.
            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(unitAdapter, getActivity(), OrmProductUnit.class));
                    // A unit change also refetches the price, with the same error handling as the
                    // feature spinner.
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {
                        if (oldValue == newValue)
                            return;

                        try {
                            productItem.setPrice(productPriceDao.fetchPrice(getPostingOfProducts(), productItem));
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
            // Any price change recomputes the line amount through updateProductItemAmount. The
            // currency formatter reads the document's currency on each call instead of caching it.
            etPrice.register(new OrmModelObservable<>(productItem, "price"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) -> OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(productItem), new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getPostingOfProducts().getCurrency();
                }
            });
            // Quantity changes recompute the amount in the same way; the value is shown with the
            // decimal formatter.
            etQuantity.register(new OrmModelObservable<>(productItem, "quantity"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(productItem), new OrmDecimalFormatter());
            // No observer is attached, because the amount is only ever derived from price and
            // quantity.
            etAmount.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getPostingOfProducts().getCurrency();
                }
            });

            // The controls are editable when there is no document, or when the DAO allows editing
            // this document.
            final boolean enable = getPostingOfProducts() == null || postingOfProductsDao.canEdit(getPostingOfProducts());

            // Sets the feature row visibility for the initial product, using the same rule as the
            // product observer.
            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                tvFeature.setVisibility(View.VISIBLE);
                spFeature.setVisibility(View.VISIBLE);
            } else {
                tvFeature.setVisibility(View.GONE);
                spFeature.setVisibility(View.GONE);
            }

            // The enable flag is applied to the product, feature, unit and quantity controls only.
            etProduct.setEnabled(enable);
            spFeature.setEnabled(enable);
            spUnit.setEnabled(enable);
            etQuantity.setEnabled(enable);
        } catch (SQLException e) {
            e.printStackTrace();
            getDialog().dismiss();
            return;
        }

        view.requestFocus();
    }

    /**
     * After a successful load the adapters are the nothing-selected wrappers. The null checks
     * cover spinners whose load never finished.
     */
    @Override
    public void onDestroyView() {
        if (spFeature.getAdapter() != null) ((OrmBaseAdapter)spFeature.getAdapter()).release();
        if (spUnit.getAdapter() != null) ((OrmBaseAdapter)spUnit.getAdapter()).release();
        super.onDestroyView();
    }

    /**
     * Acts only on a successful product pick. A cancelled result or one without an "object" key
     * leaves the line unchanged.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT && resultCode == Activity.RESULT_OK) {
            if (data.containsKey("object")) {
                final OrmProduct productRef = (OrmProduct) data.get("object");

                productItem.setProduct(productRef);
            }
        }
    }
}

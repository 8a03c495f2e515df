/*
 * Edits one line of a write-off document in a dialog. The line is found by the "position" argument
 * inside the document held by the parent under "object". Its product, feature, unit, price,
 * quantity and amount are bound to views through OrmModelObservable, so view edits write into the
 * line and model changes reach the views. Picking a product opens a list in ContainerActivity, and
 * the result comes back through onFragmentResult, which sets the product. A feature or unit change
 * refetches the price, and a price or quantity change recomputes the amount. The spinner adapters
 * load asynchronously and are released in onDestroyView.
 */
package com.elderen.android.tsd.writeoffsofproducts.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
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

public class WriteOffOfProductsProductItemFragment extends OrmDialogFragment {

    /**
     * Request code passed to startActivityForResult in the product tap handler and matched in
     * onFragmentResult; other codes fall through the switch and are ignored.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * Set in onViewCreated from the document's item list at the given position. Every binding
     * below writes into this object, and the duplicate-feature validator tells it apart from the
     * other list items by reference.
     */
    private OrmWriteOffOfProducts.OrmProductItem productItem;

    /**
     * Kept as fields, unlike the other views, because the product observer refreshes both spinners
     * and onDestroyView releases their adapters.
     */
    private OrmSpinnerView<OrmProductFeature> spFeature;
    private OrmSpinnerView<OrmProductUnit> spUnit;

    /**
     * Only the index goes into the arguments. The document itself is read from the parent on each
     * getWriteOffProducts call, so the parent must hold it under "object" for as long as the
     * dialog is shown.
     */
    public static WriteOffOfProductsProductItemFragment newInstance(int position) {

        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "position", position);

        WriteOffOfProductsProductItemFragment fragment = new WriteOffOfProductsProductItemFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private OrmWriteOffOfProducts getWriteOffProducts() {

        // May return null when the parent has no "object" value; onViewCreated treats that as a
        // reason to dismiss.
        return (OrmWriteOffOfProducts)getParentValue("object");
    }

    private int getPosition() {

        // Falls back to -1 when the argument is missing, which then fails the range check in
        // onViewCreated.
        return getValue("position", -1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_write_off_of_products_product_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        final TextView tvFeature = view.findViewById(R.id.tv_feature);
        spFeature = view.findViewById(R.id.sp_feature);
        spUnit = view.findViewById(R.id.sp_unit);
        final OrmEditTextView etPrice = view.findViewById(R.id.et_price);
        final OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);
        final OrmEditTextView etAmount = view.findViewById(R.id.et_amount);

        final OrmActivity activity = getOrmActivity();

        if (activity != null) {

            // The keyboard is hidden when the dialog opens. The long-click handler applies the
            // same mode again before it opens the product screen.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        try {

            // A negative position, a missing document or item list, or an index past the end
            // closes the dialog before anything is bound. For example, position 3 with a list of 3
            // items dismisses, since 3 <= 3.
            if (getPosition() < 0 || getWriteOffProducts() == null || getWriteOffProducts().getProductItemList() == null || getWriteOffProducts().getProductItemList().size() <= getPosition()) {

                getDialog().dismiss();
                return;
            }

            productItem = getWriteOffProducts().getProductItemList().get(getPosition());

            final WriteOffOfProductsDao dao = (WriteOffOfProductsDao) ProjectHelper.instance().getDao(OrmWriteOffOfProducts.class);
            final ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
            final ProductFeatureDao productFeatureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
            final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);

            final Toolbar toolbar = view.findViewById(R.id.toolbar);

            // The title shows the product's text, or the "unavailable" string while the line has
            // no product; the product observer keeps it current.
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Tapping anywhere on the toolbar dismisses the dialog, the same as its back icon.
            toolbar.setOnClickListener(v -> getDialog().dismiss());
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            // A different product invalidates the chosen feature, because features belong to a
            // product, so the feature is cleared. Both spinners are then requeried for the new
            // product, the feature stock counted in the document's warehouse.
            etProduct.register(new OrmModelObservable<>(productItem, "product"), (OrmValueObserver<OrmProduct>) (oldValue, newValue) -> {

                // A null product skips clearing the feature and reloading, but the title and the
                // visibility of the feature controls are still updated below.
                if (newValue != null) {

                    if (!newValue.equals(oldValue)) {

                        if (productItem.getFeature() != null) {

                            productItem.setFeature(null);
                        }
                    }

                    ((OrmSpinnerAdapter)spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(newValue, getWriteOffProducts().getWarehouse()));
                    // concatArray runs the refreshes one after the other, feature first and then
                    // unit. Each adapter's select statement reads productItem at query time, so
                    // both pick up the new product.
                    Completable.concatArray(spFeature.refresh(), spUnit.refresh()).subscribe(new DisposableReloadObserver());
                }

                toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));

                // The feature label and spinner are shown only for products whose feature option
                // is not NotUsed. The same rule sets the first state further down, after binding.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {

                    tvFeature.setVisibility(View.VISIBLE);
                    spFeature.setVisibility(View.VISIBLE);
                }
                else {

                    tvFeature.setVisibility(View.GONE);
                    spFeature.setVisibility(View.GONE);
                }
            }, null);
            // A tap opens the product list in selection mode without pagination. The chosen
            // product returns through onFragmentResult under FRAGMENT_REQUEST_PICK_PRODUCT.
            etProduct.setOnClickListener(v -> {

                final Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "title", getString(R.string.msg_select_product));
                BundleHelper.put(getActivity(), bundle, "pagination", false);
                BundleHelper.put(getActivity(), bundle, "selection", true);
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductListFragment.class.getName());

                final Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });
            // A long press opens the card of the current product, if any. It returns true either
            // way, which consumes the long click so the tap handler does not also start a product
            // pick.
            etProduct.setOnLongClickListener(v -> {

                if (activity != null) {

                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                if (productItem.getProduct() != null) {

                    final Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "object", productItem.getProduct());

                    final Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                return true;
            });

            // The feature list is queried per product. With no product the select statement
            // returns an empty list rather than querying.
            final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {

                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> items) throws Exception {

                    if (productItem.getProduct() == null) {

                        return new ArrayList<>();
                    }

                    return productFeatureDao.builderByProduct(productItem.getProduct()).query();
                }
            });
            // The first view factory uses the product at open time. The product observer replaces
            // it whenever a new non-null product is set.
            featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getWriteOffProducts().getWarehouse()));
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {

                    // The spinner gets its adapter and model binding only after the first load
                    // completes, so it is bound against a list that already holds the product's
                    // features.
                    spFeature.setOnItemSelectedListener(null);
                    spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureAdapter, getActivity(), OrmProductFeature.class));
                    spFeature.register(new OrmModelObservable<>(productItem, "feature"), (oldValue, newValue) -> {

                        // This is a reference comparison. When the feature changes, the price is
                        // fetched again for the current document and line. A SQLException is
                        // logged and shown, and the old price stays.
                        if (oldValue != newValue) {

                            try {

                                productItem.setPrice(productPriceDao.fetchPrice(getWriteOffProducts(), productItem));
                            }
                            catch (SQLException e) {

                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, null);
                    // Rejects a feature that another item of the same product already uses
                    spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {

                        @Override
                        public OrmValueValidator.ValidationResult validate(@Nullable OrmProductFeature value) {

                            // The loop variable shadows the field, so the edited line is reached
                            // through the qualified
                            // WriteOffOfProductsProductItemFragment.this.productItem.
                            for (final OrmWriteOffOfProducts.OrmProductItem productItem : getWriteOffProducts().getProductItemList()) {

                                // A pair counts as a duplicate when (product, feature) equals
                                // (edited product, proposed value).

                                if (productItem != WriteOffOfProductsProductItemFragment.this.productItem) {

                                    if (Objects.equal(productItem.getProduct(), WriteOffOfProductsProductItemFragment.this.productItem.getProduct()) && Objects.equal(productItem.getFeature(), value)) {

                                        // A match counts only when the other line's feature is
                                        // non-null. For example, another line (P, none) does not
                                        // block choosing none for P, while another line (P, F1)
                                        // blocks F1 with a toast.
                                        if (productItem.getFeature() != null) {

                                            Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(value)), Toast.LENGTH_LONG).show();
                                            return OrmValueValidator.ValidationResult.newInstance(false, null);
                                        }
                                    }
                                }
                            }

                            // The value is valid when no other line of the same product already
                            // carries this feature.
                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                // A failed load is ignored. The spinner then stays without an adapter or model
                // binding, which the null check in onDestroyView covers.
                @Override
                public void onError(Throwable e) {

                }
            });

            // The unit spinner follows the same load-then-bind pattern as the feature spinner,
            // listing the units of the current product.
            final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
            unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {

                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> items) throws Exception {

                    if (productItem.getProduct() == null) {

                        return new ArrayList<>();
                    }

                    return productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            // The unit list uses the plain view factory, with no stock information. Unlike the
            // feature factory, the product observer does not replace it.
            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {

                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(unitAdapter, getActivity(), OrmProductUnit.class));
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {

                        // This is the same reference check as for the feature. Changing the unit
                        // also refetches the price, and failures are logged and shown.
                        if (oldValue != newValue) {

                            try {

                                productItem.setPrice(productPriceDao.fetchPrice(getWriteOffProducts(), productItem));
                            }
                            catch (SQLException e) {

                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Any price change, including one set by fetchPrice, recomputes the line amount
            // through updateProductItemAmount. The formatter asks the document for its currency
            // each time it formats.
            etPrice.register(new OrmModelObservable<>(productItem, "price"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) -> {

                OrmWriteOffOfProducts.OrmProductItem.updateProductItemAmount(productItem);
            }, new OrmCurrencyFormatter() {

                @Override
                public OrmCurrency getCurrency() {

                    return getWriteOffProducts().getCurrency();
                }
            });
            // A quantity change recomputes the amount the same way as a price change.
            etQuantity.register(new OrmModelObservable<>(productItem, "quantity"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {

                OrmWriteOffOfProducts.OrmProductItem.updateProductItemAmount(productItem);
            }, new OrmDecimalFormatter());
            // The amount field has no change observer and only displays the value in the
            // document's currency.
            etAmount.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {

                @Override
                public OrmCurrency getCurrency() {

                    return getWriteOffProducts().getCurrency();
                }
            });

            // The guard above already dismissed a null document, so here this comes down to
            // dao.canEdit. The price and amount fields are not toggled by it.
            final boolean enabled = getWriteOffProducts() == null || dao.canEdit(getWriteOffProducts());

            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {

                tvFeature.setVisibility(View.VISIBLE);
                spFeature.setVisibility(View.VISIBLE);
            }
            else {

                tvFeature.setVisibility(View.GONE);
                spFeature.setVisibility(View.GONE);
            }

            etProduct.setEnabled(enabled);
            spFeature.setEnabled(enabled);
            spUnit.setEnabled(enabled);
            etQuantity.setEnabled(enabled);
        }
        catch (SQLException e) {

            // A SQLException from the DAO calls is logged, and the half-bound dialog closes.
            e.printStackTrace();
            getDialog().dismiss();
            return;
        }

        view.requestFocus();
    }

    @Override
    public void onDestroyView() {

        // An adapter is set only after its load succeeds, so either spinner may still have none
        // here.
        if (spFeature.getAdapter() != null) {

            ((OrmBaseAdapter)spFeature.getAdapter()).release();
        }

        if (spUnit.getAdapter() != null) {

            ((OrmBaseAdapter)spUnit.getAdapter()).release();
        }

        super.onDestroyView();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {

        switch (requestCode) {

            case FRAGMENT_REQUEST_PICK_PRODUCT: {

                // Cancelled picks, or results without an "object" entry, leave the line's product
                // unchanged.
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {

                    OrmProduct product = (OrmProduct)data.get("object");

                    productItem.setProduct(product);
                }

                break;
            }
        }
    }
}

/*
 * Dialog fragment that edits a single product line of a refund-of-products document. The line is
 * chosen by a position passed in its arguments, and the document itself is read from the parent's
 * value "object". onViewCreated binds each control to a field of that line through register calls.
 * Their change callbacks clear the feature, reload the feature and unit lists, fetch a new price
 * or recompute amounts, all in the shared line object. The product is picked in a separate list
 * screen that reports back through onFragmentResult, and editing, visibility and VAT fields are
 * switched on or off once, from the document's editability, constants, preferences and the
 * organization's VAT setting.
 */
package com.elderen.android.tsd.refundsofproducts.shared.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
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
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RefundOfProductsProductItemFragment extends OrmDialogFragment {

    /**
     * Request code sent with startActivityForResult from the product field's click handler and
     * matched again in onFragmentResult, so only a result from the product picker changes the
     * line's product.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * The line being edited, taken straight from the document's product item list, so every
     * binding and callback below writes into that list entry itself; it is assigned only after the
     * position check in onViewCreated passes.
     */
    private OrmRefundOfProducts.OrmProductItem productItem;

    /**
     * Only the position goes into the arguments; the document is not passed here but looked up
     * from the parent each time through getRefundOfProducts.
     */
    public static RefundOfProductsProductItemFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        BundleHelper.put(null, arguments, "position", position);

        RefundOfProductsProductItemFragment fragment = new RefundOfProductsProductItemFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Reads the document from the parent's "object" value on every call, so the result may be
     * null; onViewCreated checks for that before using it.
     */
    private OrmRefundOfProducts getRefundOfProducts() {
        return getParentValue("object");
    }

    /**
     * Falls back to -1 when no position was stored, a value the guard in onViewCreated treats as
     * invalid and answers by closing the dialog.
     */
    private int getPosition() {
        return this.<Integer>getValue("position", -1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refund_of_products_product_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        final TextView tvFeature = view.findViewById(R.id.tv_feature);
        final OrmSpinnerView spFeature = view.findViewById(R.id.sp_feature);
        final OrmSpinnerView spUnit = view.findViewById(R.id.sp_unit);
        final TextView tvSerialNumber = view.findViewById(R.id.tv_serial_number);
        final OrmSpinnerView spSerialNumber = view.findViewById(R.id.sp_serial_number);
        final OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);
        final OrmEditTextView etPrice = view.findViewById(R.id.et_price);
        final TextView tvVatRate = view.findViewById(R.id.tv_vat_rate);
        final OrmEditTextView etVatRate = view.findViewById(R.id.et_vat_rate);
        final OrmEditTextView etVatAmount = view.findViewById(R.id.et_vat_amount);
        final TextView tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        final OrmEditTextView etAmount = view.findViewById(R.id.et_amount);
        final TextView tvAmountWithVat = view.findViewById(R.id.tv_amount_with_vat);
        final OrmEditTextView etAmountWithVat = view.findViewById(R.id.et_amount_with_vat);

        // Keeps the soft keyboard hidden when the dialog opens; it is shown later only when the
        // quantity is zero.
        OrmActivity activity = getOrmActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Closes the dialog when there is nothing valid to edit: a negative position, no document,
        // no item list, or a position past the end. For example, with three items, position 3
        // gives size 3 <= 3 and the dialog is dismissed.
        if (getPosition() < 0 || getRefundOfProducts() == null || getRefundOfProducts().getProductItemList() == null || getRefundOfProducts().getProductItemList().size() <= getPosition()) {
            getDialog().dismiss();
            return;
        }

        productItem = getRefundOfProducts().getProductItemList().get(getPosition());

        // Any SQLException thrown while the dialog is being set up is caught at the end of this
        // block, which reports it and closes the dialog.
        try {
            final ProjectHelper projectHelper = ProjectHelper.instance();
            final RefundOfProductsDao refundOfProductsDao = (RefundOfProductsDao) ProjectHelper.instance().getDao(OrmRefundOfProducts.class);
            final ProductPriceDao priceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
            final ProductFeatureDao productFeatureDao = (ProductFeatureDao) projectHelper.getDao(OrmProductFeature.class);
            final ProductUnitDao productUnitDao = (ProductUnitDao) projectHelper.getDao(OrmProductUnit.class);
            final SerialNumberDao serialDao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
            final PriceTypeDao priceTypeDao = (PriceTypeDao) projectHelper.getDao(OrmPriceType.class);
            final WarehouseDao warehouseDao = (WarehouseDao) projectHelper.getDao(OrmWarehouse.class);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            // The title shows the product's text, or the unavailable string when no product is
            // set, and the product callback below keeps it in step.
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Tapping the toolbar or its back icon both close the dialog; edits are already in the
            // shared line, so nothing is saved here.
            toolbar.setOnClickListener(v -> RefundOfProductsProductItemFragment.this.getDialog().dismiss());
            toolbar.setNavigationOnClickListener(v -> RefundOfProductsProductItemFragment.this.getDialog().dismiss());

            // Runs when the line's product changes. For a non-null product it clears a feature
            // left over from the old product, points the feature view factory at the new product
            // and the document's warehouse, reloads the feature and unit spinners, and drops this
            // line's package barcode entries. It then updates the title and the feature row's
            // visibility, including when the product is null.
            etProduct.register(
                    new OrmModelObservable<>(productItem, "product"),
                    (oldValue, value) -> {
                        if (value != null) {
                            // The feature is cleared only when the product really changed: moving
                            // from product A with feature F to product B sets the feature to null
                            // before the feature list is reloaded for B.
                            if (!value.equals(oldValue) && productItem.getFeature() != null)
                                productItem.setFeature(null);

                            ((OrmSpinnerAdapter<OrmProductFeature>) spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getRefundOfProducts().getWarehouse()));

                            // concatArray subscribes to the unit refresh only after the feature
                            // refresh completes, so the two reloads run one after the other and
                            // not at the same time.
                            Completable.concatArray(spFeature.refresh(), spUnit.refresh())
                                    .subscribe(new DisposableReloadObserver());

                            OrmRefundOfProducts.OrmPackageBarcodeItem.removePackageBarcodeItemList(getRefundOfProducts().getPackageBarcodeItemList(), productItem);
                        }

                        toolbar.setTitle(StringHelper.toString(value, R.string.unavailable));

                        // Same visibility rule as the initial setup further below: the feature row
                        // is shown only for a product whose feature option is not NotUsed.
                        if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                            tvFeature.setVisibility(View.VISIBLE);
                            spFeature.setVisibility(View.VISIBLE);
                        } else {
                            tvFeature.setVisibility(View.GONE);
                            spFeature.setVisibility(View.GONE);
                        }
                    },
                    null
            );
            // Opens the product list inside ContainerActivity in selection mode without
            // pagination; the picked product comes back through onFragmentResult under
            // FRAGMENT_REQUEST_PICK_PRODUCT.
            etProduct.setOnClickListener(v -> {
                Bundle arguments = new Bundle();
                BundleHelper.put(RefundOfProductsProductItemFragment.this.getActivity(), arguments, "title", RefundOfProductsProductItemFragment.this.getString(R.string.msg_select_product));
                BundleHelper.put(RefundOfProductsProductItemFragment.this.getActivity(), arguments, "pagination", false);
                BundleHelper.put(RefundOfProductsProductItemFragment.this.getActivity(), arguments, "selection", true);
                BundleHelper.put(RefundOfProductsProductItemFragment.this.getActivity(), arguments, "fragmentClasses", ProductListFragment.class.getName());

                Intent intent = new Intent(RefundOfProductsProductItemFragment.this.getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });
            // Long press opens the product's own card when a product is set. Returning true
            // consumes the press, so the picker click does not also fire.
            etProduct.setOnLongClickListener(v -> {
                if (activity != null)
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (productItem.getProduct() != null) {
                    Bundle arguments = new Bundle();
                    BundleHelper.put(RefundOfProductsProductItemFragment.this.getActivity(), arguments, "object", productItem.getProduct());

                    Intent intent = new Intent(RefundOfProductsProductItemFragment.this.getContext(), ProductActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }

                return true;
            });

            // The feature list is empty when no product is set or the product does not use
            // features; otherwise it holds the product's features with stock in the document's
            // warehouse.
            final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmProductFeature.class);
            featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> value) throws Exception {
                    if (productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))
                        return new ArrayList<>();
                    return productFeatureDao.builderByProductWithInStock(productItem.getProduct(), getRefundOfProducts().getWarehouse()).query();
                }
            });
            featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getRefundOfProducts().getWarehouse()));
            // The spinner is given the adapter and bound to the line only after the first reload
            // completes, so it starts with loaded data; the old item listener is removed before
            // the adapter is swapped.
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spFeature.setOnItemSelectedListener(null);
                    spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureAdapter, RefundOfProductsProductItemFragment.this.getActivity(), OrmProductFeature.class));
                    spFeature.register(
                            new OrmModelObservable<>(productItem, "feature"),
                            (oldValue, value) -> {
                                // A new feature triggers a fresh price lookup for the document and
                                // line, but only when the reference changed and a product is set.
                                // A lookup failure is shown as a toast, and the price stays as it
                                // was.
                                if (oldValue != value && productItem.getProduct() != null) {
                                    try {
                                        productItem.setPrice(priceDao.fetchPrice(getRefundOfProducts(), productItem));
                                    } catch (SQLException exception) {
                                        exception.printStackTrace();
                                        Toast.makeText(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            },
                            null
                    );
                    spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Override
                        public OrmValueValidator.ValidationResult validate(OrmProductFeature value) {
                            for (OrmRefundOfProducts.OrmProductItem item : getRefundOfProducts().getProductItemList()) {
                                long hashCode1 = Objects.hashCode(item.getProduct(), item.getFeature());
                                long hashCode2 = Objects.hashCode(productItem.getProduct(), value);

                                if (item != productItem && hashCode1 == hashCode2 && item.getFeature() != null) {
                                    Toast.makeText(RefundOfProductsProductItemFragment.this.getActivity(), RefundOfProductsProductItemFragment.this.getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(value)), Toast.LENGTH_LONG).show();
                                    return OrmValueValidator.ValidationResult.newInstance(false, null);
                                }
                            }

                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

            // Units are loaded only for the current product, and the list is empty when no product
            // is set.
            final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmProductUnit.class);
            unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> value) throws Exception {
                    return productItem.getProduct() == null ? new ArrayList<OrmProductUnit>() : productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(unitAdapter, RefundOfProductsProductItemFragment.this.getActivity(), OrmProductUnit.class));
                    // Unlike the feature callback, every unit change refetches the price, with no
                    // old-versus-new check and no product check, and errors are reported the same
                    // way as for the feature.
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, value) -> {
                        try {
                            productItem.setPrice(priceDao.fetchPrice(getRefundOfProducts(), productItem));
                        } catch (SQLException exception) {
                            exception.printStackTrace();
                            Toast.makeText(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

            // Serial numbers are limited to the current product and bound to the line without a
            // change callback or formatter.
            final OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmSerialNumber.class);
            serialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                @Override
                public List<OrmSerialNumber> select(List<OrmSerialNumber> value) throws Exception {
                    return productItem.getProduct() == null ? new ArrayList<OrmSerialNumber>() : serialDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spSerialNumber.setOnItemSelectedListener(null);
                    spSerialNumber.setAdapter(new OrmNothingSelectedSpinnerAdapter(serialNumberAdapter, RefundOfProductsProductItemFragment.this.getActivity(), OrmSerialNumber.class));
                    spSerialNumber.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

            // A zero quantity is replaced by the default quantity from preferences before the
            // field is bound. The zero check near the end repeats after this step, so the keyboard
            // opens only if that default is itself zero.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
            }

            // Quantity and price edits both recompute the line's amounts through
            // updateProductItemAmount, using the document's flag for whether amounts include VAT.
            etQuantity.register(
                    new OrmModelObservable<OrmDecimal>(productItem, "quantity"),
                    (oldValue, value) -> OrmRefundOfProducts.OrmProductItem.updateProductItemAmount(productItem, getRefundOfProducts().isAmountIncludeVat()),
                    new OrmDecimalFormatter()
            );
            etPrice.register(
                    new OrmModelObservable<>(productItem, "price"),
                    (oldValue, value) -> OrmRefundOfProducts.OrmProductItem.updateProductItemAmount(productItem, getRefundOfProducts().isAmountIncludeVat()),
                    new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return getRefundOfProducts().getCurrency();
                        }
                    }
            );
            // VAT rate, VAT amount, amount and amount with VAT are bound without callbacks and
            // disabled further below, so they only display values worked out elsewhere.
            etVatRate.register(
                    new OrmModelObservable<>(productItem, "vat_rate"),
                    null,
                    new OrmEnumerationFormatter<>()
            );
            etVatAmount.register(
                    new OrmModelObservable<>(productItem, "vat_amount"),
                    null,
                    new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return getRefundOfProducts().getCurrency();
                        }
                    }
            );
            // The VAT amount label says whether VAT is included or added, following the document's
            // include-VAT flag.
            if (getRefundOfProducts().isAmountIncludeVat()) {
                tvVatAmount.setText(R.string.field_vat_include);
            } else {
                tvVatAmount.setText(R.string.field_vat_not_include);
            }
            etAmount.register(
                    new OrmModelObservable<>(productItem, "amount"),
                    null,
                    new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return getRefundOfProducts().getCurrency();
                        }
                    }
            );
            etAmountWithVat.register(
                    new OrmModelObservable<>(productItem, "amount_with_vat"),
                    null,
                    new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return getRefundOfProducts().getCurrency();
                        }
                    }
            );

            boolean canAdd = true;
            // Editing is blocked when the document DAO reports that the document cannot be edited;
            // the guard above already ensures the document is not null here.
            if (getRefundOfProducts() != null && !refundOfProductsDao.canEdit(getRefundOfProducts())) canAdd = false;

            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                tvFeature.setVisibility(View.VISIBLE);
                spFeature.setVisibility(View.VISIBLE);
            } else {
                tvFeature.setVisibility(View.GONE);
                spFeature.setVisibility(View.GONE);
            }
            // The serial number row appears only when the AllowProductReservation constant is true
            // and the product uses serial numbers.
            boolean reserved = ConstantDao.<Boolean>getPredefinedConstant("AllowProductReservation", false) && productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();
            // Gift cards are excluded from serial selection. A gift card that uses serial numbers,
            // with reservation on, shows the serial spinner but keeps it disabled.
            boolean show = reserved && (productItem.getProduct().getType() == null || !productItem.getProduct().getType().equals(OrmProductType.GiftCard));
            // The VAT rate row follows the organization's VAT setting. The VAT amount and
            // amount-with-VAT rows also need a rate other than NoVat, and both are decided only
            // once, here.
            boolean vatModule = VatRateHelper.isUseVat(getRefundOfProducts().getOrganization());
            boolean vatAmountVisible = vatModule && productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat);
            etProduct.setEnabled(canAdd);
            spFeature.setEnabled(canAdd);
            spUnit.setEnabled(canAdd);
            tvSerialNumber.setVisibility(reserved ? View.VISIBLE : View.GONE);
            spSerialNumber.setVisibility(reserved ? View.VISIBLE : View.GONE);
            spSerialNumber.setEnabled(canAdd && show);
            etQuantity.setEnabled(canAdd);
            // The price can be edited only when the document can be edited and the
            // AllowProductItemChangePrice preference is on.
            etPrice.setEnabled(canAdd && OrmPreferences.AllowProductItemChangePrice.get());
            etVatRate.setEnabled(false);
            tvVatRate.setVisibility(vatModule ? View.VISIBLE : View.GONE);
            etVatRate.setVisibility(vatModule ? View.VISIBLE : View.GONE);
            etVatAmount.setEnabled(false);
            tvVatAmount.setVisibility(vatAmountVisible ? View.VISIBLE : View.GONE);
            etVatAmount.setVisibility(vatAmountVisible ? View.VISIBLE : View.GONE);
            etAmountWithVat.setEnabled(false);
            tvAmountWithVat.setVisibility(vatAmountVisible ? View.VISIBLE : View.GONE);
            etAmountWithVat.setVisibility(vatAmountVisible ? View.VISIBLE : View.GONE);
            etAmount.setEnabled(false);

            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                // Posting delays the focus and keyboard request until the view is laid out. The
                // InputMethodManager is taken from the platform's context and not from the
                // fragment.
                etQuantity.post(() -> {
                    etQuantity.requestFocus();
                    ((InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                });
            } else {
                // With a non-zero quantity, focus goes to the root view instead, so no input field
                // takes it and the keyboard stays hidden.
                view.requestFocus();
            }
        } catch (SQLException exception) {
            // A database error during setup is printed, shown as a toast, and the dialog is
            // closed, so it never stays half bound.
            exception.printStackTrace();
            Toast.makeText(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            getDialog().dismiss();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> value) {
        // Only an OK result for the product picker request is handled; a cancelled pick or any
        // other request code leaves the line as it was. The picked product is read from the
        // result's "object" entry.
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT && resultCode == Activity.RESULT_OK) {
            // The new product is set on the same line the product field is bound to, and the
            // product change callback above is written to handle exactly this kind of change.
            productItem.setProduct(value.<OrmProduct>unsafeGet("object"));
        }
    }

}

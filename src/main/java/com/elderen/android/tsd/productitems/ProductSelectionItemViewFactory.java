/*
 * Binds rows of a product selection list in a RecyclerView and lets the user change the order
 * lines kept by the parent fragment. A group row shows a "face" with a folder icon. A product row
 * shows its "back" editor when the parent's productItemList already holds a line for it, and
 * otherwise a face with price, stock and image. The editor's buttons, unit spinner and feature
 * spinner change that shared list in place. They add, remove or reprice lines. Every setting, such
 * as price type, warehouse, currency and the enable flags, is read fresh from the fragment's
 * parent values through a weak reference, so each value reflects the fragment's state at the
 * moment of use.
 */
package com.elderen.android.tsd.productitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Lists;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;

import io.reactivex.observers.DisposableCompletableObserver;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Adapter row factory; one instance serves all rows, so per-row state lives only in the holders
 * and in the closures created during binding.
 */
public class ProductSelectionItemViewFactory extends RecyclerViewFactory<ProductSelectionItem> {

    /**
     * Text color for normal price and stock values, resolved once when the class loads and shared
     * by all instances.
     */
    private static final int product_color = ContextCompat.getColor(getContext(), R.color.primary_text);
    /**
     * Color for a missing price or for stock at or below zero.
     */
    private static final int red_color = ContextCompat.getColor(getContext(), R.color.error);

    /**
     * Face-row label shown in place of a price when none is defined; filled once by the static
     * block.
     */
    private static final String msgPriceNotDefined;

    static {
        msgPriceNotDefined = getContext().getString(R.string.msg_price_not_defined);
    }

    /**
     * When true, binding also switches face or back and title visibility; when false it only fills
     * content and leaves those visibilities as they are.
     */
    private boolean visibleManagment = true;
    /**
     * Weak so the factory does not keep the fragment alive; every access must handle a cleared
     * reference.
     */
    private WeakReference<OrmFragment> fragmentRef;

    /**
     * Fallback and placeholder image for product rows without a loaded picture.
     */
    private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
        .icon(CommunityMaterial.Icon.cmd_package)
        .colorRes(R.color.accent)
        .paddingRes(R.dimen.default_icon_padding)
        .sizeDp(56);

    /**
     * Fallback and placeholder image for group rows.
     */
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
        .icon(CommunityMaterial.Icon.cmd_folder)
        .colorRes(R.color.accent)
        .paddingRes(R.dimen.default_icon_padding)
        .sizeDp(56);

    public ProductSelectionItemViewFactory() {
        super();
    }

    /**
     * Fragment-backed constructor; without it every parent lookup below falls back to its empty or
     * false default.
     */
    public ProductSelectionItemViewFactory(OrmFragment fragment) {
        this();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Returns null when built without a fragment or after the fragment was collected.
     */
    public OrmFragment getFragment() {
        if (fragmentRef != null) {
            return fragmentRef.get();
        }
        return null;
    }

    /**
     * Shared list of order lines that the back editor reads and mutates. Without a fragment a
     * fresh empty collection is returned, so changes made to it are lost.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("productItemList");
        }
        return new OrmCollection<>();
    }

    private OrmOrganization getOrganization() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("organization");
        }
        return null;
    }

    private OrmPriceType getPriceType() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("priceType");
        }
        return null;
    }

    private OrmWarehouse getWarehouse() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("warehouse");
        }
        return null;
    }

    private OrmCurrency getCurrency() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("currency");
        }
        return null;
    }

    /**
     * Defaults to true when the fragment lacks the value, but to false when there is no fragment
     * at all.
     */
    private boolean isProductPriceEnabled() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("isProductPriceEnabled", true);
        }
        return false;
    }

    /**
     * Gates the face stock column and the stock-aware feature query and spinner view.
     */
    private boolean isProductInStockEnabled() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("isProductInStockEnabled", false);
        }
        return false;
    }

    private boolean isAllowEditProductItemPrice() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("isAllowEditProductItemPrice", false);
        }
        return false;
    }

    private boolean isAllowEditProductItemManualDiscount() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("isAllowEditProductItemManualDiscount", false);
        }
        return false;
    }

    /**
     * Passed to every price fetch and amount recalculation so all lines use the same VAT
     * convention.
     */
    private boolean isAmountIncludeVat() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getParentValue("isAmountIncludeVat", false);
        }
        return false;
    }

    public void enableVisibleManagment() {
        this.visibleManagment = true;
    }

    public void disableVisibleManagment() {
        this.visibleManagment = false;
    }

    /**
     * Every row type uses the same card layout; face or back is chosen at bind time.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<ProductSelectionItem, ?> adapter, ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.row_product_item_selection_card, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Recycled holders may carry a previous row's listeners and bindings, so each branch below
     * overwrites its views fully.
     */
    @Override
    public void bindViewHolder(final Context context, final OrmRecyclerAdapter<ProductSelectionItem, ?> adapter, final ProductSelectionItem object, RecyclerView.ViewHolder holder, int position) {
        super.bindViewHolder(context, adapter, object, holder, position);
        final ViewHolder productSelectionHolder = (ViewHolder) holder;
        // Groups are folders: no price, stock or editor, only the title, image and sync state.
        if (object.getElementType() == OrmCatalog.ElementType.GROUP) {
            if (visibleManagment) {
                productSelectionHolder.vwFace.setVisibility(View.VISIBLE);
                productSelectionHolder.vwBack.setVisibility(View.GONE);

                // The group title view replaces the product title. INVISIBLE keeps the product
                // title's space in the layout, unlike GONE in the product branch.
                productSelectionHolder.tvFaceTitle.setVisibility(View.INVISIBLE);
                productSelectionHolder.tvFaceTitleGroup.setVisibility(View.VISIBLE);
            }
            productSelectionHolder.tvFaceTitleGroup.setText(StringHelper.toString(object, R.string.unavailable));
            // Cleared so text from a product row previously bound to this holder does not remain.
            productSelectionHolder.tvFaceInfo.setText("");
            productSelectionHolder.tvFaceQuantity.setText("");

            OrmFile file = object.getPrimaryImage();
            // With no primary image the load has no URI and the icon shows the group drawable. The
            // stable key ties caching to the file id instead of the URI.
            ElderenPlatform.instance().getPicasso()
                .load(file != null ? file.getUri("medium") : null)
                .tag(ElderenPlatform.instance().getContext())
                .stableKey(file != null ? OrmHelper.extractStringId(file) : "00000000-0000-0000-0000-000000000000")
                .error(groupIcon)
                .placeholder(groupIcon)
                .fit()
                .centerCrop()
                .into(productSelectionHolder.ivFaceIcon);

            productSelectionHolder.ivFaceSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));
        } else {
            // Looks up a line in the parent list for this product, passing no feature or unit. A
            // hit means the product is already selected and gets the back editor.
            final ProductItem productItem = ProductItem.findProductItem(getProductItemList(), object, null, null);
            if (productItem != null) {
                if (visibleManagment) {
                    productSelectionHolder.vwFace.setVisibility(View.GONE);
                    productSelectionHolder.vwBack.setVisibility(View.VISIBLE);
                }

                // The title is bound to the line's product. It is formatted as "name (article)",
                // falling back to the unavailable string when there is no article. The display is
                // read-only: parse returns null.
                productSelectionHolder.tvBackTitle.register(new OrmModelObservable<>(productItem, "product"), null, new OrmValueFormatter<OrmProduct>() {
                    @Override
                    public String viewFormat(OrmProduct value) {
                        return String.format(Locale.getDefault(),
                            "%s (%s)",
                            StringHelper.toString(value),
                            StringHelper.toString(value.getArticle(), R.string.unavailable));
                    }

                    @Override
                    public String rawFormat(OrmProduct value) {
                        return String.format(Locale.getDefault(),
                            "%s (%s)",
                            StringHelper.toString(value),
                            StringHelper.toString(value.getArticle(), R.string.unavailable));
                    }

                    @Override
                    public boolean isEmpty(OrmProduct value) {
                        return value == null;
                    }

                    @Override
                    public OrmProduct parse(String rawString) {
                        return null;
                    }
                });

                // The quantity text follows the line's quantity property, so setQuantity calls
                // below refresh it.
                productSelectionHolder.tvBackQuantity.register(new OrmModelObservable<>(productItem, "quantity"), null, new OrmDecimalFormatter());

                // Increase refuses to go above one for serial-numbered products. From quantity 1
                // the check sees 2 > 1 and shows the limit snackbar. From quantity 0 it sees 1,
                // which is allowed.
                productSelectionHolder.bnBackIncrease.setOnClickListener(view -> {
                    if (productItem.getProduct().isUseSerialNumbers() && productItem.getQuantity().add(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {
                        if (fragmentRef != null) {
                            OrmFragment fragment = fragmentRef.get();
                            if (fragment != null) {
                                Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_product_serial_number_quantity_limit, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                    // After changing quantity the amount is recalculated so totals stay consistent
                    // with price and VAT mode.
                    OrmDecimal quantity = productItem.getQuantity().add(OrmDecimal.ONE);
                    productItem.setQuantity(quantity);
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                });
                productSelectionHolder.bnBackDecrease.setOnClickListener(view -> {
                    if (productItem.getProduct().isUseSerialNumbers() && productItem.getQuantity().subtract(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {
                        if (fragmentRef != null) {
                            OrmFragment fragment = fragmentRef.get();
                            if (fragment != null) {
                                Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_product_serial_number_quantity_limit, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                    // Decrement; a result above zero just updates the line. For example 3 becomes
                    // 2.
                    OrmDecimal quantity = productItem.getQuantity().subtract(OrmDecimal.ONE);
                    if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
                        productItem.setQuantity(quantity);
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                    } else {
                        // Reaching zero or less removes the line from the shared list. For example
                        // quantity 1 becomes 0 and the line is removed.
                        getProductItemList().remove(productItem);
                        if (fragmentRef != null) {
                            OrmFragment fragment = fragmentRef.get();
                            if (fragment != null) {
                                Snackbar snackbar = Utils.makeSnackBar(
                                    fragment.getCoordinatorLayout(),
                                    context.getString(R.string.format_msg_product_removed, StringHelper.toString(object, R.string.unavailable)),
                                    Snackbar.LENGTH_LONG
                                );
                                // Undo puts the same line back with the preference default
                                // quantity, not its old one, and recalculates the amount before
                                // re-adding it.
                                snackbar.setAction(R.string.action_undo, view1 -> {
                                    productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                    getProductItemList().add(productItem);
                                });
                                snackbar.show();
                            }
                        }
                    }
                });

                // Unit choices are queried per product and loaded asynchronously; the spinner is
                // wired only after the load completes.
                final OrmListSpinnerAdapter<OrmProductUnit> productUnitAdapter = new OrmListSpinnerAdapter<>(context, OrmProductUnit.class);
                productUnitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                    @Override
                    public List<OrmProductUnit> select(List<OrmProductUnit> objects) throws Exception {
                        ProductUnitDao dao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
                        return dao.builderForProduct(object).query();
                    }

                });
                productUnitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                productUnitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // Drops any item listener left from an earlier bind of this recycled
                        // holder before the adapter is swapped.
                        productSelectionHolder.spBackUnit.setOnItemSelectedListener(null);
                        productSelectionHolder.spBackUnit.setAdapter(
                            new OrmNothingSelectedSpinnerAdapter(productUnitAdapter, context, OrmProductUnit.class, context.getString(R.string.msg_not_selected))
                        );
                        // Binds the selected unit to the line's unit property. On change, the
                        // price is refetched for the new unit. The line's own price type is used,
                        // or the fragment's when the line has none. The amount is then recomputed.
                        productSelectionHolder.spBackUnit.register(new OrmModelObservable<>(productItem, "unit"),
                            (OrmValueObserver<OrmProductUnit>) (oldValue, newValue) -> {
                                try {
                                    ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                                    OrmCurrencyNumber price = productPriceDao.fetchPrice(productItem, Utils.firstNonNull(productItem.getPriceType(), getPriceType()), isAmountIncludeVat());
                                    productItem.setPrice(price);
                                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }, null);
                    }

                    // Load failures are ignored, leaving the unit spinner as it was.
                    @Override
                    public void onError(Throwable e) {

                    }
                });

                // Feature (variant) choices for the product, also loaded asynchronously.
                final OrmListSpinnerAdapter<OrmProductFeature> productFeatureAdapter = new OrmListSpinnerAdapter<>(context, OrmProductFeature.class);
                productFeatureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                    @Override
                    public List<OrmProductFeature> select(List<OrmProductFeature> objects) throws Exception {
                        // Products marked NotUsed for features get an empty list without a query.
                        if (object.getUseFeatureOption() != null && object.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                            return Lists.newArrayList();
                        }

                        ProductFeatureDao dao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                        // With stock display on, features come with stock figures. They cover all
                        // warehouses when ShowOverallProductInStock is set, and otherwise the
                        // line's warehouse or the fragment's.
                        if (isProductInStockEnabled()) {
                            if (OrmPreferences.ShowOverallProductInStock.get()) {
                                return dao.builderByProductWithInStock(productItem.getProduct(), null).query();
                            } else {
                                return dao.builderByProductWithInStock(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getWarehouse())).query();
                            }
                        } else {
                            return dao.builderByProduct(productItem.getProduct()).query();
                        }
                    }
                });
                // The spinner row view matches the query: the stock-aware view uses the same
                // product and warehouse fallback.
                if (isProductInStockEnabled()) {
                    productFeatureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getWarehouse())));
                } else {
                    productFeatureAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                }
                productFeatureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        productSelectionHolder.spBackFeature.setAdapter(
                            new OrmNothingSelectedSpinnerAdapter(productFeatureAdapter, context, OrmProductFeature.class)
                        );
                        // The feature spinner is bound to the line's feature property without an
                        // observer or formatter; changes go through the validator below.
                        productSelectionHolder.spBackFeature.register(new OrmModelObservable<>(productItem, "feature"), null, null);
                        // Cleared first so validators added by earlier binds of this holder do not
                        // pile up.
                        productSelectionHolder.spBackFeature.getController().clearValueValidatorList();
                        // Choosing a feature can create a new line. The lookup uses the product,
                        // the chosen feature and the unit currently shown in the unit spinner.
                        productSelectionHolder.spBackFeature.getController().addValueValidator(new OrmValueValidator<OrmProductFeature>() {
                            @Override
                            public ValidationResult validate(OrmProductFeature value) throws Exception {
                                OrmProductUnit unit = (OrmProductUnit) productSelectionHolder.spBackUnit.getSelectedItem();
                                ProductItem foundProductItem = ProductItem.findProductItem(getProductItemList(), object, value, unit);
                                // No line exists for that product, feature and unit, so a new one
                                // is built with a random id. It takes the fragment's warehouse,
                                // price type and the organization's VAT rate for the product.
                                if (foundProductItem == null) {
                                    try {
                                        ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);

                                        ProductItem productItem = new ProductItem();
                                        productItem.setId(UUID.randomUUID());
                                        productItem.setProduct(object);
                                        productItem.setFeature(value);
                                        productItem.setUnit(unit);
                                        productItem.setWarehouse(getWarehouse());
                                        productItem.setPriceType(getPriceType());
                                        productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), object));
                                        // Serial-numbered products always start at quantity 1;
                                        // others take the integer part of the preference default.
                                        productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(object.isUseSerialNumbers() ? 1 : OrmPreferences.DefaultProductItemQuantity.get().intValue())));
                                        // The price is fetched after feature, unit and VAT rate
                                        // are set, then the amount is calculated from it.
                                        productItem.setPrice(productPriceDao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));
                                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                                        // A line is rejected with a snackbar only when prices are
                                        // enabled, the fetched price is zero or below, and manual
                                        // price change is not allowed. Otherwise it is added and
                                        // announced.
                                        if (isProductPriceEnabled() && productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                                            if (fragmentRef != null) {
                                                OrmFragment fragment = fragmentRef.get();
                                                if (fragment != null) {
                                                    Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else {
                                            getProductItemList().add(productItem);
                                            if (fragmentRef != null) {
                                                OrmFragment fragment = fragmentRef.get();
                                                if (fragment != null) {
                                                    Utils.makeSnackBar(
                                                        fragment.getCoordinatorLayout(),
                                                        context.getString(R.string.format_msg_product_with_feature_added, StringHelper.toString(object, R.string.unavailable), StringHelper.toString(value, R.string.unavailable)),
                                                        Snackbar.LENGTH_LONG
                                                    ).show();
                                                }
                                            }
                                        }

                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    // This branch returns a false result whether or not the new
                                    // line was added.
                                    return ValidationResult.newInstance(false, null);
                                } else {
                                    // An existing match is written back at its own index; the
                                    // element stays the same and the result is true.
                                    getProductItemList().set(getProductItemList().indexOf(foundProductItem), foundProductItem);
                                }
                                return ValidationResult.newInstance(true, null);
                            }
                        });
                        // The feature spinner is shown only when its adapter reports more than one
                        // row. For example a count of 1 hides it.
                        int factureCount = productSelectionHolder.spBackFeature.getAdapter().getCount();
                        if (factureCount > 1) {
                            productSelectionHolder.spBackFeature.setVisibility(View.VISIBLE);
                        } else {
                            productSelectionHolder.spBackFeature.setVisibility(View.GONE);
                        }
                    }

                    // Load failures are ignored, leaving the feature spinner unchanged.
                    @Override
                    public void onError(Throwable e) {

                    }
                });
            } else {
                // Product not yet in the list: the face shows the product title and hides the
                // group title view.
                if (visibleManagment) {
                    productSelectionHolder.vwFace.setVisibility(View.VISIBLE);
                    productSelectionHolder.vwBack.setVisibility(View.GONE);

                    productSelectionHolder.tvFaceTitle.setVisibility(View.VISIBLE);
                    productSelectionHolder.tvFaceTitleGroup.setVisibility(View.GONE);
                }

                productSelectionHolder.tvFaceTitle.setText(StringHelper.toString(object, R.string.unavailable));

                // The price is fetched only when the fragment has a price type. It uses the
                // product's own unit and VAT rate, with no feature.
                OrmCurrencyNumber price = null;
                try {
                    OrmPriceType priceType = getPriceType();
                    price = priceType != null
                        ? ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).fetchPrice(object, priceType, object.getUnit(), null, isAmountIncludeVat(), object.getVatRate())
                        : null;
                } catch (SQLException e) {
                    // A database error leaves price null, which is shown as not defined.
                    e.printStackTrace();
                }
                // Null, zero or negative prices show the not-defined label in red. For example
                // 0.00 gives "label (article)".
                if (price == null || price.compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                    productSelectionHolder.tvFaceInfo.setTextColor(red_color);
                    productSelectionHolder.tvFaceInfo.setText(String.format(Locale.getDefault(),
                        "%1$s (%2$s)",
                        msgPriceNotDefined,
                        StringHelper.toString(object.getArticle(), R.string.unavailable)));
                } else {
                    // A positive price is formatted in the fragment's currency, followed by the
                    // article.
                    productSelectionHolder.tvFaceInfo.setTextColor(product_color);
                    productSelectionHolder.tvFaceInfo.setText(String.format(Locale.getDefault(),
                        "%1$s (%2$s)",
                        NumberHelper.currencyFormat(price, getCurrency()),
                        StringHelper.toString(object.getArticle(), R.string.unavailable)));
                }

                // The stock column appears only when stock display is enabled.
                if (isProductInStockEnabled()) {
                    productSelectionHolder.tvFaceQuantity.setVisibility(View.VISIBLE);
                    OrmDecimal inStock;

                    // With the reservation constant on, reserved stock is subtracted. For example
                    // 10 in stock minus 4 reserved shows 6 in the normal color, while 4 minus 4
                    // shows 0 in red.
                    if (ConstantDao.getPredefinedConstant("AllowProductReservation", false)) {
                        inStock = object.getInStock().subtract(object.getInReserve());
                    } else {
                        inStock = object.getInStock();
                    }
                    if (inStock.compareTo(OrmDecimal.ZERO) > 0) {
                        productSelectionHolder.tvFaceQuantity.setTextColor(product_color);
                    } else {
                        productSelectionHolder.tvFaceQuantity.setTextColor(red_color);
                    }
                    // Two lines: the formatted quantity, then the product's unit name.
                    productSelectionHolder.tvFaceQuantity.setText(String.format(Locale.getDefault(), "%s\n%s", NumberHelper.standartFormat(inStock), StringHelper.toString(object.getUnit(), R.string.unavailable)));
                } else {
                    productSelectionHolder.tvFaceQuantity.setVisibility(View.GONE);
                }

                // Same image handling as groups, with the package drawable as fallback.
                OrmFile file = object.getPrimaryImage();
                ElderenPlatform.instance().getPicasso()
                    .load(file != null ? file.getUri("medium") : null)
                    .tag(ElderenPlatform.instance().getContext())
                    .stableKey(file != null ? OrmHelper.extractStringId(file) : "00000000-0000-0000-0000-000000000000")
                    .error(elementIcon)
                    .placeholder(elementIcon)
                    .fit()
                    .centerCrop()
                    .into(productSelectionHolder.ivFaceIcon);

                // Sync state icon is refreshed on every bind because holders are reused.
                productSelectionHolder.ivFaceSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));
            }
        }
    }

    /**
     * The copy shares the same weak reference, so both factories see the same fragment and its
     * parent values.
     */
    @Override
    public <T> T copy() {
        ProductSelectionItemViewFactory factory = super.copy();
        factory.fragmentRef = this.fragmentRef;
        return (T) factory;
    }

    /**
     * Holds the card's two faces and their controls. The info text is found in the subtitle view
     * and the stock quantity in the right-hand title view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Face and back containers that the bind toggles when visibility management is on.
         */
        public ViewGroup vwFace;
        public ViewGroup vwBack;

        ImageView ivFaceIcon;
        TextView tvFaceTitle;
        TextView tvFaceInfo;
        TextView tvFaceQuantity;
        TextView tvFaceTitleGroup;
        ImageView ivFaceSyncState;
        OrmTextView<OrmProduct> tvBackTitle;
        OrmTextView<OrmDecimal> tvBackQuantity;
        Button bnBackIncrease;
        Button bnBackDecrease;
        /**
         * Typed spinners whose register calls bind them straight to a line's feature or unit
         * property.
         */
        OrmSpinnerView<OrmProductFeature> spBackFeature;
        OrmSpinnerView<OrmProductUnit> spBackUnit;

        public ViewHolder(View view) {
            super(view);

            vwFace = view.findViewById(R.id.vw_face);
            vwBack = view.findViewById(R.id.vw_back);

            ivFaceIcon = view.findViewById(R.id.iv_face_icon);
            tvFaceTitle = view.findViewById(R.id.tv_face_title);
            tvFaceInfo = view.findViewById(R.id.tv_face_subtitle);
            tvFaceQuantity = view.findViewById(R.id.tv_face_title_right);
            tvFaceTitleGroup = view.findViewById(R.id.tv_face_group);
            ivFaceSyncState = view.findViewById(R.id.iv_face_sync_state);

            tvBackTitle = view.findViewById(R.id.tv_back_title);
            tvBackQuantity = view.findViewById(R.id.tv_back_quantity);
            bnBackIncrease = view.findViewById(R.id.bn_back_increase);
            bnBackDecrease = view.findViewById(R.id.bn_back_decrease);
            spBackFeature = view.findViewById(R.id.sp_back_feature);
            spBackUnit = view.findViewById(R.id.sp_back_unit);
        }
    }
}

/*
 * Shows the aggregated price rows of a price-setting document as a two-column table. For an
 * editable document, it lets the user fill, filter, reprice and delete those rows. The rows live
 * in a collection that the parent holds under "settingPricesOfProductsAggregatedProductItemList",
 * next to the document under "object" and the mode under "aggregationMode"; the fragment, both
 * dialogs and the adapter's select statement all work on that one shared collection. Rows are
 * filled either through FilterDialog, which queries catalog products by chosen groups, or through
 * the product selection screen, whose result arrives in onFragmentResult. Both paths build one raw
 * row per product and price type, aggregate the rows and replace the collection's contents.
 * Observers registered in onResume turn list and field changes into adapter notifications, so the
 * table redraws without reloading.
 */
package com.elderen.android.tsd.settingspricesofproducts.settingpricesofproducts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.common.collect.Iterables;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableList.Change;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.database.dao.SettingPricesOfProductsAggregatedProductItemDao;
import com.elderen.android.tsd.core.models.SettingPricesOfProductsAggregatedProductItem;
import com.elderen.android.tsd.productitems.ProductItemSelectionActivity;
import com.elderen.android.tsd.settingspricesofproducts.shared.SettingPricesOfProductsAggregatedProductItemFragment;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Список агрегированных строк товаров документа установки цен
 */
public class SettingPricesOfProductsAggregatedProductItemListFragment extends OrmGridFragment<SettingPricesOfProductsAggregatedProductItem> {

    /**
     * Request code for ProductItemSelectionActivity. onFragmentResult matches it to rebuild the
     * rows from the returned product items.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Aggregation modes are read from the parent under "aggregationMode", with this value passed
     * as the fallback. The mode chooses what column 0 shows and its header. Only this mode adds
     * the two add actions, and only in this mode does the percent dialog show one field per price
     * type.
     */
    public static final int AGGREGATION_MODE_PRODUCT = 0;

    public static final int AGGREGATION_MODE_PRICE_TYPE = 1;

    public static final int AGGREGATION_MODE_FEATURE = 2;

    /**
     * Dialog that collects product groups as chips. On Add, it replaces the parent's rows with the
     * catalog elements under those groups, or with every element when no group is chosen. It
     * builds one row per document price type.
     */
    public static class FilterDialog extends OrmDialogFragment {

        /**
         * Request code for the catalog group picker. onFragmentResult accepts a result only when
         * it carries this code and RESULT_OK.
         */
        private final static int FRAGMENT_REQUEST_GROUP = 0;

        /**
         * Holds one chip per chosen group. Each chip's view id is its group's hashCode, which the
         * onChange and onRemove observers use to find the chip again.
         */
        private ChipGroup cgProductGroupList;

        private Chip cpAddProductGroup;

        private AppCompatButton bnAdd;

        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        /**
         * Chosen groups live in the dialog's own value holder under "productGroupList".
         * onViewCreated creates an empty collection the first time, so the loop, the query and the
         * observer never get null from here.
         */
        private OrmCollection<OrmProduct> getProductGroupList() {
            return getValue("productGroupList");
        }

        private void setProductGroupList(OrmCollection<OrmProduct> productGroupList) {
            setValue("productGroupList", productGroupList);
        }

        /**
         * The document comes from the parent's value holder. Its price type list, organization and
         * period drive how the Add button builds and prices rows.
         */
        private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
            return (OrmSettingPricesOfProducts) getParentValue("object");
        }

        /**
         * The parent's shared row collection. Add clears and refills it, and the list fragment's
         * observer on the same collection redraws the table.
         */
        private OrmCollection<SettingPricesOfProductsAggregatedProductItem> getSettingPricesOfProductsAggregatedProductItemList() {
            return getParentValue("settingPricesOfProductsAggregatedProductItemList");
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_setting_prices_of_products_aggregated_product_item_list_filter, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Created only once. If the value is still held when the view is rebuilt, the loop
            // below recreates chips for the groups already chosen.
            if (getProductGroupList() == null) {
                setProductGroupList(new OrmCollection<>());
            }

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(v -> {
                getDialog().dismiss();
            });

            cgProductGroupList = view.findViewById(R.id.cg_product_group_list);
            cpAddProductGroup = view.findViewById(R.id.cp_add_product_group);
            bnAdd = view.findViewById(R.id.bn_add);

            // Opens the catalog group picker for the product catalog. The chosen group returns
            // through onFragmentResult under FRAGMENT_REQUEST_GROUP and is added to the list
            // there, not here.
            cpAddProductGroup.setOnClickListener(v -> {

                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "modelClass", OrmProduct.class.getName());

                Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, FRAGMENT_REQUEST_GROUP);
            });

            // заполняем группы
            for (OrmProduct productGroup: getProductGroupList()) {
                // Chips are built here for the groups present when the view is created. Groups
                // added later get their chips from the onInsert observer registered in onResume,
                // which builds them the same way.
                Chip chip = new Chip(getOrmActivity());
                // The group's hashCode becomes the view id, so the observer's onChange and
                // onRemove can locate this chip with findViewById.
                chip.setId(productGroup.hashCode());
                chip.setText(StringHelper.toString(productGroup, R.string.unavailable));
                chip.setCloseIconVisible(true);
                chip.setCloseIconTintResource(R.color.white);
                // The close icon only removes the group from the list. The chip view itself is
                // taken out by the onRemove observer that reacts to that removal.
                chip.setOnCloseIconClickListener(v -> {
                    getProductGroupList().remove(productGroup);
                });
                chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
                chip.setChipBackgroundColorResource(R.color.accent);
                // Tapping a chip opens the detail screen for that group, passing the group object
                // under "object".
                chip.setOnClickListener(v -> {

                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", productGroup);

                    Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                });

                // Index 0 places the new chip ahead of the children already in the group.
                cgProductGroupList.addView(chip, 0);
            }


            // Add builds the new row set. It queries only elements of the product catalog
            // (element_type ELEMENT, so no groups), limited to products whose parent id is one of
            // the chosen groups when any are chosen.
            bnAdd.setOnClickListener(v -> {
                try {
                    ProductDao productDao = ProjectHelper.instance().getDao(OrmProduct.class);

                    QueryBuilder<OrmProduct, UUID> productQueryBuilder = productDao.queryBuilder();
                    Where<OrmProduct, UUID> where = productQueryBuilder.where();

                    where.eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    // An empty group list adds no parent condition, so Add then loads every
                    // product element in the catalog.
                    if (getProductGroupList() != null && !getProductGroupList().isEmpty()) {
                        where.and().in("parent_id", Iterables.transform(getProductGroupList(), OrmHelper::extractId));
                    }

                    // The query runs on the main thread inside the click handler. A SQLException
                    // goes to the catch below and leaves the shared rows untouched.
                    List<OrmProduct> productList = productQueryBuilder.query();

                    OrmCollection<OrmSettingPricesOfProducts.OrmProductItem> productItemList = new OrmCollection<>();

                    // Each product yields one row per document price type, with a null price for
                    // updateProductItemListPrices to fill in. With no price types, a product
                    // yields a single row with no price type and a zero price. For example, 3
                    // products and 2 price types give 6 rows before aggregation.
                    for (OrmProduct product: productList) {

                        if (!getSettingPricesOfProducts().getPriceTypeItemList().isEmpty()) {
                            for (OrmSettingPricesOfProducts.OrmPriceTypeItem priceTypeItem: getSettingPricesOfProducts().getPriceTypeItemList()) {
                                OrmSettingPricesOfProducts.OrmProductItem productItem = new SettingPricesOfProductsAggregatedProductItem();
                                // Every row gets a new random id, so rows built from the same
                                // product and price type never share an id.
                                productItem.setId(UUID.randomUUID());
                                productItem.setProduct(product);
                                productItem.setUnit(product.getUnit());
                                productItem.setPriceType(priceTypeItem.getPriceType());
                                productItem.setPrice(null);
                                productItem.resetDirty();

                                productItemList.add(productItem);
                            }
                        }
                        else {
                            OrmSettingPricesOfProducts.OrmProductItem productItem = new SettingPricesOfProductsAggregatedProductItem();
                            productItem.setId(UUID.randomUUID());
                            productItem.setProduct(product);
                            productItem.setUnit(product.getUnit());
                            productItem.setPriceType(null);
                            productItem.setPrice(OrmCurrencyNumber.ZERO);
                            productItem.resetDirty();

                            productItemList.add(productItem);
                        }
                    }

                    // fromProductItemList converts the raw rows to the aggregated row type, and
                    // aggregateProductItemList groups them into the rows the table shows.
                    OrmCollection<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList =
                            SettingPricesOfProductsAggregatedProductItemDao.aggregateProductItemList(
                                    SettingPricesOfProductsAggregatedProductItemDao.fromProductItemList(productItemList));

                    OrmOrganization organization = getSettingPricesOfProducts().getOrganization();

                    // When the document has no organization, prices are fetched as if amounts
                    // include VAT.
                    boolean isVatIncluded = organization != null ? organization.isAmountIncludeVat() : true;

                    // Prices are looked up for the document's period and written into the
                    // aggregated rows. This replaces the null prices set above for rows that have
                    // a price type.
                    SettingPricesOfProductsAggregatedProductItemDao.updateProductItemListPrices(
                            getSettingPricesOfProducts().getPeriodAt(),
                            aggregatedProductItemList,
                            isVatIncluded);

                    // The collection is cleared first and then refilled, so existing rows are
                    // replaced, not merged. The list observer gets the removals and then the
                    // insertions, which keeps the adapter's positions consistent.
                    getSettingPricesOfProductsAggregatedProductItemList().clear();
                    getSettingPricesOfProductsAggregatedProductItemList().addAll(aggregatedProductItemList);

                    // The dialog closes only when the whole build succeeds. On SQLException it
                    // stays open and a long toast shows the localized error.
                    getDialog().dismiss();

                } catch (SQLException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getOrmActivity(), StaticHelper.localizeThrowable(ex), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResume() {
            // The group-list observer is registered on each resume. It keeps the chips in step
            // with groups added, changed or removed while the dialog is visible.
            super.onResume();

            // подписчик добавления и удаления групп в фильтрации
            registerObserver(getProductGroupList(), new ObservableList.ListObserver<OrmProduct>() {
                @Override
                public void onInsert(Collection<ObservableList.Change<OrmProduct>> changeList) {
                    // Each inserted group gets a chip identical to those made in onViewCreated:
                    // same id rule, close icon removing the group, and a tap opening the group
                    // detail screen.
                    for (ObservableList.Change<OrmProduct> change : changeList) {

                        Chip chip = new Chip(getOrmActivity());
                        chip.setId(change.value.hashCode());
                        chip.setText(StringHelper.toString(change.value, R.string.unavailable));
                        chip.setCloseIconVisible(true);
                        chip.setCloseIconTintResource(R.color.white);
                        chip.setOnCloseIconClickListener(v -> {
                            getProductGroupList().remove(change.value);
                        });
                        chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
                        chip.setChipBackgroundColorResource(R.color.accent);
                        chip.setOnClickListener(v -> {

                            Bundle bundle = new Bundle();
                            BundleHelper.put(null, bundle, "object", change.value);

                            Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                        });

                        cgProductGroupList.addView(chip, 0);
                    }
                }

                @Override
                public void onChange(Collection<ObservableList.Change<OrmProduct>> changeList) {
                    // For a changed group, the label is refreshed and both listeners are rebound,
                    // so close and tap act on the new value object. A chip that cannot be found by
                    // the value's hashCode is skipped.
                    for (ObservableList.Change<OrmProduct> change : changeList) {

                        Chip chip = cgProductGroupList.findViewById(change.value.hashCode());
                        if (chip != null) {
                            chip.setText(StringHelper.toString(change.value, R.string.unavailable));
                            chip.setOnCloseIconClickListener(v -> {
                                getProductGroupList().remove(change.value);
                            });
                            chip.setOnClickListener(v -> {

                                Bundle bundle = new Bundle();
                                BundleHelper.put(null, bundle, "object", change.value);

                                Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            });
                        }
                    }
                }

                @Override
                public void onRemove(Collection<ObservableList.Change<OrmProduct>> changeList) {
                    for (ObservableList.Change<OrmProduct> change : changeList) {
                        // Removal looks the chip up by the removed group's hashCode. A missing
                        // chip is ignored, so removing a group that never got a chip does nothing.
                        Chip chip = cgProductGroupList.findViewById(change.value.hashCode());
                        if (chip != null) {
                            cgProductGroupList.removeView(chip);
                        }
                    }
                }
            });
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> extras) {
            // Only a successful pick with this request code is handled. A cancelled picker leaves
            // the group list unchanged.
            if (requestCode == FRAGMENT_REQUEST_GROUP && resultCode == Activity.RESULT_OK) {

                if (extras.containsKey("object")) {
                    OrmProduct productGroup = extras.unsafeGet("object");

                    // contains relies on OrmProduct equality. A group already in the filter is not
                    // added twice; a long toast names it instead. A new group triggers onInsert,
                    // which draws its chip.
                    if (!getProductGroupList().contains(productGroup)) {
                        getProductGroupList().add(productGroup);
                    }
                    else
                    {
                        Toast.makeText(
                                getOrmActivity(),
                                getString(R.string.format_msg_group_already_added_in_filter, StringHelper.toString(productGroup)),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * Dialog that asks for a percentage and applies it as a discount or markup to the rows
     * selected in the parent list. In product mode it asks for one percentage per document price
     * type; in the other modes it asks for a single common percentage. After applying, it
     * recalculates prices across the whole shared list.
     */
    public static class ChangePriceByPercentDialog extends OrmDialogFragment {


        public static ChangePriceByPercentDialog newInstance() {
            return new ChangePriceByPercentDialog();
        }

        private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
            return (OrmSettingPricesOfProducts) getParentValue("object");
        }

        private OrmCollection<SettingPricesOfProductsAggregatedProductItem> getSettingPricesOfProductsAggregatedProductItemList() {
            return getParentValue("settingPricesOfProductsAggregatedProductItemList");
        }

        /**
         * Uses the same parent key and the same fallback as the list fragment, so the dialog's
         * layout always matches the list's column 0.
         */
        private int getAggregationMode() {
            return getParentValue("aggregationMode", AGGREGATION_MODE_PRODUCT);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_change_price_by_percent, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_change_price_by_percent);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(v -> {
                getDialog().dismiss();
            });

            LinearLayout contentContainer = view.findViewById(com.elderen.android.sdk.R.id.content_container);
            AppCompatButton bnApply = view.findViewById(R.id.bn_apply);

            // In product mode, every entry whose price type is not null gets its own field. Each
            // field is bound to the key "discountMarkupPercent:<price type id>" and starts at zero
            // when no value is held yet.
            if (getAggregationMode() == AGGREGATION_MODE_PRODUCT) {
                List<OrmSettingPricesOfProducts.OrmPriceTypeItem> priceTypeItemList = getSettingPricesOfProducts().getPriceTypeItemList();
                // With a null or empty price type list there is nothing to ask for, so the dialog
                // closes at once.
                if (priceTypeItemList != null && !priceTypeItemList.isEmpty()) {

                    for (OrmSettingPricesOfProducts.OrmPriceTypeItem priceTypeItem: priceTypeItemList) {
                        OrmPriceType priceType = priceTypeItem.getPriceType();

                        if (priceType != null) {
                            // The key embeds the price type's string id. The apply handler
                            // rebuilds exactly the same key from the document's price type list to
                            // read the value back.
                            String key = String.format(Locale.getDefault(), "discountMarkupPercent:%s", OrmHelper.extractStringId(priceType));

                            if (getValue(key) == null) {
                                setValue(key, OrmDecimal.ZERO);
                            }

                            View view1 = getLayoutInflater().inflate(R.layout.view_form_field_short_text, null);

                            TextView tvTitle = view1.findViewById(R.id.tv_title);
                            // The inflated field layout uses fixed ids. Fresh generated ids keep
                            // the repeated fields added to one container from sharing the same id.
                            tvTitle.setId(ViewCompat.generateViewId());
                            tvTitle.setText(StringHelper.toString(priceType, R.string.unavailable));

                            OrmEditTextView etValue = view1.findViewById(R.id.et_value);
                            etValue.setId(ViewCompat.generateViewId());
                            etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            // Binds the field two-way to the dialog's value holder under this key,
                            // with percent formatting for display and input.
                            etValue.register(
                                    new OrmMapObservable<>(getDataHolder(), key),
                                    null,
                                    new OrmPercentFormatter());

                            contentContainer.addView(view1, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    100f));
                        }
                    }
                }
                else {
                    getDialog().dismiss();
                }
            }
            else {

                // Other modes share a single percentage under "discountMarkupPercent". The apply
                // handler uses it for every price type that has no value of its own.
                if (getValue("discountMarkupPercent") == null) {
                    setValue("discountMarkupPercent", OrmDecimal.ZERO);
                }

                View view1 = getLayoutInflater().inflate(R.layout.view_form_field_short_text, null);

                TextView tvTitle = view1.findViewById(R.id.tv_title);
                tvTitle.setId(ViewCompat.generateViewId());
                tvTitle.setText("Процент изменения");

                OrmEditTextView etValue = view1.findViewById(R.id.et_value);
                etValue.setId(ViewCompat.generateViewId());
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etValue.register(
                        new OrmMapObservable<>(getDataHolder(), "discountMarkupPercent"),
                        null,
                        new OrmPercentFormatter());

                contentContainer.addView(view1, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        100f));
            }

            // Apply builds a map from price type to percentage, applies it to the selected rows,
            // recalculates prices and reloads the parent list. The dialog closes afterwards in
            // every case, even when nothing was applied.
            bnApply.setOnClickListener(v -> {

                // убираем фокус с элемента
                View view1 = getView();

                // Focus is cleared before the percentages are read. This means the values are
                // taken after the field being edited has lost focus.
                if (view1 != null) {
                    View focusedView = view1.findFocus();

                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                }

                // Assumes the parent fragment is this list. With no parent fragment, nothing is
                // applied, but the dialog still closes below.
                SettingPricesOfProductsAggregatedProductItemListFragment aggregatedProductItemListFragment = (SettingPricesOfProductsAggregatedProductItemListFragment) getParentFragment();

                if (aggregatedProductItemListFragment != null) {

                    List<OrmSettingPricesOfProducts.OrmPriceTypeItem> priceTypeItemList = getSettingPricesOfProducts().getPriceTypeItemList();

                    // Price types with a null or zero percentage are left out of the map. Example
                    // in product mode: price type A set to 10 and B left at 0 gives {A: 10}. In
                    // another mode with a common value of -5, neither per-type key is set, so both
                    // A and B map to -5.
                    Map<OrmPriceType, OrmDecimal> discountMarkupPercents = new HashMap<>(priceTypeItemList.size());
                    for (OrmSettingPricesOfProducts.OrmPriceTypeItem priceTypeItem: priceTypeItemList) {
                        OrmPriceType priceType = priceTypeItem.getPriceType();

                        if (priceType != null) {
                            String key = String.format(Locale.getDefault(), "discountMarkupPercent:%s", OrmHelper.extractStringId(priceType));

                            OrmDecimal discountMarkupPercent = getValue(key);

                            // если для типа цены не установлен процент изменения, то использовать общий
                            if (discountMarkupPercent == null) {
                                // Per-type values take priority. The common value is used only
                                // when no value was ever stored for this price type's key.
                                discountMarkupPercent = getValue("discountMarkupPercent");
                            }

                            if (discountMarkupPercent != null && discountMarkupPercent.compareTo(OrmDecimal.ZERO) != 0) {
                                // добавить процент для значения типа цены для применения к строкам
                                discountMarkupPercents.put(priceType, discountMarkupPercent);
                            }
                        }
                    }

                    // The rows come from the parent list's current selection. With no selection,
                    // or with an empty map, no row changes and the list is not reloaded.
                    List<SettingPricesOfProductsAggregatedProductItem> selectedAggregatedProductItemModels = aggregatedProductItemListFragment.getSelectedItems();

                    // если выбраны элементы, применяем наценку
                    if (selectedAggregatedProductItemModels != null && !selectedAggregatedProductItemModels.isEmpty()
                            && !discountMarkupPercents.isEmpty()) {

                        // применяем наценку или скидку в процентах
                        SettingPricesOfProductsAggregatedProductItemDao
                                .applyDiscountMarkup(
                                        selectedAggregatedProductItemModels,
                                        discountMarkupPercents);

                        OrmOrganization organization = getSettingPricesOfProducts().getOrganization();

                        // Uses the same VAT default as the filter dialog: prices are treated as
                        // VAT-inclusive when the document has no organization.
                        boolean isVatIncluded = organization != null ? organization.isAmountIncludeVat() : true;

                        // Recalculation runs over the whole shared list, not just the selected
                        // rows, using the document's period.
                        SettingPricesOfProductsAggregatedProductItemDao
                                .recalculateProductItemListPrices(
                                        getSettingPricesOfProducts().getPeriodAt(),
                                        getSettingPricesOfProductsAggregatedProductItemList(),
                                        isVatIncluded);

                        // The selection is cleared and the list reloaded so the recalculated
                        // prices appear. The reload is subscribed with a DisposableReloadObserver,
                        // so its result is not handled here.
                        aggregatedProductItemListFragment.clearSelections();

                        aggregatedProductItemListFragment.reload().subscribe(new DisposableReloadObserver());
                    }
                }

                getDialog().dismiss();
            });
        }
    }

    /**
     * The document, the shared row list and the mode all come from the parent's value holder. Both
     * dialogs read the same keys, so the list and the dialogs work on one collection.
     */
    private OrmSettingPricesOfProducts getSettingPricesOfProducts() {
        return (OrmSettingPricesOfProducts) getParentValue("object");
    }

    private OrmCollection<SettingPricesOfProductsAggregatedProductItem> getSettingPricesOfProductsAggregatedProductItemList() {
        return getParentValue("settingPricesOfProductsAggregatedProductItemList");
    }

    private int getAggregationMode() {
        return getParentValue("aggregationMode", AGGREGATION_MODE_PRODUCT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The options menu flag is set before super.onCreate, so the menu is in place when the
        // base class finishes creating.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // canEdit starts as false. If the DAO check throws, the stack trace is printed and the
        // list stays read-only: no add actions are offered and delete removes nothing.
        boolean canEdit = false;

        try {
            SettingPricesOfProductsDao settingPricesOfProductsDao = ProjectHelper.instance().getDao(OrmSettingPricesOfProducts.class);
            canEdit = settingPricesOfProductsDao.canEdit(getSettingPricesOfProducts());
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        // The adapter is bound to the aggregated row model and takes its rows from the select
        // statement below.
        OrmListRecyclerAdapter<SettingPricesOfProductsAggregatedProductItem> adapter = new
                OrmListRecyclerAdapter<>(
                getActivity(),
                SettingPricesOfProductsAggregatedProductItem.class);

        // The select statement ignores the list it receives and returns the shared collection. The
        // table therefore always shows the parent's rows in their stored order.
        adapter.setSelectStatement(new OrmSelectStatement<List<SettingPricesOfProductsAggregatedProductItem>>() {
            @Override
            public List<SettingPricesOfProductsAggregatedProductItem> select(List<SettingPricesOfProductsAggregatedProductItem> itemList) {
                return getSettingPricesOfProductsAggregatedProductItemList();
            }
        });
        adapter.setViewFactory(new TableViewFactory<SettingPricesOfProductsAggregatedProductItem>() {
            @Override
            public String getColumnValue(Context context, SettingPricesOfProductsAggregatedProductItem model, int column) {

                // The mode is read on each call, so column 0 follows the mode currently held by
                // the parent.
                int aggregationMode = getAggregationMode();

                switch (column) {
                    case 0:
                        // Column 0 shows the product, price type or feature of the row, or the
                        // "unavailable" text when that value is null.
                        if (aggregationMode == AGGREGATION_MODE_PRODUCT) {
                            return StringHelper.toString(model.getProduct(), R.string.unavailable);
                        }
                        else if (aggregationMode == AGGREGATION_MODE_PRICE_TYPE) {
                            return StringHelper.toString(model.getPriceType(), R.string.unavailable);
                        }
                        else if (aggregationMode == AGGREGATION_MODE_FEATURE) {
                            return StringHelper.toString(model.getFeature(), R.string.unavailable);
                        }
                    case 1:

                        // Column 1 starts with the row's own price as both minimum and maximum. It
                        // replaces these with the real range when the aggregate holds inner rows.
                        OrmCurrencyNumber[] minMaxPrices = new OrmCurrencyNumber[] {
                                model.getPrice(),
                                model.getPrice()
                        };

                        // Example: inner prices 100, 120 and 150 give min 100 and max 150, shown
                        // as "100 - 150" with the currency. If the inner rows all cost 100, a
                        // single formatted price is shown.
                        if (!model.getAggregatedProductItemList().isEmpty()) {
                            minMaxPrices = SettingPricesOfProductsAggregatedProductItemDao.getMinMaxPrices(model.getAggregatedProductItemList());
                        }

                        OrmCurrency currency = null;
                        OrmPriceType priceType = model.getPriceType();

                        // The currency comes from the row's price type. A row without a price type
                        // is formatted with a null currency.
                        if (priceType != null) {
                            currency = priceType.getCurrency();
                        }

                        // compareTo, not equals, decides whether min and max are the same, so
                        // equal amounts with a different scale still show as one price.
                        if (minMaxPrices[0].compareTo(minMaxPrices[1]) == 0) {
                            return NumberHelper.currencyFormat(minMaxPrices[0], currency);
                        }
                        else {
                            return ElderenPlatform.instance().getContext().getString(R.string.format_currency,
                                    String.format(Locale.getDefault(), "%s - %s", NumberHelper.standartFormat(minMaxPrices[0]), NumberHelper.standartFormat(minMaxPrices[1])),
                                    StringHelper.toString(currency));
                        }

                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        });

        // Tapping a row opens the edit dialog for that row, passing its adapter position and the
        // current aggregation mode.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<SettingPricesOfProductsAggregatedProductItem>() {
            @Override
            public void onClick(SettingPricesOfProductsAggregatedProductItem model, View view, int position) {
                SettingPricesOfProductsAggregatedProductItemFragment settingPricesOfProductsProductItemFragment = SettingPricesOfProductsAggregatedProductItemFragment.newInstance(position, getAggregationMode());
                showDialog(settingPricesOfProductsProductItemFragment);
            }
        });
        // Column names follow the mode like column 0's values. The sort method returns the items
        // unchanged.
        adapter.setSortingStatement(new OrmSortStatement<List<SettingPricesOfProductsAggregatedProductItem>>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int column) {

                int aggregationMode = getAggregationMode();

                switch (column) {
                    case 0:
                        if (aggregationMode == AGGREGATION_MODE_PRODUCT) {
                            return getString(R.string.field_product);
                        }
                        else if (aggregationMode == AGGREGATION_MODE_PRICE_TYPE) {
                            return getString(R.string.field_price_type);
                        }
                        else if (aggregationMode == AGGREGATION_MODE_FEATURE) {
                            return getString(R.string.field_product_feature);
                        }
                        return getString(R.string.unavailable);
                    case 1:
                        return getString(R.string.field_price);
                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public List<SettingPricesOfProductsAggregatedProductItem> sort(List<SettingPricesOfProductsAggregatedProductItem> items) throws Exception {
                return items;
            }
        });
        // Sorting is switched off right after it is configured.
        adapter.getSortingStatement().setEnabled(false);
        setAdapter(adapter);
        // The empty state shows a package icon sized 100 dp, a title built from the plural product
        // name, and a description of the empty product list.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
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
                return getString(R.string.msg_setting_prices_of_products_product_item_empty_description);
            }
        });

        // Deletion and the add actions are set up only for an editable document, as reported by
        // the DAO check above.
        if (canEdit) {

            // The delete callback removes the selected rows from the shared list. The list
            // observer then detaches their field observers and notifies the adapter of each
            // removal.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<SettingPricesOfProductsAggregatedProductItem> selectedItems = getSelectedItems();
                getSettingPricesOfProductsAggregatedProductItemList().removeAll(selectedItems);
            }));

            // Only product mode offers "add by filter" and "selection", because both build rows
            // per product and price type.
            if (getAggregationMode() == AGGREGATION_MODE_PRODUCT) {
                addAction(new OrmAction() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.action_add_by_filter);
                    }

                    @Override
                    public void onActionClicked() {
                        FilterDialog filterDialog = FilterDialog.newInstance();
                        showDialog(filterDialog);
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
                        // The selection screen receives the document's current product rows
                        // converted to product items, together with the organization. Price type
                        // and currency are passed as null, and the flags turn off price display,
                        // stock, price, discount and warehouse editing, and VAT-inclusive amounts.
                        BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromSettingPricesOfProductsProductItemList(getSettingPricesOfProducts().getProductItemList()));

                        BundleHelper.put(getActivity(), bundle, "organization", getSettingPricesOfProducts().getOrganization());
                        BundleHelper.put(getActivity(), bundle, "priceType", null);
                        BundleHelper.put(getActivity(), bundle, "currency", null);
                        BundleHelper.put(getActivity(), bundle, "isProductPriceEnabled", false);
                        BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", false);
                        BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", false);
                        BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", false);
                        BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", false);
                        BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", false);
                        BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", false);

                        Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                        intent.putExtras(bundle);

                        // The chosen items return through onFragmentResult under
                        // FRAGMENT_REQUEST_PRODUCT_SELECTION, which rebuilds the shared rows from
                        // them.
                        startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                    }
                });
            }
        }


        // Set on every path, whether or not the document can be edited; only an editable
        // document loses rows. Only the delete item returns true.
        final boolean canDelete = canEdit;
        // canEdit is reassigned inside the try block, so it is not effectively final and cannot be
        // captured by the anonymous class; the final copy canDelete can be. Percent change opens
        // ChangePriceByPercentDialog for the current selection, and select all selects every row.
        setActionModeAdapter(new ActionModeAdapter() {

            @Override
            public int getMenuId() {
                return R.menu.setting_prices_of_products_aggregated_product_item_list;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_change_by_percent:
                        ChangePriceByPercentDialog changePriceByPercentDialog = ChangePriceByPercentDialog.newInstance();
                        showDialog(changePriceByPercentDialog);

                        return false;
                    case R.id.action_select_all:
                        selectAll();

                        return false;
                    case R.id.action_delete:
                        if (canDelete) getSettingPricesOfProductsAggregatedProductItemList().removeAll(getSelectedItems());
                        return true;
                }

                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The table layout hosts the card grid inside its content container. The grid takes the
        // fragment's enabled state when it is created.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View view1 = inflater.inflate(R.layout.fragment_card_grid, container, false);
        view1.setEnabled(isEnabled());

        ViewGroup vgContainer = view.findViewById(R.id.content_container);
        vgContainer.addView(view1);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both observers are registered on the shared list on each resume. Field observers are
        // also attached to each row as it is inserted.
        registerObserver(getSettingPricesOfProductsAggregatedProductItemList(), productItemFieldObserver);
        registerObserver(getSettingPricesOfProductsAggregatedProductItemList(), productItemListObserver);
    }

    /**
     * Any field change on a row redraws that row. The row's position is found with indexOf in the
     * shared list, so it always matches the order the select statement returns.
     */
    private OrmKeyValueObserver<SettingPricesOfProductsAggregatedProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<SettingPricesOfProductsAggregatedProductItem, Object>() {
        @Override
        public void onChange(SettingPricesOfProductsAggregatedProductItem product, String key, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getSettingPricesOfProductsAggregatedProductItemList().indexOf(product));
        }
    };

    /**
     * Keeps the adapter in step with the shared list. Inserted rows get the field observer and an
     * insert notification at their index; changed rows are redrawn; removed rows lose the field
     * observer before the removal is notified. An addAll of N rows is handled one change at a
     * time, giving N insert notifications.
     */
    private ObservableList.ListObserver<SettingPricesOfProductsAggregatedProductItem> productItemListObserver = new ObservableList.ListObserver<SettingPricesOfProductsAggregatedProductItem>() {
        @Override
        public void onInsert(Collection<Change<SettingPricesOfProductsAggregatedProductItem>> changeList) {

            for (Change<SettingPricesOfProductsAggregatedProductItem> change: changeList) {
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }

        @Override
        public void onChange(Collection<Change<SettingPricesOfProductsAggregatedProductItem>> changeList) {
            for (Change<SettingPricesOfProductsAggregatedProductItem> change: changeList) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        @Override
        public void onRemove(Collection<Change<SettingPricesOfProductsAggregatedProductItem>> changeList) {
            for (Change<SettingPricesOfProductsAggregatedProductItem> change: changeList) {
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
        }
    };

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // Only RESULT_OK results are processed by request code. Any other result is checked for an
        // exception below.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:

                    // The selected product items are returned under "object". A null list leaves
                    // the shared rows as they are.
                    List<ProductItem> productItemList = result.unsafeGet("object");

                    if (productItemList != null) {

                        try {
                            ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);

                            OrmCollection<OrmSettingPricesOfProducts.OrmProductItem> priceSettingPricesOfProductsProductItemList = new OrmCollection<>();

                            // The rows are expanded as in FilterDialog, but each row is converted
                            // from a chosen product item and priced at once by fetchPrice for the
                            // document. For example, 2 items and 3 price types give 6 priced rows
                            // before aggregation; with no price types, each item gives one row at
                            // zero price.
                            for (ProductItem productItem: productItemList) {

                                if (!getSettingPricesOfProducts().getPriceTypeItemList().isEmpty()) {
                                    // устанавливаем цены в табличную часть
                                    for (OrmSettingPricesOfProducts.OrmPriceTypeItem priceTypeItem : getSettingPricesOfProducts().getPriceTypeItemList()) {
                                        OrmSettingPricesOfProducts.OrmProductItem productItem1 = ProductItemDao.toSettingPricesOfProductsProductItem(productItem);
                                        productItem1.setPriceType(priceTypeItem.getPriceType());
                                        productItem1.setPrice(productPriceDao.fetchPrice(getSettingPricesOfProducts(), productItem1));

                                        priceSettingPricesOfProductsProductItemList.add(productItem1);
                                    }
                                }
                                else {
                                    OrmSettingPricesOfProducts.OrmProductItem productItem1 = ProductItemDao.toSettingPricesOfProductsProductItem(productItem);
                                    productItem1.setPriceType(null);
                                    productItem1.setPrice(OrmCurrencyNumber.ZERO);

                                    priceSettingPricesOfProductsProductItemList.add(productItem1);
                                }
                            }

                            // The raw rows are converted and grouped the same way as in the filter
                            // dialog. No separate price update runs here, because each row already
                            // got its price from fetchPrice.
                            OrmCollection<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList = SettingPricesOfProductsAggregatedProductItemDao.aggregateProductItemList(
                                    SettingPricesOfProductsAggregatedProductItemDao.fromProductItemList(priceSettingPricesOfProductsProductItemList));

                            // устанавливаем цены в табличную часть
                            getSettingPricesOfProductsAggregatedProductItemList().clear();
                            // Clearing and then adding replaces every existing row with the new
                            // aggregates, which the list observer turns into removal and insertion
                            // notifications.
                            getSettingPricesOfProductsAggregatedProductItemList().addAll(aggregatedProductItemList);

                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            // The error dialog is shown only while an activity is attached. The
                            // stack trace is printed in either case.
                            if (getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                builder.setTitle(R.string.error);
                                builder.setMessage(StaticHelper.localizeThrowable(ex));
                                builder.setNeutralButton(R.string.action_ok, null);
                                builder.show();
                            }
                        }
                    }

                // Other request codes fall through the switch and are ignored.
                break;
            }
        }
        else {

            // A non-OK result may carry a Throwable under "exception". It is shown in an error
            // dialog when an activity is attached and only printed otherwise. A plain cancel
            // without an exception does nothing.
            Throwable throwable = result.unsafeGet("exception");
            if (throwable != null) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(throwable));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                } else {
                    throwable.printStackTrace();
                }
            }
        }
    }
}

/*
 * Builds and prices the grouped view of a price-setting document's product rows.
 * fromProductItemList turns document rows into items. aggregateProductItemList groups them into
 * product nodes, each holding one price-type node per price type, and each price-type node holds
 * the original rows as leaves. updateProductItemListPrices and recalculateProductItemListPrices
 * set leaf prices from each price type's pricing option; updateAggregatedProductItemListPrices
 * rolls leaf prices up into the nodes. toSettingOfProductsProductItemList flattens the tree back
 * into document rows. All methods are static and keep no shared state; price caches and indexes
 * live only for one call.
 */
package com.elderen.android.tsd.core.database.dao;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.core.models.SettingPricesOfProductsAggregatedProductItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * DAO for aggregated price-setting items, tied to OrmSettingPricesOfProducts as the owning
 * document class.
 */
public class SettingPricesOfProductsAggregatedProductItemDao extends DocumentItemDao<OrmSettingPricesOfProducts, SettingPricesOfProductsAggregatedProductItem> {
    public SettingPricesOfProductsAggregatedProductItemDao(Class<SettingPricesOfProductsAggregatedProductItem> dataClass) throws SQLException {
        super(OrmSettingPricesOfProducts.class, dataClass);
    }

    public SettingPricesOfProductsAggregatedProductItemDao(ConnectionSource connectionSource, Class<SettingPricesOfProductsAggregatedProductItem> dataClass) throws SQLException {
        super(connectionSource, OrmSettingPricesOfProducts.class, dataClass);
    }

    /**
     * Returns a two-level tree: one node per product, under it one node per price type, under that
     * the input rows. It never returns null; when no row has a product the result is an empty
     * collection.
     */
    public static OrmCollection<SettingPricesOfProductsAggregatedProductItem> aggregateProductItemList(List<SettingPricesOfProductsAggregatedProductItem> productItemList) {
        OrmCollection<SettingPricesOfProductsAggregatedProductItem> aggregatedItemList = null;
        {
            // Groups rows by the hash of their product. Key 0 stands for a null row or a null
            // product.
            Multimap<Integer, SettingPricesOfProductsAggregatedProductItem> itemsByProduct = Utils.indexMutable(productItemList, (item) -> {
                int groupKey = 0;
                if (item != null && item.getProduct() != null) {
                    groupKey = Objects.hashCode(item.getProduct());
                }
                return groupKey;
            });
            // Dropping key 0 removes rows without a product, and also any product whose hash is 0.
            itemsByProduct.removeAll(0);
            if (!itemsByProduct.isEmpty()) {
                // Each product group becomes a new node with a random id. Its price type is null
                // and its price starts at ZERO until the roll-up below sets it.
                aggregatedItemList = new OrmCollection<SettingPricesOfProductsAggregatedProductItem>(Iterables.transform(itemsByProduct.asMap().values(), (productItems) -> {
                    if (productItems != null) {
                        SettingPricesOfProductsAggregatedProductItem firstProductItem = Iterables.getFirst(productItems,null);
                        if (firstProductItem != null) {
                            SettingPricesOfProductsAggregatedProductItem resAggregatedItem = new SettingPricesOfProductsAggregatedProductItem();
                            {
                                resAggregatedItem.setId(UUID.randomUUID());
                                resAggregatedItem.setProduct(firstProductItem.getProduct());
                                resAggregatedItem.setPriceType(null);
                                resAggregatedItem.setPrice(OrmCurrencyNumber.ZERO);
                                resAggregatedItem.setPriceChangedManually(false);
                            }

                            // Inside one product group, rows are grouped again by the hash of
                            // their price type. Rows without a price type are dropped at the next
                            // step.
                            Multimap<Integer, SettingPricesOfProductsAggregatedProductItem> itemsByPriceType = Utils.indexMutable(productItems, (item) -> {
                                int groupKey = 0;
                                if (item != null && item.getPriceType() != null) {
                                    groupKey = Objects.hashCode(item.getPriceType());
                                }
                                return groupKey;
                            });
                            itemsByPriceType.removeAll(0);
                            // If no row in the group has a price type, the node keeps its default
                            // sub-list and its price stays ZERO.
                            if (!itemsByPriceType.isEmpty()) {
                                OrmCollection<SettingPricesOfProductsAggregatedProductItem> priceTypeItemList = new OrmCollection<SettingPricesOfProductsAggregatedProductItem>(Iterables.transform(itemsByPriceType.asMap().values(), (priceTypeItems) -> {
                                    if (priceTypeItems != null) {
                                        // The first row of a price-type group supplies the node's
                                        // own fields, and every row, the first included, goes into
                                        // the node's sub-item list. Example: rows A, B, C give a
                                        // node copied from A that holds A, B and C.
                                        Iterator<SettingPricesOfProductsAggregatedProductItem> itemIterator = priceTypeItems.iterator();
                                        if (itemIterator.hasNext()) {
                                            SettingPricesOfProductsAggregatedProductItem firstPriceTypeItem = itemIterator.next();
                                            if (firstPriceTypeItem != null) {
                                                SettingPricesOfProductsAggregatedProductItem resSubAggregatedItem = new SettingPricesOfProductsAggregatedProductItem();
                                                {
                                                    resSubAggregatedItem.setId(UUID.randomUUID());
                                                    resSubAggregatedItem.setProduct(firstPriceTypeItem.getProduct());
                                                    resSubAggregatedItem.setUnit(firstPriceTypeItem.getUnit());
                                                    resSubAggregatedItem.setPriceType(firstPriceTypeItem.getPriceType());
                                                    resSubAggregatedItem.setPrice(firstPriceTypeItem.getPrice());
                                                    resSubAggregatedItem.setPriceChangedManually(firstPriceTypeItem.isPriceChangedManually());
                                                }
                                                resSubAggregatedItem.getAggregatedProductItemList().add(firstPriceTypeItem);

                                                // The sub-node keeps a unit only if every row's unit
                                                // compares equal to the first row's unit. Example:
                                                // kg, kg, pcs sets the unit to null. If the first
                                                // row's unit is null, it stays null.
                                                boolean sameUnit = true;
                                                {
                                                    while (itemIterator.hasNext()) {
                                                        SettingPricesOfProductsAggregatedProductItem nextItem = itemIterator.next();
                                                        if (resSubAggregatedItem.getUnit() != null && resSubAggregatedItem.getUnit().compareTo(nextItem.getUnit()) != 0) {
                                                            sameUnit = false;
                                                        }
                                                        resSubAggregatedItem.getAggregatedProductItemList().add(nextItem);
                                                    }
                                                    if (!sameUnit) {
                                                        resSubAggregatedItem.setUnit(null);
                                                    }
                                                }
                                                return resSubAggregatedItem;
                                            }
                                        }
                                    }
                                    return null;
                                }));
                                // Groups whose transform returned null are removed so that later
                                // passes never see null nodes.
                                Iterables.removeIf(priceTypeItemList, Predicates.isNull());
                                resAggregatedItem.setAggregatedProductItemList(priceTypeItemList);
                            }
                            return resAggregatedItem;
                        }
                    }
                    return null;
                }));
                Iterables.removeIf(aggregatedItemList, Predicates.isNull());

                // Gives each new node the common price of its children, or ZERO where those prices
                // differ.
                updateAggregatedProductItemListPrices(aggregatedItemList);
            }
        }
        if (aggregatedItemList == null) {
            aggregatedItemList = new OrmCollection<SettingPricesOfProductsAggregatedProductItem>();
        }

        return aggregatedItemList;
    }

    /**
     * Copies one document row into a fresh item. The row's id is kept, so the item can be written
     * back as the same row. A null row gives a blank item.
     */
    public static SettingPricesOfProductsAggregatedProductItem fromProductItem(OrmSettingPricesOfProducts.OrmProductItem documentItem) {
        SettingPricesOfProductsAggregatedProductItem item = null;
        item = new SettingPricesOfProductsAggregatedProductItem();
        if (documentItem != null) {
            item.setId(documentItem.getId());
            item.setProduct(documentItem.getProduct());
            item.setFeature(documentItem.getFeature());
            item.setUnit(documentItem.getUnit());
            item.setPriceType(documentItem.getPriceType());
            item.setPrice(documentItem.getPrice());
            item.setPriceChangedManually(documentItem.isPriceChangedManually());
        }
        return item;
    }

    /**
     * Unlike aggregateProductItemList, this returns null, not an empty collection, for a null
     * list. Rows keep their order.
     */
    public static OrmCollection<SettingPricesOfProductsAggregatedProductItem> fromProductItemList(List<OrmSettingPricesOfProducts.OrmProductItem> documentItemList) {
        OrmCollection<SettingPricesOfProductsAggregatedProductItem> items = null;
        if (documentItemList != null) {
            items = new OrmCollection<SettingPricesOfProductsAggregatedProductItem>(documentItemList.size());
            for (OrmSettingPricesOfProducts.OrmProductItem documentItem : documentItemList) {
                items.add(SettingPricesOfProductsAggregatedProductItemDao.fromProductItem(documentItem));
            }
        }
        return items;
    }

    /**
     * Builds a new row from the item's own fields only. Its sub-list is not copied. The object it
     * creates is a SettingPricesOfProductsAggregatedProductItem used as an OrmProductItem.
     */
    public static OrmSettingPricesOfProducts.OrmProductItem toSettingOfProductsProductItem(SettingPricesOfProductsAggregatedProductItem aggregatedProductItem) {
        OrmSettingPricesOfProducts.OrmProductItem item = null;
        item = new SettingPricesOfProductsAggregatedProductItem();
        if (aggregatedProductItem != null) {
            item.setId(aggregatedProductItem.getId());
            item.setProduct(aggregatedProductItem.getProduct());
            item.setFeature(aggregatedProductItem.getFeature());
            item.setUnit(aggregatedProductItem.getUnit());
            item.setPriceType(aggregatedProductItem.getPriceType());
            item.setPrice(aggregatedProductItem.getPrice());
            item.setPriceChangedManually(aggregatedProductItem.isPriceChangedManually());
        }
        return item;
    }

    /**
     * Flattens the tree first, so only leaves become document rows. Product and price-type nodes
     * are not emitted. Any node whose sub-list is null or empty counts as a leaf and is emitted
     * with its own id and price. A null list gives null.
     */
    public static OrmCollection<OrmSettingPricesOfProducts.OrmProductItem> toSettingOfProductsProductItemList(List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList) {
        OrmCollection<OrmSettingPricesOfProducts.OrmProductItem> items = null;
        if (aggregatedProductItemList != null) {
            List<SettingPricesOfProductsAggregatedProductItem> flattenedAggregatedProductItemList = SettingPricesOfProductsAggregatedProductItemDao.flattenProductItemList(aggregatedProductItemList, null);

            items = new OrmCollection<OrmSettingPricesOfProducts.OrmProductItem>(flattenedAggregatedProductItemList.size());
            for (SettingPricesOfProductsAggregatedProductItem aggregatedProductItem : flattenedAggregatedProductItemList) {
                items.add(SettingPricesOfProductsAggregatedProductItemDao.toSettingOfProductsProductItem(aggregatedProductItem));
            }
        }
        return items;
    }

    /**
     * Returns {min, max} over the whole tree. A node with children uses only its children's range
     * and ignores its own price. A leaf uses its own price. Example: a node with children 5 and 3,
     * plus a leaf at 7, gives {3, 7}. A null or empty list gives {ZERO, ZERO}.
     */
    public static OrmCurrencyNumber[] getMinMaxPrices(List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList) {
        OrmCurrencyNumber[] minMaxPrices = new OrmCurrencyNumber[2];

        if (aggregatedProductItemList != null) {
            for (SettingPricesOfProductsAggregatedProductItem aggregatedProductItem : aggregatedProductItemList) {
                OrmCurrencyNumber minPrice = null;
                OrmCurrencyNumber maxPrice = null;
                List<SettingPricesOfProductsAggregatedProductItem> aggregatedSubItemList = aggregatedProductItem.getAggregatedProductItemList();
                if (aggregatedSubItemList != null && !aggregatedSubItemList.isEmpty()) {
                    OrmCurrencyNumber[] subMinMaxPrices = getMinMaxPrices(aggregatedSubItemList);
                    minPrice = subMinMaxPrices[0];
                    maxPrice = subMinMaxPrices[1];
                } else {
                    minPrice = maxPrice = aggregatedProductItem.getPrice();
                }
                // The first item seeds both bounds, and each later item narrows them through min
                // and max.
                if (minMaxPrices[0] != null) {
                    minPrice = minMaxPrices[0].min(minPrice);
                }
                minMaxPrices[0] = minPrice;
                if (minMaxPrices[1] != null) {
                    maxPrice = minMaxPrices[1].max(maxPrice);
                }
                minMaxPrices[1] = maxPrice;
            }
        }

        if (minMaxPrices[0] == null) {
            minMaxPrices[0] = OrmCurrencyNumber.ZERO;
        }
        if (minMaxPrices[1] == null) {
            minMaxPrices[1] = OrmCurrencyNumber.ZERO;
        }

        return minMaxPrices;
    }

    /**
     * Compares only the prices of the top-level items, each against the one before it, without
     * descending into sub-lists. A null or empty list counts as the same price.
     */
    public static boolean isSamePrice(List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList) {
        boolean samePrice = true;
        if (aggregatedProductItemList != null) {
            OrmCurrencyNumber prevPrice = null;
            for (SettingPricesOfProductsAggregatedProductItem aggregatedProductItem : aggregatedProductItemList) {
                if (prevPrice != null && prevPrice.compareTo(aggregatedProductItem.getPrice()) != 0) {
                    samePrice = false;
                    break; // for
                }
                prevPrice = aggregatedProductItem.getPrice();
            }
        }
        return samePrice;
    }

    /**
     * Computes the price for one row and memoises it under the hash of product, feature, unit and
     * price type. Rows sharing that hash share one cache entry, so the first one computed wins.
     */
    private static void rebuildProductItemPriceCache(DateTime slicesOfLastState,
                                                     Map<Integer,
                                                     OrmCurrencyNumber> productItemPriceCache,
                                                     Map<Integer, SettingPricesOfProductsAggregatedProductItem> indexedProductItemList,
                                                     SettingPricesOfProductsAggregatedProductItem productItem,
                                                     boolean includeVAT) throws SQLException {
        Integer hash = Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), productItem.getPriceType());
        // Rows that share the key are priced once. The check also stops a base type that was
        // already resolved from being computed again.
        if (productItemPriceCache.containsKey(hash)) {
            return;
        }

        OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
        OrmPriceType priceType = productItem.getPriceType();
        if (priceType != null) {
            OrmPricingOption pricingOption = priceType.getPricingOption();
            // A price type with no pricing option is handled like Manual.
            if (pricingOption == null) {
                pricingOption = OrmPricingOption.Manual;
            }
            // A manual edit, manual pricing or pricing by receipt price keeps the row's own price.
            // The price register is queried at the state time only when that price is null.
            if (productItem.isPriceChangedManually() || pricingOption.equals(OrmPricingOption.Manual) || pricingOption.equals(OrmPricingOption.PricingByReceiptPrice)) {
                price = productItem.getPrice();
                if (price == null) {
                    price = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).fetchPrice(slicesOfLastState, productItem.getProduct(), productItem.getPriceType(), productItem.getUnit(), productItem.getFeature(), includeVAT, null);
                }
            } else if (pricingOption.equals(OrmPricingOption.PricingByAnotherPriceType)) {
                OrmPriceType basePriceType = priceType.getBasePriceType();
                Integer basePriceHash = Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), basePriceType);
                OrmCurrencyNumber basePrice = productItemPriceCache.get(basePriceHash);
                if (basePrice == null) {
                    SettingPricesOfProductsAggregatedProductItem baseProductItem = indexedProductItemList.get(Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), basePriceType));
                    if (baseProductItem != null) {
                        rebuildProductItemPriceCache(slicesOfLastState, productItemPriceCache, indexedProductItemList, baseProductItem, includeVAT);
                        basePrice = Utils.firstNonNull(productItemPriceCache.get(basePriceHash), OrmCurrencyNumber.ZERO);
                    } else {
                        basePrice = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).fetchPrice(slicesOfLastState, productItem.getProduct(), basePriceType, productItem.getUnit(), productItem.getFeature(), includeVAT, null);
                    }
                }
                // price = base + base × percent. Example: a base of 100 with a percent value of
                // 0.1 gives 110, and a value of -0.2 gives 80.
                price = basePrice.add(basePrice.multiply(priceType.getDiscountMarkupPercent()));
            }
            // Rounding is applied after any pricing option, including a price the user entered.
            if (priceType.isRoundOff()) {
                price = PriceTypeDao.applyRounding(price, priceType);
            }
        }

        // Any pricing option other than the ones above leaves price at ZERO, and that ZERO is
        // cached too.
        productItemPriceCache.put(hash, price);
    }

    /**
     * Sets every leaf's price through the cached resolver, so leaves with the same product,
     * feature, unit and price type get the same price. Node prices are not refreshed here; call
     * updateAggregatedProductItemListPrices afterwards for that. An SQLException is printed and
     * ends the pass, so rows before the failing one already hold new prices and the rest are
     * unchanged.
     */
    public static void updateProductItemListPrices(DateTime slicesOfLastState, List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList, boolean includeVAT) {
        if (aggregatedProductItemList != null && !aggregatedProductItemList.isEmpty()) {
            try {
                Map<Integer, OrmCurrencyNumber> productItemPriceCache = new HashMap<Integer, OrmCurrencyNumber>();

                List<SettingPricesOfProductsAggregatedProductItem> flatProductItemList = SettingPricesOfProductsAggregatedProductItemDao.flattenProductItemList(aggregatedProductItemList, null);
                // When several leaves share the product/feature/unit/price-type hash, the first one
                // in flattened order is indexed.
                Map<Integer, SettingPricesOfProductsAggregatedProductItem> indexedProductItemList = new HashMap<Integer, SettingPricesOfProductsAggregatedProductItem>();
                for (SettingPricesOfProductsAggregatedProductItem item : flatProductItemList) {
                    int index = 0;
                    if (item != null) {
                        index = Objects.hashCode(item.getProduct(), item.getFeature(), item.getUnit(), item.getPriceType());
                    }
                    if (!indexedProductItemList.containsKey(index)) {
                        indexedProductItemList.put(index, item);
                    }
                }

                for (SettingPricesOfProductsAggregatedProductItem productItem : flatProductItemList) {
                    // The cache is filled from each row's price before that row is overwritten, so
                    // a derived type is computed from its base row's resolved price, not the old
                    // one.
                    SettingPricesOfProductsAggregatedProductItemDao.rebuildProductItemPriceCache(slicesOfLastState, productItemPriceCache, indexedProductItemList, productItem, includeVAT);

                    OrmCurrencyNumber price = Utils.firstNonNull(productItemPriceCache.get(Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), productItem.getPriceType())), OrmCurrencyNumber.ZERO);
                    productItem.setPrice(price);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same option rules as updateProductItemListPrices, but with no cache. A derived row reads its
     * base row's current price, so the result depends on order. A base row earlier in the
     * flattened list has already been rewritten, and a later one still holds its old price. A null
     * manual price is not fetched from the register; it becomes ZERO.
     */
    public static void recalculateProductItemListPrices(DateTime slicesOfLastState, List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList, boolean includeVAT) {
        if (aggregatedProductItemList != null && !aggregatedProductItemList.isEmpty()) {
            try {
                List<SettingPricesOfProductsAggregatedProductItem> flatProductItemList = SettingPricesOfProductsAggregatedProductItemDao.flattenProductItemList(aggregatedProductItemList, null);
                Map<Integer, SettingPricesOfProductsAggregatedProductItem> indexedProductItemList = new HashMap<Integer, SettingPricesOfProductsAggregatedProductItem>();
                for (SettingPricesOfProductsAggregatedProductItem item : flatProductItemList) {
                    int index = 0;
                    if (item != null) {
                        index = Objects.hashCode(item.getProduct(), item.getFeature(), item.getUnit(), item.getPriceType());
                    }
                    if (!indexedProductItemList.containsKey(index)) {
                        indexedProductItemList.put(index, item);
                    }
                }

                for (SettingPricesOfProductsAggregatedProductItem productItem : flatProductItemList) {
                    OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
                    OrmPriceType priceType = productItem.getPriceType();
                    if (priceType != null) {
                        OrmPricingOption pricingOption = priceType.getPricingOption();
                        if (pricingOption == null) {
                            pricingOption = OrmPricingOption.Manual;
                        }
                        if (productItem.isPriceChangedManually() || pricingOption.equals(OrmPricingOption.Manual) || pricingOption.equals(OrmPricingOption.PricingByReceiptPrice)) {
                            price = productItem.getPrice();
                        } else if (pricingOption.equals(OrmPricingOption.PricingByAnotherPriceType)) {
                            OrmPriceType basePriceType = priceType.getBasePriceType();
                            SettingPricesOfProductsAggregatedProductItem baseProductItem = indexedProductItemList.get(Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), basePriceType));
                            OrmCurrencyNumber basePrice = null;
                            if (baseProductItem != null) {
                                basePrice = baseProductItem.getPrice();
                            }
                            if (basePrice == null) {
                                // The register is queried only when there is no base row, or when
                                // the base row's price is null.
                                basePrice = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).fetchPrice(slicesOfLastState, productItem.getProduct(), basePriceType, productItem.getUnit(), productItem.getFeature(), includeVAT, null);
                            }
                            price = basePrice.add(basePrice.multiply(priceType.getDiscountMarkupPercent()));
                        }
                        if (priceType.isRoundOff()) {
                            price = PriceTypeDao.applyRounding(price, priceType);
                        }
                    }
                    // A null price, such as a manual row that had none, is stored as ZERO.
                    price = Utils.firstNonNull(price, OrmCurrencyNumber.ZERO);
                    productItem.setPrice(price);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets each node's price to the single price shared by all its sub-items, or ZERO when they
     * differ. Example: 10 and 10 give 10; 10 and 12 give ZERO. Leaves and nodes without sub-items
     * keep their price.
     */
    public static void updateAggregatedProductItemListPrices(List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList) {
        if (aggregatedProductItemList != null && !aggregatedProductItemList.isEmpty()) {
            for (SettingPricesOfProductsAggregatedProductItem aggregatedProductItem : aggregatedProductItemList) {
                List<SettingPricesOfProductsAggregatedProductItem> aggregatedSubItemList = aggregatedProductItem.getAggregatedProductItemList();
                if (aggregatedSubItemList != null && !aggregatedSubItemList.isEmpty()) {
                    OrmCurrencyNumber price = null;
                    OrmCurrencyNumber prevPrice = null;
                    // Children are refreshed before their price is read, so deeper levels feed
                    // upward.
                    SettingPricesOfProductsAggregatedProductItemDao.updateAggregatedProductItemListPrices(aggregatedSubItemList);
                    for (SettingPricesOfProductsAggregatedProductItem aggregatedSubItem : aggregatedSubItemList) {
                        // After the first mismatch the loop stops, and the remaining sub-items are
                        // not compared.
                        if (prevPrice == null) {
                            prevPrice = aggregatedSubItem.getPrice();
                            price = prevPrice;
                        } else if (prevPrice.compareTo(aggregatedSubItem.getPrice()) == 0) {
                            price = prevPrice;
                        } else {
                            price = null;
                            break; // for
                        }
                    }
                    price = Utils.firstNonNull(price, OrmCurrencyNumber.ZERO);
                    aggregatedProductItem.setPrice(price);
                }
            }
        }
    }

    /**
     * Collects leaves depth-first and in list order, adding to flattenedList when one is given.
     * The same list is returned, so recursive calls keep appending to one list.
     */
    private static List<SettingPricesOfProductsAggregatedProductItem> flattenProductItemList(List<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList, List<SettingPricesOfProductsAggregatedProductItem> flattenedList) {
        if (flattenedList == null) {
            flattenedList = new ArrayList<SettingPricesOfProductsAggregatedProductItem>();
        }

        if (aggregatedProductItemList != null && !aggregatedProductItemList.isEmpty()) {
            for (SettingPricesOfProductsAggregatedProductItem aggregatedProductItem : aggregatedProductItemList) {
                if (aggregatedProductItem.getAggregatedProductItemList() != null && !aggregatedProductItem.getAggregatedProductItemList().isEmpty()) {
                    flattenedList = SettingPricesOfProductsAggregatedProductItemDao.flattenProductItemList(aggregatedProductItem.getAggregatedProductItemList(), flattenedList);
                } else {
                    flattenedList.add(aggregatedProductItem);
                }
            }
        }

        return flattenedList;
    }

    /**
     * Adjusts prices through the whole tree, children before their parent. Leaves and price-type
     * nodes whose type is in the map are changed; product nodes have a null price type. Applying
     * it twice compounds: 200 with 0.05 gives 210, then 220.5.
     */
    public static void applyDiscountMarkup(List<SettingPricesOfProductsAggregatedProductItem> productItemList, Map<OrmPriceType, OrmDecimal> priceTypeDiscountMarkupPercentMap) {
        if (productItemList != null && !productItemList.isEmpty()) {
            for (SettingPricesOfProductsAggregatedProductItem productItem : productItemList) {
                if (productItem.getAggregatedProductItemList() != null && !productItem.getAggregatedProductItemList().isEmpty()) {
                    SettingPricesOfProductsAggregatedProductItemDao.applyDiscountMarkup(productItem.getAggregatedProductItemList(), priceTypeDiscountMarkupPercentMap);
                }
                OrmDecimal discountMarkupPercent = priceTypeDiscountMarkupPercentMap.get(productItem.getPriceType());
                if (discountMarkupPercent != null) {
                    OrmCurrencyNumber price = Utils.firstNonNull(productItem.getPrice(), OrmCurrencyNumber.ZERO);
                    // A percent of zero leaves the price as it is, though a null price becomes
                    // ZERO and the row is still marked.
                    if (discountMarkupPercent.compareTo(OrmDecimal.ZERO) != 0) {
                        price = price.add(price.multiply(discountMarkupPercent));
                    }
                    // Marking the row as changed manually makes the later pricing passes keep this
                    // adjusted price instead of deriving a new one.
                    productItem.setPriceChangedManually(true);
                    productItem.setPrice(price);
                }
            }
        }
    }
}

package com.elderen.android.tsd.core.models;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.types.OrmCollection;

/**
 * A row of the setting-prices grid: a document line, or a node (product, then price type) that
 * holds the rows below it. Only leaves go back into the document.
 */
public class SettingPricesOfProductsAggregatedProductItem extends OrmSettingPricesOfProducts.OrmProductItem {

    private transient OrmCollection<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList = new OrmCollection<>();

    public OrmCollection<SettingPricesOfProductsAggregatedProductItem> getAggregatedProductItemList() {
        return aggregatedProductItemList;
    }

    public void setAggregatedProductItemList(OrmCollection<SettingPricesOfProductsAggregatedProductItem> aggregatedProductItemList) {
        this.aggregatedProductItemList = aggregatedProductItemList;
    }

    /** Clears the dirty flag of every row, the rows below included. */
    public static void resetDirty(OrmCollection<SettingPricesOfProductsAggregatedProductItem> list) {
        if (list != null) {
            for (SettingPricesOfProductsAggregatedProductItem item : list) {
                item.resetDirty();
                resetDirty(item.getAggregatedProductItemList());
            }
        }
    }

    /** Whether any row, or any row below one, has unsaved edits. */
    public static boolean isDirty(OrmCollection<SettingPricesOfProductsAggregatedProductItem> list) {
        if (list != null) {
            for (SettingPricesOfProductsAggregatedProductItem item : list) {
                if (item.isDirty() || isDirty(item.getAggregatedProductItemList())) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Sorts refund product items by one of four columns (product name, quantity, price, amount) and
 * supplies the column headers. The column and direction come from the inherited conditions,
 * defaulting to column 0 ascending. The list is always sorted descending in place, and an
 * ascending request returns a reversed view of that same list, so the caller's list is reordered
 * either way.
 */
package com.elderen.android.tsd.refundsofproducts.shared.adapters;

import android.content.Context;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.tsd.R;

import java.util.Collections;
import java.util.List;

public class RefundOfProductsProductItemListSortStatement extends OrmSortStatement<List<OrmRefundOfProducts.OrmProductItem>> {

    @Override
    public List<OrmRefundOfProducts.OrmProductItem> sort(List<OrmRefundOfProducts.OrmProductItem> toSort) {

        // When sorting is disabled the list comes back untouched.
        if (getEnabled()) {

            int column = 0;
            boolean ascending = true;

            if (conditions != null) {
                column = conditions.index();
                ascending = conditions.ascending();
            }

            final int finalColumn = column;
            // Sorted descending here; the ascending order is a reversed view
            Collections.sort(toSort, (item1, item2) -> {
                switch (finalColumn) {
                    case 0:
                        // Items without a product compare as an empty name, so they come last when
                        // descending and first when ascending.
                        return ComparisonChain.start().compare(item2.getProduct() != null ? item2.getProduct().getName() : "", item1.getProduct() != null ? item1.getProduct().getName() : "").result();
                    case 1:
                        return ComparisonChain.start().compare(item2.getQuantity(), item1.getQuantity()).result();
                    case 2:
                        return ComparisonChain.start().compare(item2.getPrice(), item1.getPrice()).result();
                    case 3:
                        return ComparisonChain.start().compare(item2.getAmount(), item1.getAmount()).result();
                }
                // An unknown column makes all items equal; Collections.sort is stable, so the
                // order is kept.
                return 0;
            });

            // Lists.reverse gives a view backed by toSort, so changes to either show in both.
            if (ascending)
                return Lists.reverse(toSort);
        }

        return toSort;
    }

    @Override
    public String getColumnName(int index) {

        Context context = ElderenPlatform.instance().getContext();

        switch (index) {
            case 0:
                return context.getString(R.string.field_product);
            case 1:
                return context.getString(R.string.field_quantity);
            case 2:
                return context.getString(R.string.field_price);
            case 3:
                return context.getString(R.string.field_amount);
        }

        // Any index other than 0 to 3 is rejected, matching getColumnCount.
        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
    }

    @Override
    public int getColumnCount() {
        // Must stay equal to the number of cases handled in sort and getColumnName.
        return 4;
    }
}

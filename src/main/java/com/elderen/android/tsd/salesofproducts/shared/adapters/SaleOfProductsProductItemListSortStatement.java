/*
 * Sorts a sale's product items by one of four columns: product name, quantity, price or amount.
 * getColumnName and sort share the same column indexes. sort orders the list in place in
 * descending order. For an ascending request it then returns a reversed view of that list.
 */
package com.elderen.android.tsd.salesofproducts.shared.adapters;

import android.content.Context;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts.OrmProductItem;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.tsd.R;

import java.util.Collections;
import java.util.List;

public class SaleOfProductsProductItemListSortStatement extends OrmSortStatement<List<OrmProductItem>>
{

    @Override
    public int getColumnCount()
    {
        // Column indexes 0 to 3 match the cases in getColumnName and in the comparator.
        return 4;
    }

    @Override
    public String getColumnName(int index)
    {
        Context context = ElderenPlatform.instance().getContext();

        switch (index)
        {
            case 0:
                return context.getString(R.string.field_product);
            case 1:
                return context.getString(R.string.field_quantity);
            case 2:
                return context.getString(R.string.field_price);
            case 3:
                return context.getString(R.string.field_amount);
        }

        // Any index outside 0 to 3 is rejected here.
        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
    }

    @Override
    public List<OrmProductItem> sort(List<OrmProductItem> toSort)
    {
        // When sorting is disabled, the list comes back untouched and in its original order.
        if (getEnabled())
        {
            final int index;
            final boolean ascending;
            if (conditions != null)
            {
                index = conditions.index();
                ascending = conditions.ascending();
            } else
            {
                // With no conditions, it sorts by product name in ascending order.
                index = 0;
                ascending = true;
            }

            // Each case compares rh to lh, which gives descending order. Example: quantities 1, 3,
            // 2 become 3, 2, 1.
            Collections.sort(toSort, (lh, rh) -> {

                switch (index)
                {
                    // An item without a product compares as an empty name, so it sorts after all
                    // named items here and before them once reversed.
                    case 0:
                        return ComparisonChain
                                .start()
                                .compare(rh.getProduct() != null ? rh.getProduct().getName() : "", lh.getProduct() != null ? lh.getProduct().getName() : "")
                                .result();
                    case 1:
                        return ComparisonChain
                                .start()
                                .compare(rh.getQuantity(), lh.getQuantity())
                                .result();
                    case 2:
                        return ComparisonChain
                                .start()
                                .compare(rh.getPrice(), lh.getPrice())
                                .result();
                    case 3:
                        return ComparisonChain
                                .start()
                                .compare(rh.getAmount(), lh.getAmount())
                                .result();
                }

                // For other indexes every pair is equal, so the stable sort keeps the input order
                // and only the ascending flag decides whether that order is reversed.
                return 0;
            });

            // Lists.reverse returns a view backed by toSort, not a copy. In the example, 3, 2, 1
            // read back as 1, 2, 3. Items that compared equal come back in reverse of their input
            // order.
            if (ascending)
                return Lists.reverse(toSort);
        }

        // A descending sort returns the same list object that was passed in, now reordered.
        return toSort;
    }
}

package com.elderen.android.tsd.salesofproducts.shared.adapters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.tsd.R;

import java.lang.ref.WeakReference;

/**
 * Footer for the product item list. It always has exactly one row, which shows the total of the
 * item amounts, formatted in the parent sale's currency.
 */
public class SaleOfProductsProductItemListResultStatement extends OrmListResultStatement<OrmProductItem>
{

    @SuppressWarnings("unused")
    public SaleOfProductsProductItemListResultStatement(OrmFragment fragment)
    {
        // The fragment is held weakly so this statement does not keep it alive; getFragment()
        // returns null once it has been collected.
        this.fragmentRef = new WeakReference<>(fragment);
    }

    private WeakReference<OrmFragment> fragmentRef;

    public OrmFragment getFragment()
    {
        if (fragmentRef != null)
            return fragmentRef.get();

        return null;
    }

    private OrmSaleOfProducts getSaleOfProducts()
    {
        OrmFragment fragment = getFragment();
        if (fragment != null)
            return (OrmSaleOfProducts) fragment.getParentValue("object");

        return null;
    }

    @Override
    public int getResultCount()
    {
        return 1;
    }

    @Override
    public String getResult(int index) throws Exception
    {
        OrmCurrencyNumber total = OrmCurrencyNumber.ZERO;

        // With no items, the total stays zero. With no parent sale, false is passed as the
        // VAT-inclusion flag.
        if (toResult != null)
            total = total.add(OrmProductItem.fetchAmountWithVat(toResult, getSaleOfProducts() != null
                                                                          && getSaleOfProducts().isAmountIncludeVat()));

        // The currency is null when the fragment or its parent sale is gone.
        OrmCurrency currency = getSaleOfProducts() != null ? getSaleOfProducts().getCurrency() : null;

        return ElderenPlatform
                .instance()
                .getContext()
                .getString(R.string.format_total, NumberHelper.currencyFormat(total, currency));
    }
}

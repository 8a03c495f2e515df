/*
 * Builds the single summary line shown under a list of refund product items: the items' total with
 * VAT, formatted in the refund document's currency. The refund document is looked up on each call
 * through the fragment held by weak reference, under the parent value "object"; when the fragment
 * or document is gone, the total falls back to no VAT inclusion and no currency.
 */
package com.elderen.android.tsd.refundsofproducts.shared.adapters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.tsd.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class RefundOfProductsProductItemListResultStatement extends OrmListResultStatement<OrmRefundOfProducts.OrmProductItem> {

    /**
     * A weak reference, so this statement does not keep the fragment reachable after it is
     * destroyed.
     */
    private WeakReference<OrmFragment> fragmentRef;

    public RefundOfProductsProductItemListResultStatement(OrmFragment fragment) {
        super();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public OrmFragment getFragment() {
        return fragmentRef != null ? fragmentRef.get() : null;
    }

    /**
     * Returns null if the fragment was collected; otherwise the cast assumes the parent value
     * "object" is a refund document.
     */
    private OrmRefundOfProducts getRefundOfProducts() {

        OrmFragment fragment = getFragment();

        if (fragment != null)
            return (OrmRefundOfProducts) fragment.getParentValue("object");

        return null;
    }

    @Override
    public int getResultCount() {
        // Exactly one summary row, so getResult ignores its index.
        return 1;
    }

    @Override
    public String getResult(int index) throws Exception {
        OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        OrmCurrency currency = null;

        if (toResult != null) {
            // With no items the amount stays zero; without a refund document the VAT flag defaults
            // to false.
            amount = amount.add(OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat((List) toResult, getRefundOfProducts() != null ? getRefundOfProducts().isAmountIncludeVat() : false));
        }

        if (getRefundOfProducts() != null) {
            currency = getRefundOfProducts().getCurrency();
        }

        // Currency stays null when there is no refund document and is passed to the formatter as
        // is.
        return ElderenPlatform.instance().getContext().getString(R.string.format_total, NumberHelper.currencyFormat(amount, currency));
    }
}

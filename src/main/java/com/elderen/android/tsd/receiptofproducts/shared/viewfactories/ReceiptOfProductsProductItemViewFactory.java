/*
 * Builds and fills one table row per product item of a receipt: a product description on the left,
 * and on the right a quantity-times-price line above the item amount. Rows alternate between two
 * background colours by position. For products that need marking, the description is prefixed with
 * a bold coloured tag comparing the package barcodes recorded on the parent receipt for this item
 * with the item's quantity. The receipt is read through a weakly held fragment, so without one no
 * barcodes are counted and the VAT flag passed on is false.
 */
package com.elderen.android.tsd.receiptofproducts.shared.viewfactories;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts.OrmPackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.drawable.PlainTableDrawable;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ReceiptOfProductsProductItemViewFactory extends RecyclerViewFactory<OrmProductItem>
{
    /**
     * Leaves fragmentRef null, so getFragment and getReceiptOfProducts return null for every row
     * bound by this instance.
     */
    public ReceiptOfProductsProductItemViewFactory()
    {

    }

    public ReceiptOfProductsProductItemViewFactory(OrmFragment fragment)
    {
        this();
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Resolved once when the class loads, through the inherited static getContext, and shared by
     * all instances. Being static final ints, they do not follow later theme or configuration
     * changes.
     */
    protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
    protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);
    protected static final int markingListed = ContextCompat.getColor(getContext(), com.elderen.android.tsd.R.color.positive);
    protected static final int markingNotListed = ContextCompat.getColor(getContext(), com.elderen.android.tsd.R.color.negative);

    private WeakReference<OrmFragment> fragmentRef;

    public OrmFragment getFragment()
    {
        if (fragmentRef != null)
            return fragmentRef.get();

        return null;
    }

    private OrmReceiptOfProducts getReceiptOfProducts()
    {
        OrmFragment fragment = getFragment();
        if (fragment != null)
            return (OrmReceiptOfProducts) fragment.getParentValue("object");

        return null;
    }

    @Override
    public int getSpanCount()
    {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProductItem, ?> adapter, ViewGroup parent, int viewType)
    {
        ViewGroup view = (ViewGroup) LayoutInflater
                .from(context)
                .inflate(com.elderen.android.tsd.R.layout.row_receipt_of_products_product_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProductItem, ?> adapter, OrmProductItem object, RecyclerView.ViewHolder viewHolder, int position)
    {
        super.bindViewHolder(context, adapter, object, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;

        // Background and every text are set on each bind because recycled holders keep the
        // previous item's values; even positions get background1.
        if (position % 2 == 0)
        {
            holder.itemView.setBackground(PlainTableDrawable.get(context, background1));
        } else
        {
            holder.itemView.setBackground(PlainTableDrawable.get(context, background2));
        }

        SpannableStringBuilder product = new SpannableStringBuilder();

        if (object.getProduct() != null && object.getProduct().isMarking())
        {
            // Counts the receipt's package barcode items that findPackageBarcodeItemList matches
            // to this item; with no receipt available the count is 0.
            OrmDecimal markingCount = OrmDecimal.valueOf(getReceiptOfProducts() != null ?
                                                         OrmPackageBarcodeItem.findPackageBarcodeItemList(getReceiptOfProducts().getPackageBarcodeItemList(), object).size() : 0);

            // Quantity 3 with 3 or more barcodes counts as fully listed and gets the short tag in
            // the positive colour; quantity 0 also counts as listed even with no barcodes.
            if (object.getQuantity().compareTo(markingCount) <= 0)
            {
                SpannableString marking = new SpannableString("[М] ");
                marking.setSpan(new ForegroundColorSpan(markingListed), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                marking.setSpan(new StyleSpan(Typeface.BOLD), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                product.append(marking);
            } else
            {
                // Otherwise the tag shows found and required counts with trailing zeros stripped:
                // 2 barcodes against quantity 5 put 2 before the slash and 5 after it, in the
                // negative colour.
                SpannableString marking = new SpannableString(String.format(Locale.getDefault(), "[М(%s/%s)] ", NumberHelper.roundFormat(markingCount.stripTrailingZeros()), NumberHelper.roundFormat(object.getQuantity().stripTrailingZeros())));
                marking.setSpan(new ForegroundColorSpan(markingNotListed), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                marking.setSpan(new StyleSpan(Typeface.BOLD), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                product.append(marking);
            }
        }

        // A null product contributes an empty string. Feature, serial number and non-empty article
        // follow in that order, each after a comma separator.
        product.append(StringHelper.toString(object.getProduct(), ""));
        if (object.getFeature() != null)
        {
            product.append(", ");
            product.append(StringHelper.toString(object.getFeature()));
        }
        if (object.getSerialNumber() != null)
        {
            product.append(", ");
            product.append(StringHelper.toString(object.getSerialNumber()));
        }

        if (object.getProduct() != null && object.getProduct().getArticle() != null && !object.getProduct().getArticle().isEmpty())
        {
            product.append(", ");
            product.append(StringHelper.toString(object.getProduct().getArticle()));
        }

        holder.tvProductName.setText(product);
        // Reads as quantity, unit, "x", unit price. The quantity uses roundFormat, while the price
        // and the amount below use standartFormat.
        String calc = String.format(Locale.getDefault(), "%s %s x %s", NumberHelper.roundFormat(object.getQuantity()), StringHelper.toString(object.getUnit()), NumberHelper.standartFormat(object.getPrice()));
        holder.tvCalc.setText(calc);
        // Passes the receipt's amount-includes-VAT flag, or false without a receipt, to
        // fetchAmountWithVat, the same call the list's total uses.
        holder.tvAmount.setText(NumberHelper.standartFormat(OrmProductItem.fetchAmountWithVat(object, getReceiptOfProducts() != null && getReceiptOfProducts().isAmountIncludeVat())));
    }

    /**
     * Caches the three text views of the row layout so that binding does not search the view tree
     * each time.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder
    {

        private TextView tvProductName;
        private TextView tvCalc;
        private TextView tvAmount;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.tvProductName = itemView.findViewById(com.elderen.android.tsd.R.id.tv_left);
            this.tvCalc = itemView.findViewById(com.elderen.android.tsd.R.id.tv_right_top);
            this.tvAmount = itemView.findViewById(com.elderen.android.tsd.R.id.tv_right_bottom);
        }
    }
}

/*
 * Binds the product lines of a refund document into single-column RecyclerView rows, each with a
 * name line, a quantity-times-price line and an amount line. Rows alternate between two background
 * colours by position. For products that require marking, the name is prefixed with a bold
 * coloured tag comparing the package barcode items found for the line with the line's quantity.
 * The owning document is read through a weakly held fragment's parent value "object". With no
 * fragment (no-arg constructor) or a cleared reference, the barcode count falls back to zero and
 * VAT inclusion to false.
 */
package com.elderen.android.tsd.refundsofproducts.shared.viewfactories;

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

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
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

public class RefundOfProductsProductItemViewFactory extends RecyclerViewFactory<OrmRefundOfProducts.OrmProductItem> {
    /**
     * These colours are resolved once, when the class is initialised, through the inherited static
     * getContext(), and are then shared by every instance.
     */
    protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
    protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);
    protected static final int markingListed = ContextCompat.getColor(getContext(), com.elderen.android.tsd.R.color.positive);
    protected static final int markingNotListed = ContextCompat.getColor(getContext(), com.elderen.android.tsd.R.color.negative);

    /**
     * A weak reference, so the factory does not keep the fragment reachable. The field stays null
     * when the no-arg constructor is used.
     */
    private WeakReference<OrmFragment> fragmentRef;

    public RefundOfProductsProductItemViewFactory() {}

    public RefundOfProductsProductItemViewFactory(OrmFragment fragment) {
        this();
        fragmentRef = new WeakReference<OrmFragment>(fragment);
    }

    public OrmFragment getFragment() {
        return fragmentRef != null ? fragmentRef.get() : null;
    }

    private OrmRefundOfProducts getRefundOfProducts() {
        OrmFragment fragment = getFragment();
        // The parent value stored under "object" is cast to the refund document, so any other type
        // there throws ClassCastException while a row is bound.
        return fragment != null ? (OrmRefundOfProducts) fragment.getParentValue("object"): null;
    }


    private static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvProductName;
        private TextView tvCalc;
        private TextView tvAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(com.elderen.android.tsd.R.id.tv_left);
            tvCalc = itemView.findViewById(com.elderen.android.tsd.R.id.tv_right_top);
            tvAmount = itemView.findViewById(com.elderen.android.tsd.R.id.tv_right_bottom);
        }

    }

    @Override
    public int getSpanCount() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmRefundOfProducts.OrmProductItem, ?> adapter, ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(com.elderen.android.tsd.R.layout.row_refund_of_products_product_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmRefundOfProducts.OrmProductItem, ?> adapter, OrmRefundOfProducts.OrmProductItem item, RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, then this method overwrites the row's background and texts.
        super.bindViewHolder(context, adapter, item, holder, position);

        final ViewHolder productViewHolder = (ViewHolder) holder;

        // Even positions get background1 and odd positions get background2, so rows 0, 2 and 4
        // share one colour and rows 1 and 3 the other.
        if (position % 2 == 0) {
            productViewHolder.itemView.setBackground(PlainTableDrawable.get(context, background1));
        } else {
            productViewHolder.itemView.setBackground(PlainTableDrawable.get(context, background2));
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (item.getProduct() != null && item.getProduct().isMarking()) {
            // Counts the document's package barcode items that findPackageBarcodeItemList matches
            // to this line, wrapped as a decimal for comparison with the quantity. When the
            // document is unavailable the count is 0, so any positive quantity shows the
            // incomplete tag.
            OrmDecimal packageBarcodeItemQuantity = OrmDecimal.valueOf(Integer.valueOf(getRefundOfProducts() != null ? OrmRefundOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItemList(getRefundOfProducts().getPackageBarcodeItemList(), item).size() : 0));

            SpannableString markingSpanString;

            // all marking codes are listed
            if (item.getQuantity().compareTo(packageBarcodeItemQuantity) <= 0) {
                // Example: a quantity of 3 with 3 matching barcode items takes this branch and
                // shows the short tag in the positive colour.
                markingSpanString = new SpannableString("[М] ");
                markingSpanString.setSpan(new ForegroundColorSpan(markingListed), 0, markingSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Example: a quantity of 5 with 3 matching items gives "(3/5)" inside the tag, in
                // the negative colour. Trailing zeros are stripped before formatting so the counts
                // read as whole numbers.
                markingSpanString = new SpannableString(String.format(Locale.getDefault(), "[М(%s/%s)] ",
                        NumberHelper.roundFormat(packageBarcodeItemQuantity.stripTrailingZeros()),
                        NumberHelper.roundFormat(item.getQuantity().stripTrailingZeros())));
                markingSpanString.setSpan(new ForegroundColorSpan(markingNotListed), 0, markingSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Bold is applied over the whole tag on top of whichever colour span was chosen.
            markingSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, markingSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(markingSpanString);
        }

        // A null product contributes an empty string, so the line can still show a feature, serial
        // number or article.
        stringBuilder.append(StringHelper.toString(item.getProduct(), ""));

        if (item.getFeature() != null) {
            stringBuilder.append(", ");
            stringBuilder.append(StringHelper.toString(item.getFeature()));
        }

        if (item.getSerialNumber() != null) {
            stringBuilder.append(", ");
            stringBuilder.append(StringHelper.toString(item.getSerialNumber()));
        }

        // The article is appended only when it is non-null and non-empty, which avoids a dangling
        // ", ".
        if (item.getProduct() != null && item.getProduct().getArticle() != null && !item.getProduct().getArticle().isEmpty()) {
            stringBuilder.append(", "); stringBuilder.append(StringHelper.toString(item.getProduct().getArticle()));
        }

        productViewHolder.tvProductName.setText(stringBuilder);

        // Builds quantity, unit and price into one line, for example "2 pcs x 10.00". Quantity
        // uses roundFormat and price uses standartFormat.
        String calc = String.format(Locale.getDefault(), "%s %s x %s",
                NumberHelper.roundFormat(item.getQuantity()),
                StringHelper.toString(item.getUnit()),
                NumberHelper.standartFormat(item.getPrice()));

        productViewHolder.tvCalc.setText(calc);

        // The amount comes from fetchAmountWithVat, using the document's VAT-inclusion flag, or
        // false when there is no document.
        productViewHolder.tvAmount.setText(NumberHelper.standartFormat(OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat(item, getRefundOfProducts() != null ? getRefundOfProducts().isAmountIncludeVat() : false)));
    }

}

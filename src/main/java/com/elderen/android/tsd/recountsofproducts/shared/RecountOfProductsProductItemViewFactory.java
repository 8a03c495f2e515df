/*
 * Builds RecyclerView rows for the items of a recount document in a single column. Row backgrounds
 * alternate between two colours by position. Each row shows the item's text with the actual and
 * the accounting quantity, each followed by the unit. An optional fragment is held weakly, and the
 * document is read from its parent.
 */
package com.elderen.android.tsd.recountsofproducts.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.drawable.PlainTableDrawable;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class RecountOfProductsProductItemViewFactory extends RecyclerViewFactory<OrmProductItem> {
  /**
   * Both colours are resolved once, when the class loads, through the base class's getContext, and
   * are then shared by every instance.
   */
  protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
  protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);

  /**
   * Held weakly so the factory does not keep the fragment alive; it stays null when the
   * no-argument constructor is used.
   */
  private WeakReference<OrmFragment> fragmentRef;

  public RecountOfProductsProductItemViewFactory() {

  }

  public RecountOfProductsProductItemViewFactory(OrmFragment fragment) {
    this();
    fragmentRef = new WeakReference<>(fragment);
  }

  /**
   * Null when no fragment was given or the fragment has been collected.
   */
  public OrmFragment getFragment() {
    return fragmentRef != null ? fragmentRef.get() : null;
  }

  /**
   * Reads the document from the fragment's parent under "object", and returns null when no
   * fragment is reachable.
   */
  private OrmRecountOfProducts getRecountOfProducts() {
    OrmFragment fragment = getFragment();

    return fragment != null ? (OrmRecountOfProducts) fragment.getParentValue("object") : null;
  }

  @Override
  public int getSpanCount() {
    return 1;
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProductItem, ?> adapter, ViewGroup parent, int viewType) {
    ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(com.elderen.android.tsd.R.layout.row_recount_of_products_product_item, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProductItem, ?> adapter, OrmProductItem entity, RecyclerView.ViewHolder holder, int position) {
    super.bindViewHolder(context, adapter, entity, holder, position);

    final ViewHolder vh = (ViewHolder) holder;

    // Even positions get background1 and odd ones background2, so rows 0, 2, 4 share one colour
    // and rows 1, 3, 5 the other.
    if (position % 2 == 0) {
      vh.itemView.setBackground(PlainTableDrawable.get(context, background1));
    } else {
      vh.itemView.setBackground(PlainTableDrawable.get(context, background2));
    }

    vh.tvProductName.setText(StringHelper.toString(entity, com.elderen.android.tsd.R.string.unavailable));
    // The quantity and unit are joined by a space in the default locale; the accounting line below
    // uses the same format.
    vh.tvActualQuantity.setText(String.format(Locale.getDefault(), "%s %s", NumberHelper.roundFormat(entity.getQuantity()), StringHelper.toString(entity.getUnit())));
    vh.tvAccountingQuantity.setText(String.format(Locale.getDefault(), "%s %s", NumberHelper.roundFormat(entity.getQuantityAccounting()), StringHelper.toString(entity.getUnit())));
  }

  /**
   * Caches the left text view for the name, the top-right one for the actual quantity and the
   * bottom-right one for the accounting quantity.
   */
  private static class ViewHolder extends RecyclerView.ViewHolder {
    private TextView tvProductName;
    private TextView tvActualQuantity;
    private TextView tvAccountingQuantity;

    public ViewHolder(View itemView) {
      super(itemView);
      tvProductName = itemView.findViewById(com.elderen.android.tsd.R.id.tv_left);
      tvActualQuantity = itemView.findViewById(com.elderen.android.tsd.R.id.tv_right_top);
      tvAccountingQuantity = itemView.findViewById(com.elderen.android.tsd.R.id.tv_right_bottom);
    }
  }
}

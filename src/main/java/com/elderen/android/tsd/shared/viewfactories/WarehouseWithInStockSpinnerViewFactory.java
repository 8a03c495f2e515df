/*
 * Builds spinner rows for warehouses, each labelled with the warehouse's name and its stock of one
 * product's feature. getView and getDropDownView share bind and differ only in the layout they
 * pass. bind reuses a recycled view only if its tag records the same layout, and it queries the
 * stock register each time it fills a row. Without a warehouse or product, or when the query
 * fails, the row keeps the text StringHelper gives for the warehouse.
 */
package com.elderen.android.tsd.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

import java.sql.SQLException;

/**
 * Склады с остатком товара (характеристики) на каждом.
 */
public class WarehouseWithInStockSpinnerViewFactory extends SpinnerViewFactory<OrmWarehouse> {

    /**
     * The product and feature stay fixed for every row; only the warehouse changes from row to
     * row.
     */
    private final OrmProduct product;
    private final OrmProductFeature feature;

    public WarehouseWithInStockSpinnerViewFactory(OrmProduct product, OrmProductFeature feature) {
        this.product = product;
        this.feature = feature;
    }

    @Override
    public View getView(Context context, OrmWarehouse obj, int position, View convertView, ViewGroup parent) {
        return bind(context, obj, convertView, parent, R.layout.spinner_item);
    }

    @Override
    public View getDropDownView(Context context, OrmWarehouse obj, int position, View convertView, ViewGroup parent) {
        return bind(context, obj, convertView, parent, R.layout.spinner_item_dropdown);
    }

    /** The row shows the warehouse's name and its stock of the product's feature. */
    private View bind(Context context, OrmWarehouse obj, View convertView, ViewGroup parent, int layout) {
        // The tag holds the layout id. A view inflated from the other layout, such as a
        // closed-spinner view offered to a drop-down row, is not reused.
        if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            convertView.setTag(layout);
        }
        String text = StringHelper.toString(obj, R.string.unavailable);
        if (obj != null && product != null) {
            try {
                ProductInStockDao productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
                // Only the first value of the array getInStock returns is shown, rounded and
                // formatted by NumberHelper into the name-with-stock string.
                text = context.getString(R.string.format_name_with_in_stock, text,
                        NumberHelper.roundFormat(productInStockDao.getInStock(product, feature, obj)[0]));
            } catch (SQLException e) {
                // On a query failure the row shows the name without its stock.
                e.printStackTrace();
            }
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }
}

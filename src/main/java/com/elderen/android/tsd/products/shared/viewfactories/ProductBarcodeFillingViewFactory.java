package com.elderen.android.tsd.products.shared.viewfactories;

import android.content.Context;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;

import java.sql.SQLException;

/**
 * Product rows for the barcode filling list: the second line counts the product's barcodes, so
 * products still without one stand out.
 */
public class ProductBarcodeFillingViewFactory extends ProductViewFactory {

    @Override
    protected String getSubtitle2(Context context, OrmProduct element) {
        long count = 0;
        try {
            ProductBarcodeDao dao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            count = dao.queryBuilder().where().eq("product", element).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return context.getString(R.string.format_barcode_list, count);
    }
}

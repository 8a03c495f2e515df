// Stand-in for the maker's SDK: a product line of the selection and validation screens.
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmDiscountLine;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "product_item", daoClass = ProductItemDao.class)
public class ProductItem extends OrmDiscountLine {

    @DatabaseField(columnName = "checked_quantity", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal checkedQuantity = OrmDecimal.ZERO;

    public OrmDecimal getCheckedQuantity() {
        return checkedQuantity;
    }

    public void setCheckedQuantity(OrmDecimal checkedQuantity) {
        Object old = this.checkedQuantity;
        this.checkedQuantity = checkedQuantity;
        notifyFieldChanged("checked_quantity", old, checkedQuantity, false);
    }

    /** Checked once the checked quantity reaches the quantity. */
    public boolean isChecked() {
        return checkedQuantity.compareTo(getQuantity()) >= 0;
    }

    /** The line the package barcode item is bound to (its binding key is the line's id), or null. */
    public static ProductItem findProductItem(List<ProductItem> list, PackageBarcodeItem packageBarcodeItem) {
        return Iterables.find(list, item -> Objects.equals(item.getId(), packageBarcodeItem.getBindingKey()), null);
    }

    /** The first line with this product, feature and unit (a null feature or unit: any), or null. */
    public static ProductItem findProductItem(List<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        return Iterables.find(list, item -> Objects.equals(item.getProduct(), product) && (feature == null || Objects.equals(item.getFeature(), feature))
                && (unit == null || Objects.equals(item.getUnit(), unit)), null);
    }

    /** Every line with this product, feature, unit, series and serial number, in list order. */
    public static OrmCollection<ProductItem> findProductItemList(List<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmProductSeries series, OrmSerialNumber serialNumber) {
        return new OrmCollection<>(Collections2.filter(list, item -> Objects.equals(item.getProduct(), product) && Objects.equals(item.getFeature(), feature)
                && Objects.equals(item.getUnit(), unit) && Objects.equals(item.getSeries(), series) && Objects.equals(item.getSerialNumber(), serialNumber)));
    }

    /** Discount = price x quantity x (auto + manual discount percent, as fractions). */
    public static OrmCurrencyNumber fetchDiscount(ProductItem item) {
        return item.discount();
    }
}

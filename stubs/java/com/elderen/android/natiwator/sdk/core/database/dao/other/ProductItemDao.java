// Stand-in for the maker's SDK: the DAO of ProductItem, with the conversions between documents' lines and selection lines.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

public class ProductItemDao extends ModelDao<ProductItem> {

    public ProductItemDao(Class<ProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductItemDao(ConnectionSource connectionSource, Class<ProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** A line of one piece of each bound product (in its own unit), in the binding's warehouse. */
    public static OrmCollection<ProductItem> fromProductWarehouseSlotList(List<OrmProductWarehouseSlot> list) {
        OrmCollection<ProductItem> result = new OrmCollection<>();
        for (OrmProductWarehouseSlot slot : list) {
            ProductItem item = new ProductItem();
            item.setId(UUID.randomUUID());
            item.setProduct(slot.getProduct());
            item.setUnit(slot.getProduct() != null ? slot.getProduct().getUnit() : null);
            item.setWarehouse(slot.getWarehouse());
            item.setQuantity(OrmDecimal.ONE);
            result.add(item);
        }
        return result;
    }

    /** A binding of each line's product in the line's warehouse (its slot is set by the caller). */
    public static List<OrmProductWarehouseSlot> toProductWarehouseSlotList(List<ProductItem> list) {
        List<OrmProductWarehouseSlot> result = new ArrayList<>();
        for (ProductItem item : list) {
            OrmProductWarehouseSlot slot = new OrmProductWarehouseSlot();
            slot.setProduct(item.getProduct());
            slot.setWarehouse(item.getWarehouse());
            result.add(slot);
        }
        return result;
    }

    // A document line and a selection line carry the same columns where both have them (the id too,
    // so that a line keeps its identity, and its marking codes their binding, through a selection).

    public static OrmCollection<ProductItem> fromMovementOfProductsProductItemList(List<OrmMovementOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromPostingOfProductsProductItemList(List<OrmPostingOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromReceiptOfProductsProductItemList(List<OrmReceiptOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromRecountOfProductsProductItemList(List<OrmRecountOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromRefundOfProductsProductItemList(List<OrmRefundOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromSaleOfProductsProductItemList(List<OrmSaleOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromSettingPricesOfProductsProductItemList(List<OrmSettingPricesOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static OrmCollection<ProductItem> fromWriteOffOfProductsProductItemList(List<OrmWriteOffOfProducts.OrmProductItem> list) {
        return convert(list, ProductItem::new);
    }

    public static List<OrmMovementOfProducts.OrmProductItem> toMovementOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmMovementOfProducts.OrmProductItem::new);
    }

    public static List<OrmPostingOfProducts.OrmProductItem> toPostingOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmPostingOfProducts.OrmProductItem::new);
    }

    public static List<OrmReceiptOfProducts.OrmProductItem> toReceiptOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmReceiptOfProducts.OrmProductItem::new);
    }

    public static List<OrmRecountOfProducts.OrmProductItem> toRecountOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmRecountOfProducts.OrmProductItem::new);
    }

    public static List<OrmRefundOfProducts.OrmProductItem> toRefundOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmRefundOfProducts.OrmProductItem::new);
    }

    public static List<OrmSaleOfProducts.OrmProductItem> toSaleOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmSaleOfProducts.OrmProductItem::new);
    }

    public static List<OrmWriteOffOfProducts.OrmProductItem> toWriteOffOfProductsProductItemList(List<ProductItem> list) {
        return convert(list, OrmWriteOffOfProducts.OrmProductItem::new);
    }

    public static OrmSettingPricesOfProducts.OrmProductItem toSettingPricesOfProductsProductItem(ProductItem item) {
        return convert(item, new OrmSettingPricesOfProducts.OrmProductItem());
    }

    public static ProductItem fromProductItem(ProductItem item) {
        return convert(item, new ProductItem());
    }

    public static OrmCollection<ProductItem> fromProductItemList(OrmCollection<ProductItem> list) {
        return convert(list, ProductItem::new);
    }

    private static <S extends OrmModel, D extends OrmModel> OrmCollection<D> convert(List<S> list, Supplier<D> factory) {
        OrmCollection<D> result = new OrmCollection<>(list.size());
        for (S item : list) result.add(convert(item, factory.get()));
        return result;
    }

    /** Copies the columns both models store, but the owner, the row's own bookkeeping and the checks: a converted line is a fresh line to check. */
    private static <D extends OrmModel> D convert(OrmModel source, D target) {
        Set<String> columns = columns(target.getClass());
        columns.retainAll(columns(source.getClass()));
        columns.removeAll(Arrays.asList("owner_id", "line_number", "deleted", "sync_state", "created_at", "updated_at", "checked_quantity"));
        for (String column : columns) target.setValue(column, source.getValue(column));
        target.resetDirty();
        return target;
    }

    private static Set<String> columns(Class<?> type) {
        Set<String> columns = new LinkedHashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                DatabaseField annotation = field.getAnnotation(DatabaseField.class);
                if (annotation != null) columns.add(annotation.columnName().isEmpty() ? field.getName() : annotation.columnName());
            }
        }
        return columns;
    }
}

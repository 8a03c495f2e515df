// Stand-in for the maker's SDK: the DAO of PackageBarcodeItem.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

public class PackageBarcodeItemDao extends ModelDao<PackageBarcodeItem> {

    /** The columns a document's package barcode item shares with PackageBarcodeItem. */
    private static final String[] COLUMNS = {"id", "binding_key", "product", "feature", "unit", "series", "barcode", "gtin", "serial"};
    private static final String[] REFERENCES = {"product", "feature", "unit", "series"};

    public PackageBarcodeItemDao(Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PackageBarcodeItemDao(ConnectionSource connectionSource, Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Replaces the item's references (holding only ids, as restored from JSON) by the stored objects. */
    public void refreshFields(PackageBarcodeItem item) throws SQLException {
        for (String column : REFERENCES) {
            OrmModel reference = (OrmModel) item.getValue(column);
            if (reference != null && reference.getId() != null) {
                ModelDao<OrmModel> dao = ProjectHelper.instance().getDao(reference.getClass());
                item.setValue(column, dao.queryForId(reference.getId()));
            }
        }
        item.resetDirty();
    }

    public static OrmCollection<PackageBarcodeItem> fromSaleOfProductsPackageBarcodeItemList(List<OrmSaleOfProducts.OrmPackageBarcodeItem> list) {
        return copy(list, PackageBarcodeItem::new);
    }

    public static OrmCollection<PackageBarcodeItem> fromReceiptOfProductsPackageBarcodeItemList(List<OrmReceiptOfProducts.OrmPackageBarcodeItem> list) {
        return copy(list, PackageBarcodeItem::new);
    }

    public static OrmCollection<PackageBarcodeItem> fromRefundOfProductsPackageBarcodeItemList(List<OrmRefundOfProducts.OrmPackageBarcodeItem> list) {
        return copy(list, PackageBarcodeItem::new);
    }

    public static OrmCollection<OrmSaleOfProducts.OrmPackageBarcodeItem> toSaleOfProductsPackageBarcodeItemList(List<PackageBarcodeItem> list) {
        return copy(list, OrmSaleOfProducts.OrmPackageBarcodeItem::new);
    }

    public static OrmCollection<OrmReceiptOfProducts.OrmPackageBarcodeItem> toReceiptOfProductsPackageBarcodeItemList(List<PackageBarcodeItem> list) {
        return copy(list, OrmReceiptOfProducts.OrmPackageBarcodeItem::new);
    }

    public static OrmCollection<OrmRefundOfProducts.OrmPackageBarcodeItem> toRefundOfProductsPackageBarcodeItemList(List<PackageBarcodeItem> list) {
        return copy(list, OrmRefundOfProducts.OrmPackageBarcodeItem::new);
    }

    /** A copy of each item (same id, binding key, product, feature, unit, series and codes). */
    private static <S extends OrmModel, T extends OrmModel> OrmCollection<T> copy(List<S> list, Supplier<T> factory) {
        OrmCollection<T> result = new OrmCollection<>();
        for (S source : list) {
            T target = factory.get();
            for (String column : COLUMNS) {
                target.setValue(column, source.getValue(column));
            }
            result.add(target);
        }
        return result;
    }
}

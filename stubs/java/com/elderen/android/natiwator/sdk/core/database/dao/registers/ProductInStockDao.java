// Stand-in for the maker's SDK: the DAO of OrmProductInStock, with stock balances.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProductInStockDao extends ModelDao<OrmProductInStock> {

    public ProductInStockDao(Class<OrmProductInStock> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductInStockDao(ConnectionSource connectionSource, Class<OrmProductInStock> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** In stock and in reserve of the product's feature (null: no feature) in the warehouse (null: no warehouse). */
    public OrmDecimal[] getInStock(OrmProduct product, OrmProductFeature feature, OrmWarehouse warehouse) throws SQLException {
        List<String> arguments = new ArrayList<>();
        arguments.add(product != null ? product.getId().toString() : null);
        String sql = "SELECT total(in_stock), total(in_reserve) FROM product_in_stock WHERE product = ?"
                + condition("feature", feature != null ? feature.getId() : null, arguments)
                + condition("warehouse", warehouse != null ? warehouse.getId() : null, arguments);
        try (GenericRawResults<String[]> results = queryRaw(sql, arguments.toArray(new String[0]))) {
            String[] row = results.getFirstResult();
            return new OrmDecimal[]{new OrmDecimal(row[0]), new OrmDecimal(row[1])};
        } catch (Exception e) {
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    private static String condition(String column, UUID id, List<String> arguments) {
        if (id == null) return " AND " + column + " IS NULL";
        arguments.add(id.toString());
        return " AND " + column + " = ?";
    }

    /**
     * Balances as of the date, one row per product, feature and warehouse (in_stock and in_reserve
     * are the totals), read by the raw row mapper; callers may add conditions and a HAVING. Rows are
     * stamped when their document is posted, so only a date before the latest stamp needs a
     * condition: a balance as of now has none.
     */
    public QueryBuilder<OrmProductInStock, UUID> balanceBuilder(DateTime date) throws SQLException {
        QueryBuilder<OrmProductInStock, UUID> builder = queryBuilder();
        builder.selectRaw("product", "feature", "warehouse", "total(in_stock) AS in_stock", "total(in_reserve) AS in_reserve");
        if (date.getMillis() < queryRawValue("SELECT IFNULL(MAX(period), 0) FROM product_in_stock")) {
            builder.where().le("period", date);
        }
        builder.groupBy("product").groupBy("feature").groupBy("warehouse");
        return builder;
    }
}

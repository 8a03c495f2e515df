// Stand-in for the maker's SDK: stores OrmDecimal fields as REAL columns (so SQL sum/total/order by work).
package com.elderen.android.sdk.core.types;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

public class OrmDecimalPersister extends BaseDataType {

    private static final OrmDecimalPersister singleton = new OrmDecimalPersister();

    public static OrmDecimalPersister getSingleton() {
        return singleton;
    }

    private OrmDecimalPersister() {
        super(SqlType.DOUBLE, new Class<?>[]{OrmDecimal.class});
    }

    protected OrmDecimalPersister(Class<?> numberClass) {
        super(SqlType.DOUBLE, new Class<?>[]{numberClass});
    }

    /** Makes the field's number from the stored value. */
    protected OrmDecimal toNumber(BigDecimal value) {
        return new OrmDecimal(value);
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) {
        return Double.parseDouble(defaultStr);
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getDouble(columnPos);
    }

    /** 15 significant digits drop the binary noise of REAL sums (0.1 + 0.2 reads 0.3). */
    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        BigDecimal value = BigDecimal.valueOf(((Number) sqlArg).doubleValue()).round(new MathContext(15)).stripTrailingZeros();
        return toNumber(value.scale() < 0 ? value.setScale(0) : value);
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return ((BigDecimal) javaObject).doubleValue();
    }

    @Override
    public boolean isEscapedValue() {
        return false;
    }
}

// Stand-in for the maker's SDK: the DAO of OrmPriceType, with its price rounding.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

public class PriceTypeDao extends CatalogDao<OrmPriceType> {

    public PriceTypeDao(Class<OrmPriceType> dataClass) throws SQLException {
        super(dataClass);
    }

    public PriceTypeDao(ConnectionSource connectionSource, Class<OrmPriceType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Rounds the amount to a multiple of the price type's accuracy (mathematically, up or down),
     * then takes the psychological amount off (12345.67 to tens less 1 gives 12349). No accuracy,
     * no rounding.
     */
    @SuppressWarnings("unchecked")
    public static <N extends OrmDecimal> N applyRounding(N value, OrmPriceType priceType) {
        OrmDecimal accuracy = priceType.getRoundingAccuracy();
        if (value == null || accuracy == null || accuracy.signum() <= 0) {
            return value;
        }
        RoundingMode mode = priceType.getRoundingOption() == OrmRoundingOption.Up ? RoundingMode.CEILING
                : priceType.getRoundingOption() == OrmRoundingOption.Down ? RoundingMode.FLOOR : RoundingMode.HALF_UP;
        BigDecimal rounded = new BigDecimal(value.toString()).divide(accuracy, 0, mode).multiply(accuracy);
        OrmDecimal psychological = priceType.getRoundingPsychological();
        if (psychological != null && rounded.compareTo(psychological) > 0) {
            rounded = rounded.subtract(psychological);
        }
        return (N) (value instanceof OrmCurrencyNumber ? new OrmCurrencyNumber(rounded) : new OrmDecimal(rounded));
    }
}

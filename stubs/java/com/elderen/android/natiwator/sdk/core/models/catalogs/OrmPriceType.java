// Stand-in for the maker's SDK: the catalog of price types.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPriceTypeStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "price_type", daoClass = PriceTypeDao.class)
public class OrmPriceType extends OrmCatalog {

    @DatabaseField(columnName = "status")
    private OrmPriceTypeStatus status;

    @DatabaseField(columnName = "price_include_vat")
    private boolean priceIncludeVat;

    @DatabaseField(columnName = "use_when_selling_to_customers")
    private boolean useWhenSellingToCustomers;

    @DatabaseField(columnName = "use_when_make_based_on")
    private boolean useWhenMakeBasedOn;

    @DatabaseField(columnName = "pricing_option")
    private OrmPricingOption pricingOption = OrmPricingOption.Manual;

    @DatabaseField(columnName = "base_price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType basePriceType;

    @DatabaseField(columnName = "discount_markup_percent", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal discountMarkupPercent = OrmDecimal.ZERO;

    @DatabaseField(columnName = "round_off")
    private boolean roundOff;

    @DatabaseField(columnName = "rounding_option")
    private OrmRoundingOption roundingOption;

    @DatabaseField(columnName = "rounding_accuracy", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal roundingAccuracy = OrmDecimal.ZERO;

    @DatabaseField(columnName = "rounding_psychological", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal roundingPsychological = OrmDecimal.ZERO;

    @DatabaseField(columnName = "currency", foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    public OrmPriceTypeStatus getStatus() {
        return status;
    }

    public boolean isPriceIncludeVat() {
        return priceIncludeVat;
    }

    public OrmPricingOption getPricingOption() {
        return pricingOption;
    }

    public OrmPriceType getBasePriceType() {
        return basePriceType;
    }

    public void setBasePriceType(OrmPriceType basePriceType) {
        Object old = this.basePriceType;
        this.basePriceType = basePriceType;
        notifyFieldChanged("base_price_type", old, basePriceType, false);
    }

    public OrmDecimal getDiscountMarkupPercent() {
        return discountMarkupPercent;
    }

    public boolean isRoundOff() {
        return roundOff;
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public OrmRoundingOption getRoundingOption() {
        return roundingOption;
    }

    public OrmDecimal getRoundingAccuracy() {
        return roundingAccuracy;
    }

    public OrmDecimal getRoundingPsychological() {
        return roundingPsychological;
    }
}

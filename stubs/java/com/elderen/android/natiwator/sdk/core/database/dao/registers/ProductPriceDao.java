// Stand-in for the maker's SDK: the DAO of OrmProductPrice, with the price lookup of document lines.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

public class ProductPriceDao extends ModelDao<OrmProductPrice> {

    public ProductPriceDao(Class<OrmProductPrice> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductPriceDao(ConnectionSource connectionSource, Class<OrmProductPrice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    // A document line's price: by the line's price type where it has one, else the document's, as of
    // the document's date, with VAT as the document's amounts take it.

    public OrmCurrencyNumber fetchPrice(OrmReceiptOfProducts document, OrmReceiptOfProducts.OrmProductItem item) throws SQLException {
        return fetchPrice(document.getPeriodAt(), item.getProduct(), item.getPriceType() != null ? item.getPriceType() : document.getPriceType(),
                item.getUnit(), item.getFeature(), document.isAmountIncludeVat(), vatRate(item.getVatRate(), document.getOrganization(), item.getProduct()));
    }

    public OrmCurrencyNumber fetchPrice(OrmSaleOfProducts document, OrmSaleOfProducts.OrmProductItem item) throws SQLException {
        return fetchPrice(document.getPeriodAt(), item.getProduct(), item.getPriceType() != null ? item.getPriceType() : document.getPriceType(),
                item.getUnit(), item.getFeature(), document.isAmountIncludeVat(), vatRate(item.getVatRate(), document.getOrganization(), item.getProduct()));
    }

    public OrmCurrencyNumber fetchPrice(OrmRefundOfProducts document, OrmRefundOfProducts.OrmProductItem item) throws SQLException {
        return fetchPrice(document.getPeriodAt(), item.getProduct(), document.getPriceType(), item.getUnit(), item.getFeature(),
                document.isAmountIncludeVat(), vatRate(item.getVatRate(), document.getOrganization(), item.getProduct()));
    }

    public OrmCurrencyNumber fetchPrice(OrmPostingOfProducts document, OrmPostingOfProducts.OrmProductItem item) throws SQLException {
        return fetchPrice(document.getPeriodAt(), item.getProduct(), document.getPriceType(), item.getUnit(), item.getFeature(),
                includeVat(document.getOrganization()), vatRate(null, document.getOrganization(), item.getProduct()));
    }

    public OrmCurrencyNumber fetchPrice(OrmWriteOffOfProducts document, OrmWriteOffOfProducts.OrmProductItem item) throws SQLException {
        return fetchPrice(document.getPeriodAt(), item.getProduct(), document.getPriceType(), item.getUnit(), item.getFeature(),
                includeVat(document.getOrganization()), vatRate(null, document.getOrganization(), item.getProduct()));
    }

    /** The price as the line's price type keeps it (VAT as that price type has it). */
    public OrmCurrencyNumber fetchPrice(OrmSettingPricesOfProducts document, OrmSettingPricesOfProducts.OrmProductItem item) throws SQLException {
        OrmPriceType priceType = item.getPriceType();
        return fetchPrice(document.getPeriodAt(), item.getProduct(), priceType, item.getUnit(), item.getFeature(),
                priceType != null && priceType.isPriceIncludeVat(), null);
    }

    /** A selection line's price today by the given price type, at the line's VAT rate. */
    public OrmCurrencyNumber fetchPrice(ProductItem item, OrmPriceType priceType, boolean includeVat) throws SQLException {
        return fetchPrice(null, item.getProduct(), priceType, item.getUnit(), item.getFeature(), includeVat, item.getVatRate());
    }

    public OrmCurrencyNumber fetchPrice(OrmProduct product, OrmPriceType priceType, OrmProductUnit unit, OrmProductFeature feature,
                                        boolean includeVat, OrmVatRate vatRate) throws SQLException {
        return fetchPrice(null, product, priceType, unit, feature, includeVat, vatRate);
    }

    /**
     * The price of the product by the price type as of the date (null: now): the latest row at or
     * before it, of the feature (else of no feature) and of the unit (else of another unit, converted
     * by the units' coefficients). With or without VAT at the rate (null: the product's) as asked; zero
     * when no row is found.
     */
    public OrmCurrencyNumber fetchPrice(DateTime date, OrmProduct product, OrmPriceType priceType, OrmProductUnit unit, OrmProductFeature feature,
                                        boolean includeVat, OrmVatRate vatRate) throws SQLException {
        if (product == null || priceType == null) return OrmCurrencyNumber.ZERO;
        QueryBuilder<OrmProductPrice, UUID> builder = queryBuilder();
        builder.where().eq("price_type", new SelectArg(priceType.getId())).and().eq("product", new SelectArg(product.getId()))
                .and().le("period", new SelectArg(date != null ? date : DateTime.now()));
        builder.orderBy("period", false);
        OrmProductPrice found = null;
        int foundRank = Integer.MAX_VALUE;
        for (OrmProductPrice row : builder.query()) {
            if (row.getFeature() != null && !row.getFeature().equals(feature)) continue;
            int rank = (row.getFeature() != null ? 0 : 2) + (Objects.equals(row.getUnit(), unit) ? 0 : 1);
            if (rank < foundRank) {
                found = row;
                foundRank = rank;
            }
        }
        if (found == null) return OrmCurrencyNumber.ZERO;
        BigDecimal price = found.getPrice();
        if (!Objects.equals(found.getUnit(), unit)) {
            price = price.multiply(coefficient(unit)).divide(coefficient(found.getUnit()), 10, RoundingMode.HALF_UP);
        }
        BigDecimal rate = (vatRate != null ? vatRate : product.getVatRate() != null ? product.getVatRate() : OrmVatRate.NoVat).getPercent();
        BigDecimal hundred = BigDecimal.valueOf(100);
        if (includeVat && !priceType.isPriceIncludeVat()) {
            price = price.multiply(hundred.add(rate)).divide(hundred, 10, RoundingMode.HALF_UP);
        } else if (!includeVat && priceType.isPriceIncludeVat()) {
            price = price.multiply(hundred).divide(hundred.add(rate), 10, RoundingMode.HALF_UP);
        }
        return new OrmCurrencyNumber(price.setScale(2, RoundingMode.HALF_UP));
    }

    private static BigDecimal coefficient(OrmProductUnit unit) {
        return unit != null && unit.getCoefficient() != null && unit.getCoefficient().signum() > 0 ? unit.getCoefficient() : BigDecimal.ONE;
    }

    /** Without an organization, amounts include VAT. */
    private static boolean includeVat(OrmOrganization organization) {
        return organization == null || organization.isAmountIncludeVat();
    }

    private static OrmVatRate vatRate(OrmVatRate lineRate, OrmOrganization organization, OrmProduct product) {
        return lineRate != null ? lineRate : VatRateHelper.fetchVatRate(organization, product);
    }
}

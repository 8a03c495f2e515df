// Stand-in for the maker's SDK: the register of product prices.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.util.UUID;

/** A price of a product (for a feature and unit) by a price type, valid from its period on. */
@DatabaseTable(tableName = "product_price", daoClass = ProductPriceDao.class)
public class OrmProductPrice extends OrmModel {

    @DatabaseField(columnName = "recorder_type")
    private String recorderType;

    @DatabaseField(columnName = "recorder_id")
    private UUID recorderId;

    @DatabaseField(columnName = "period", dataType = DataType.DATE_TIME)
    private DateTime period;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = "price", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    public void setPeriod(DateTime period) {
        Object old = this.period;
        this.period = period;
        notifyFieldChanged("period", old, period, false);
    }

    public void setPriceType(OrmPriceType priceType) {
        Object old = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged("price_type", old, priceType, false);
    }

    public void setProduct(OrmProduct product) {
        Object old = this.product;
        this.product = product;
        notifyFieldChanged("product", old, product, false);
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public void setFeature(OrmProductFeature feature) {
        Object old = this.feature;
        this.feature = feature;
        notifyFieldChanged("feature", old, feature, false);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    public void setUnit(OrmProductUnit unit) {
        Object old = this.unit;
        this.unit = unit;
        notifyFieldChanged("unit", old, unit, false);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        Object old = this.price;
        this.price = price;
        notifyFieldChanged("price", old, price, false);
    }

    /** The row belongs to the posted document that set the price. */
    public void setRecorder(OrmDocument document) {
        this.recorderType = document.getClass().getSimpleName();
        this.recorderId = document.getId();
    }
}

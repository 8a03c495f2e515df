// Stand-in for the maker's SDK: the base of the documents that value goods of an organization's warehouse at a price type.
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.j256.ormlite.field.DatabaseField;

public abstract class OrmPricedDocument extends OrmDocument {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "currency", foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = "amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        Object old = this.organization;
        this.organization = organization;
        notifyFieldChanged("organization", old, organization, false);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        Object old = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged("warehouse", old, warehouse, false);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        Object old = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged("price_type", old, priceType, false);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        Object old = this.currency;
        this.currency = currency;
        notifyFieldChanged("currency", old, currency, false);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        Object old = this.amount;
        this.amount = amount;
        notifyFieldChanged("amount", old, amount, false);
    }
}

// Stand-in for the maker's SDK: the base of the product lines with a price and an amount.
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public abstract class OrmAmountLine extends OrmStockLine {

    @DatabaseField(columnName = "price", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = "amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        Object old = this.price;
        this.price = price;
        notifyFieldChanged("price", old, price, false);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        Object old = this.amount;
        this.amount = amount;
        notifyFieldChanged("amount", old, amount, false);
    }

    /** Amount = price x quantity. */
    public static void updateProductItemAmount(OrmAmountLine item) {
        item.setAmount(money(item.price.multiply(item.getQuantity())));
    }

    public static OrmCurrencyNumber fetchAmount(List<? extends OrmAmountLine> list) {
        OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
        for (OrmAmountLine item : list) sum = sum.add(item.amount);
        return sum;
    }

    /** Money is kept to 2 places, rounded half up. */
    static OrmCurrencyNumber money(BigDecimal value) {
        return new OrmCurrencyNumber(value.setScale(2, RoundingMode.HALF_UP));
    }
}

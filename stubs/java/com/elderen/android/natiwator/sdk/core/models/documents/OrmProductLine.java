// Stand-in for the maker's SDK: the base of the product lines (product, feature, unit).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DatabaseField;

public abstract class OrmProductLine extends OrmModel {

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    public OrmProduct getProduct() {
        return product;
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

    /** The product, and its feature where there is one. */
    @Override
    public String toString() {
        return (getProduct() != null ? getProduct().toString() : "") + (getFeature() != null ? ", " + getFeature() : "");
    }
}

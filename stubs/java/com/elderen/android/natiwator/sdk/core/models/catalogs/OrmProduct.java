// Stand-in for the maker's SDK: the catalog of products.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product", daoClass = ProductDao.class)
public class OrmProduct extends OrmCatalog {

    @DatabaseField(columnName = "article")
    private String article;

    @DatabaseField(columnName = "description")
    private String description;

    @DatabaseField(columnName = "unknown")
    private boolean unknown;

    @DatabaseField(columnName = "kind", foreign = true, foreignAutoRefresh = true)
    private OrmProductKind kind;

    @DatabaseField(columnName = "type")
    private OrmProductType type = OrmProductType.Goods;

    @DatabaseField(columnName = "accounting_option")
    private OrmProductAccountingOption accountingOption;

    @DatabaseField(columnName = "use_feature_option")
    private OrmUseFeatureOption useFeatureOption = OrmUseFeatureOption.NotUsed;

    @DatabaseField(columnName = "use_serial_numbers")
    private boolean useSerialNumbers;

    @DatabaseField(columnName = "marking")
    private boolean marking;

    @DatabaseField(columnName = "weight_can_manually_set")
    private boolean weightCanManuallySet;

    @DatabaseField(columnName = "vat_rate")
    private OrmVatRate vatRate;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = "use_package_option")
    private OrmUsePackageOption usePackageOption = OrmUsePackageOption.NotUsed;

    @DatabaseField(columnName = "package_set", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnitPackageSet packageSet;

    @DatabaseField(columnName = "primary_image", foreign = true, foreignAutoRefresh = true)
    private OrmFile primaryImage;

    @DatabaseField(columnName = "use_weight")
    private boolean useWeight;

    @DatabaseField(columnName = "weight", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal weight = OrmDecimal.ZERO;

    @DatabaseField(columnName = "weight_unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit weightUnit;

    @DatabaseField(columnName = "use_volume")
    private boolean useVolume;

    @DatabaseField(columnName = "volume", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal volume = OrmDecimal.ZERO;

    @DatabaseField(columnName = "volume_unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit volumeUnit;

    @DatabaseField(columnName = "use_length")
    private boolean useLength;

    @DatabaseField(columnName = "length", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal length = OrmDecimal.ZERO;

    @DatabaseField(columnName = "length_unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit lengthUnit;

    @DatabaseField(columnName = "use_area")
    private boolean useArea;

    @DatabaseField(columnName = "area", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal area = OrmDecimal.ZERO;

    @DatabaseField(columnName = "area_unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit areaUnit;

    public String getArticle() {
        return article;
    }

    public OrmProductKind getKind() {
        return kind;
    }

    public void setKind(OrmProductKind kind) {
        Object old = this.kind;
        this.kind = kind;
        notifyFieldChanged("kind", old, kind, false);
    }

    public OrmProductType getType() {
        return type;
    }

    public OrmUseFeatureOption getUseFeatureOption() {
        return useFeatureOption;
    }

    public boolean isUseSerialNumbers() {
        return useSerialNumbers;
    }

    public boolean isMarking() {
        return marking;
    }

    public boolean isWeightCanManuallySet() {
        return weightCanManuallySet;
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    public void setUnit(OrmProductUnit unit) {
        Object old = this.unit;
        this.unit = unit;
        notifyFieldChanged("unit", old, unit, false);
    }

    public OrmUsePackageOption getUsePackageOption() {
        return usePackageOption;
    }

    public OrmProductUnitPackageSet getPackageSet() {
        return packageSet;
    }

    public void setPackageSet(OrmProductUnitPackageSet packageSet) {
        Object old = this.packageSet;
        this.packageSet = packageSet;
        notifyFieldChanged("package_set", old, packageSet, false);
    }

    public OrmFile getPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(OrmFile primaryImage) {
        Object old = this.primaryImage;
        this.primaryImage = primaryImage;
        notifyFieldChanged("primary_image", old, primaryImage, false);
    }

    public boolean isUseWeight() {
        return useWeight;
    }

    public OrmDecimal getWeight() {
        return weight;
    }

    public OrmProductUnit getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(OrmProductUnit weightUnit) {
        Object old = this.weightUnit;
        this.weightUnit = weightUnit;
        notifyFieldChanged("weight_unit", old, weightUnit, false);
    }

    public boolean isUseVolume() {
        return useVolume;
    }

    public OrmDecimal getVolume() {
        return volume;
    }

    public OrmProductUnit getVolumeUnit() {
        return volumeUnit;
    }

    public void setVolumeUnit(OrmProductUnit volumeUnit) {
        Object old = this.volumeUnit;
        this.volumeUnit = volumeUnit;
        notifyFieldChanged("volume_unit", old, volumeUnit, false);
    }

    public boolean isUseLength() {
        return useLength;
    }

    public OrmDecimal getLength() {
        return length;
    }

    public OrmProductUnit getLengthUnit() {
        return lengthUnit;
    }

    public void setLengthUnit(OrmProductUnit lengthUnit) {
        Object old = this.lengthUnit;
        this.lengthUnit = lengthUnit;
        notifyFieldChanged("length_unit", old, lengthUnit, false);
    }

    public boolean isUseArea() {
        return useArea;
    }

    public OrmDecimal getArea() {
        return area;
    }

    public OrmProductUnit getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(OrmProductUnit areaUnit) {
        Object old = this.areaUnit;
        this.areaUnit = areaUnit;
        notifyFieldChanged("area_unit", old, areaUnit, false);
    }
}

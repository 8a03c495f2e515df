/*
 * Checks the DAO query builders that pick a product's features, units, serial numbers and stocked
 * warehouses from catalogs keyed by owner type and id. The builders read the product's option
 * values as passed in. The tests change the options with setValue on the in-memory product without
 * writing it again. Rows saved with the deleted flag, or owned by the second product, must be left
 * out. Every result is compared by names in the order the query returns them.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertEquals;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

/** A product's features, units and serial numbers are the rows its options point to. */
@RunWith(RobolectricTestRunner.class)
public class ProductOwnerFilterTest {

    /**
     * Both products are written in start(). other owns rows that must never appear among shirt's.
     */
    private OrmProduct shirt;
    private OrmProduct other;

    @Before
    public void start() throws Exception {
        AppRun.startAccount();
        shirt = save(OrmProduct.class, "Shirt", null, false);
        other = save(OrmProduct.class, "Other", null, false);
    }

    @Test
    public void featuresFollowTheFeatureOption() throws Exception {
        OrmProductKind clothes = save(OrmProductKind.class, "Clothes", null, false);
        save(OrmProductFeature.class, "Red", shirt, false);
        save(OrmProductFeature.class, "Blue", shirt, false);
        save(OrmProductFeature.class, "Gone", shirt, true);
        save(OrmProductFeature.class, "Green", other, false);
        save(OrmProductFeature.class, "XL", clothes, false);
        ProductFeatureDao dao = ProjectHelper.instance().getDao(OrmProductFeature.class);

        // With no feature option set on shirt, no features are offered, even though it owns three.
        assertEquals(List.of(), names(dao.builderByProduct(shirt).query()));
        shirt.setValue("use_feature_option", OrmUseFeatureOption.UseByProduct);
        // "Gone" is deleted and "Green" belongs to other, so only Blue and Red remain.
        assertEquals(List.of("Blue", "Red"), names(dao.builderByProduct(shirt).query()));
        shirt.setValue("use_feature_option", OrmUseFeatureOption.UseByKind);
        shirt.setKind(clothes);
        // UseByKind switches the owner to the chosen kind, so the product's own features drop out.
        assertEquals(List.of("XL"), names(dao.builderByProduct(shirt).query()));
    }

    @Test
    public void stockNarrowsFeaturesAndWarehouses() throws Exception {
        shirt.setValue("use_feature_option", OrmUseFeatureOption.UseByProduct);
        OrmProductFeature red = save(OrmProductFeature.class, "Red", shirt, false);
        OrmProductFeature blue = save(OrmProductFeature.class, "Blue", shirt, false);
        save(OrmProductFeature.class, "White", shirt, false);
        WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
        // Depends on startAccount having created at least one warehouse; get(0) throws otherwise.
        OrmWarehouse main = warehouseDao.queryForAll().get(0);
        OrmWarehouse shop = save(OrmWarehouse.class, "A shop", null, false);
        inStock(main, red, "5");
        inStock(main, blue, "2");
        inStock(main, blue, "-2");
        inStock(shop, blue, "3");
        ProductFeatureDao featureDao = ProjectHelper.instance().getDao(OrmProductFeature.class);

        assertEquals(List.of("Red"), names(featureDao.builderByProductWithInStock(shirt, main).query()));
        assertEquals(List.of("Blue", "Red"), names(featureDao.builderByProductWithInStock(shirt, null).query()));
        // Both warehouses hold stock of shirt, while other has no stock rows, so its list is
        // empty.
        assertEquals(List.of("A shop", main.getName()), names(warehouseDao.builderForProductInStock(shirt).query()));
        assertEquals(List.of(), names(warehouseDao.builderForProductInStock(other).query()));
    }

    @Test
    public void unitsAreTheBaseUnitAndThePackageUnitsOfTheOption() throws Exception {
        OrmProductUnitPackageSet set = save(OrmProductUnitPackageSet.class, "Set", null, false);
        shirt.setUnit(save(OrmProductUnit.class, "pcs", null, false));
        save(OrmProductUnit.class, "box", shirt, false);
        save(OrmProductUnit.class, "pack", set, false);
        // "kg" has no owner and is not shirt's base unit, and "crate" belongs to other, so neither
        // is ever listed.
        save(OrmProductUnit.class, "kg", null, false);
        save(OrmProductUnit.class, "crate", other, false);
        ProductUnitDao dao = ProjectHelper.instance().getDao(OrmProductUnit.class);

        // Without a package option only the base unit is offered. UseByProduct adds units owned by
        // the product; UseByPackageSet adds those of the chosen set instead.
        assertEquals(List.of("pcs"), names(dao.builderForProduct(shirt).query()));
        shirt.setValue("use_package_option", OrmUsePackageOption.UseByProduct);
        assertEquals(List.of("box", "pcs"), names(dao.builderForProduct(shirt).query()));
        shirt.setValue("use_package_option", OrmUsePackageOption.UseByPackageSet);
        shirt.setPackageSet(set);
        assertEquals(List.of("pack", "pcs"), names(dao.builderForProduct(shirt).query()));
    }

    @Test
    public void serialNumbersAreTheProductsOwn() throws Exception {
        save(OrmSerialNumber.class, "SN-2", shirt, false);
        save(OrmSerialNumber.class, "SN-1", shirt, false);
        save(OrmSerialNumber.class, "SN-0", shirt, true);
        save(OrmSerialNumber.class, "SN-9", other, false);
        SerialNumberDao dao = ProjectHelper.instance().getDao(OrmSerialNumber.class);

        // SN-0 is deleted and SN-9 belongs to other. The remaining two come back as SN-1 then
        // SN-2, the reverse of the order they were saved.
        assertEquals(List.of("SN-1", "SN-2"), names(dao.builderForProduct(shirt).query()));
    }

    /**
     * Links a row to its owner only through owner_type, the owner's simple class name, and
     * owner_id. A null owner leaves the row unowned, as for base units and the kind itself.
     */
    private static <T extends OrmCatalog> T save(Class<T> type, String name, OrmCatalog owner, boolean deleted) throws SQLException {
        CatalogDao<T> dao = ProjectHelper.instance().getDao(type);
        T element = dao.newElement();
        element.setName(name);
        element.setDeleted(deleted);
        if (owner != null) {
            element.setValue("owner_type", owner.getClass().getSimpleName());
            element.setValue("owner_id", owner.getId());
        }
        dao.createOrUpdate(element);
        return element;
    }

    /**
     * Always records stock of shirt; quantity is parsed from text, so negative entries such as
     * "-2" can offset earlier ones.
     */
    private void inStock(OrmWarehouse warehouse, OrmProductFeature feature, String quantity) throws SQLException {
        OrmProductInStock row = new OrmProductInStock();
        row.setValue("product", shirt);
        row.setValue("feature", feature);
        row.setValue("warehouse", warehouse);
        row.setValue("in_stock", OrmDecimal.valueOf(quantity));
        ProjectHelper.instance().<ModelDao<OrmProductInStock>>getDao(OrmProductInStock.class).create(row);
    }

    /**
     * Keeps the query's row order so the assertions also check ordering.
     */
    private static List<String> names(List<? extends OrmCatalog> rows) {
        return rows.stream().map(OrmCatalog::getName).collect(Collectors.toList());
    }
}

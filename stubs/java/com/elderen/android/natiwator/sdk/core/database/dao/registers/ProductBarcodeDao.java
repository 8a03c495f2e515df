// Stand-in for the maker's SDK: the DAO of OrmProductBarcode.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class ProductBarcodeDao extends ModelDao<OrmProductBarcode> {

    public ProductBarcodeDao(Class<OrmProductBarcode> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductBarcodeDao(ConnectionSource connectionSource, Class<OrmProductBarcode> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** A barcode needs its code, unused by any other barcode row, and the product it marks. */
    @Override
    public OrmValueValidator.ValidationResult validate(OrmProductBarcode object) throws SQLException {
        if (object.getBarcode() == null || object.getBarcode().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_barcode_not_defined);
        }
        QueryBuilder<OrmProductBarcode, UUID> builder = queryBuilder();
        Where<OrmProductBarcode, UUID> where = builder.where().eq("barcode", new SelectArg(object.getBarcode()));
        if (object.getId() != null) {
            where.and().ne("id", new SelectArg(object.getId()));
        }
        if (builder.countOf() > 0) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_barcode_not_unique);
        }
        if (object.getProduct() == null) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_product_not_defined);
        }
        return super.validate(object);
    }
}

// Stand-in for the maker's SDK: the register of sale delivery states.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.DeliveryStateDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmDeliveryStatus;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "delivery_state", daoClass = DeliveryStateDao.class)
public class OrmDeliveryState extends OrmModel {

    @DatabaseField(columnName = "period", dataType = DataType.DATE_TIME)
    private DateTime period;

    @DatabaseField(columnName = "document", foreign = true)
    private OrmSaleOfProducts document;

    @DatabaseField(columnName = "status")
    private OrmDeliveryStatus status;

    public OrmDeliveryStatus getStatus() {
        return status;
    }
}

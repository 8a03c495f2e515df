// Stand-in for the maker's SDK: a scanned marked package bound to a product line of the validation screens.
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPackageBarcodeLine;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "package_barcode_item", daoClass = PackageBarcodeItemDao.class)
public class PackageBarcodeItem extends OrmPackageBarcodeLine {

    @DatabaseField(columnName = "checked")
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        Object old = this.checked;
        this.checked = checked;
        notifyFieldChanged("checked", old, checked, false);
    }
}

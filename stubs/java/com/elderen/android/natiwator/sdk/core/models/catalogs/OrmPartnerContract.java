// Stand-in for the maker's SDK: the catalog of partner contracts.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContractType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "partner_contract", daoClass = PartnerContractDao.class)
public class OrmPartnerContract extends OrmCatalog {

    // The partner the contract belongs to.
    @DatabaseField(columnName = "owner_type")
    private String ownerType;

    @DatabaseField(columnName = "owner_id")
    private UUID ownerId;

    @DatabaseField(columnName = "contract_type")
    private OrmContractType contractType;

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    public OrmOrganization getOrganization() {
        return organization;
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }
}

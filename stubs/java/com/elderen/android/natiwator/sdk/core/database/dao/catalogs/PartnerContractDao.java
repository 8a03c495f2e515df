// Stand-in for the maker's SDK: the DAO of OrmPartnerContract, with the contracts a document may take.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContractType;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PartnerContractDao extends CatalogDao<OrmPartnerContract> {

    public PartnerContractDao(Class<OrmPartnerContract> dataClass) throws SQLException {
        super(dataClass);
    }

    public PartnerContractDao(ConnectionSource connectionSource, Class<OrmPartnerContract> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The contract kinds of documents with customers. */
    public List<OrmContractType> getContractTypeListForCustomer() {
        return Collections.singletonList(OrmContractType.WithCustomer);
    }

    /**
     * The partner's contracts (not deleted, by name) of these kinds; with checkOrganization and an
     * organization, only the organization's; with a price type, only those selling by it.
     */
    public List<OrmPartnerContract> fetchAvailableContracts(OrmPartner partner, OrmOrganization organization, boolean checkOrganization,
                                                            List<OrmContractType> contractTypeList, OrmPriceType priceType) throws SQLException {
        if (partner == null) return Collections.emptyList();
        QueryBuilder<OrmPartnerContract, UUID> builder = queryBuilder();
        Where<OrmPartnerContract, UUID> where = builder.where();
        where.eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT)
                .and().eq("owner_type", new SelectArg(partner.getClass().getSimpleName())).and().eq("owner_id", new SelectArg(partner.getId()))
                .and().in("contract_type", contractTypeList);
        if (checkOrganization && organization != null) where.and().eq("organization", new SelectArg(organization.getId()));
        if (priceType != null) where.and().eq("price_type", new SelectArg(priceType.getId()));
        return builder.orderBy("name", true).query();
    }

    /** The first of the available contracts, or null when there is none. */
    public OrmPartnerContract fetchApplicableContract(OrmPartner partner, OrmOrganization organization, boolean checkOrganization,
                                                      List<OrmContractType> contractTypeList, OrmPriceType priceType) throws SQLException {
        List<OrmPartnerContract> contracts = fetchAvailableContracts(partner, organization, checkOrganization, contractTypeList, priceType);
        return contracts.isEmpty() ? null : contracts.get(0);
    }
}

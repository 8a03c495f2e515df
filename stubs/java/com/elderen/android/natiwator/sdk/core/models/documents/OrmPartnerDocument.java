// Stand-in for the maker's SDK: the base of the documents with a partner (receipt, sale, refund).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.j256.ormlite.field.DatabaseField;

public abstract class OrmPartnerDocument extends OrmPricedDocument {

    @DatabaseField(columnName = "partner", foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @DatabaseField(columnName = "contract", foreign = true, foreignAutoRefresh = true)
    private OrmPartnerContract contract;

    @DatabaseField(columnName = "amount_include_vat")
    private boolean amountIncludeVat;

    /** The document takes the organization's way of counting VAT (inside the amounts or on top). */
    @Override
    public void setOrganization(OrmOrganization organization) {
        super.setOrganization(organization);
        if (organization != null) setAmountIncludeVat(organization.isAmountIncludeVat());
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        Object old = this.partner;
        this.partner = partner;
        notifyFieldChanged("partner", old, partner, false);
    }

    public OrmPartnerContract getContract() {
        return contract;
    }

    public void setContract(OrmPartnerContract contract) {
        Object old = this.contract;
        this.contract = contract;
        notifyFieldChanged("contract", old, contract, false);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(boolean amountIncludeVat) {
        Object old = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged("amount_include_vat", old, amountIncludeVat, false);
    }
}

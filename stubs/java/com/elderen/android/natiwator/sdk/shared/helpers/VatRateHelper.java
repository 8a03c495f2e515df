// Stand-in for the maker's SDK: whether VAT is used, and the VAT rate of a product for an organization.
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;

public class VatRateHelper {

    /** Whether any organization of the account uses VAT. */
    public static boolean isUseVat() {
        try {
            return ProjectHelper.instance().getDao(OrmOrganization.class).queryBuilder()
                    .where().eq("use_vat", true).and().eq("deleted", false).countOf() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    public static boolean isUseVat(OrmOrganization organization) {
        return organization != null && organization.isUseVat();
    }

    /** The product's rate where the organization uses VAT, else no VAT. */
    public static OrmVatRate fetchVatRate(OrmOrganization organization, OrmProduct product) {
        if (!isUseVat(organization) || product == null || product.getVatRate() == null) {
            return OrmVatRate.NoVat;
        }
        return product.getVatRate();
    }
}

package com.elderen.android.tsd.packagesets.packageset;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.tsd.productunits.productunitlist.ProductPackageUnitListFragment;

/**
 * The package units tab of the package set form: the units the edited set (the parent's "object")
 * owns.
 */
public class PackageSetProductUnitListDetailFragment extends ProductPackageUnitListFragment {

    @Override
    protected OrmCatalog getOwner() {
        return getParentValue("object");
    }
}

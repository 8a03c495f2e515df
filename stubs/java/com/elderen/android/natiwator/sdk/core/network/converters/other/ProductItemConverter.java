// Stand-in for the maker's SDK: ProductItem lines to and from JSON.
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public class ProductItemConverter extends ModelConverter<ProductItem> {

    public ProductItemConverter(ProjectHelper projectHelper) {
        super(projectHelper, ProductItem.class);
    }
}

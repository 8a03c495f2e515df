// Stand-in for the maker's SDK: PackageBarcodeItem items to and from JSON.
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public class PackageBarcodeItemConverter extends ModelConverter<PackageBarcodeItem> {

    public PackageBarcodeItemConverter(ProjectHelper projectHelper) {
        super(projectHelper, PackageBarcodeItem.class);
    }
}

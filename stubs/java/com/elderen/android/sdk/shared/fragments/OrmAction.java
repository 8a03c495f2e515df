// Stand-in for the maker's SDK: an action a grid offers (its button or menu entry).
package com.elderen.android.sdk.shared.fragments;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;

public abstract class OrmAction {

    public abstract void onActionClicked();

    /** The caption; an action without one reads "Create". */
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.sdk_action_create);
    }
}

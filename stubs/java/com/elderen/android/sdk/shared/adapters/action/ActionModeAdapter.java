// Stand-in for the maker's SDK: the menu and handler of a grid's multi-selection mode.
package com.elderen.android.sdk.shared.adapters.action;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

public interface ActionModeAdapter {

    int getMenuId();

    /** True when the item was handled: the selection mode then closes. */
    boolean onActionItemClicked(ActionMode mode, MenuItem item);
}

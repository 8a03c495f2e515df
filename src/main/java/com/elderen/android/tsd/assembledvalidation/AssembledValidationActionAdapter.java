package com.elderen.android.tsd.assembledvalidation;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.tsd.R;

/**
 * Action mode adapter of the assembled validation list, offering a single unbind item (release the
 * selected documents from assembly) that is forwarded to the listener.
 */
public class AssembledValidationActionAdapter implements ActionModeAdapter {
    public interface ActionListener {
        void unbind();
    }

    private final ActionListener mListener;

    public AssembledValidationActionAdapter(ActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getMenuId() {
        return R.menu.menu_action_unbind;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_unbind) {
            mListener.unbind();
            return true;
        }
        return false;
    }
}

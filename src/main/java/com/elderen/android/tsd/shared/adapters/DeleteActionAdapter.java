/*
 * Connects a contextual action-mode menu to a single delete callback. getMenuId supplies the menu
 * resource, and onActionItemClicked routes the delete item to the listener. The listener can be
 * replaced at any time through setListener.
 */
package com.elderen.android.tsd.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.tsd.R;

public class DeleteActionAdapter implements ActionModeAdapter {
    public interface ActionListener {
        void delete();
    }

    private ActionListener mListener;

    public DeleteActionAdapter(ActionListener listener) {
        this.mListener = listener;
    }

    public ActionListener getListener() {
        return mListener;
    }

    public void setListener(ActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getMenuId() {
        return R.menu.menu_action_delete;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // With no listener, every click is reported as unhandled.
        if (mListener == null)
            return false;

        if (item.getItemId() == R.id.action_delete) {
            mListener.delete();
            return true;
        }
        // Items other than delete are reported as unhandled so other handlers can process them.
        return false;
    }
}

/*
 * Connects the object action-mode menu to a listener with copy, send and delete callbacks.
 * getMenuId returns the menu resource, and onActionItemClicked dispatches the send, copy and
 * delete item ids to the matching callback. The listener is replaceable through setListener.
 */
package com.elderen.android.tsd.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.tsd.R;

public class ObjectActionAdapter implements ActionModeAdapter {
    public interface ActionListener {
        void copy();
        void send();
        void delete();
    }

    private ActionListener mListener;

    public ObjectActionAdapter(ActionListener listener) {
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
        return R.menu.menu_action_object;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // A null listener leaves every item unhandled, so a click is ignored rather than failing.
        if (mListener == null)
            return false;

        // Send is checked first. A click matches at most one id, so the order does not change
        // which callback runs.
        if (item.getItemId() == R.id.action_send) {
            mListener.send();
            return true;
        } else if (item.getItemId() == R.id.action_copy) {
            mListener.copy();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            mListener.delete();
            return true;
        }
        // Any other item id is reported as unhandled.
        return false;
    }
}

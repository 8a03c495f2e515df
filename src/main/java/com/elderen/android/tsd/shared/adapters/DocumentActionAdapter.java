/*
 * Connects the document-list action-mode menu to a listener with delete, copy, post and unpost
 * callbacks. getMenuId names the menu resource, and onActionItemClicked maps each item id to one
 * callback and returns true once it has been dispatched. The listener is held by reference and can
 * be swapped or cleared through the setter.
 */
package com.elderen.android.tsd.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.tsd.R;

public class DocumentActionAdapter implements ActionModeAdapter {
    public interface DocumentActionListener {
        void delete();
        void copy();
        void makePosted();
        void makeUnposted();
    }

    private DocumentActionListener mListener;

    public DocumentActionAdapter(DocumentActionListener listener) {
        this.mListener = listener;
    }

    public DocumentActionListener getListener() {
        return mListener;
    }

    public void setListener(DocumentActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getMenuId() {
        return R.menu.action_menu_document_list;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // A null listener makes every item report unhandled instead of throwing.
        if (mListener == null)
            return false;

        // Each recognised id triggers exactly one callback. Posting and unposting are separate
        // items rather than a toggle.
        if (item.getItemId() == R.id.action_delete) {
            mListener.delete();
            return true;
        } else if (item.getItemId() == R.id.action_copy) {
            mListener.copy();
            return true;
        } else if (item.getItemId() == R.id.action_make_posted) {
            mListener.makePosted();
            return true;
        } else if (item.getItemId() == R.id.action_make_unposted) {
            mListener.makeUnposted();
            return true;
        }
        // Unknown ids return false and trigger no callback.
        return false;
    }
}

// Stand-in for the maker's SDK: shows whether a model is only local or verified by the server.
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmModel;

public class OrmSyncStateFormatter implements OrmValueFormatter<OrmModel.SyncState> {

    @Override
    public String viewFormat(OrmModel.SyncState value) {
        if (value == null) return "";
        return ElderenPlatform.instance().getContext().getString(value == OrmModel.SyncState.VERIFIED
                ? R.string.sdk_controls_sync_state_verified : R.string.sdk_controls_sync_state_local);
    }

    @Override
    public String rawFormat(OrmModel.SyncState value) {
        return viewFormat(value);
    }

    @Override
    public OrmModel.SyncState parse(String value) {
        for (OrmModel.SyncState state : OrmModel.SyncState.values()) {
            if (viewFormat(state).equalsIgnoreCase(value.trim()) || state.name().equalsIgnoreCase(value.trim())) return state;
        }
        if (value.trim().isEmpty()) return null;
        throw new IllegalArgumentException(value);
    }

    @Override
    public boolean isEmpty(OrmModel.SyncState value) {
        return value == null;
    }
}

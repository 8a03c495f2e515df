// Stand-in for the maker's SDK: shared icons and texts (sync state icon, error message) and the verified-objects setting.
package com.elderen.android.sdk.shared.helpers;

import androidx.annotation.DrawableRes;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmModel;

public class StaticHelper {

    /** Whether documents already verified by the server may still be changed here. */
    public static final OrmPreference.OrmBooleanPreference AllowChangeVerifiedObjects = new OrmPreference.OrmBooleanPreference("AllowChangeVerifiedObjects", false);

    @DrawableRes
    public static int drawableForSyncState(OrmModel.SyncState syncState) {
        if (syncState == null) return 0;
        return syncState == OrmModel.SyncState.VERIFIED ? R.drawable.sdk_sync_state_verified : R.drawable.sdk_sync_state_local;
    }

    /** The first message found along the causes, else the name of the error. */
    public static String localizeThrowable(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            String message = t.getLocalizedMessage();
            if (message != null && !message.isEmpty()) return message;
        }
        return throwable != null ? throwable.getClass().getSimpleName() : "";
    }
}

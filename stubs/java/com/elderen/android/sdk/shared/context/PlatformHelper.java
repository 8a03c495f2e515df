// Stand-in for the maker's SDK: the platform side that starts and closes the signed-in account.
package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.util.Log;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountStarted;

import java.sql.SQLException;

public class PlatformHelper {

    private static PlatformHelper instance;

    private final Context context;

    private PlatformHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PlatformHelper openHelper(Context context) {
        instance = new PlatformHelper(context);
        return instance;
    }

    public static PlatformHelper instance() {
        return instance;
    }

    public static void closeHelper() throws SQLException {
        if (instance != null) {
            instance.closeAccount();
            instance = null;
        }
    }

    /** Opens the account's project, pulls the server's changes into it and tells the application through OnAccountStarted. */
    public ProjectHelper startAccount(OrmModel account) throws SQLException {
        ProjectHelper projectHelper = ProjectHelper.openHelper(context, account);
        try {
            new GetCommand().execute(projectHelper);
        } catch (Exception e) {
            // As with the server out of reach, the account opens on what its database holds.
            Log.w("PlatformHelper", "The pull at account start failed", e);
        }
        ElderenPlatform.instance().getEventBus().post(new OnAccountStarted(projectHelper));
        return projectHelper;
    }

    public void closeAccount() throws SQLException {
        if (ProjectHelper.instance() != null) {
            ProjectHelper.closeHelper();
            ElderenPlatform.instance().getEventBus().post(new OnAccountClosed());
        }
    }
}

// Stand-in for the maker's SDK: the platform side that starts and closes the signed-in account.
package com.elderen.android.sdk.shared.context;

import android.content.Context;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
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

    /** Opens the account's project and tells the application through OnAccountStarted. */
    public ProjectHelper startAccount(OrmModel account) throws SQLException {
        ProjectHelper projectHelper = ProjectHelper.openHelper(context, account);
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

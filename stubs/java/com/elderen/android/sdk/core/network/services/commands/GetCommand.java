// Stand-in for the maker's SDK: the command that gets the server's changes of every synchronized model.
package com.elderen.android.sdk.core.network.services.commands;

import android.content.SharedPreferences;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;

public class GetCommand {

    private static final String CUTOFF_KEY = "sync_cutoff_";

    /** Pulls each synchronized model's changes since its last pull into the database; returns their count. */
    public long execute(ProjectHelper projectHelper) throws Exception {
        SharedPreferences preferences = projectHelper.getPreferences();
        long count = 0;
        for (ModelController controller : projectHelper.getControllerList()) {
            if (!controller.canPerformSync()) {
                continue;
            }
            String key = CUTOFF_KEY + controller.getModelClass().getSimpleName();
            DateTime cutoff = preferences.contains(key) ? new DateTime(preferences.getLong(key, 0)) : null;
            // Taken before the pull: what changes while it runs comes again with the next one.
            DateTime pulledAt = DateTime.now();
            count += controller.synchronize(cutoff);
            preferences.edit().putLong(key, pulledAt.getMillis()).apply();
        }
        return count;
    }
}

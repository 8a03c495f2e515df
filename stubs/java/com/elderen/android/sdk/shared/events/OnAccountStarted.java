// Stand-in for the maker's SDK: event posted on the platform bus once an account's project database is open.
package com.elderen.android.sdk.shared.events;

import com.elderen.android.sdk.shared.context.ProjectHelper;

public class OnAccountStarted {

    private final ProjectHelper projectHelper;

    public OnAccountStarted(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
    }

    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }
}

// Stand-in for the maker's SDK: the background job (tag "sync_job_tag") that syncs the queued objects.
package com.elderen.android.sdk.core.network.services;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SyncJob extends Job {

    public static final String TAG = "sync_job_tag";

    @Override
    protected Result onRunJob(Params params) {
        return SyncService.instance().sync() ? Result.SUCCESS : Result.FAILURE;
    }

    public static void schedule(OrmModel object) throws SQLException {
        schedule(Collections.singletonList(object));
    }

    @SafeVarargs
    public static <T extends OrmModel> void schedule(T... array) throws SQLException {
        schedule(Arrays.asList(array));
    }

    /** Queues the objects of synchronized models and has the job run now. */
    public static void schedule(List<? extends OrmModel> list) throws SQLException {
        ProjectHelper projectHelper = ProjectHelper.instance();
        SyncJobDao queue = projectHelper.getDao(OrmSyncJob.class);
        boolean queued = false;
        for (OrmModel object : list) {
            ModelController controller = projectHelper.getController(object.getClass());
            if (controller != null && controller.canPerformSync()) {
                queue.enqueue(object);
                queued = true;
            }
        }
        if (queued) {
            new JobRequest.Builder(TAG).startNow().setUpdateCurrent(true).build().schedule();
        }
    }

    /** Whether the object waits in the queue to be pushed. */
    public static boolean isSync(OrmModel object) {
        try {
            SyncJobDao queue = ProjectHelper.instance().getDao(OrmSyncJob.class);
            return queue.isQueued(object);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

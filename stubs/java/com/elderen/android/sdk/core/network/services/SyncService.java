// Stand-in for the maker's SDK: the sync service (pushes the queue, then pulls; tells the resumed screens).
package com.elderen.android.sdk.core.network.services;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncService {

    private static final String EXTRA_COMMAND = "command";

    private static SyncService instance;

    private final List<SyncServiceCallbackListener> resumed = new ArrayList<>();
    private final AtomicInteger requestIds = new AtomicInteger();

    /** Starts the application's service; it follows which screen is resumed to tell it the results. */
    public static SyncService init(Application application) {
        SyncService service = new SyncService();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof SyncServiceCallbackListener) {
                    service.resumed.add((SyncServiceCallbackListener) activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                service.resumed.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        instance = service;
        return service;
    }

    public static SyncService instance() {
        return instance;
    }

    /** Whether a result's intent is the one of the given command. */
    public boolean check(Intent intent, Class<?> commandClass) {
        return intent != null && commandClass.getName().equals(intent.getStringExtra(EXTRA_COMMAND));
    }

    /** Pushes the queued objects, then pulls the server's changes; false when it failed. */
    public boolean sync() {
        int operationType = 0;
        Bundle data = new Bundle();
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            push(projectHelper);
            data.putLong("count", new GetCommand().execute(projectHelper));
        } catch (Exception e) {
            operationType = 1;
            data.putString("exception", String.valueOf(e.getMessage()));
        }
        deliver(GetCommand.class, operationType, data);
        return operationType == 0;
    }

    /** Stores each queued object on the server, marks it verified and drops its queue row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void push(ProjectHelper projectHelper) throws Exception {
        SyncJobDao queue = projectHelper.getDao(OrmSyncJob.class);
        for (OrmSyncJob job : queue.queryForAll()) {
            ModelController controller = projectHelper.getController(projectHelper.parseModelName((String) job.getValue("model_type")));
            if (controller == null || !controller.canPerformSync()) {
                continue;
            }
            ModelDao dao = controller.getDao();
            OrmModel object = (OrmModel) dao.queryForId(job.getValue("model_id"));
            if (object != null) {
                controller.getRepository().push(object);
                UpdateBuilder builder = dao.updateBuilder();
                builder.updateColumnValue("sync_state", new SelectArg(OrmModel.SyncState.VERIFIED));
                builder.where().eq("id", new SelectArg(object.getId()));
                builder.update();
            }
            queue.delete(job);
        }
    }

    /** Hands a result to the resumed screens on the main thread. */
    private void deliver(Class<?> command, int operationType, Bundle data) {
        int requestId = requestIds.incrementAndGet();
        Intent intent = new Intent().putExtra(EXTRA_COMMAND, command.getName());
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SyncServiceCallbackListener listener : new ArrayList<>(resumed)) {
                listener.onServiceCallback(requestId, intent, operationType, data);
            }
        });
    }
}

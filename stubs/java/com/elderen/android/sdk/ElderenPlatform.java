// Stand-in for the maker's SDK: the platform singleton (application context, event bus, image loader).
package com.elderen.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.eventbus.EventBus;
import com.squareup.picasso.Picasso;

public class ElderenPlatform {

    private static ElderenPlatform instance;

    private final Context context;
    private final EventBus eventBus = new EventBus();
    private Picasso picasso;

    private ElderenPlatform(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ElderenPlatform init(Context context) {
        instance = new ElderenPlatform(context);
        return instance;
    }

    public static ElderenPlatform instance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(context).build();
        }
        return picasso;
    }

    public boolean isHasCameraHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}

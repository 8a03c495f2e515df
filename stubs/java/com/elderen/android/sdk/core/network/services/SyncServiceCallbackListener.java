// Stand-in for the maker's SDK: a screen told of the sync service's results (operation type 0 = success).
package com.elderen.android.sdk.core.network.services;

import android.content.Intent;
import android.os.Bundle;

public interface SyncServiceCallbackListener {

    void onServiceCallback(int requestId, Intent inputIntent, int operationType, Bundle data);
}

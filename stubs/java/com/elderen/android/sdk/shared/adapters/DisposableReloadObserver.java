// Stand-in for the maker's SDK: the usual subscriber of a reload (errors are logged).
package com.elderen.android.sdk.shared.adapters;

import io.reactivex.observers.DisposableCompletableObserver;

public class DisposableReloadObserver extends DisposableCompletableObserver {

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }
}

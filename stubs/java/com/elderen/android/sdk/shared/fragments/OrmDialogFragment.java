// Stand-in for the maker's SDK: the base of dialog fragments (own values, the host's values, observers, results).
package com.elderen.android.sdk.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.ObserverRegistry;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import java.util.List;

public class OrmDialogFragment extends DialogFragment {

    private OrmMap<String, Object> dataHolder;
    private final ObserverRegistry observers = new ObserverRegistry();
    private OrmDialogFragment dialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs bring their own toolbar.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        observers.clear();
    }

    /** The dialog's values: its arguments at first. */
    public ObservableMap<String, Object> getDataHolder() {
        if (dataHolder == null) dataHolder = BundleHelper.toMap(getArguments());
        return dataHolder;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) getDataHolder().get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        return getDataHolder().containsKey(key) ? (T) getDataHolder().get(key) : defaultValue;
    }

    public void setValue(String key, Object value) {
        getDataHolder().put(key, value);
    }

    /** A value of the host activity. */
    public <T> T getParentValue(String key) {
        OrmActivity activity = getOrmActivity();
        return activity != null ? activity.getValue(key) : null;
    }

    public <T> T getParentValue(String key, T defaultValue) {
        OrmActivity activity = getOrmActivity();
        return activity != null ? activity.getValue(key, defaultValue) : defaultValue;
    }

    public void setParentValue(String key, Object value) {
        getOrmActivity().setValue(key, value);
    }

    public OrmActivity getOrmActivity() {
        return getActivity() instanceof OrmActivity ? (OrmActivity) getActivity() : null;
    }

    /** Snackbars of a dialog are shown inside it. */
    public View getCoordinatorLayout() {
        return getView();
    }

    public void showDialog(OrmDialogFragment dialog) {
        if (dialog.isAdded()) return;
        dismissDialog();
        dialogFragment = dialog;
        dialog.show(getChildFragmentManager(), "dialog");
    }

    public void dismissDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new android.os.Handler(Looper.getMainLooper()).post(this::dismissDialog);
            return;
        }
        if (dialogFragment != null && dialogFragment.getFragmentManager() != null) dialogFragment.dismissAllowingStateLoss();
        dialogFragment = null;
    }

    public OrmDialogFragment getDialogFragment() {
        return dialogFragment;
    }

    public OrmValueValidator.ValidationResult validate() {
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OrmMap<String, Object> result = BundleHelper.toMap(data != null ? data.getExtras() : null);
        // The result comes while the dialog is paused (the started activity in front): it is given
        // once the dialog has resumed, so the observers registered in onResume see what it changes.
        getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                if (event != Lifecycle.Event.ON_RESUME) return;
                getLifecycle().removeObserver(this);
                onFragmentResult(requestCode, resultCode, result);
            }
        });
    }

    /** The result of an activity this dialog started, once it has resumed; data is empty when nothing came back. */
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
    }

    // Observers registered here are dropped when the dialog pauses.

    public void registerObserver(Object observable, Object observer) {
        observers.register(observable, observer);
    }

    public void registerObserver(Observable observable, Object observer) {
        observers.register(observable, observer);
    }

    /** The observer goes to each element of the list. */
    public void registerObserver(List<?> list, Object observer) {
        observers.registerEach(list, observer);
    }

    public void registerObserver(ObservableList<?> list, OrmKeyValueObserver<?, ?> observer) {
        observers.registerEach(list, observer);
    }

    public void registerObserver(ObservableList<?> list, ObservableList.ListObserver<?> observer) {
        observers.register(list, observer);
    }

    public <T> void registerObserver(OrmPreference<T> preference, OrmValueObserver<T> observer) {
        observers.register(preference, observer);
    }

    public void unregisterObserver(Object observable, Object observer) {
        observers.unregister(observable, observer);
    }
}

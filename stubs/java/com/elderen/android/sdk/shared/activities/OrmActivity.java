// Stand-in for the maker's SDK: the base of every screen (values passed in, dialogs, observers, back handling, the HID scanner's keys).
package com.elderen.android.sdk.shared.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.HIDScanner;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import java.sql.SQLException;
import java.util.List;

public class OrmActivity extends AppCompatActivity implements SyncServiceCallbackListener {

    private OrmMap<String, Object> dataHolder;
    private final ObserverRegistry observers = new ObserverRegistry();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OrmDialogFragment dialogFragment;
    private boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses (and the Up button, see onOptionsItemSelected) all go to handleBackPressed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        observers.clear();
    }

    public boolean isPaused() {
        return paused;
    }

    /** The screen's values: the intent's extras at first, kept across configuration changes. */
    @SuppressWarnings("unchecked")
    public OrmMap<String, Object> getDataHolder() {
        if (dataHolder == null) {
            Object retained = getLastCustomNonConfigurationInstance();
            dataHolder = retained instanceof OrmMap ? (OrmMap<String, Object>) retained
                    : BundleHelper.toMap(getIntent() != null ? getIntent().getExtras() : null);
        }
        return dataHolder;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return getDataHolder();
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

    /** The view snackbars are shown in: the first CoordinatorLayout of the screen, else its content. */
    public View getCoordinatorLayout() {
        View content = findViewById(android.R.id.content);
        View coordinator = findCoordinator(content);
        return coordinator != null ? coordinator : content;
    }

    private static View findCoordinator(View view) {
        if (view instanceof CoordinatorLayout) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCoordinator(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Takes the focus away from the edited field (so it commits its text) and hides the keyboard. */
    public void clearFocus() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        focused.clearFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /** Keeps the view above the navigation bar: its bottom margin grows by the bottom system inset. */
    public void applyBottomSystemBarInsetsToMargins(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int bottomMargin = params.bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.bottomMargin = bottomMargin + insets.getSystemWindowInsetBottom();
            v.setLayoutParams(lp);
            return insets;
        });
    }

    public void showDialog(OrmDialogFragment dialog) {
        if (dialog.isAdded()) return;
        dismissDialog();
        dialogFragment = dialog;
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    public void dismissDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::dismissDialog);
            return;
        }
        if (dialogFragment != null && dialogFragment.getFragmentManager() != null) dialogFragment.dismissAllowingStateLoss();
        dialogFragment = null;
    }

    public OrmDialogFragment getDialogFragment() {
        return dialogFragment;
    }

    /** Runs the action on the UI thread. */
    public void post(Runnable action) {
        handler.post(action);
    }

    /** Back and Up come here; screens override it, the default closes the screen. */
    public void handleBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the screen's object; edit screens override it. */
    public void save() throws SQLException {
    }

    /** Leaves the screen; edit screens override it to return their object. */
    public void exit() throws SQLException {
        finish();
    }

    /** A sync operation finished: the screen's fragments are told too. */
    @Override
    public void onServiceCallback(int requestId, Intent inputIntent, int operationType, Bundle data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrmFragment) ((OrmFragment) fragment).onServiceCallback(requestId, inputIntent, operationType, data);
        }
    }

    // Observers registered here are dropped when the screen pauses.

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

    /** Key events go to the HID scanner first when it is the enabled scanner. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        EquipmentHelper helper = EquipmentHelper.instance();
        if (helper != null && helper.getByType(EquipmentHelper.EquipmentType.SCANNER) instanceof HIDScanner
                && ((HIDScanner) helper.getByType(EquipmentHelper.EquipmentType.SCANNER)).dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

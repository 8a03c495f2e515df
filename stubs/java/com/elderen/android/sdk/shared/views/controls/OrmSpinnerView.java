// Stand-in for the maker's SDK: a spinner bound two-way to a value among its adapter's items.
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.util.Objects;

import io.reactivex.Completable;

public class OrmSpinnerView<T> extends AppCompatSpinner {

    private final OrmValueController<T> controller = new OrmValueController<>(this, this::show);

    public OrmSpinnerView(Context context) {
        super(context);
    }

    public OrmSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrmSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void register(OrmValueObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        controller.register(observable, observer, formatter);
    }

    /** Reloads the adapter's items, then selects the bound value again. */
    public Completable refresh() {
        SpinnerAdapter adapter = getAdapter();
        Completable reload = adapter instanceof OrmSpinnerAdapter ? ((OrmSpinnerAdapter<?>) adapter).reload() : Completable.complete();
        return reload.andThen(controller.refresh());
    }

    public OrmValueController<T> getController() {
        return controller;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        if (controller != null) show();
    }

    /** The user's choice (the drop-down calls this): written unless refused, then the kept value is selected. */
    @Override
    public void setSelection(int position) {
        if (controller == null || !controller.isRegistered()) {
            super.setSelection(position);
            return;
        }
        SpinnerAdapter adapter = getAdapter();
        @SuppressWarnings("unchecked")
        T value = adapter != null && position >= 0 && position < adapter.getCount() ? (T) adapter.getItem(position) : null;
        controller.commit(value);
    }

    /** Selects the item equal to the value, else the empty (null) item, else the first. */
    private void show() {
        SpinnerAdapter adapter = getAdapter();
        if (!controller.isRegistered() || adapter == null || adapter.getCount() == 0) return;
        T value = controller.value();
        boolean empty = controller.formatter().isEmpty(value);
        int found = -1;
        int nothing = -1;
        for (int i = 0; i < adapter.getCount() && found < 0; i++) {
            Object item = adapter.getItem(i);
            if (item == null && nothing < 0) nothing = i;
            if (!empty && item != null && Objects.equals(item, value)) found = i;
        }
        int position = found >= 0 ? found : Math.max(nothing, 0);
        if (position != getSelectedItemPosition()) super.setSelection(position);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.detach();
        super.onDetachedFromWindow();
    }
}

// Stand-in for the maker's SDK: a check box bound two-way to a boolean value.
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmCheckBoxView extends AppCompatCheckBox {

    private final OrmValueController<Boolean> controller = new OrmValueController<>(this, this::show);

    public OrmCheckBoxView(Context context) {
        super(context);
    }

    public OrmCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrmCheckBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void register(OrmValueObservable<Boolean> observable, OrmValueObserver<Boolean> observer, OrmValueFormatter<Boolean> formatter) {
        controller.register(observable, observer, formatter);
    }

    public Completable refresh() {
        return controller.refresh();
    }

    public OrmValueController<Boolean> getController() {
        return controller;
    }

    private void show() {
        if (controller.isRegistered()) setChecked(Boolean.TRUE.equals(controller.value()));
    }

    /** A tap writes the opposite value; the box then shows whatever value was kept. */
    @Override
    public void toggle() {
        if (!controller.isRegistered()) {
            super.toggle();
        } else {
            controller.commit(!Boolean.TRUE.equals(controller.value()));
        }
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

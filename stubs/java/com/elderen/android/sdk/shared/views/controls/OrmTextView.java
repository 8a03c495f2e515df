// Stand-in for the maker's SDK: a text view that shows a bound value and follows its changes.
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmTextView<T> extends AppCompatTextView {

    private final OrmValueController<T> controller = new OrmValueController<>(this, this::show);

    public OrmTextView(Context context) {
        super(context);
    }

    public OrmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrmTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void register(OrmValueObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        controller.register(observable, observer, formatter);
    }

    public Completable refresh() {
        return controller.refresh();
    }

    public OrmValueController<T> getController() {
        return controller;
    }

    private void show() {
        if (!controller.isRegistered()) return;
        T value = controller.value();
        setText(controller.formatter().isEmpty(value) ? "" : controller.formatter().viewFormat(value));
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

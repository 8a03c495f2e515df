// Stand-in for the maker's SDK: the controller behind a control (its binding and the validators that may refuse a value).
package com.elderen.android.sdk.shared.views.controls;

import android.view.View;
import android.widget.Toast;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.views.formatters.OrmObjectFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.reactivex.Completable;

public class OrmValueController<T> {

    private final View view;
    private final Runnable display;
    private final List<OrmValueValidator<T>> validators = new ArrayList<>();
    private final OrmValueObserver<T> listener = this::onValueChanged;
    private OrmValueObservable<T> observable;
    private OrmValueObserver<T> observer;
    private OrmValueFormatter<T> formatter = new OrmObjectFormatter<>();

    OrmValueController(View view, Runnable display) {
        this.view = view;
        this.display = display;
    }

    public void addValueValidator(OrmValueValidator<T> validator) {
        validators.add(validator);
    }

    public void clearValueValidatorList() {
        validators.clear();
    }

    /** Binds the control to the observable, dropping any earlier binding, and shows the value. */
    void register(OrmValueObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        if (this.observable != null) this.observable.unbind();
        this.observable = observable;
        this.observer = observer;
        this.formatter = formatter != null ? formatter : new OrmObjectFormatter<>();
        observable.bind(listener);
        display.run();
    }

    boolean isRegistered() {
        return observable != null;
    }

    OrmValueFormatter<T> formatter() {
        return formatter;
    }

    T value() {
        return observable != null ? observable.value() : null;
    }

    /** Watching stops while the control is off the window, so a closed screen gets no callbacks. */
    void attach() {
        if (observable != null && !observable.isBound()) {
            observable.bind(listener);
            display.run();
        }
    }

    void detach() {
        if (observable != null) observable.unbind();
    }

    /** Re-reads (or recomputes) the value, tells the observer of a change, and shows it. */
    Completable refresh() {
        return Completable.fromAction(() -> {
            if (observable == null) return;
            observable.changed();
            display.run();
        });
    }

    /** Writes a value the user gave, unless a validator refuses it; the control then shows the value kept. */
    void commit(T value) {
        try {
            if (observable != null && !Objects.equals(value, observable.value())) {
                for (OrmValueValidator<T> validator : new ArrayList<>(validators)) {
                    OrmValueValidator.ValidationResult result = validator.validate(value);
                    if (!result.isSuccess()) {
                        refuse(result.getReason());
                        return;
                    }
                }
                observable.set(value);
            }
        } catch (Exception e) {
            refuse(StaticHelper.localizeThrowable(e));
            return;
        }
        display.run();
    }

    /** Rolls the control back to the value kept and shows the reason, if any. */
    void refuse(String reason) {
        display.run();
        if (reason != null) Toast.makeText(view.getContext(), reason, Toast.LENGTH_LONG).show();
    }

    private void onValueChanged(T oldValue, T newValue) {
        display.run();
        if (observer != null) observer.onChange(oldValue, newValue);
    }
}

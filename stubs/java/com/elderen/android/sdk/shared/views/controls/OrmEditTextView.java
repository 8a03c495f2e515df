// Stand-in for the maker's SDK: an edit field bound two-way to a value (typed text is written when the field loses focus).
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmEditTextView<T> extends AppCompatEditText {

    private final OrmValueController<T> controller = new OrmValueController<>(this, this::show);
    private boolean showing;
    private boolean edited;

    {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!showing) edited = true;
            }
        });
    }

    public OrmEditTextView(Context context) {
        super(context);
    }

    public OrmEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrmEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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

    /** Shows the value: its view form, or its raw form while the field is being edited. */
    private void show() {
        if (!controller.isRegistered()) return;
        OrmValueFormatter<T> formatter = controller.formatter();
        T value = controller.value();
        String text = formatter.isEmpty(value) ? "" : isFocused() ? formatter.rawFormat(value) : formatter.viewFormat(value);
        showing = true;
        setText(text);
        if (isFocused() && text != null) setSelection(text.length());
        showing = false;
        edited = false;
    }

    /** Parses the typed text and writes it; a text that does not parse is refused. */
    private void commit() {
        if (!edited || !controller.isRegistered()) return;
        edited = false;
        String text = getText() != null ? getText().toString() : "";
        T value;
        try {
            value = controller.formatter().parse(text);
        } catch (Exception e) {
            controller.refuse(getContext().getString(R.string.sdk_controls_invalid_value, text));
            return;
        }
        controller.commit(value);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            if (!edited) show();
        } else if (edited) {
            commit();
        } else {
            show();
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        commit();
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        commit();
        controller.detach();
        super.onDetachedFromWindow();
    }
}

// Stand-in for the maker's SDK: wraps a spinner adapter with a first "nothing selected" row (item null).
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;

import io.reactivex.Completable;

public class OrmNothingSelectedSpinnerAdapter<T> extends OrmSpinnerAdapter<T> {

    private final OrmSpinnerAdapter<T> adapter;
    private final String nothingText;
    private final boolean nothingSelectable;

    public OrmNothingSelectedSpinnerAdapter(OrmSpinnerAdapter<T> adapter, Context context, Class<T> dataClass) {
        this(adapter, context, dataClass, "", false);
    }

    public OrmNothingSelectedSpinnerAdapter(OrmSpinnerAdapter<T> adapter, Context context, Class<T> dataClass, String nothingText) {
        this(adapter, context, dataClass, nothingText, false);
    }

    /** With nothingSelectable the open list offers the "nothing" row too, so a choice can be cleared. */
    public OrmNothingSelectedSpinnerAdapter(OrmSpinnerAdapter<T> adapter, Context context, Class<T> dataClass, String nothingText, boolean nothingSelectable) {
        super(context, dataClass);
        this.adapter = adapter;
        this.nothingText = nothingText != null ? nothingText : "";
        this.nothingSelectable = nothingSelectable;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public void setViewFactory(SpinnerViewFactory<T> viewFactory) {
        adapter.setViewFactory(viewFactory);
    }

    @Override
    public SpinnerViewFactory<T> getViewFactory() {
        return adapter.getViewFactory();
    }

    @Override
    public Completable reload() {
        return adapter.reload();
    }

    @Override
    public void release() {
        adapter.release();
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public T getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public boolean isEnabled(int position) {
        return position > 0 || nothingSelectable;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return nothingSelectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) return nothingView(parent, android.R.layout.simple_spinner_item);
        return adapter.getView(position - 1, convertView != null && convertView.getTag() == this ? null : convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (nothingSelectable) return nothingView(parent, android.R.layout.simple_spinner_dropdown_item);
            View empty = new View(context(parent));
            empty.setTag(this);
            empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return empty;
        }
        return adapter.getDropDownView(position - 1, convertView != null && convertView.getTag() == this ? null : convertView, parent);
    }

    private View nothingView(ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context(parent)).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(nothingText);
        view.setTag(this);
        return view;
    }
}

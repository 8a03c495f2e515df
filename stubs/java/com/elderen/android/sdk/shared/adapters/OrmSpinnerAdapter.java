// Stand-in for the maker's SDK: a spinner adapter whose item views come from a SpinnerViewFactory.
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;

import io.reactivex.Completable;

public abstract class OrmSpinnerAdapter<T> extends OrmBaseAdapter<T> {

    private SpinnerViewFactory<T> viewFactory = new DefaultSpinnerViewFactory<>();

    public OrmSpinnerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);
    }

    public void setViewFactory(SpinnerViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
        notifyDataSetChanged();
    }

    public SpinnerViewFactory<T> getViewFactory() {
        return viewFactory;
    }

    /** Reads the items again; the items change on the main thread. */
    public abstract Completable reload();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewFactory.getView(context(parent), getItem(position), position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return viewFactory.getDropDownView(context(parent), getItem(position), position, convertView, parent);
    }

    protected Context context(ViewGroup parent) {
        return getContext() != null ? getContext() : parent.getContext();
    }
}

// Stand-in for the maker's SDK: makes the views of a spinner's items.
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class SpinnerViewFactory<T> {

    /** The view of the selected item, shown in the closed spinner. */
    public abstract View getView(Context context, T item, int position, View convertView, ViewGroup parent);

    /** The view of an item in the open list. */
    public abstract View getDropDownView(Context context, T item, int position, View convertView, ViewGroup parent);
}

// Stand-in for the maker's SDK: spinner items shown as their text.
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.sdk.shared.helpers.StringHelper;

public class DefaultSpinnerViewFactory<T> extends SpinnerViewFactory<T> {

    @Override
    public View getView(Context context, T item, int position, View convertView, ViewGroup parent) {
        return text(context, item, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(Context context, T item, int position, View convertView, ViewGroup parent) {
        return text(context, item, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private static View text(Context context, Object item, View convertView, ViewGroup parent, int layout) {
        View view = convertView != null && Integer.valueOf(layout).equals(convertView.getTag()) ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false);
        view.setTag(layout);
        ((TextView) view.findViewById(android.R.id.text1)).setText(StringHelper.toString(item, ""));
        return view;
    }
}

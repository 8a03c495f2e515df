// Stand-in for the maker's SDK: rows of a table, one text cell per column.
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;

public abstract class TableViewFactory<T> extends RecyclerViewFactory<T> {

    public abstract String getColumnValue(Context context, T item, int column);

    public abstract int getColumnCount();

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.sdk_row_table, parent, false);
        for (int i = 0; i < getColumnCount(); i++) {
            row.addView(inflater.inflate(R.layout.sdk_cell_table, row, false));
        }
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder holder, int position) {
        super.bindViewHolder(context, adapter, item, holder, position);
        LinearLayout row = (LinearLayout) holder.itemView;
        for (int i = 0; i < row.getChildCount(); i++) {
            ((TextView) row.getChildAt(i)).setText(getColumnValue(context, item, i));
        }
    }
}

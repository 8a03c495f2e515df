// Stand-in for the maker's SDK: makes and binds the rows of a grid, and reports taps on them.
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewFactory<T> implements Cloneable {

    /** Told of taps on rows. */
    public abstract static class ViewFactoryObserver<T> {
        private RecyclerViewFactory<T> factory;

        public abstract void onClick(T item, View view, int position);

        /** By default a long tap starts the grid's multiple selection with this row. */
        public void onLongClick(T item, View view, int position) {
            if (factory != null && factory.interceptor != null) factory.interceptor.onSelect(item);
        }
    }

    /** The grid's own handling of taps (groups, selection), asked before the observers. */
    public interface Interceptor<T> {
        /** True when the grid used the tap. */
        boolean onClick(T item, View view, int position, boolean longClick);

        /** Starts the multiple selection with the item, where the grid offers one. */
        void onSelect(T item);

        boolean isSelected(T item);
    }

    /** The application context, usable while classes load. */
    public static Context getContext() {
        return ElderenPlatform.instance().getContext();
    }

    private List<ViewFactoryObserver<T>> observers = new ArrayList<>();
    private Interceptor<T> interceptor;
    private boolean bottomMarginEnabled;
    private int bottomMargin;

    public RecyclerViewFactory() {
    }

    public void registerObserver(ViewFactoryObserver<T> observer) {
        if (!observers.contains(observer)) observers.add(observer);
        observer.factory = this;
    }

    public void setInterceptor(Interceptor<T> interceptor) {
        this.interceptor = interceptor;
    }

    /** With it on, the last row gets the extra bottom margin (room for a floating button). */
    public void setBottomMarginEnabled(boolean enabled) {
        this.bottomMarginEnabled = enabled;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public int getSpanCount() {
        return 1;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType);

    /** Wires the taps and marks selected rows; subclasses call it first, then fill the row. */
    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        view.setOnClickListener(v -> dispatch(adapter, holder, false));
        view.setOnLongClickListener(v -> dispatch(adapter, holder, true));

        boolean selected = interceptor != null && interceptor.isSelected(item);
        view.setActivated(selected);
        view.setForeground(selected ? new ColorDrawable(ContextCompat.getColor(context, R.color.sdk_selected_row)) : null);

        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            Object original = view.getTag(R.id.sdk_tag_bottom_margin);
            if (original == null) view.setTag(R.id.sdk_tag_bottom_margin, original = params.bottomMargin);
            boolean last = bottomMarginEnabled && position == adapter.getItemCount() - 1;
            params.bottomMargin = (Integer) original + (last ? bottomMargin : 0);
            view.setLayoutParams(params);
        }
    }

    private boolean dispatch(OrmRecyclerAdapter<T, ?> adapter, RecyclerView.ViewHolder holder, boolean longClick) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;
        T item = adapter.getItem(position);
        if (interceptor != null && interceptor.onClick(item, holder.itemView, position, longClick)) return true;
        for (ViewFactoryObserver<T> observer : new ArrayList<>(observers)) {
            if (longClick) observer.onLongClick(item, holder.itemView, position);
            else observer.onClick(item, holder.itemView, position);
        }
        return true;
    }

    /** A copy of the factory sharing its observers. */
    @SuppressWarnings("unchecked")
    public <X> X copy() {
        try {
            RecyclerViewFactory<T> copy = (RecyclerViewFactory<T>) clone();
            copy.observers = new ArrayList<>(observers);
            return (X) copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

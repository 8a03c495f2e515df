// Stand-in for the maker's SDK: the base of list-view and spinner adapters over model items.
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public abstract class OrmBaseAdapter<T> extends BaseAdapter {

    private final Context context;
    private final Class<T> dataClass;
    private List<T> itemList = new ArrayList<>();
    /** Loads in flight, dropped by release(). */
    protected final CompositeDisposable loads = new CompositeDisposable();

    public OrmBaseAdapter(Context context, Class<T> dataClass) {
        this.context = context;
        this.dataClass = dataClass;
    }

    public Context getContext() {
        return context;
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    public List<T> getItemList() {
        return itemList;
    }

    protected void setItemList(List<T> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    /** Stops loads still running (the view that shows the adapter is going away). */
    public void release() {
        loads.clear();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public T getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item != null ? item.hashCode() : position;
    }
}

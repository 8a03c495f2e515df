// Stand-in for the maker's SDK: a grid adapter over an in-memory list (document lines), with sorting and totals.
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

public class OrmListRecyclerAdapter<T> extends OrmRecyclerAdapter<T, List<T>> {

    private OrmSortStatement<List<T>> sortingStatement;
    private OrmListResultStatement<T> resultStatement;

    public OrmListRecyclerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);
    }

    public void setSortingStatement(OrmSortStatement<List<T>> sortingStatement) {
        this.sortingStatement = sortingStatement;
    }

    public OrmSortStatement<List<T>> getSortingStatement() {
        return sortingStatement;
    }

    public void setResultStatement(OrmListResultStatement<T> resultStatement) {
        this.resultStatement = resultStatement;
    }

    public OrmListResultStatement<T> getResultStatement() {
        return resultStatement;
    }

    /**
     * The selected list itself is shown (so the app's notifyItem* calls with list indexes match the
     * rows) unless a search or an enabled sort makes a copy.
     */
    @Override
    protected List<T> load() throws Exception {
        List<T> list = selectStatement != null ? selectStatement.select(getItemList()) : getItemList();
        if (list == null) return new ArrayList<>();
        if (prepareSearch()) list = searchingStatement.search(list);
        if (list != null && sortingStatement != null && sortingStatement.getEnabled()) list = sortingStatement.sort(new ArrayList<>(list));
        if (list != null && paginationStatement != null) list = paginationStatement.paginate(list);
        return list;
    }

    /** The list is read at once on the calling thread. */
    @Override
    public Completable reload() {
        return Completable.fromAction(() -> {
            if (paginationStatement != null) paginationStatement.setSkip(0);
            List<T> items = load();
            setItems(items != null ? items : new ArrayList<>());
        });
    }
}

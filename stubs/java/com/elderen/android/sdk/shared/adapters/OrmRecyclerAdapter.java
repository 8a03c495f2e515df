// Stand-in for the maker's SDK: the adapter of a grid; loads its rows through select/search/pagination statements.
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class OrmRecyclerAdapter<T, Q> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final Class<T> dataClass;
    private RecyclerViewFactory<T> viewFactory;
    private List<T> itemList = new ArrayList<>();
    private String searchText;
    private boolean parentFilter;
    private Object parent;
    private boolean hasMorePages;
    private boolean loadingPage;
    protected OrmSelectStatement<Q> selectStatement;
    protected OrmSearchStatement<Q> searchingStatement;
    protected OrmPaginationStatement<Q> paginationStatement;
    private OrmRefreshStatement refreshStatement;

    public OrmRecyclerAdapter(Context context, Class<T> dataClass) {
        this.context = context;
        this.dataClass = dataClass;
        // Rows are known by item.hashCode(), so the app can find a row's holder by its model.
        setHasStableIds(true);
    }

    public Context getContext() {
        return context;
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    public void setViewFactory(RecyclerViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
    }

    public RecyclerViewFactory<T> getViewFactory() {
        return viewFactory;
    }

    public void setSelectStatement(OrmSelectStatement<Q> selectStatement) {
        this.selectStatement = selectStatement;
    }

    public void setSearchingStatement(OrmSearchStatement<Q> searchingStatement) {
        this.searchingStatement = searchingStatement;
    }

    public OrmSearchStatement<Q> getSearchingStatement() {
        return searchingStatement;
    }

    public void setPaginationStatement(OrmPaginationStatement<Q> paginationStatement) {
        this.paginationStatement = paginationStatement;
    }

    public void setRefreshStatement(OrmRefreshStatement refreshStatement) {
        this.refreshStatement = refreshStatement;
    }

    public OrmRefreshStatement getRefreshStatement() {
        return refreshStatement;
    }

    /** The text typed into the grid's search field; takes effect on the next reload. */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /** Rows are limited to the children of the parent group (catalog grids that show groups). */
    public void setParentFilter(boolean enabled, Object parent) {
        this.parentFilter = enabled;
        this.parent = parent;
    }

    protected boolean isParentFilter() {
        return parentFilter;
    }

    protected Object getParentFilter() {
        return parent;
    }

    /** True while a search text is set: the search statement got it in its conditions, lower case as search_name is. */
    protected boolean prepareSearch() {
        if (searchingStatement == null) return false;
        searchingStatement.conditions = new OrmSearchStatement.Conditions(searchText != null ? searchText.toLowerCase() : null);
        return searchText != null && !searchText.isEmpty();
    }

    public T getItem(int position) {
        return itemList.get(position);
    }

    public List<T> getItemList() {
        return itemList;
    }

    /** The position of the item among the rows, or -1. */
    public long getItemPosition(T item) {
        return itemList.indexOf(item);
    }

    /** Reads the rows (or, with pagination, the page from getSkip()); query adapters call it off the main thread. */
    protected abstract List<T> load() throws Exception;

    /** Loads the rows again from the first page; the rows change on the main thread. */
    public Completable reload() {
        return Single.fromCallable(() -> {
            if (paginationStatement != null) paginationStatement.setSkip(0);
            List<T> items = load();
            return items != null ? items : new ArrayList<T>();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::setItems)
                .ignoreElement();
    }

    /** With pagination, appends the next page when the last one was full. */
    public Completable loadNextPage() {
        if (paginationStatement == null || !hasMorePages || loadingPage) return Completable.complete();
        loadingPage = true;
        long skip = itemList.size();
        return Single.fromCallable(() -> {
            paginationStatement.setSkip(skip);
            List<T> items = load();
            return items != null ? items : new ArrayList<T>();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(items -> {
                    List<T> all = new ArrayList<>(itemList);
                    all.addAll(items);
                    hasMorePages = items.size() >= paginationStatement.getLimit();
                    itemList = all;
                    notifyItemRangeInserted(skip >= 0 ? (int) skip : 0, items.size());
                })
                .doFinally(() -> loadingPage = false)
                .ignoreElement();
    }

    protected void setItems(List<T> items) {
        itemList = items;
        hasMorePages = paginationStatement != null && items.size() >= paginationStatement.getLimit();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item != null ? item.hashCode() : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewFactory.createViewHolder(context != null ? context : parent.getContext(), this, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        viewFactory.bindViewHolder(context != null ? context : holder.itemView.getContext(), this, getItem(position), holder, position);
    }
}

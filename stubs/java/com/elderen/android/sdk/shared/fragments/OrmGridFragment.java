// Stand-in for the maker's SDK: a screen fragment showing an adapter's rows in a grid (groups, search, actions, selection, table header and totals).
package com.elderen.android.sdk.shared.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import io.reactivex.Completable;

public class OrmGridFragment<T> extends OrmFragment {

    /** What an empty grid shows. */
    public static class DefaultEmptyAdapter {
        public Drawable getIcon() {
            return null;
        }

        public String getTitle() {
            return null;
        }

        public String getSubtitle() {
            return null;
        }

        /** The color of the empty-state icon. */
        public int getColor() {
            return ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.sdk_empty_icon);
        }
    }

    /** One level of the grid: the root, or the content of an opened group. */
    public class Page {
        private final T parent;

        Page(T parent) {
            this.parent = parent;
        }

        public T getParent() {
            return parent;
        }

        public PageView getPageView() {
            return pageView;
        }
    }

    /** The views of a page. */
    public class PageView {
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }

    private OrmRecyclerAdapter<T, ?> adapter;
    private DefaultEmptyAdapter emptyAdapter;
    private ActionModeAdapter actionModeAdapter;
    private final List<OrmAction> actions = new ArrayList<>();
    private final List<T> selection = new ArrayList<>();
    private final Deque<Page> pages = new ArrayDeque<>();
    private final PageView pageView = new PageView();
    private boolean showGroups;
    private String toolbarTitle;
    private ActionMode actionMode;
    private MenuItem searchItem;

    private RecyclerView recyclerView;
    private View emptyView;
    private LinearLayout tableHeader;
    private LinearLayout tableFooter;
    private FloatingActionButton actionButton;

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refreshState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshState();
        }
    };

    private final RecyclerViewFactory.Interceptor<T> interceptor = new RecyclerViewFactory.Interceptor<T>() {
        @Override
        public boolean onClick(T item, View view, int position, boolean longClick) {
            if (actionMode != null) {
                toggleSelection(item);
                return true;
            }
            if (!longClick && showGroups && adapter instanceof OrmQueryRecyclerAdapter && item instanceof OrmCatalog
                    && ((OrmCatalog) item).getElementType() == OrmCatalog.ElementType.GROUP) {
                openPage(new Page(item));
                return true;
            }
            return false;
        }

        @Override
        public void onSelect(T item) {
            if (startSelection()) toggleSelection(item);
        }

        @Override
        public boolean isSelected(T item) {
            return actionMode != null && selection.contains(item);
        }
    };

    public OrmGridFragment() {
        pages.push(new Page(null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk_fragment_grid, container, false);
    }

    /** Binds the grid inside whatever view was made: its views are found by their ids. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        tableHeader = view.findViewById(R.id.table_header);
        tableFooter = view.findViewById(R.id.table_footer);
        actionButton = view.findViewById(R.id.fab_action);
        if (recyclerView == null) return;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                GridLayoutManager layout = (GridLayoutManager) view.getLayoutManager();
                if (adapter != null && layout != null && layout.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    adapter.loadNextPage().subscribe(new DisposableReloadObserver());
                }
            }
        });
        if (actionButton != null) {
            actionButton.setImageDrawable(new IconicsDrawable(view.getContext()).icon(CommunityMaterial.Icon.cmd_plus)
                    .color(ContextCompat.getColor(view.getContext(), android.R.color.white)).sizeDp(24));
            actionButton.setOnClickListener(this::onActionButtonClicked);
        }
        attachAdapter();
        refreshActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbarTitle != null && getParentValue("title") == null) setTitle(toolbarTitle);
        reload().subscribe(new DisposableReloadObserver());
    }

    @Override
    public void onDestroyView() {
        if (actionMode != null) actionMode.finish();
        if (recyclerView != null) recyclerView.setAdapter(null);
        recyclerView = null;
        emptyView = null;
        tableHeader = null;
        tableFooter = null;
        actionButton = null;
        super.onDestroyView();
    }

    // Adapter

    public void setAdapter(OrmRecyclerAdapter<T, ?> adapter) {
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(dataObserver);
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(dataObserver);
        adapter.setParentFilter(showGroups, getCurrentParent());
        attachAdapter();
    }

    public OrmRecyclerAdapter<T, ?> getAdapter() {
        return adapter;
    }

    private void attachAdapter() {
        if (recyclerView == null || adapter == null) return;
        RecyclerViewFactory<T> factory = adapter.getViewFactory();
        factory.setInterceptor(interceptor);
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), Math.max(1, factory.getSpanCount())));
        recyclerView.setAdapter(adapter);
        buildTableHeader();
        refreshState();
    }

    public Completable reload() {
        return adapter != null ? adapter.reload() : Completable.complete();
    }

    @SuppressWarnings("unchecked")
    public <D extends ModelDao> D getDao() throws SQLException {
        return ProjectHelper.instance().getDao(adapter.getDataClass());
    }

    public void setEmptyAdapter(DefaultEmptyAdapter emptyAdapter) {
        this.emptyAdapter = emptyAdapter;
        refreshState();
    }

    /** False for a grid opened read-only. */
    public boolean isEnabled() {
        return !getValue("readOnly", false);
    }

    // Titles

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
        if (isResumed() && getParentValue("title") == null) setTitle(toolbarTitle);
    }

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    @Override
    public String getTitle() {
        return toolbarTitle != null ? toolbarTitle : super.getTitle();
    }

    // Groups

    public void setShowGroups(boolean showGroups) {
        this.showGroups = showGroups;
        if (adapter != null) adapter.setParentFilter(showGroups, getCurrentParent());
    }

    public Page getCurrentPage() {
        return pages.peek();
    }

    /** The group whose content is shown, or null at the top. */
    public T getCurrentParent() {
        return pages.peek().getParent();
    }

    private void openPage(Page page) {
        pages.push(page);
        showPage();
    }

    private void showPage() {
        T parent = getCurrentParent();
        ActionBar actionBar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null) actionBar.setSubtitle(parent != null ? ((OrmCatalog) parent).getName() : null);
        if (adapter != null) {
            adapter.setParentFilter(showGroups, parent);
            reload().subscribe(new DisposableReloadObserver());
        }
    }

    /** Back leaves the selection, then the search, then the opened group. */
    @Override
    public boolean onBackPressed() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
            return true;
        }
        if (pages.size() > 1) {
            pages.pop();
            showPage();
            return true;
        }
        return false;
    }

    // Scrolling

    public void scrollTo(T item) {
        scrollTo(item, false);
    }

    public void scrollTo(T item, boolean smooth) {
        if (adapter == null) return;
        int position = adapter.getItemList().indexOf(item);
        if (position < 0 || recyclerView == null) return;
        if (smooth) recyclerView.smoothScrollToPosition(position);
        else recyclerView.scrollToPosition(position);
    }

    public void scrollTo(int position) {
        if (recyclerView != null && position >= 0) recyclerView.scrollToPosition(position);
    }

    // Actions: the floating button (a menu of them when there are several), or menu entries
    // when the layout has no button.

    public void addAction(OrmAction action) {
        actions.add(action);
        refreshActions();
    }

    private void refreshActions() {
        if (actionButton != null) actionButton.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    private void onActionButtonClicked(View button) {
        if (actions.size() == 1) {
            actions.get(0).onActionClicked();
            return;
        }
        PopupMenu popup = new PopupMenu(button.getContext(), button);
        for (int i = 0; i < actions.size(); i++) popup.getMenu().add(Menu.NONE, i, i, actions.get(i).getTitle());
        popup.setOnMenuItemClickListener(item -> {
            actions.get(item.getItemId()).onActionClicked();
            return true;
        });
        popup.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchItem = null;
        if (adapter != null && adapter.getSearchingStatement() != null) addSearch(menu);
        if (adapter != null && adapter.getRefreshStatement() != null) {
            menu.add(R.string.sdk_action_refresh).setOnMenuItemClickListener(item -> {
                reload().subscribe(new DisposableReloadObserver());
                return true;
            });
        }
        if (actionModeAdapter != null && !isSelectionMode()) {
            menu.add(R.string.sdk_action_select).setOnMenuItemClickListener(item -> startSelection());
        }
        if (actionButton == null) {
            for (OrmAction action : actions) {
                menu.add(action.getTitle()).setOnMenuItemClickListener(item -> {
                    action.onActionClicked();
                    return true;
                });
            }
        }
    }

    private void addSearch(Menu menu) {
        SearchView searchView = new SearchView(getActivity());
        searchItem = menu.add(R.string.sdk_action_search);
        searchItem.setIcon(new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_magnify)
                .color(ContextCompat.getColor(getActivity(), android.R.color.white)).sizeDp(24));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                search(text);
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                search(null);
                return true;
            }
        });
    }

    private void search(String text) {
        if (adapter == null) return;
        adapter.setSearchText(text);
        reload().subscribe(new DisposableReloadObserver());
    }

    // Selection

    /** A picker (the host's "selection" value) offers no multiple selection. */
    private boolean isSelectionMode() {
        return getParentValue("selection", false);
    }

    public void setActionModeAdapter(ActionModeAdapter actionModeAdapter) {
        this.actionModeAdapter = actionModeAdapter;
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    private boolean startSelection() {
        if (actionMode != null) return true;
        if (actionModeAdapter == null || isSelectionMode() || !(getActivity() instanceof AppCompatActivity)) return false;
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(actionModeAdapter.getMenuId(), menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (actionModeAdapter.onActionItemClicked(mode, item)) mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                selection.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
        return actionMode != null;
    }

    private void toggleSelection(T item) {
        if (!selection.remove(item)) selection.add(item);
        if (actionMode != null) actionMode.setTitle(String.valueOf(selection.size()));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** The selected rows, in the order shown. */
    public List<T> getSelectedItems() {
        List<T> items = new ArrayList<>();
        if (adapter == null) return items;
        for (T item : adapter.getItemList()) {
            if (selection.contains(item)) items.add(item);
        }
        return items;
    }

    public void selectAll() {
        if (adapter == null || !startSelection()) return;
        selection.clear();
        selection.addAll(adapter.getItemList());
        actionMode.setTitle(String.valueOf(selection.size()));
        adapter.notifyDataSetChanged();
    }

    /** Clears the selection, which closes the selection mode. */
    public void clearSelections() {
        selection.clear();
        if (actionMode != null) actionMode.finish();
        else if (adapter != null) adapter.notifyDataSetChanged();
    }

    // Empty state and table header/footer

    private void refreshState() {
        if (adapter == null) return;
        if (emptyView != null && isAdded()) {
            boolean empty = adapter.getItemCount() == 0 && emptyAdapter != null;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (empty) {
                ((ImageView) emptyView.findViewById(R.id.empty_icon)).setImageDrawable(emptyAdapter.getIcon());
                ((TextView) emptyView.findViewById(R.id.empty_title)).setText(emptyAdapter.getTitle());
                ((TextView) emptyView.findViewById(R.id.empty_subtitle)).setText(emptyAdapter.getSubtitle());
            }
        }
        buildTableFooter();
    }

    /** Column names from the sort statement; a tap on one sorts by it (again: the other way). */
    private void buildTableHeader() {
        if (tableHeader == null || !(adapter instanceof OrmListRecyclerAdapter)) return;
        OrmSortStatement<List<T>> sort = ((OrmListRecyclerAdapter<T>) adapter).getSortingStatement();
        tableHeader.removeAllViews();
        tableHeader.setVisibility(sort != null && sort.getColumnCount() > 0 ? View.VISIBLE : View.GONE);
        if (sort == null) return;
        for (int i = 0; i < sort.getColumnCount(); i++) {
            int column = i;
            TextView cell = addCell(tableHeader, sort.getColumnName(i));
            cell.setOnClickListener(v -> {
                if (!sort.getEnabled()) return;
                boolean ascending = sort.conditions == null || sort.conditions.index() != column || !sort.conditions.ascending();
                sort.conditions = new OrmSortStatement.Conditions(column, ascending);
                reload().subscribe(new DisposableReloadObserver());
            });
        }
    }

    /** Totals of the shown rows from the result statement. */
    private void buildTableFooter() {
        if (tableFooter == null || !(adapter instanceof OrmListRecyclerAdapter)) return;
        OrmListResultStatement<T> result = ((OrmListRecyclerAdapter<T>) adapter).getResultStatement();
        tableFooter.removeAllViews();
        tableFooter.setVisibility(result != null && result.getResultCount() > 0 ? View.VISIBLE : View.GONE);
        if (result == null) return;
        result.toResult = adapter.getItemList();
        for (int i = 0; i < result.getResultCount(); i++) {
            String text;
            try {
                text = result.getResult(i);
            } catch (Exception e) {
                e.printStackTrace();
                text = "";
            }
            addCell(tableFooter, text);
        }
    }

    private static TextView addCell(LinearLayout row, String text) {
        TextView cell = (TextView) LayoutInflater.from(row.getContext()).inflate(R.layout.sdk_cell_table, row, false);
        cell.setText(text);
        row.addView(cell);
        return cell;
    }
}

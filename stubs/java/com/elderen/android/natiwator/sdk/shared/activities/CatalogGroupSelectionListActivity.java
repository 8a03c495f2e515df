// Stand-in for the maker's SDK: picks a group of the catalog named by the extra "modelClass"; returns it as "object".
package com.elderen.android.natiwator.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

/** Every group of the catalog (not deleted), by name. */
public class CatalogGroupSelectionListActivity extends OrmActivity {

    private OrmQueryRecyclerAdapter<OrmCatalog> adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sdk_msg_select_group);

        Class<OrmCatalog> modelClass;
        try {
            modelClass = (Class<OrmCatalog>) Class.forName(getValue("modelClass"));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        adapter = new OrmQueryRecyclerAdapter<>(this, modelClass);
        adapter.setSelectStatement(query -> {
            query.where().eq("element_type", OrmCatalog.ElementType.GROUP).and().eq("deleted", false);
            query.orderBy("search_name", true);
            return query;
        });
        adapter.setViewFactory(new CatalogViewFactory<>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCatalog>() {
            @Override
            public void onClick(OrmCatalog group, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", group);
                setResult(RESULT_OK, new Intent().putExtras(bundle));
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.reload().subscribe(new DisposableReloadObserver());
    }

    @Override
    public void handleBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

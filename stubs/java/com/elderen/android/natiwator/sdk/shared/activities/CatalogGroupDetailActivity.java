// Stand-in for the maker's SDK: edits a catalog group (name, parent group) given as "object"; saves it through its CatalogDao.
package com.elderen.android.natiwator.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;

/** The name and parent typed here reach the group only when it is saved; the result is RESULT_OK with "object". */
public class CatalogGroupDetailActivity extends OrmActivity {

    private static final int REQUEST_PARENT = 1;

    private EditText etName;
    private TextView tvParent;

    private OrmCatalog getGroup() {
        return getValue("object");
    }

    /** The parent chosen on this screen, kept until saved. */
    private OrmCatalog getParentGroup() {
        return getValue("parentGroup");
    }

    private void setParentGroup(OrmCatalog parent) {
        setValue("parentGroup", parent);
        tvParent.setText(parent != null ? parent.getName() : getString(R.string.sdk_msg_top_level));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_catalog_group_detail);
        OrmCatalog group = getGroup();
        if (group == null) {
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(group.getName() != null ? group.getName() : getString(R.string.sdk_msg_new_group));

        etName = findViewById(R.id.sdk_group_name);
        tvParent = findViewById(R.id.sdk_group_parent);
        if (savedInstanceState == null) etName.setText(group.getName());
        try {
            setParentGroup(getDataHolder().containsKey("parentGroup") ? getParentGroup() : group.getParent());
        } catch (SQLException e) {
            e.printStackTrace();
            setParentGroup(null);
        }
        tvParent.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            BundleHelper.put(this, bundle, "modelClass", group.getClass().getName());
            startActivityForResult(new Intent(this, CatalogGroupSelectionListActivity.class).putExtras(bundle), REQUEST_PARENT);
        });
        findViewById(R.id.sdk_group_parent_clear).setOnClickListener(v -> setParentGroup(null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PARENT || resultCode != RESULT_OK || data == null) return;
        OrmCatalog parent = BundleHelper.toMap(data.getExtras()).unsafeGet("object");
        try {
            if (isWithin(parent, getGroup())) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.sdk_msg_wrong_parent, Snackbar.LENGTH_LONG).show();
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        setParentGroup(parent);
    }

    /** True when the group is the candidate or one of its parents. */
    private static boolean isWithin(OrmCatalog candidate, OrmCatalog group) throws SQLException {
        for (OrmCatalog current = candidate; current != null; current = current.getParent()) {
            if (current.equals(group)) return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.sdk_action_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) return super.onOptionsItemSelected(item);
        clearFocus();
        try {
            save();
            exit();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), String.valueOf(e.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void save() throws SQLException {
        OrmCatalog group = getGroup();
        CatalogDao<OrmCatalog> dao = ProjectHelper.instance().getDao(group.getClass());
        if (!dao.canEdit(group)) throw new RuntimeException(getString(R.string.sdk_msg_prohibited_from_editing));
        group.setName(etName.getText().toString());
        group.setParent(getParentGroup());
        OrmValueValidator.ValidationResult result = dao.validate(group);
        if (!result.isSuccess()) throw new RuntimeException(result.getReason());
        dao.createOrUpdate(group);
        SyncJob.schedule(new OrmCatalog[]{group});
    }

    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(this, bundle, "object", getGroup());
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }

    @Override
    public void handleBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

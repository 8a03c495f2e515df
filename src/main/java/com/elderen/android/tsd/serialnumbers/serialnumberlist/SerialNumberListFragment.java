/*
 * Shows the serial numbers of one owner record taken from the parent, hiding deleted rows and
 * sorting by name, and lets the user create or rename them in a one-field dialog. onCreate wires
 * everything. The adapter's select statement filters on the owner's class name and id. Its click
 * observer either returns the tapped item to the calling activity or opens the dialog. A create
 * action builds an owned element and sends it through the same dialog. Saving writes the row,
 * schedules a sync and reloads the list; a successful GetCommand sync callback also reloads it.
 */
package com.elderen.android.tsd.serialnumbers.serialnumberlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Serial numbers of one product (the parent's "owner" value). A serial number is only its number,
 * so it is created and changed in a small dialog. In selection mode, tapping one returns it to the
 * caller.
 */
public class SerialNumberListFragment extends OrmGridFragment<OrmSerialNumber> {

    /**
     * Falls back to false when the parent gives no "selection" value, so a plain browse turns taps
     * into edits.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    /**
     * Read from the parent on each call, so the query, the create check and new elements each
     * fetch the value afresh instead of holding a copy.
     */
    private OrmCatalog getOwner() {
        return getParentValue("owner");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmSerialNumber> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmSerialNumber.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmSerialNumber>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSerialNumber>() {
            @Override
            public void onClick(OrmSerialNumber item, View view, int position) {
                // In selection mode the item goes into a bundle under "object" and is returned
                // with RESULT_OK, and the hosting activity finishes at once; otherwise a tap
                // behaves like a long click.
                if (isSelection()) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", item);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    getOrmActivity().setResult(Activity.RESULT_OK, intent);
                    getOrmActivity().finish();
                } else {
                    edit(item);
                }
            }

            @Override
            public void onLongClick(OrmSerialNumber item, View view, int position) {
                // A long click edits even in selection mode, so a number can be corrected without
                // picking it.
                edit(item);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmSerialNumber, UUID>>() {
            @Override
            public QueryBuilder<OrmSerialNumber, UUID> select(QueryBuilder<OrmSerialNumber, UUID> qb) throws Exception {
                OrmCatalog owner = getOwner();
                // Without an owner the statement returns null rather than a builder, so no query
                // spanning every owner's serial numbers is built here.
                if (owner == null) {
                    return null;
                }
                // An owner is matched by both its class's simple name and its id, so two owners of
                // different types with equal ids never share rows. SelectArg binds each value as a
                // query parameter.
                qb.where().eq("deleted", false)
                        .and().eq("owner_type", new SelectArg(owner.getClass().getSimpleName()))
                        .and().eq("owner_id", new SelectArg(owner.getId()));
                qb.orderBy("name", true);
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmSerialNumber>());
        setAdapter(adapter);
        // Inside these anonymous adapters a bare getTitle() would call the adapter's own method,
        // so the fragment's title is reached through SerialNumberListFragment.this; the subtitle
        // uses its lower-cased form.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_pound).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, SerialNumberListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, SerialNumberListFragment.this.getTitle().toLowerCase());
            }
        });

        // Stays false if the DAO lookup throws, so a database error hides the create action
        // instead of failing onCreate. The owner test comes first, so without an owner the DAO is
        // never asked.
        boolean canCreate = false;
        try {
            canCreate = getOwner() != null && ((SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // The new element is only held in memory and bound to the owner; it is
                        // stored only when Save in the dialog succeeds.
                        OrmSerialNumber value = ((SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class)).newElement();
                        value.setOwner(getOwner());
                        edit(value);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Asks for the number; a valid one is written and queued for sync, and the list reloads.
     */
    private void edit(OrmSerialNumber serialNumber) {
        // The single-line field starts with the element's current name, and whatever is typed
        // replaces it on save.
        EditText etName = new EditText(getActivity());
        etName.setSingleLine(true);
        etName.setText(serialNumber.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
        builder.setTitle(StringHelper.toString(serialNumber, getString(R.string.format_new, serialNumber.getCanonicalName())));
        builder.setView(etName);
        builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
            try {
                SerialNumberDao dao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
                // Edit rights are checked when Save is pressed, not when the dialog opens. A
                // refusal shows a snackbar and returns before the name is touched, so nothing is
                // written.
                if (!dao.canEdit(serialNumber)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The typed name is set on the in-memory object before validation, so after a
                // failed validation or write the object still carries it.
                serialNumber.setName(etName.getText().toString());
                OrmValueValidator.ValidationResult result = dao.validate(serialNumber);
                if (!result.isSuccess()) {
                    // A failed validation is turned into an exception so it reaches the same error
                    // dialog as database errors, with the validator's reason as the message.
                    throw new RuntimeException(result.getReason());
                }
                // Sync is scheduled and the list reloaded only after the write returns; if
                // createOrUpdate throws, neither happens.
                dao.createOrUpdate(serialNumber);
                SyncJob.schedule(serialNumber);
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                errorBuilder.setTitle(R.string.error);
                errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                errorBuilder.setNeutralButton(R.string.action_ok, null);
                errorBuilder.show();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid built by the base class is placed inside content_container of fragment_list.
        // The outer view is inflated with attachToRoot false because the fragment manager attaches
        // the returned view.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public String getTitle() {
        // Read from the platform's application context rather than the fragment's, so the
        // empty-state texts can call it.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_serial_number_plural);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        // Only a code of 0 counts as success, and only a GetCommand triggers a reload; any other
        // command is ignored.
        if (code != 0) return;

        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

}

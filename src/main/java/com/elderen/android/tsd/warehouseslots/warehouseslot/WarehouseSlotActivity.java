/*
 * Edits one warehouse slot passed in under "object"; if it is missing, a toast is shown and the
 * activity finishes at once. The screen hosts a one-page ViewPager2 whose detail fragment is
 * cached in the activity values, so later calls reach the same instance. The write menu items and
 * the save answer to the back-press prompt all go through save(). save() validates the fragment
 * and then the DAO, writes the slot, refreshes the title and schedules a sync job. exit() returns
 * the slot as RESULT_OK. A back press on a changed slot asks whether to save, discard or stay.
 */
package com.elderen.android.tsd.warehouseslots.warehouseslot;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;

public class WarehouseSlotActivity extends OrmActivity implements SyncServiceCallbackListener {
    //<editor-fold defaultstate="collapsed" desc="PRIVATE GETTER - warehouseSlot PROPERTY">

    /**
     * Получает запись
     *
     * @return Текущая запись
     */
    private OrmWarehouseSlot getWarehouseSlot() {
        return getValue("object");
    }

    /**
     * Получает - номер вкладки
     *
     * @return Номер вкладки
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    /**
     * Получает - фрагмент сведений
     *
     * @return Фрагмент сведений
     */
    private WarehouseSlotDetailFragment getWarehouseSlotDetailFragment() {
        return getValue("warehouseSlotDetailFragment");
    }

    /**
     * Устанавливает - фрагмент сведений
     *
     * @param item Новый фрагмент сведений
     */
    private void setWarehouseSlotDetailFragment(WarehouseSlotDetailFragment item) {
        setValue("warehouseSlotDetailFragment", item);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="OVERRIDE:OrmActivity METHODS">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        //Проверяем, и если активность передана без параметров
        if (getWarehouseSlot() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //панель инструментов
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getWarehouseSlot(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Only one page, the slot details, is ever shown.
                return 1;
            }

            @NonNull
            @Override
            public Fragment createFragment(int i) {
                Fragment fragment = null;

                switch (i) {
                    case 0:
                        //Сведения
                        fragment = getWarehouseSlotDetailFragment();
                        if (fragment == null) {
                            fragment = new WarehouseSlotDetailFragment();
                            fragment.setRetainInstance(true);

                            setWarehouseSlotDetailFragment((WarehouseSlotDetailFragment) fragment);
                        }

                        break;
                }


                return fragment;
            }
        };
        viewPager.setAdapter(adapter);
        // The start page comes from "tabIndex" and defaults to 0, the only page.
        viewPager.setCurrentItem(getTabIndex());
        // The offscreen limit equals the item count, so every page stays created while the
        // activity lives.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String title = null;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_warehouse_slot);
                        break;
                }

                // Any position without a known title falls back to the "unavailable" string.
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            });
            mediator.attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.warehouse_slot_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up button goes through the back-press dispatcher rather than calling finish()
            // directly.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (id == R.id.action_make_writed) {
            //Записать на сервере
            clearFocus();
            try {
                WarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
                // If the DAO refuses the edit, a snackbar is shown, nothing is written and the
                // item still counts as handled.
                if (!dao.canEdit(getWarehouseSlot())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                // Any exception from save(), including the RuntimeException it throws for a
                // validation failure, lands in the error dialog below with its message.
                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                return true;
            } catch (Exception e) {
                //Ошибка записи
                e.printStackTrace();
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                errorBuilder.setTitle(R.string.error);
                errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                errorBuilder.setNeutralButton(R.string.action_ok, null);
                errorBuilder.show();
                return true;
            }
        } else if (id == R.id.action_make_writed_and_exit) {
            //Записать на сервере, и выйти
            clearFocus();
            try {
                WarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
                if (!dao.canEdit(getWarehouseSlot())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();

                // exit() runs only after save() returns normally; a failed save keeps the screen
                // open with the dialog.
                exit();

                return true;
            } catch (Exception e) {
                //Ошибка записи
                e.printStackTrace();
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                errorBuilder.setTitle(R.string.error);
                errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                errorBuilder.setNeutralButton(R.string.action_ok, null);
                errorBuilder.show();
                return true;
            }
        } else if (id == R.id.action_exit) {
            //Выйти
            try {
                // Leaves without saving, yet exit() still returns the current slot with RESULT_OK,
                // unsaved edits included.
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // The detail fragment gets the first chance to handle Back; when it returns true, nothing
        // else happens.
        if (!getWarehouseSlotDetailFragment().onBackPressed()) {
            OrmWarehouseSlot slot = getWarehouseSlot();
            // isDirty decides between the save prompt and a plain cancel.
            if (slot.isDirty()) {
                //Есть изменения
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(WarehouseSlotActivity.this, R.style.DialogStyle);
                dialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(slot)));
                dialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(slot)));
                dialog.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                    //Сохранить и выйти
                    try {
                        WarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
                        // The edit check is repeated here, so a refused slot stays open with a
                        // snackbar instead of being written.
                        if (!dao.canEdit(slot)) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        save();
                        exit();
                    } catch (Exception e) {
                        //Ошибка записи
                        e.printStackTrace();
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(WarehouseSlotActivity.this, R.style.DialogStyle);
                        errorBuilder.setTitle(R.string.error);
                        errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        errorBuilder.setNeutralButton(R.string.action_ok, null);
                        errorBuilder.show();
                    }
                });
                dialog.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                    //Выйти
                    setResult(RESULT_CANCELED);
                    finish();

                });
                dialog.setNeutralButton(R.string.action_cancel, null);
                dialog.show();
            } else {
                //Изменений нет
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Сохраняет значение на сервере
     *
     * @throws SQLException Если произошла ошибка
     */
    @Override
    public void save() throws SQLException {
        // Validation runs in two stages: the fragment's validation first, then the DAO's
        // validation of the slot itself.
        OrmValueValidator.ValidationResult result = getWarehouseSlotDetailFragment().validate();
        if (result.isSuccess()) {
            try {
                OrmWarehouseSlot slot = getWarehouseSlot();
                WarehouseSlotDao dao = ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
                OrmValueValidator.ValidationResult validationResult = dao.validate(slot);
                // This RuntimeException is raised inside the try, so the generic catch below wraps
                // it again with the same message.
                if (!validationResult.isSuccess()) throw new RuntimeException(validationResult.getReason());

                // createOrUpdate writes the slot. The title is then rebuilt because the slot's
                // string form may have changed with the edit.
                dao.createOrUpdate(slot);

                //Обновляем заголовок
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(StringHelper.toString(slot, R.string.unavailable));
                }

                // Queues a sync job for the slot that was just written.
                SyncJob.schedule(slot);

                return;
            } catch (SQLException error) {
                // SQLException passes through unchanged to match the method signature; every other
                // exception is wrapped in a RuntimeException.
                throw error;
            } catch (Exception e) {
                //Прочие ошибки
                throw new RuntimeException(e.getLocalizedMessage(), e);
            }
        }

        // This line is reached only when the fragment's validation fails, since the success path
        // returns earlier.
        throw new RuntimeException(result.getReason());
    }

    @Override
    public void exit() throws SQLException {
        Bundle data = new Bundle();
        // The slot goes back under the same "object" key it arrived with, so the caller can read
        // the edited record from the result.
        BundleHelper.put(null, data, "object", getWarehouseSlot());
        Intent intent = new Intent();
        intent.putExtras(data);
        setResult(RESULT_OK, intent);
        finish();
    }

    //</editor-fold>
}

/*
 * Covers the price type list and form, from creation through to search. The first test builds a
 * price type based on another one, with a markup and rounding. It checks the rounding example the
 * form shows and what the DAO stores, including a rounding of 12345.67 to 12349 done by
 * PriceTypeDao.applyRounding on the saved record. Other tests cover a record put on the cloud
 * server that reaches the already open list after a sync job, a group created and then chosen as a
 * parent, and an empty name that is refused before the changes are dropped on back.
 */
package com.elderen.android.tsd.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.cloud.CloudServer;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

public class PriceTypeTest extends ScreenTest {

    private static PriceTypeDao dao() throws Exception {
        return ProjectHelper.instance().getDao(OrmPriceType.class);
    }

    /**
     * Returns the first stored row with that name; when there is none, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static OrmPriceType stored(String name) throws Exception {
        return dao().queryForEq("name", name).get(0);
    }

    @Test
    public void priceTypeBasedOnAnotherWithMarkupAndRoundingIsSavedAndFoundBySearch() throws Exception {
        Opened<Activity> list = openEntry(main(), R.string.catalog_price_type_plural);
        // The create button offers several actions, so the element action is chosen from its popup
        // by caption.
        action(list.activity, R.string.msg_create_element);
        Opened<Activity> form = next(list.activity);
        assertEquals("Тип цен (создание)", ((AppCompatActivity) form.activity).getSupportActionBar().getTitle().toString());

        type(form.activity, R.id.et_name, "Оптовая");
        // Pricing by another price type is chosen first; the saved record keeps both this option
        // and the base price type picked next.
        choose(form.activity, R.id.sp_pricing_option, OrmPricingOption.PricingByAnotherPriceType);
        // Tapping the base price type field starts a picker; giveBack delivers the tapped row back
        // to the form.
        form.activity.findViewById(R.id.et_base_price_type).performClick();
        Opened<Activity> picker = next(form.activity);
        tapRow(picker.activity, "Розничная");
        giveBack(form, picker);
        assertEquals("Розничная", shown(form.activity, R.id.et_base_price_type));
        // The typed 25 is shown as "25 %" and stored as the fraction 0.25, as the later asserts
        // check.
        type(form.activity, R.id.et_discount_markup_percent, "25");
        // The check box is tapped, not set, so its click listener runs and rounding is saved as
        // on.
        form.activity.findViewById(R.id.cb_round_off).performClick();
        choose(form.activity, R.id.sp_rounding_option, OrmRoundingOption.Mathematical);
        type(form.activity, R.id.et_rounding_accuracy, "10");
        type(form.activity, R.id.et_rounding_psychological, "1");
        // 12345.67 to tens is 12350, less 1.
        assertEquals("12349", shown(form.activity, R.id.et_rounding_example).replaceAll("\\D", ""));
        assertEquals("25 %", shown(form.activity, R.id.et_discount_markup_percent));
        // Saving and exiting finishes the form, which giveBack requires before it returns the
        // result to the list.
        menu(form.activity, R.id.action_make_writed_and_exit);
        giveBack(list, form);

        OrmPriceType saved = stored("Оптовая");
        assertEquals(stored("Розничная"), saved.getBasePriceType());
        assertEquals(OrmPricingOption.PricingByAnotherPriceType, saved.getPricingOption());
        assertEquals(new OrmDecimal("0.25"), saved.getDiscountMarkupPercent());
        assertTrue(saved.isRoundOff());
        // The saved settings round the same way the form's example did: accuracy 10 and
        // psychological 1 turn 12345.67 into 12349.
        assertEquals(new OrmDecimal("12349"), PriceTypeDao.applyRounding(new OrmDecimal("12345.67"), saved));
        // The new price type is listed after the existing one.
        assertEquals(List.of("Розничная", "Оптовая"), rows(list.activity));
        // A lowercase fragment finds the capitalised name, so the search ignores case.
        search(list.activity, "опт");
        assertEquals(List.of("Оптовая"), rows(list.activity));
    }

    @Test
    public void priceTypeAddedOnTheCloudAppearsInTheOpenListOnceTheSyncJobHasRun() throws Exception {
        Opened<Activity> list = openEntry(main(), R.string.catalog_price_type_plural);
        // A random id keeps the cloud record from clashing with any stored price type.
        CloudServer.instance().put("OrmPriceType", "{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Закупочная\", \"status\": \"Valid\", \"pricing_option\": \"Manual\"}");
        // The job is scheduled first and then run through AppRun.runSyncJob, which must report
        // SUCCESS.
        new JobRequest.Builder(SyncJob.TAG).startNow().build().schedule();
        assertEquals(Job.Result.SUCCESS, AppRun.runSyncJob());
        // The list was never reopened or resumed, so the new row reached the open list only
        // through the sync.
        assertEquals(List.of("Розничная", "Закупочная"), rows(list.activity));
    }

    @Test
    public void groupIsCreatedAndChosenAsParent() throws Exception {
        Opened<Activity> list = openEntry(main(), R.string.catalog_price_type_plural);
        action(list.activity, R.string.msg_create_group);
        Opened<Activity> groupForm = next(list.activity);
        type(groupForm.activity, com.elderen.android.sdk.R.id.sdk_group_name, "Акции");
        // The group form's save entry is found by its caption in the toolbar menu.
        menuTitled(groupForm.activity, text(com.elderen.android.sdk.R.string.sdk_action_save));
        giveBack(list, groupForm);
        assertEquals(OrmCatalog.ElementType.GROUP, stored("Акции").getElementType());

        // Tapping an element opens its form, where the parent field picks among groups.
        tapRow(list.activity, "Розничная");
        Opened<Activity> form = next(list.activity);
        form.activity.findViewById(R.id.et_parent).performClick();
        Opened<Activity> groups = next(form.activity);
        tapRow(groups.activity, "Акции");
        giveBack(form, groups);
        // Saving and exiting is not followed by giveBack; the list is brought back by returnTo
        // further on.
        menu(form.activity, R.id.action_make_writed_and_exit);
        assertEquals(stored("Акции"), stored("Розничная").getParent());

        // The price type list shows no groups' pages: every row at once.
        list.returnTo();
        assertEquals(List.of("Розничная", "Акции"), rows(list.activity));
        search(list.activity, "Акц");
        assertEquals(List.of("Акции"), rows(list.activity));
    }

    @Test
    public void emptyNameIsRefusedAndUnsavedChangesCanBeDropped() throws Exception {
        Opened<Activity> list = openEntry(main(), R.string.catalog_price_type_plural);
        tapRow(list.activity, "Розничная");
        Opened<Activity> form = next(list.activity);

        // Emptying the name and saving shows an error dialog whose message wraps the missing-name
        // text.
        type(form.activity, R.id.et_name, "");
        menu(form.activity, R.id.action_make_writed);
        assertEquals(text(R.string.format_error_while_writing, text(R.string.msg_name_not_defined)), dialogMessage());
        // The neutral button only closes the dialog; the form stays open with the cleared name.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);

        // Back with unsaved changes asks whether to save them.
        back(form.activity);
        assertEquals(text(R.string.format_msg_save_changes, ""), dialogMessage());
        // The negative answer drops the changes and closes the form with RESULT_CANCELED.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form.activity).getResultCode());
        // The stored row keeps its old name, so the refused save never reached the database.
        assertEquals(1, dao().queryForEq("name", "Розничная").size());
    }
}

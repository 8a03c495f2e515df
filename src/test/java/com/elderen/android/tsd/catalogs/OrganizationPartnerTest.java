/*
 * Checks that the organization and partner lists allow reading but no edits, and that partners are
 * browsed by group. In the first test, each list hides its create button, opens its first row in a
 * form with the name disabled, and refuses a save with an on-screen message while the form stays
 * open. Afterwards, each name is still stored exactly once. In the second test, a group and a
 * child created through the DAO appear in the list. Tapping the group drills into it, back returns
 * to the top level, search filters, and a long tap opens the group form. A picker opened straight
 * from an intent also searches.
 */
package com.elderen.android.tsd.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.partners.partner.PartnerActivity;
import com.elderen.android.tsd.partners.shared.PartnerSelectionFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class OrganizationPartnerTest extends ScreenTest {

    @Test
    public void seededOrganizationAndPartnerOpenButTheirDaosRefuseEdits() throws Exception {
        Opened<Activity> main = main();
        // Both list captions go through the same steps, so they must behave alike.
        for (int list : new int[]{R.string.catalog_organization_plural, R.string.menu_item_partner_list}) {
            Opened<Activity> grid = openEntry(main, list);
            // GONE rather than merely disabled: the list offers no create action at all.
            assertEquals("nothing to create", View.GONE, grid.activity.findViewById(R.id.fab_action).getVisibility());
            // Whatever row comes first is opened, so the test does not depend on the stored name.
            String name = rows(grid.activity).get(0);
            tapRow(grid.activity, name);
            Opened<Activity> form = next(grid.activity);
            assertFalse(form.activity.findViewById(R.id.et_name).isEnabled());

            menu(form.activity, R.id.action_make_writed);
            assertTrue(texts(form.activity).toString(), texts(form.activity).contains(text(R.string.msg_prohibited_from_editing)));
            // The refused save leaves the form open instead of closing it with a result.
            assertFalse(form.activity.isFinishing());
            // The snack bar times out: the next form's, queued behind it, is held only weakly and a GC would lose it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // One row by name after both refused saves: nothing was added or renamed in the database.
        assertEquals(1, ProjectHelper.instance().getDao(OrmOrganization.class).queryForEq("name", "ООО Торговый дом").size());
        assertEquals(1, ProjectHelper.instance().getDao(OrmPartner.class).queryForEq("name", "ООО Покупатель").size());
    }

    @Test
    public void partnersAreBrowsedByGroupSearchedAndGroupOpensInTheGroupForm() throws Exception {
        Opened<Activity> main = main();
        PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
        // The group and its child are written before the list opens, so the list's first load
        // already contains them.
        OrmPartner group = dao.newGroup();
        group.setName("Оптовики");
        dao.createOrUpdate(group);
        OrmPartner partner = dao.newElement();
        partner.setName("ИП Оптов");
        partner.setParent(group);
        dao.createOrUpdate(partner);

        Opened<Activity> list = openEntry(main, R.string.menu_item_partner_list);
        // At the top level the group shows as a row after the partner, and its child is not
        // listed.
        assertEquals(List.of("ООО Покупатель", "Оптовики"), rows(list.activity));
        // Tapping a group drills into it inside the same activity, so the same list now shows only
        // its children.
        tapRow(list.activity, "Оптовики");
        assertEquals(List.of("ИП Оптов"), rows(list.activity));
        // A long tap on an element starts the partner screen; only the started intent is checked
        // and that screen is never opened.
        longTapRow(list.activity, "ИП Оптов");
        assertEquals(PartnerActivity.class.getName(), shadowOf(list.activity).getNextStartedActivity().getComponent().getClassName());
        // Back inside a group returns to the top level instead of closing the list.
        back(list.activity);
        assertEquals(List.of("ООО Покупатель", "Оптовики"), rows(list.activity));

        search(list.activity, "Покупатель");
        assertEquals(List.of("ООО Покупатель"), rows(list.activity));
        // The query is cleared so the group row is back for the long tap.
        search(list.activity, "");

        longTapRow(list.activity, "Оптовики");
        Opened<Activity> groupForm = next(list.activity);
        assertTrue(groupForm.activity instanceof CatalogGroupDetailActivity);
        assertEquals("Оптовики", shown(groupForm.activity, com.elderen.android.sdk.R.id.sdk_group_name));

        // The partner picker over every partner searches them too.
        Bundle extras = new Bundle();
        // The picker is reached without a form: an intent to ContainerActivity carries a selection
        // flag and the fragment class name as extras.
        BundleHelper.put(null, extras, "selection", true);
        BundleHelper.put(null, extras, "fragmentClasses", PartnerSelectionFragment.class.getName());
        Opened<Activity> picker = new Opened<>(new Intent(main.activity, ContainerActivity.class).putExtras(extras));
        search(picker.activity, "Покупатель");
        assertEquals(List.of("ООО Покупатель"), rows(picker.activity));
    }
}

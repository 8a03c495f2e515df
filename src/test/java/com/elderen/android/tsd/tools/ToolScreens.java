/*
 * Base class for Robolectric tests that drive the app's screens the way a user does. Before each
 * test, RxJava IO work is set to run on the calling thread, the app is launched, and two products
 * with barcodes are added. The helpers open screens from intents, pause an opener when a new
 * screen starts, hand results back, find rows in the shown grid, click views or menu entries, and
 * type scans as key events. Almost every step ends with settle(), so posted UI work is done before
 * the next check. next() must follow an action that started a screen, and giveBack() must follow
 * that screen finishing.
 */
package com.elderen.android.tsd.tools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Drives the warehouse tools as a user does, after the program's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class ToolScreens {

    /**
     * Fixed ids of two warehouse slots; tests scan them through numeral() and query bindings by
     * them.
     */
    static final UUID SLOT_1 = UUID.fromString("519632a6-134e-4e00-9bc1-b98db2dfe716");
    static final UUID SLOT_2 = UUID.fromString("7092d92b-6bc1-4423-b52f-a46ceeef49a3");

    /** A screen an intent opened, with the intent (to hand its result back to the opener). */
    static final class Opened {
        /**
         * Kept so that giveBack() can pass it to receiveResult as the request that opened this
         * screen.
         */
        final Intent intent;
        final ActivityController<OrmActivity> controller;
        final OrmActivity activity;

        @SuppressWarnings("unchecked")
        Opened(Intent intent) throws ClassNotFoundException {
            this.intent = intent;
            // The class is read from the intent's component, so this one constructor serves both
            // the container and any screen an opener started; setup() takes the activity through
            // create, start and resume.
            this.controller = Robolectric.buildActivity((Class<OrmActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            this.activity = controller.get();
            // Runs what the screen posted while starting, before any test reads it.
            settle();
        }
    }

    /**
     * Created again before each test; their barcodes 4600000000011 and 4600000000028 are the codes
     * the tests scan.
     */
    OrmProduct tea;
    OrmProduct coffee;

    @Before
    public void start() throws Exception {
        // Work scheduled on the IO scheduler then runs synchronously where it is subscribed, so
        // database and network chains finish within the test step.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Launch comes first because product() goes through ProjectHelper's DAOs.
        AppRun.launch(AppRun.startAccount());
        tea = product("Tea", "4600000000011");
        coffee = product("Coffee", "4600000000028");
    }

    @After
    public void resetIo() {
        // Runs the main-looper tasks due in the next 10 seconds, such as snack bar timeouts, while
        // the trampoline handler is still set; the reset that follows restores the default
        // schedulers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        RxJavaPlugins.reset();
    }

    /** A product in pieces, found by its barcode. */
    static OrmProduct product(String name, String barcode) throws Exception {
        // Each call creates its own "pc" unit, so two products give two unit rows; the barcode row
        // links the code to both the product and that unit.
        ProjectHelper helper = ProjectHelper.instance();
        CatalogDao<OrmProductUnit> unitDao = helper.getDao(OrmProductUnit.class);
        OrmProductUnit piece = unitDao.newElement();
        piece.setName("pc");
        unitDao.create(piece);
        ProductDao productDao = helper.getDao(OrmProduct.class);
        OrmProduct product = productDao.newElement();
        product.setName(name);
        product.setUnit(piece);
        productDao.create(product);
        OrmProductBarcode productBarcode = new OrmProductBarcode();
        productBarcode.setBarcode(barcode);
        productBarcode.setProduct(product);
        productBarcode.setUnit(piece);
        helper.getDao(OrmProductBarcode.class).create(productBarcode);
        return product;
    }

    /** The numeral code printed on an object's label: its id as one decimal number. */
    static String numeral(UUID id) {
        // Reads the 128 bits as one unsigned number: the high half is shifted left 64 bits and the
        // low half is added. Going through toUnsignedString stops a negative long from being
        // sign-extended. For example, high bits 1 and low bits 2 give 2^64+2 =
        // 18446744073709551618, and low bits -1 alone give 18446744073709551615.
        return new BigInteger(Long.toUnsignedString(id.getMostSignificantBits())).shiftLeft(64)
                .add(new BigInteger(Long.toUnsignedString(id.getLeastSignificantBits()))).toString();
    }

    static void settle() {
        // Five passes of 20 ms move the clock 100 ms in all and run the tasks due in that window,
        // including tasks posted by an earlier pass; work delayed longer is not reached.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A screen hosted in the container, as the main screen's entries open it. */
    static Opened openList(Class<?> fragmentClass) throws Exception {
        // The container reads the fragment class to host; pagination and selection are both turned
        // off.
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", fragmentClass.getName());
        BundleHelper.put(null, extras, "pagination", false);
        BundleHelper.put(null, extras, "selection", false);
        return new Opened(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras));
    }

    /** Opens the screen the opener started last; the opener goes to the back (it stops hearing scans). */
    static Opened next(Opened opener) throws Exception {
        // Robolectric removes the intent from its queue here, so a second call returns the next
        // started screen or null.
        Intent intent = shadowOf(opener.activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // The opener is paused before the new screen is built, as when it goes to the back.
        opener.controller.pause();
        return new Opened(intent);
    }

    /** Hands the closed screen's result back to the screen that opened it, which comes to the front. */
    static void giveBack(Opened opener, Opened closed) {
        // Works only after the closed screen has finished, for example after its complete button.
        // Its result code and data are then delivered to the opener for the intent that opened it.
        assertTrue(closed.activity.isFinishing());
        shadowOf(opener.activity).receiveResult(closed.intent, shadowOf(closed.activity).getResultCode(),
                shadowOf(closed.activity).getResultIntent());
        // The opener resumes after the result is delivered, the same order Android uses.
        opener.controller.resume();
        settle();
    }

    /** The texts of each row shown in the screen's grid. */
    static List<List<String>> rows(Activity activity) {
        // Settles first so that the grid shows the latest data; only the rows laid out as child
        // views are read.
        settle();
        List<List<String>> rows = new ArrayList<>();
        RecyclerView grid = findGrid(root(activity));
        // Each row is the list of its visible texts; titles() in the tests takes the first text of
        // each row.
        for (int i = 0; i < grid.getChildCount(); i++) rows.add(AppRun.visibleTexts(grid.getChildAt(i)));
        return rows;
    }

    static View row(Activity activity, String text) {
        settle();
        RecyclerView grid = findGrid(root(activity));
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Returns the first laid-out row that has a text exactly equal to the one given.
            if (AppRun.visibleTexts(grid.getChildAt(i)).contains(text)) return grid.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + rows(activity));
    }

    static void tapRow(Activity activity, String text) {
        row(activity, text).performClick();
        settle();
    }

    /** Starts the multiple selection with the row. */
    static void longTapRow(Activity activity, String text) {
        row(activity, text).performLongClick();
        settle();
    }

    /** The shown grid (not a pager's own). */
    private static RecyclerView findGrid(View view) {
        // Searches depth-first and returns the first shown RecyclerView that has an adapter. It
        // skips one whose parent is a ViewPager2, because the pager keeps its pages in an inner
        // RecyclerView of its own.
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null
                && !(view.getParent() instanceof ViewPager2)) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static View findShown(View view, int id) {
        // Only a shown view matches, so a view with the same id in a hidden layout is passed over.
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View root(Activity activity) {
        // The search starts from the window's decor view, so the toolbar and the content are both
        // included.
        return activity.getWindow().getDecorView();
    }

    static void click(Activity activity, int id) {
        View view = findShown(root(activity), id);
        assertNotNull("not shown", view);
        view.performClick();
        settle();
    }

    static void menu(Activity activity, int id) {
        // Robolectric invokes the options-menu item with this id.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Picks the menu entry the screen added by title (entries without an id). */
    static void menuTitled(Activity activity, String title) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Compares the item title as a CharSequence and invokes only the first entry that
            // matches.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((androidx.appcompat.view.menu.MenuItemImpl) menu.getItem(i)).invoke();
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The HID scanner: the code typed as keys into the resumed screen, then Enter. */
    static void scan(Activity activity, String code) {
        // The virtual keyboard map turns each character into key down and key up events, which go
        // to the activity the way a keyboard scanner's keys would.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        // Enter, as a down then an up, ends the typed code.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }
}

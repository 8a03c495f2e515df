/*
 * Each test drives real screens under Robolectric, starting from the intent AppRun.startAccount
 * returns. Each screen is an Opened that wraps a controller built from the intent the previous
 * screen started, and next, openEntry and giveBack chain those screens together. After every
 * action settle runs the main looper, so posted work and short delays finish before views are
 * read. Before each test, IO work runs on the calling thread; after it, pending snack bars are
 * allowed to time out. Rows, fields, menus and dialogs are found by ids and captions, and captions
 * are compared with texts formatted from the app's string resources.
 */
package com.elderen.android.tsd.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Drives the screens as a user does, from the program's start: taps, typing, menus, results. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /** The screen an intent opened, with the intent (to hand its result back to the opener). */
    static final class Opened<A extends Activity> {
        /**
         * The intent is kept because receiveResult in giveBack is given this intent when the
         * screen's result is handed back.
         */
        final Intent intent;
        final ActivityController<A> controller;
        final A activity;

        @SuppressWarnings("unchecked")
        Opened(Intent intent) throws ClassNotFoundException {
            this.intent = intent;
            // The class comes from the intent's explicit component, so an intent without one fails
            // here; setup takes the activity through to resumed.
            this.controller = Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            this.activity = controller.get();
            settle();
        }

        /** The screen comes back to the front after the one it opened closed: it resumes again. */
        void returnTo() {
            // Pause and resume stand in for coming back to the front; no result is delivered,
            // unlike in giveBack.
            controller.pause().resume();
            settle();
        }
    }

    @Before
    public void runIoAtOnce() {
        // With the trampoline scheduler, IO work runs on the calling thread, so database loads
        // finish before the next assert.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    /** Lets shown snack bars time out: the next test's would wait behind them otherwise. */
    @After
    public void finishShownAndResetIo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        // Puts back the default schedulers that runIoAtOnce replaced for this test.
        RxJavaPlugins.reset();
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static void settle() {
        // Five steps of 20 ms, 100 ms of main-thread time in all, so tasks that post further tasks
        // or wait briefly still get to run.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The main screen the account start opens. */
    static Opened<Activity> main() throws Exception {
        return new Opened<>(AppRun.startAccount());
    }

    /** Taps the main screen's entry and opens the list it starts. */
    static <A extends Activity> Opened<A> openEntry(Opened<?> main, int title) throws Exception {
        // Every child of the entries container is cast to Button; any other kind of view there
        // would throw.
        ViewGroup entries = main.activity.findViewById(R.id.main_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            Button button = (Button) entries.getChildAt(i);
            if (button.getText().toString().equals(text(title))) {
                button.performClick();
                // The click must have started an activity, or next fails with "nothing started".
                return next(main.activity);
            }
        }
        throw new AssertionError("no entry " + text(title));
    }

    /** Opens the screen the activity started last. */
    static <A extends Activity> Opened<A> next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is opened once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return new Opened<>(intent);
    }

    /** Hands the closed screen's result back to the screen that opened it, which comes to the front. */
    static void giveBack(Opened<?> opener, Opened<?> closed) {
        // The closed screen must be finishing; a screen that set a result without finishing fails
        // here.
        assertTrue(closed.activity.isFinishing());
        // The opener is paused, then given the result, then resumed, in the order the result would
        // arrive on a device.
        opener.controller.pause();
        shadowOf(opener.activity).receiveResult(closed.intent, shadowOf(closed.activity).getResultCode(),
                shadowOf(closed.activity).getResultIntent());
        opener.controller.resume();
        settle();
    }

    // Grids

    static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The first text of each row shown. */
    static List<String> rows(Activity activity) {
        // Settles first so pending loads have bound their rows before the children are read.
        settle();
        RecyclerView grid = grid(activity);
        List<String> names = new ArrayList<>();
        // Only rows laid out as children are read, each by its first visible text; a row with no
        // visible text would throw.
        for (int i = 0; i < grid.getChildCount(); i++) names.add(AppRun.visibleTexts(grid.getChildAt(i)).get(0));
        return names;
    }

    static void tapRow(Activity activity, String name) {
        row(activity, name).performClick();
        settle();
    }

    static void longTapRow(Activity activity, String name) {
        row(activity, name).performLongClick();
        settle();
    }

    /**
     * Matches any visible text of a row, not only the first, and returns the first such row from
     * the top.
     */
    private static View row(Activity activity, String name) {
        settle();
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (AppRun.visibleTexts(row).contains(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    /** Taps the grid's action button and, when it offers several actions, the one named. */
    static void action(Activity activity, int title) {
        View button = activity.findViewById(R.id.fab_action);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // When the click shows a popup, the item whose caption equals the title is fired through
        // the popup's listener; with no popup, the click alone is the action.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null) {
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(text(title))) {
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                }
            }
        }
        settle();
    }

    /** Types into the toolbar's search field. */
    public static void search(Activity activity, String query) {
        // The options menu is rebuilt and settled so the toolbar's search item exists before it is
        // looked up.
        activity.invalidateOptionsMenu();
        settle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(text(com.elderen.android.sdk.R.string.sdk_action_search))) {
                item.expandActionView();
                ((SearchView) item.getActionView()).setQuery(query, false);
                settle();
                return;
            }
        }
        throw new AssertionError("no search");
    }

    // Forms

    /** Types the text into the field and confirms it with the keyboard's action key. */
    static void type(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        // The field is focused, filled and then confirmed with the done action, so a form that
        // reacts only on that action still sees the value.
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the value in the spinner's list. */
    static void choose(Activity activity, int id, Object value) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are compared with Objects.equals, so the value must have the adapter's item
            // type, such as an enum constant or a string.
            if (Objects.equals(spinner.getAdapter().getItem(i), value)) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + value + " in the spinner");
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Taps the toolbar's menu entry with the caption. */
    static void menuTitled(Activity activity, String title) {
        activity.invalidateOptionsMenu();
        settle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // The item is passed straight to onOptionsItemSelected, which skips any check of
                // whether it is enabled or visible.
                activity.onOptionsItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static void back(Activity activity) {
        ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /** Every text under the screen's content, shown or being animated in (snack bars). */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Walks from the decor view, so texts in hidden views are collected as well as shown ones.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }
}

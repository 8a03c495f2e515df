/*
 * Robolectric base for product-screen tests that act as a user would. Each test starts the account
 * with RxJava's io work run inline, opens a list in the container screen, then taps rows, buttons,
 * menus and spinners, types or scans, and follows screens the app starts with next and giveBack.
 * Opened builds and resumes an activity from an intent and keeps that intent so a result can later
 * be routed back. Nearly every helper ends in settle, so the main looper runs posted work before
 * the next step or assertion reads the views.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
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

/** Drives the product screens as a user does, after the program's start: taps, typing, scans, results. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProductScreens {

    /** A screen an intent opened, with the intent (to hand its result back to the opener). */
    static final class Opened {
        /**
         * Kept so giveBack can pass it to receiveResult as the request the opener sent.
         */
        final Intent intent;
        final ActivityController<Activity> controller;
        final Activity activity;

        @SuppressWarnings("unchecked")
        Opened(Intent intent) throws ClassNotFoundException {
            this.intent = intent;
            // Builds the activity class the intent names and runs it through create, start and
            // resume by setup; the intent must name its component, or getComponent returns null
            // and this line throws.
            this.controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            this.activity = controller.get();
            settle();
        }

        /** The screen comes back to the front after the one it opened closed. */
        void returnTo() {
            // Pausing before resuming drives onPause and onResume, so code that refreshes on
            // resume runs as it does when a closed child returns.
            controller.pause().resume();
            settle();
        }
    }

    @Before
    public void start() {
        // Io-scheduled RxJava work now runs on the calling thread, so database loads finish within
        // the test's own calls and settle only has to drain the main looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AppRun.startAccount();
    }

    @After
    public void resetIo() {
        // Drops the scheduler override so it does not carry into later tests in the same process.
        RxJavaPlugins.reset();
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static void settle() {
        // Five rounds of 20 ms, 100 ms of looper time in all: work that posts further work, or is
        // delayed a little, still runs; longer delays stay pending.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A list opened for browsing, as the main screen's entries open it. */
    static Opened openList(Class<?> listClass) throws Exception {
        Bundle extras = new Bundle();
        // The extras a browsing list reads: the fragment class by name, with pagination and
        // selection off.
        BundleHelper.put(null, extras, "fragmentClasses", listClass.getName());
        BundleHelper.put(null, extras, "pagination", false);
        BundleHelper.put(null, extras, "selection", false);
        return new Opened(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras));
    }

    /** Opens the screen the activity started last. */
    static Opened next(Activity from) throws Exception {
        // Takes the intent off the shadow's queue of started activities, so each call consumes
        // one; null means the last action started no screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return new Opened(intent);
    }

    /** Hands the closed screen's result back to the screen that opened it, which comes to the front. */
    static void giveBack(Opened opener, Opened closed) {
        assertTrue(closed.activity.isFinishing());
        // Pause, receive, resume follows the real order, in which onActivityResult arrives before
        // the opener resumes.
        opener.controller.pause();
        shadowOf(opener.activity).receiveResult(closed.intent, shadowOf(closed.activity).getResultCode(),
                shadowOf(closed.activity).getResultIntent());
        opener.controller.resume();
        settle();
    }

    /** The first text of each row shown. */
    static List<String> rows(Activity activity) {
        settle();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Only children the RecyclerView has laid out are read; a row with no visible text makes
        // get(0) throw.
        for (int i = 0; i < grid.getChildCount(); i++) names.add(AppRun.visibleTexts(grid.getChildAt(i)).get(0));
        return names;
    }

    static void tapRow(Activity activity, String name) {
        settle();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A whole visible text must equal the name; the first such row is clicked.
            if (AppRun.visibleTexts(grid.getChildAt(i)).contains(name)) {
                grid.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    /** Taps the grid's action button and, when it offers several actions, the one named. */
    static void action(Activity activity, int title) {
        // Remembered so a popup left by an earlier tap is not taken for one this tap opened; when
        // no new popup appears, the button acted directly and title is ignored.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        activity.findViewById(R.id.fab_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && popup != before) {
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // The loop does not stop at a match, so every entry with this caption is clicked.
                if (menu.getItem(i).getTitle().toString().equals(text(title))) {
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                }
            }
        }
        settle();
    }

    /** Types the text into the field and confirms it with the keyboard's action key. */
    static void type(View root, int id, String value) {
        EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(value);
        // setText fires the field's text watchers, then the done action reaches its editor action
        // listener.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    static void type(Activity activity, int id, String value) {
        type(activity.getWindow().getDecorView(), id, value);
    }

    static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Picks the value in the spinner's list. */
    static void choose(Activity activity, int id, Object value) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares the adapter's item objects, not their shown text, so value must equal the
            // item itself.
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

    /** Types into the toolbar's search field. */
    static void search(Activity activity, String query) {
        // Rebuilding the options menu and settling makes the toolbar's menu current before it is
        // searched by caption.
        activity.invalidateOptionsMenu();
        settle();
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(text(com.elderen.android.sdk.R.string.sdk_action_search))) {
                menu.getItem(i).expandActionView();
                ((androidx.appcompat.widget.SearchView) menu.getItem(i).getActionView()).setQuery(query, false);
                // The query is set with submit false, so only query-text listeners react, as while
                // a user types.
                settle();
                return;
            }
        }
        throw new AssertionError("no search");
    }

    /** The fragment a container screen hosts. */
    static OrmFragment hosted(Activity activity) {
        // Both casts throw unless the activity is a FragmentActivity and the container holds an
        // OrmFragment.
        return (OrmFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(com.elderen.android.sdk.R.id.fragment_container);
    }

    /** The root view of the dialog the hosted fragment shows. */
    static View shownDialog(Activity activity) {
        OrmDialogFragment dialog = hosted(activity).getDialogFragment();
        assertNotNull("no dialog", dialog);
        // The dialog's own window, whose views the activity's decor view does not include.
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Taps the toolbar's menu entry with the caption. */
    static void menuTitled(Activity activity, String title) {
        activity.invalidateOptionsMenu();
        settle();
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Calls the activity's handler directly with the item found by caption, where menu
                // goes by id.
                activity.onOptionsItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The HID scanner: the code typed as keys into the resumed screen, then Enter. */
    static void scan(Activity activity, String code) {
        // The virtual keyboard map turns each character into its key events, a down and an up per
        // key; getEvents returns null for characters the map cannot produce, and the loop then
        // throws.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Every text under the screen's content, shown or being animated in (snack bars). */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Pre-order, a view's own text before its children's; visibility is not checked, and
        // EditText and Button count as TextViews.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static Dialog dialog() {
        // The latest dialog Robolectric recorded; the assertion fails when there was none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE; the latest dialog must
     * be an androidx AlertDialog.
     */
    static void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }
}

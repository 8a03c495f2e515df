/*
 * Drives the app's screens under Robolectric for the stock document tests. start launches the app
 * with Rx IO work on a trampoline, so it runs synchronously, and creates tea and coffee. Data
 * helpers write directly through the ProjectHelper DAOs: receive posts a receipt and inStock reads
 * the register, both for WAREHOUSE. Screen helpers wrap each started intent in an Opened activity,
 * search the view tree for grids, buttons, menus and dialogs, and send scans as key events. Almost
 * every action ends with settle, which runs the main looper so posted work finishes before the
 * next check. next must follow the action that started an activity, and giveBack must follow the
 * closed screen's finish.
 */
package com.elderen.android.tsd.stockdocuments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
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
import java.util.UUID;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Drives the stock document screens as a user does, after the program's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class StockScreens {

    /**
     * receive and inStock both look up this id, so the stock posted and the stock read belong to
     * the same warehouse.
     */
    static final UUID WAREHOUSE = UUID.fromString("6deba7f9-b906-4b99-97ff-dba47abb6974");

    /** A screen an intent opened, with the intent (to hand its result back to the opener). */
    static final class Opened {
        /**
         * Kept so that giveBack can pass it to receiveResult, which matches a result to the
         * request that started the screen.
         */
        final Intent intent;
        final ActivityController<OrmActivity> controller;
        final OrmActivity activity;

        @SuppressWarnings("unchecked")
        Opened(Intent intent) throws ClassNotFoundException {
            this.intent = intent;
            // The activity class is loaded by the name in the intent's component, so an intent
            // without a component fails here. setup() takes the activity through creation to
            // resumed.
            this.controller = Robolectric.buildActivity((Class<OrmActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            this.activity = controller.get();
            // Work queued while the activity starts runs before the test reads the screen.
            settle();
        }
    }

    /**
     * Created again before each test by start, with different barcodes so that scans tell them
     * apart.
     */
    OrmProduct tea;
    OrmProduct coffee;

    @Before
    public void start() throws Exception {
        // The IO scheduler runs work at once on the calling thread, so database loads finish
        // inside settle. resetIo undoes this.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // This runs before product, whose DAOs come from ProjectHelper.instance().
        AppRun.launch(AppRun.startAccount());
        tea = product("Tea", "4600000000011");
        coffee = product("Coffee", "4600000000028");
    }

    @After
    public void resetIo() {
        // Delayed main-thread work due within 10 seconds runs while the Rx handler is still in
        // place, before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        RxJavaPlugins.reset();
    }

    /** A product in pieces, found by its barcode. */
    static OrmProduct product(String name, String barcode) throws Exception {
        // Each call creates its own "pc" unit, so tea and coffee have separate units that share a
        // name.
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
        // The barcode row links the code to both product and unit, and scanning looks it up by
        // this link.
        OrmProductBarcode productBarcode = new OrmProductBarcode();
        productBarcode.setBarcode(barcode);
        productBarcode.setProduct(product);
        productBarcode.setUnit(piece);
        helper.getDao(OrmProductBarcode.class).create(productBarcode);
        return product;
    }

    /** Stock brought in by a receipt posted in the database. */
    static void receive(OrmProduct product, int quantity) throws Exception {
        // The receipt is posted by the DAO with PostMode.POST without opening a screen. Each call
        // makes a new receipt, so two calls for one product add up.
        ProjectHelper helper = ProjectHelper.instance();
        OrmReceiptOfProducts receipt = new OrmReceiptOfProducts();
        receipt.setWarehouse(helper.<CatalogDao<OrmWarehouse>>getDao(OrmWarehouse.class).queryForId(WAREHOUSE));
        OrmReceiptOfProducts.OrmProductItem line = new OrmReceiptOfProducts.OrmProductItem();
        // A freshly built line has no id, so it is given a random one.
        line.setId(UUID.randomUUID());
        line.setProduct(product);
        line.setQuantity(OrmDecimal.valueOf(quantity));
        receipt.getProductItemList().add(line);
        helper.<ReceiptOfProductsDao>getDao(OrmReceiptOfProducts.class).makePosted(receipt, DocumentDao.PostMode.POST);
    }

    static int inStock(OrmProduct product) throws Exception {
        ProjectHelper helper = ProjectHelper.instance();
        OrmWarehouse warehouse = helper.<CatalogDao<OrmWarehouse>>getDao(OrmWarehouse.class).queryForId(WAREHOUSE);
        // The first element of the returned array is read. intValueExact throws on a fractional
        // value, and the result can be negative, as in the write-off copy test's -1.
        return helper.<ProductInStockDao>getDao(OrmProductInStock.class).getInStock(product, null, warehouse)[0].intValueExact();
    }

    static String text(int id, Object... args) {
        // The resource string formatted with the arguments, for comparing against texts on the
        // screen.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static void settle() {
        // The looper clock moves 100 ms in five 20 ms steps, and the tasks due at each step run.
        // Work that an earlier task posts gets its turn in a later step.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A list opened in the container, as the main screen's entries (selection false) or a picker (true) open it. */
    static Opened openList(Class<?> listClass, boolean selection) throws Exception {
        // The container reads which fragment to host, pagination switched off and the selection
        // flag from these extras.
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", listClass.getName());
        BundleHelper.put(null, extras, "pagination", false);
        BundleHelper.put(null, extras, "selection", selection);
        return new Opened(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras));
    }

    /** Opens the screen the activity started last. */
    static Opened next(Activity from) throws Exception {
        // Reading the next started intent takes it off the shadow's queue, so each started
        // activity can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return new Opened(intent);
    }

    /** Hands the closed screen's result back to the screen that opened it, which comes to the front. */
    static void giveBack(Opened opener, Opened closed) {
        // The closed screen must already be finishing. The opener is paused and resumed around the
        // delivery, as when it comes back to the front.
        assertTrue(closed.activity.isFinishing());
        opener.controller.pause();
        shadowOf(opener.activity).receiveResult(closed.intent, shadowOf(closed.activity).getResultCode(),
                shadowOf(closed.activity).getResultIntent());
        opener.controller.resume();
        settle();
    }

    /** A form's tab (0 the header, 1 the lines). */
    static void tab(Activity form, int index) {
        ((ViewPager2) form.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        // setCurrentItem without smooth scrolling switches the page, and settling lets that page
        // lay out before rows or tapRow read it.
        settle();
    }

    /** The texts of each row shown in the page's grid. */
    static List<List<String>> rows(View page) {
        // Only rows attached to the RecyclerView are read, so rows scrolled out of view are
        // missing.
        settle();
        List<List<String>> rows = new ArrayList<>();
        RecyclerView grid = findGrid(page);
        for (int i = 0; i < grid.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            // Numbers are grouped with no-break spaces.
            for (String shown : AppRun.visibleTexts(grid.getChildAt(i))) row.add(shown.replaceAll("[\u00a0\u202f]", " "));
            // Each row is the list of its visible texts, in the order AppRun.visibleTexts returns
            // them.
            rows.add(row);
        }
        return rows;
    }

    /** Taps the row showing a text that starts with the given one. */
    static void tapRow(View page, String text) {
        settle();
        RecyclerView grid = findGrid(page);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The first attached row with any text starting with the given one wins, so "№ 1"
            // would also match a "№ 10" row that comes earlier.
            if (AppRun.visibleTexts(grid.getChildAt(i)).stream().anyMatch(shown -> shown.startsWith(text))) {
                tapRow(page, i);
                return;
            }
        }
        // The failure message lists the rows that were shown, to help find the mismatch.
        throw new AssertionError("no row " + text + " in " + rows(page));
    }

    /** A long tap starts the multiple selection with the row showing a text that starts with the given one. */
    static void longTapRow(View page, String text) {
        settle();
        RecyclerView grid = findGrid(page);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppRun.visibleTexts(grid.getChildAt(i)).stream().anyMatch(shown -> shown.startsWith(text))) {
                // A long click starts selection mode, where selectionAction's menu bar appears.
                grid.getChildAt(i).performLongClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(page));
    }

    /**
     * The index counts attached child views, not adapter positions.
     */
    static void tapRow(View page, int index) {
        settle();
        findGrid(page).getChildAt(index).performClick();
        settle();
    }

    /** The shown grid: the current page's in a form. */
    private static RecyclerView findGrid(View view) {
        // A depth-first search that skips the RecyclerView directly inside a ViewPager2, the
        // pager's own, and hidden grids of other pages. It returns null if nothing matches, and
        // the callers then fail on it.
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

    /** Taps the shown action button and, when it offers several actions, the one named. */
    static void action(View page, int title) {
        // findShown gives null when the button is hidden, so this line fails then.
        findShown(page, R.id.fab_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With no popup the button click was the action itself. With a popup, only the item whose
        // title equals the resource string is clicked, through the popup's listener.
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

    /** Taps an entry of the selection mode's menu, in its bar or in its overflow. */
    static void selectionAction(Activity activity, int id) {
        // The bar is the shown ActionMenuView whose menu holds the id. Calling
        // performIdentifierAction reaches items that sit in its overflow as well.
        ActionMenuView bar = findMenuBar(root(activity), id);
        assertNotNull("no selection menu with the entry", bar);
        ((MenuBuilder) bar.getMenu()).performIdentifierAction(id, 0);
        settle();
    }

    private static ActionMenuView findMenuBar(View view, int id) {
        // The first shown menu bar in depth-first order that holds the id.
        if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(id) != null) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = findMenuBar(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The view itself or its first descendant, depth-first, of the type, whether shown or not.
     */
    static View findOfClass(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findOfClass(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Views with the id that are not shown are passed over, so a hidden copy on another page is
     * not found.
     */
    static View findShown(View view, int id) {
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
        // The decor view covers the whole window, including the toolbar and the action button.
        return activity.getWindow().getDecorView();
    }

    /** The view of the dialog shown last. */
    static View dialog() {
        // Settling first gives a dialog opened by the previous step time to be created.
        settle();
        assertNotNull("no dialog", ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void closeDialog() {
        // Dismissing closes the dialog without pressing any of its buttons.
        ShadowDialog.getLatestDialog().dismiss();
        settle();
    }

    /** Types the text into the field and confirms it with the keyboard's action key. */
    static void type(View root, int id, String value) {
        // findViewById does not check visibility, and a missing field fails on the next line.
        EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(value);
        // The done action is what the screens react to, so setting the text alone is not enough.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    static void click(View root, int id) {
        // Only a shown view is clicked. A missing or hidden one fails the assertion.
        View view = findShown(root, id);
        assertNotNull("not shown", view);
        view.performClick();
        settle();
    }

    /** Picks the spinner's item that reads as the text. */
    static void choose(View root, int id, String text) {
        Spinner spinner = root.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are compared by String.valueOf, so the text must equal the item's toString.
            if (String.valueOf(spinner.getAdapter().getItem(i)).equals(text)) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the spinner");
    }

    static String shown(View root, int id) {
        // The text of the field with the id, read whether it is shown or not.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text under the view, shown or being animated in (snack bars). */
    static List<String> texts(View view) {
        // Texts are collected depth-first with no visibility check, so hidden views' texts are
        // included too.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static void menu(Activity activity, int id) {
        // The shadow clicks the options menu item with the id.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The HID scanner: the code typed as keys into the resumed screen, then Enter. */
    static void scan(Activity activity, String code) {
        // The virtual keyboard map turns each character into key down and up events, as a
        // keyboard-mode scanner sends them.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        // The Enter pair ends the code, and scan input is taken as complete only then.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }
}

/*
 * Base for sales tests under Robolectric. Before each test it clears recorded print jobs, runs
 * RxJava io work inline, launches the app on a started account and creates tea and coffee with
 * their barcodes. Helpers open lists and document forms by intent, follow screens the app starts
 * and hand results back, and find grids, buttons and dialog fragments by walking the view and
 * fragment trees. Two shadows replace WebView loading and PrintManager: a page load finishes at
 * once, and each print call records its job name with the HTML last loaded, so print can return
 * what would be printed.
 */
package com.elderen.android.tsd.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Drives the sales screens as a user does, after the program's start; print jobs are kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SalesScreens.LoadingWebView.class, SalesScreens.PrintJobs.class})
public abstract class SalesScreens {

    // Ids of records the tests look up rather than create: a warehouse and the retail price type.
    static final UUID WAREHOUSE = UUID.fromString("6deba7f9-b906-4b99-97ff-dba47abb6974");
    static final UUID RETAIL = UUID.fromString("070b0a66-e5ff-4d71-9de3-185ceddc71b5");

    /** Print jobs handed to the print framework: the job title and the HTML its page was laid out from. */
    static final List<String[]> printJobs = new ArrayList<>();

    /** The off-screen page finishes loading as a device's does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static, so the next recorded print job gets the HTML last loaded into any WebView.
         */
        static String lastHtml;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            lastHtml = data;
            // Fires the page-finished client callbacks before delegating, so code that prints once
            // the page loads goes on at once.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** The print framework, keeping each job it is handed. */
    @Implements(PrintManager.class)
    public static class PrintJobs {
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Pairs the job name with the HTML of the latest load; callers get null instead of a
            // PrintJob.
            printJobs.add(new String[]{printJobName, LoadingWebView.lastHtml});
            return null;
        }
    }

    /** A screen an intent opened, with the intent (to hand its result back to the opener). */
    static final class Opened {
        final Intent intent;
        final ActivityController<OrmActivity> controller;
        final OrmActivity activity;

        @SuppressWarnings("unchecked")
        Opened(Intent intent) throws ClassNotFoundException {
            this.intent = intent;
            // Builds the named activity class and runs setup; the intent must name its component.
            this.controller = Robolectric.buildActivity((Class<OrmActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            this.activity = controller.get();
            settle();
        }

        <T> T object() {
            // The activity's "object" value, the document openForm passed; T is unchecked, so a
            // wrong type fails where the result is used.
            return activity.getValue("object");
        }
    }

    OrmProduct tea;
    OrmProduct coffee;

    @Before
    public void start() throws Exception {
        // Static state outlives each test, so it is cleared first.
        printJobs.clear();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AppRun.launch(AppRun.startAccount());
        tea = product("Tea", "4600000000011");
        coffee = product("Coffee", "4600000000028");
    }

    @After
    public void resetIo() {
        // Runs up to 10 s of delayed main-looper work the test left, while io work is still
        // inline, before RxJava is restored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        RxJavaPlugins.reset();
    }

    /** A product in pieces with 20% VAT, found by its barcode. */
    static OrmProduct product(String name, String barcode) throws Exception {
        ProjectHelper helper = ProjectHelper.instance();
        CatalogDao<OrmProductUnit> unitDao = helper.getDao(OrmProductUnit.class);
        // Each call makes its own unit named pc, so tea and coffee have separate unit records.
        OrmProductUnit piece = unitDao.newElement();
        piece.setName("pc");
        unitDao.create(piece);
        ProductDao productDao = helper.getDao(OrmProduct.class);
        OrmProduct product = productDao.newElement();
        product.setName(name);
        product.setUnit(piece);
        product.setValue("vat_rate", OrmVatRate.Vat20);
        productDao.create(product);
        // Barcode register entry tying the code to the product in pieces; scans are looked up
        // through these entries.
        OrmProductBarcode productBarcode = new OrmProductBarcode();
        productBarcode.setBarcode(barcode);
        productBarcode.setProduct(product);
        productBarcode.setUnit(piece);
        helper.getDao(OrmProductBarcode.class).create(productBarcode);
        return product;
    }

    static OrmPriceType retail() throws Exception {
        return ProjectHelper.instance().<CatalogDao<OrmPriceType>>getDao(OrmPriceType.class).queryForId(RETAIL);
    }

    static OrmWarehouse warehouse(UUID id) throws Exception {
        return ProjectHelper.instance().<CatalogDao<OrmWarehouse>>getDao(OrmWarehouse.class).queryForId(id);
    }

    /** Posts a setting-prices document of the retail price type dated then, one price per product. */
    static OrmSettingPricesOfProducts setPrices(DateTime periodAt, Object... productsAndPrices) throws Exception {
        OrmSettingPricesOfProducts document = new OrmSettingPricesOfProducts();
        document.setPeriodAt(periodAt);
        // Arguments come in pairs, product then price string: (tea, "100.00", coffee, "50.00")
        // makes two lines; an odd count throws ArrayIndexOutOfBoundsException at i + 1, other
        // types ClassCastException.
        for (int i = 0; i < productsAndPrices.length; i += 2) {
            OrmSettingPricesOfProducts.OrmProductItem item = new OrmSettingPricesOfProducts.OrmProductItem();
            item.setId(UUID.randomUUID());
            item.setProduct((OrmProduct) productsAndPrices[i]);
            item.setUnit(((OrmProduct) productsAndPrices[i]).getUnit());
            item.setPriceType(retail());
            item.setPrice(new OrmCurrencyNumber((String) productsAndPrices[i + 1]));
            document.getProductItemList().add(item);
        }
        ProjectHelper.instance().<SettingPricesOfProductsDao>getDao(OrmSettingPricesOfProducts.class).makePosted(document, DocumentDao.PostMode.POST);
        return document;
    }

    static int inStock(OrmProduct product, OrmWarehouse warehouse) throws Exception {
        // Element 0 of the array getInStock returns; intValueExact throws if it has a fraction or
        // does not fit an int.
        return ProjectHelper.instance().<ProductInStockDao>getDao(OrmProductInStock.class).getInStock(product, null, warehouse)[0].intValueExact();
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static void settle() {
        // Five rounds of 20 ms, 100 ms of looper time, so work that posts further work still runs.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A list opened in the container for browsing, as a main screen entry opens it. */
    static Opened openList(Class<?> listClass) throws Exception {
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", listClass.getName());
        BundleHelper.put(null, extras, "pagination", false);
        BundleHelper.put(null, extras, "selection", false);
        return new Opened(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras));
    }

    /** A document's form opened on the document, as its list opens it. */
    static Opened openForm(Class<?> activityClass, Object document) throws Exception {
        Bundle extras = new Bundle();
        // The document goes in as the object extra, which Opened.object reads back.
        BundleHelper.put(null, extras, "object", document);
        return new Opened(new Intent(RuntimeEnvironment.getApplication(), activityClass).putExtras(extras));
    }

    /** Opens the screen the activity started last. */
    static Opened next(Activity from) throws Exception {
        // Takes one intent off the shadow's queue; null means nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return new Opened(intent);
    }

    /** Hands the closed screen's result back to the screen that opened it, which comes to the front. */
    static void giveBack(Opened opener, Opened closed) {
        assertTrue(closed.activity.isFinishing());
        opener.controller.pause();
        // Pause, receive, resume follows the real order, onActivityResult before the opener
        // resumes.
        shadowOf(opener.activity).receiveResult(closed.intent, shadowOf(closed.activity).getResultCode(),
                shadowOf(closed.activity).getResultIntent());
        opener.controller.resume();
        settle();
    }

    /** A form's tab (0 the header, 1 the lines). */
    static void tab(Activity form, int index) {
        ((ViewPager2) form.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        // setCurrentItem without smooth scrolling switches the page at once.
        settle();
    }

    /** The texts of each row shown in the page's grid. */
    static List<List<String>> rows(View page) {
        settle();
        List<List<String>> rows = new ArrayList<>();
        RecyclerView grid = findGrid(page);
        // One list per laid-out child, its visible texts in order.
        for (int i = 0; i < grid.getChildCount(); i++) rows.add(AppRun.visibleTexts(grid.getChildAt(i)));
        return rows;
    }

    static void tapRow(View page, String text) {
        row(page, text).performClick();
        settle();
    }

    /** A long tap starts the multiple selection with the row. */
    static void longTapRow(View page, String text) {
        row(page, text).performLongClick();
        settle();
    }

    private static View row(View page, String text) {
        settle();
        RecyclerView grid = findGrid(page);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Texts are joined with spaces and searched as a substring, so "Tea" matches any row
            // containing it, and the first such row wins.
            if (String.join(" ", AppRun.visibleTexts(grid.getChildAt(i))).contains(text)) return grid.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + rows(page));
    }

    /** The shown grid: the current page's in a form. */
    private static RecyclerView findGrid(View view) {
        // ViewPager2 holds its pages in a RecyclerView that is its direct child; skipping that one
        // lets the walk reach the grid on the page, while isShown and a set adapter rule out
        // hidden or empty grids.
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
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        findShown(page, R.id.fab_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A popup that was already the latest before the tap is ignored; with no new popup the
        // button acted directly and title is unused.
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

    static View findShown(View view, int id) {
        // Depth-first; a view counts only when it and its ancestors are visible, so hidden views
        // sharing the id are passed over.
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
        return activity.getWindow().getDecorView();
    }

    /** The view of the dialog fragment the screen (or one of its fragments) shows. */
    static View dialog(OrmActivity activity) {
        // Settling first lets a dialog the last step asked for get shown.
        settle();
        DialogFragment shown = shownDialog(activity.getSupportFragmentManager());
        assertNotNull("no dialog", shown);
        return shown.getDialog().getWindow().getDecorView();
    }

    static void closeDialog(OrmActivity activity) {
        // Dismisses the innermost shown dialog fragment; with none shown this throws
        // NullPointerException.
        shownDialog(activity.getSupportFragmentManager()).dismiss();
        settle();
    }

    private static DialogFragment shownDialog(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            // A showing dialog fragment is searched for a dialog shown from inside it first, so
            // nested dialogs resolve to the top one.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()) {
                DialogFragment inner = shownDialog(fragment.getChildFragmentManager());
                return inner != null ? inner : (DialogFragment) fragment;
            }
            // Other fragments are searched through their children only when added, since a
            // detached fragment's child manager throws.
            DialogFragment found = fragment.isAdded() ? shownDialog(fragment.getChildFragmentManager()) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Types the text into the field and confirms it with the keyboard's action key. */
    static void type(View root, int id, String value) {
        EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Taps the item of a shown list that reads the text. */
    static void tapText(View root, String text) {
        // The list inside root with id list; an item matches when one of its visible texts equals
        // text exactly, and performItemClick runs the list's item click listener.
        ListView list = root.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Prints the posted document of the form (which offers Print) through the template named: the HTML handed to the print framework. */
    public static String print(OrmActivity form, String template) {
        printJobs.clear();
        // Print must be visible in the form's options menu.
        assertTrue(shadowOf(form).getOptionsMenu().findItem(R.id.action_print).isVisible());
        menu(form, R.id.action_print);
        tapText(dialog(form), template);
        // Exactly one job: a template that printed nothing, or more than once, fails here.
        assertEquals(1, printJobs.size());
        return printJobs.get(0)[1];
    }

    /** The HID scanner: the code typed as keys into the resumed screen, then Enter. */
    static void scan(Activity activity, String code) {
        // Each character becomes its key events, a down and an up per key, from the virtual
        // keyboard map; Enter down and up then mark the end of the code.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }
}

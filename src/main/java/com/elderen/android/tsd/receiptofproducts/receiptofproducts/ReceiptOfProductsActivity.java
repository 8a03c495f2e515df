/*
 * Edits one receipt-of-products document, read from the "object" key, on two ViewPager2 pages: a
 * detail fragment and a product item list fragment, each with a titled tab. Menu actions and the
 * back handler first ask the document's DAO whether it may be edited (canEdit), then call
 * makePosted with WRITE, POST or UNPOST. makePosted validates both fragments, recomputes the total
 * and saves through the DAO; for any mode but WRITE it also schedules a sync job. exit hands the
 * document back to the caller with RESULT_OK. The nested PrintTemplateSelectionDialog lists
 * matching print templates, fills the chosen one with the document's data and prints it.
 */
package com.elderen.android.tsd.receiptofproducts.receiptofproducts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.helpers.PrintHelper;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fragments, tab index and document live in the base class's value store under string keys, so
 * the pager adapter and the menu and back handlers all reach the same instances.
 */
public class ReceiptOfProductsActivity extends OrmActivity {

    /**
     * Returns null until the pager adapter has built page 0; handleBackPressed and makePosted call
     * it directly.
     */
    private ReceiptOfProductsDetailFragment getReceiptOfProductsDetailFragment() {
        return getValue("receiptOfProductsDetailFragment");
    }

    private void setReceiptOfProductsDetailFragment(ReceiptOfProductsDetailFragment receiptOfProductsDetailFragment) {
        setValue("receiptOfProductsDetailFragment", receiptOfProductsDetailFragment);
    }

    /**
     * Returns null until the pager adapter has built page 1.
     */
    private ReceiptOfProductsProductItemListFragment getReceiptOfProductsProductItemListFragment() {
        return getValue("receiptOfProductsProductItemListFragment");
    }

    private void setReceiptOfProductsProductItemListFragment(ReceiptOfProductsProductItemListFragment receiptOfProductsProductItemListFragment) {
        setValue("receiptOfProductsProductItemListFragment", receiptOfProductsProductItemListFragment);
    }

    /**
     * Page the pager opens on; falls back to 0, the detail page, when nothing is stored.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int tabIndex) {
        setValue("tabIndex", tabIndex);
    }

    /**
     * The document being edited; onCreate closes the screen at once when this is null.
     */
    private OrmReceiptOfProducts getReceiptOfProducts() {
        return ((OrmReceiptOfProducts) getValue("object"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Проверка передастся ли объект для работы
        if (getReceiptOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            // finish() does not end onCreate, so this return keeps the code below from using the
            // null document.
            return;
        }

        // Строим ключи связи штрихкодов упаковок с товарными позициями
        OrmReceiptOfProducts.OrmPackageBarcodeItem.buildBindingKeys(getReceiptOfProducts().getPackageBarcodeItemList(), getReceiptOfProducts().getProductItemList());

        // Скрываем клавиатуру при открытии экрана
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Устанавливаем заголовок и инициализируем toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // The title is rebuilt from the document again in makePosted after each save.
            getSupportActionBar().setTitle(StringHelper.toString(getReceiptOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Готовим фрагменты для ViewPager
        ViewPager2 viewPager2 = findViewById(R.id.view_pager);
        // Each page's fragment is created once and cached by key, so later createFragment calls
        // return the instance the activity's handlers already use instead of a fresh, empty one.
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @Override
            public Fragment createFragment(int position) {
                // Position 0 is the detail page and 1 is the item list; the null fallback lies
                // outside the two positions getItemCount reports.
                switch (position) {
                    case 0:
                        ReceiptOfProductsDetailFragment receiptOfProductsDetailFragment = getReceiptOfProductsDetailFragment();
                        if (receiptOfProductsDetailFragment == null) {
                            receiptOfProductsDetailFragment = new ReceiptOfProductsDetailFragment();
                            receiptOfProductsDetailFragment.setRetainInstance(true);
                            setReceiptOfProductsDetailFragment(receiptOfProductsDetailFragment);
                        }

                        return receiptOfProductsDetailFragment;
                    case 1:
                        ReceiptOfProductsProductItemListFragment receiptOfProductsProductItemListFragment = getReceiptOfProductsProductItemListFragment();
                        if (receiptOfProductsProductItemListFragment == null) {
                            receiptOfProductsProductItemListFragment = new ReceiptOfProductsProductItemListFragment();
                            receiptOfProductsProductItemListFragment.setRetainInstance(true);
                            setReceiptOfProductsProductItemListFragment(receiptOfProductsProductItemListFragment);
                        }

                        return receiptOfProductsProductItemListFragment;
                }

                return null;
            }
        });
        // Reopens the stored page, or page 0 when no index is stored.
        viewPager2.setCurrentItem(getTabIndex());
        // With the offscreen limit equal to the page count (2), ViewPager2 builds and keeps both
        // pages, so both fragments exist for validation and back handling even if the second tab
        // is never opened.
        viewPager2.setOffscreenPageLimit(viewPager2.getAdapter().getItemCount());

        // Устанавливаем вкладки
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Tab text follows the page positions: 0 gets the document title and 1 gets the plural
            // item title; R.string.unavailable is passed along as the fallback.
            new TabLayoutMediator(tabLayout, viewPager2, (tab, position) ->
                    tab.setText(StringHelper.toString(
                            ((position == 0) ? this.getResources().getString(R.string.document_receipt_of_products) :
                                    (position == 1) ? this.getResources().getString(R.string.document_receipt_of_products_product_item_plural) : null),
                            R.string.unavailable
                    ))
            ).attach();
        }
    }

    @Override
    public void handleBackPressed() {
        // The detail fragment handles back first, then the list fragment; if either returns true,
        // it has handled the press and the activity stops here.
        if (getReceiptOfProductsDetailFragment().onBackPressed())
            return;

        if (getReceiptOfProductsProductItemListFragment().onBackPressed())
            return;

        final OrmReceiptOfProducts receiptOfProducts = getReceiptOfProducts();
        // Unsaved changes bring up Save, Don't save and Cancel; a document with no changes simply
        // closes with RESULT_CANCELED.
        if (receiptOfProducts.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(receiptOfProducts)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(receiptOfProducts)));
            // Save writes the document without posting it (WRITE), then returns it through exit;
            // if canEdit is false, a snackbar is shown and the screen stays open.
            builder.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                try {
                    final ProjectHelper projectHelper = ProjectHelper.instance();

                    final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);
                    if (receiptOfProductsDao.canEdit(getReceiptOfProducts())) {
                        makePosted(DocumentDao.PostMode.WRITE);

                        exit();
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A validation failure in makePosted arrives here as a RuntimeException
                    // carrying the reason, and that reason is shown in the error dialog.
                    e.printStackTrace();

                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

                    errorBuilder.setTitle(R.string.error);
                    errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    errorBuilder.setNeutralButton(R.string.action_ok, null);
                    errorBuilder.show();
                }
            });
            // Closes without saving; the caller gets RESULT_CANCELED and no document.
            builder.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                setResult(RESULT_CANCELED);

                finish();
            });
            // Cancel has no listener, so it only closes the prompt and leaves the screen open.
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.receipt_of_products_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuId = item.getItemId();

        // Нажата кнопка "Домой"
        if (menuId == android.R.id.home) {
            // Home goes through the back dispatcher, so it takes the same path as the system back
            // button, including the unsaved-changes prompt.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }
        // Нажата кнопка "Печать"
        else if (menuId == R.id.action_print) {
            // Printing needs a document that is posted and has no unsaved changes; the posted
            // check runs first, so an unposted document that also has changes shows only the
            // must-be-posted message.
            if (!getReceiptOfProducts().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();

                return true;
            } else if (getReceiptOfProducts().isDirty()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();

                return true;
            }

            // The dialog gets the document in its arguments and loads its own template list.
            showDialog(PrintTemplateSelectionDialog.newInstance(getReceiptOfProducts()));

            return true;
        }
        // Нажата кнопка "Провести"
        else if (menuId == R.id.action_make_posted) {
            // Each saving action repeats one pattern: clear focus, check canEdit, call makePosted,
            // then show a snackbar or close; any exception is shown in an error dialog.
            clearFocus();

            try {

                final ProjectHelper projectHelper = ProjectHelper.instance();

                final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);
                if (receiptOfProductsDao.canEdit(getReceiptOfProducts())) {
                    // Posts the document and keeps the screen open; because the mode is POST,
                    // makePosted also schedules a sync.
                    makePosted(DocumentDao.PostMode.POST);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }
        // Нажата кнопка "Провести и закрыть"
        else if (menuId == R.id.action_make_posted_and_exit) {
            clearFocus();

            try {
                final ProjectHelper projectHelper = ProjectHelper.instance();

                final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);
                if (receiptOfProductsDao.canEdit(getReceiptOfProducts())) {
                    // Same as post, but exit returns the posted document to the caller with
                    // RESULT_OK.
                    makePosted(DocumentDao.PostMode.POST);

                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }
        // Нажата кнопка "Распровести"
        else if (menuId == R.id.action_make_unposted) {
            clearFocus();

            try {
                final ProjectHelper projectHelper = ProjectHelper.instance();

                final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);
                if (receiptOfProductsDao.canEdit(getReceiptOfProducts())) {
                    // UNPOST also schedules a sync inside makePosted, since only WRITE skips it.
                    makePosted(DocumentDao.PostMode.UNPOST);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_unposting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }
        // Нажата кнопка "Записать"
        else if (menuId == R.id.action_make_writed) {
            clearFocus();

            try {
                final ProjectHelper projectHelper = ProjectHelper.instance();

                final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);
                if (receiptOfProductsDao.canEdit(getReceiptOfProducts())) {
                    // WRITE saves locally and schedules no sync job.
                    makePosted(DocumentDao.PostMode.WRITE);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }
        // Нажата кнопка "Записать и закрыть"
        else if (menuId == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                final ProjectHelper projectHelper = ProjectHelper.instance();

                final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);
                if (receiptOfProductsDao.canEdit(getReceiptOfProducts())) {
                    // Saves without posting, then returns the document to the caller through exit.
                    makePosted(DocumentDao.PostMode.WRITE);

                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);

                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }
        // Нажата кнопка "Выйти"
        else if (menuId == R.id.action_exit) {
            try {
                // Leaves without saving, but exit still returns the document with RESULT_OK even
                // if it has unsaved changes.
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void exit() {
        Bundle intentArgs = new Bundle();
        // The document goes back under the same "object" key this activity reads it from.
        BundleHelper.put(null, intentArgs, "object", getReceiptOfProducts());

        Intent data = new Intent();
        data.putExtras(intentArgs);

        // RESULT_OK is set on every exit call, whether or not anything was saved during this
        // session.
        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Провести и сохранить документ
     *
     * @param postMode режим проведения
     * @throws Exception если что то пошло не так
     */
    public void makePosted(final DocumentDao.PostMode postMode) throws Exception {
        OrmValueValidator.ValidationResult validationResult;

        // The detail page is validated before the item list; the first failure throws its reason,
        // and nothing is saved.
        validationResult = getReceiptOfProductsDetailFragment().validate();
        if (!validationResult.isSuccess())
            throw new RuntimeException(validationResult.getReason());

        validationResult = getReceiptOfProductsProductItemListFragment().validate();
        if (!validationResult.isSuccess())
            throw new RuntimeException(validationResult.getReason());

        try {
            final ProjectHelper projectHelper = ProjectHelper.instance();

            final ReceiptOfProductsDao receiptOfProductsDao = (ReceiptOfProductsDao) projectHelper.getDao(OrmReceiptOfProducts.class);

            // Перед сохранением документа уточняем текущий общий расчёт
            OrmReceiptOfProducts receiptOfProducts = getReceiptOfProducts();
            // The total is recomputed from the item list just before saving, with the include-VAT
            // flag, so the stored amount matches the items whatever the fragments last set.
            receiptOfProducts.setAmount(OrmReceiptOfProducts.OrmProductItem.fetchAmountWithVat(receiptOfProducts.getProductItemList(), receiptOfProducts.isAmountIncludeVat()));

            // The DAO carries out the mode: WRITE, POST or UNPOST.
            receiptOfProductsDao.makePosted(receiptOfProducts, postMode);

            // The title is refreshed from the saved document so it shows the document's current
            // state.
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(StringHelper.toString(receiptOfProducts, R.string.unavailable));

            // Only POST and UNPOST schedule a sync, and only for this one document.
            if (!postMode.equals(DocumentDao.PostMode.WRITE))
                SyncJob.schedule(new OrmReceiptOfProducts[]{receiptOfProducts});
        } catch (SQLException e) {
            // An SQLException is rethrown as is; any other exception is wrapped in a
            // RuntimeException that keeps its message and cause, so callers can show
            // getLocalizedMessage. Validation errors are raised before this try and are not
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Класс диалогового окна выбора шаблона для печати
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * Создание диалога выбора шаблона печати
         *
         * @param receiptOfProducts документ для печати
         * @return диалог выбора шаблона печати
         */
        public static PrintTemplateSelectionDialog newInstance(OrmReceiptOfProducts receiptOfProducts) {
            // Creates the dialog with the document in its fragment arguments.
            PrintTemplateSelectionDialog printTemplateSelectionDialog = new PrintTemplateSelectionDialog();

            Bundle intentArgs = new Bundle();
            // Stored under the key that getReceiptOfProducts reads back.
            BundleHelper.put(null, intentArgs, "receiptOfProducts", receiptOfProducts);
            printTemplateSelectionDialog.setArguments(intentArgs);

            return printTemplateSelectionDialog;
        }

        /**
         * @return документ для печати
         */
        private OrmReceiptOfProducts getReceiptOfProducts() {
            return getValue("receiptOfProducts");
        }

        private void setReceiptOfProducts(OrmReceiptOfProducts receiptOfProducts) {
            setValue("receiptOfProducts", receiptOfProducts);
        }

        /**
         * @return список шаблонов печати
         */
        private List<OrmPrintTemplate> getPrintTemplateList() {
            // Cached template list; the query runs only when this is null or empty.
            return getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> printTemplateList) {
            setValue("printTemplateList", printTemplateList);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout must provide the toolbar and list IDs used in onViewCreated.
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Tapping the toolbar or its back arrow both close the dialog without printing.
            toolbar.setOnClickListener(v -> getOrmActivity().dismissDialog());
            toolbar.setNavigationOnClickListener(v -> getOrmActivity().dismissDialog());

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();
            // An empty result is not treated as cached, so the query runs again the next time the
            // view is created.
            if (printTemplateList == null || printTemplateList.isEmpty()) {
                try {

                    final ProjectHelper projectHelper = ProjectHelper.instance();
                    final PrintTemplateDao printTemplateDao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);

                    QueryBuilder<OrmPrintTemplate, UUID> printTemplateQueryBuilder = printTemplateDao.queryBuilder();
                    // Selects templates not marked internal whose target_model_list matches this
                    // document type, ordered by search_name ascending.
                    printTemplateQueryBuilder.where()
                            .eq("internal", false)
                            .and()
                            .like("target_model_list", new String[]{"OrmReceiptOfProducts"});
                    printTemplateQueryBuilder.orderBy("search_name", true);

                    printTemplateList = printTemplateQueryBuilder.query();

                    setPrintTemplateList(printTemplateList);
                } catch (SQLException e) {
                    // On a query error a toast is shown; the list stays null and the dialog shows
                    // no rows.
                    e.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // Rows are added in list order, so a clicked position i is also the index into
            // getPrintTemplateList.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);
            if (printTemplateList != null && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplateList)
                    adapter.add(StringHelper.toString(printTemplate));
            }

            final NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                try {

                    final ProjectHelper projectHelper = ProjectHelper.instance();
                    final PrintTemplateDao printTemplateDao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);

                    // The template is read from the cached list; the adapter only holds display
                    // strings.
                    final OrmPrintTemplate printTemplate = getPrintTemplateList().get(i);

                    Map<String, Object> urlArgs = new HashMap<>();
                    // Template arguments: the document itself, its amount in rubles written as
                    // words, whether the organization uses VAT, and the VAT amounts grouped by
                    // rate as map entries.
                    urlArgs.put("object", getReceiptOfProducts());
                    urlArgs.put("amountInWords", NumberHelper.russianRubles(getReceiptOfProducts().getAmount()));
                    urlArgs.put("useVat", VatRateHelper.isUseVat(getReceiptOfProducts().getOrganization()));
                    urlArgs.put("vatAmountByRate", OrmReceiptOfProducts.OrmProductItem.fetchVatAmountByRate(getReceiptOfProducts().getProductItemList(), getReceiptOfProducts().isAmountIncludeVat()).entrySet());
                    // The compiled template output is printed, with the document's display string
                    // as the job title.
                    String data = printTemplateDao.compile(printTemplate, urlArgs);

                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getReceiptOfProducts()), data);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // Only SQLException is caught here; other exceptions still propagate after the
                    // finally block.
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // The dialog is closed after every click, whether printing succeeded or
                    // failed.
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }
}

/*
 * Lets the user check off the product items of a single sale, receipt or refund document against
 * their required quantities, then marks the document as assembled. Product items and package
 * barcode items are held in two observable collections. Observers registered in onResume react to
 * any insert, remove or checked_quantity change: they refresh the remaining-count button and write
 * both lists as JSON to shared preferences under a per-document key. On a fresh start, onCreate
 * merges that JSON back into the lists, so progress survives closing the screen. The complete
 * button first reports shortfalls or excesses in a dialog. Only when there are none does it run
 * bulkAssembled, which calls the assembly-state controller on an IO thread and then posts each
 * returned document and schedules a sync for it; when a document comes back, it is returned with
 * RESULT_OK.
 */
package com.elderen.android.tsd.productitems;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elderen.android.natiwator.sdk.core.controllers.registers.AssemblyStateController;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.network.converters.other.PackageBarcodeItemConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.ProductItemConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.receiptofproducts.receiptofproducts.ReceiptOfProductsDetailFragment;
import com.elderen.android.tsd.refundsofproducts.refundofproducts.RefundOfProductsDetailFragment;
import com.elderen.android.tsd.salesofproducts.saleofproducts.SaleOfProductsDetailFragment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ProductItemValidationActivity extends OrmActivity {
    
    /**
     * Time in milliseconds of the previous back press. Because it starts at 0, the first press
     * only shows the hint: 0 + 2000 is far below the current time.
     */
    private long back_pressed;
    private ExtendedFloatingActionButton bnComplete;
    /**
     * Subscription to the assembly request started by the complete button. It is disposed in
     * onDestroy so its callbacks don't run against a destroyed activity.
     */
    private Disposable assemblyDisposable;
    
    // <editor-fold defaultstate="collapsed" desc="Properties">
    @Nullable
    private ProductItemValidationFragment getProductItemValidationFragment() {
        // Kept under a string key through getValue rather than a plain field. The pager adapter
        // reuses this instance instead of creating a new fragment each time position 0 is
        // requested.
        return (ProductItemValidationFragment) getValue("productItemValidationFragment");
    }
    private void setProductItemValidationFragment(ProductItemValidationFragment value) {
        setValue("productItemValidationFragment", value);
    }
    
    /**
     * Detail page for position 1. It stays null until the adapter first builds it, and remains
     * null when the document is none of the three handled types.
     */
    @Nullable
    private OrmFragment getDocumentDetailFragment() {
        return (OrmFragment) getValue("documentDetailFragment");
    }
    
    private void setDocumentDetailFragment(OrmFragment value) {
        setValue("documentDetailFragment", value);
    }
    
    /**
     * Unchecked cast: the type the caller expects decides T, so a wrong expectation fails only
     * where the result is used.
     */
    @Nullable
    private <T extends OrmDocument> T getDocument() {
        return (T) getValue("object");
    }
    
    private <T extends OrmDocument> void setDocument(T value) {
        setValue("object", value);
    }
    
    /**
     * Warehouse slot sent to the assembly controller with every request; it may be null.
     */
    @Nullable
    private OrmWarehouseSlot getSlot() {
        return (OrmWarehouseSlot) getValue("slot");
    }
    
    private void setSlot(@Nullable OrmWarehouseSlot value) {
        setValue("slot", value);
    }
    
    /**
     * Product items to validate. refreshCompleteButton and the complete button iterate it without
     * a null check, so it has to be set before onCreate runs.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        return (OrmCollection<ProductItem>) getValue("productItemList");
    }
    
    private void setProductItemList(OrmCollection<ProductItem> value) {
        setValue("productItemList", value);
    }
    
    /**
     * Package barcode items tied to the product items. They are counted per product item to
     * validate marked products, and they are attached to each posted document.
     */
    private OrmCollection<PackageBarcodeItem> getPackageBarcodeItemList() {
        return (OrmCollection<PackageBarcodeItem>) getValue("packageBarcodeItemList");
    }
    
    private void setPackageBarcodeItemList(OrmCollection<PackageBarcodeItem> value) {
        setValue("packageBarcodeItemList", value);
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Methods">
    private final ProductItemConverter productItemConverter = new ProductItemConverter(ProjectHelper.instance());
    /**
     * Converters that turn both lists to and from the JSON arrays kept in shared preferences.
     */
    private final PackageBarcodeItemConverter packageBarcodeItemConverter = new PackageBarcodeItemConverter(ProjectHelper.instance());
    
    /**
     * Per-item observer keyed on checked_quantity. Any change to a checked quantity refreshes the
     * remaining count and saves progress at once, so no edit is lost if the activity is closed.
     */
    private final OrmKeyValueObserver<ProductItem, OrmDecimal> productItemFieldObserver = new OrmKeyValueObserver<>() {
        @Override
        public String getKey() {
            return "checked_quantity";
        }
        
        @Override
        public void onChange(ProductItem observable, String key, OrmDecimal oldValue, OrmDecimal newValue) {
            refreshCompleteButton();
            savePrefs();
        }
    };
    
    /**
     * Keeps the per-item observer in step with list membership: inserted items get it and removed
     * items lose it. Every list change also refreshes the button and saves progress.
     */
    private final ObservableList.ListObserver<ProductItem> productItemListObserver = new ObservableList.ListObserver<>() {
        @Override
        public void onChange(Collection<ObservableList.Change<ProductItem>> transaction) {
            refreshCompleteButton();
            savePrefs();
        }
        
        @Override
        public void onInsert(Collection<ObservableList.Change<ProductItem>> transaction) {
            for (ObservableList.Change<ProductItem> change : transaction) {
                registerObserver(change.value, productItemFieldObserver);
            }
            refreshCompleteButton();
            savePrefs();
        }
        
        @Override
        public void onRemove(Collection<ObservableList.Change<ProductItem>> transaction) {
            for (ObservableList.Change<ProductItem> change : transaction) {
                unregisterObserver(change.value, productItemFieldObserver);
            }
            refreshCompleteButton();
            savePrefs();
        }
    };
    
    /**
     * Package barcode changes don't affect the remaining count, so these callbacks only save
     * progress.
     */
    private final ObservableList.ListObserver<PackageBarcodeItem> packageBarcodeItemListObserver = new ObservableList.ListObserver<>() {
        @Override
        public void onChange(Collection<ObservableList.Change<PackageBarcodeItem>> transaction) {
            savePrefs();
        }
        
        @Override
        public void onInsert(Collection<ObservableList.Change<PackageBarcodeItem>> transaction) {
            savePrefs();
        }
        
        @Override
        public void onRemove(Collection<ObservableList.Change<PackageBarcodeItem>> transaction) {
            savePrefs();
        }
    };
    
    /**
     * Counts items whose isChecked() is false. For example, 3 unchecked items give the remain text
     * with 3 and an extended button, while 0 collapses the button. The null guard covers calls
     * that arrive before onCreate has found the button.
     */
    private void refreshCompleteButton() {
        if (bnComplete != null) {
            int productItemNotChecked = 0;
            for (ProductItem productItem : getProductItemList()) {
                if (!productItem.isChecked()) {
                    productItemNotChecked++;
                }
            }
            bnComplete.setText(getString(R.string.format_msg_remain, NumberHelper.roundFormat(productItemNotChecked)));
            if (productItemNotChecked > 0) {
                bnComplete.setExtended(true);
            } else {
                bnComplete.setExtended(false);
            }
        }
    }
    
    /**
     * Key of the saved progress for the current document.
     */
    private String getPrefKey() {
        return getPrefKey(getDocument());
    }
    
    /**
     * Static so clearPrefs can build the same key from a document alone. The key joins the class
     * name and the document's string id with a colon, giving one entry per document.
     */
    private static <T extends OrmDocument> String getPrefKey(T document) {
        return "ProductItemValidationActivity" + ":" + OrmHelper.extractStringId(document);
    }
    
    /**
     * Rewrites the whole saved entry from the current lists on every change. A list that is null
     * or empty, or that serializes to nothing, is left out. If both lists are left out, the entry
     * is removed rather than stored as an empty object.
     */
    private void savePrefs() {
        ProjectHelper projectHelper = ProjectHelper.instance();
        SharedPreferences sharedPreferences = projectHelper.getPreferences();
        JsonObject jsonObject = new JsonObject();
        List<ProductItem> productItemList = getProductItemList();
        if ((productItemList != null) && !productItemList.isEmpty()) {
            JsonArray jsonArray = productItemConverter.serialize(productItemList);
            if ((jsonArray != null) && !jsonArray.isJsonNull() && !jsonArray.isEmpty()) {
                jsonObject.add("productItemList", jsonArray);
            }
        }
        List<PackageBarcodeItem> packageBarcodeItemList = getPackageBarcodeItemList();
        if ((packageBarcodeItemList != null) && !packageBarcodeItemList.isEmpty()) {
            JsonArray jsonArray = packageBarcodeItemConverter.serialize(packageBarcodeItemList);
            if ((jsonArray != null) && !jsonArray.isJsonNull() && !jsonArray.isEmpty()) {
                jsonObject.add("packageBarcodeItemList", jsonArray);
            }
        }
        String key = getPrefKey();
        // An empty object means there is nothing to restore, so any older entry is dropped instead
        // of keeping stale progress.
        if (!jsonObject.isJsonNull() && !jsonObject.isEmpty()) {
            sharedPreferences.edit().putString(key, jsonObject.toString()).apply();
        } else {
            if (sharedPreferences.contains(key)) {
                sharedPreferences.edit().remove(key).apply();
            }
        }
    }
    
    /**
     * Drops the saved progress for this activity's document; called after a successful assembly.
     */
    public void clearPrefs() {
        clearPrefs(getDocument());
    }
    
    /**
     * Static form, usable without an activity instance, given the document whose progress should
     * be dropped.
     */
    public static <T extends OrmDocument> void clearPrefs(T document) {
        ProjectHelper projectHelper = ProjectHelper.instance();
        SharedPreferences sharedPreferences = projectHelper.getPreferences();
        String key = getPrefKey(document);
        if (sharedPreferences.contains(key)) {
            sharedPreferences.edit().remove(key).apply();
        }
    }
    
    /**
     * Merges saved progress into the lists the activity already holds instead of replacing them.
     * Saved checked quantities are spread over matching current items, and saved package barcodes
     * are kept only if they still match a current product item. Runs from onCreate, before
     * onResume registers the observers.
     */
    private void restorePrefs() throws SQLException {
        ProjectHelper projectHelper = ProjectHelper.instance();
        PackageBarcodeItemDao packageBarcodeItemDao = (PackageBarcodeItemDao) projectHelper.getDao(PackageBarcodeItem.class);
        SharedPreferences sharedPreferences = projectHelper.getPreferences();
        String key = getPrefKey();
        String value = sharedPreferences.getString(key, null);
        // A missing entry or an empty string means there is nothing to restore.
        if ((value != null) && !value.isEmpty()) {
            JsonElement jsonElement = JsonParser.parseString(value);
            if ((jsonElement != null) && !jsonElement.isJsonNull() && jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if ((jsonObject != null) && !jsonObject.isJsonNull() && jsonObject.isJsonObject()) {
                    jsonElement = jsonObject.get("productItemList");
                    if ((jsonElement != null) && jsonElement.isJsonArray()) {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        if ((jsonArray != null) && !jsonArray.isJsonNull() && !jsonArray.isEmpty()) {
                            List<ProductItem> productItemList = productItemConverter.deserialize(jsonArray);
                            if ((productItemList != null) && !productItemList.isEmpty()) {
                                // Each saved item is matched by product, feature, unit, series and
                                // serial number. Its saved checked quantity is poured into
                                // matching items whose isChecked() is false, and the loop stops
                                // once nothing is left. Example: saved 5, with matches of quantity
                                // 3 checked 0 and quantity 4 checked 1. The first match takes 3,
                                // leaving 2; the second takes min(2, 3) = 2, which ends at 0.
                                for (ProductItem productItem : productItemList) {
                                    for (ProductItem p : ProductItem.findProductItemList(getProductItemList(), productItem.getProduct(),
                                        productItem.getFeature(), productItem.getUnit(), productItem.getSeries(),
                                        productItem.getSerialNumber())) {
                                        if (!p.isChecked()) {
                                            OrmDecimal checkedQuantity = p.getCheckedQuantity();
                                            // Taking the smaller value keeps each target at or
                                            // below its own quantity; whatever does not fit
                                            // carries over to the next match.
                                            OrmDecimal restoredQuantity = productItem.getCheckedQuantity().min(p.getQuantity().subtract(p.getCheckedQuantity()));
                                            p.setCheckedQuantity(checkedQuantity.add(restoredQuantity));
                                            productItem.setCheckedQuantity(productItem.getCheckedQuantity().subtract(restoredQuantity));
                                            if (productItem.getCheckedQuantity().isZero()) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Read independently of the product list, so saved package barcodes are
                    // restored even when no product quantities were saved.
                    jsonElement = jsonObject.get("packageBarcodeItemList");
                    if ((jsonElement != null) && jsonElement.isJsonArray()) {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        if ((jsonArray != null) && !jsonArray.isJsonNull() && !jsonArray.isEmpty()) {
                            List<PackageBarcodeItem> packageBarcodeItemList = packageBarcodeItemConverter.deserialize(jsonArray);
                            if ((packageBarcodeItemList != null) && !packageBarcodeItemList.isEmpty()) {
                                List<PackageBarcodeItem> restorePackageBarcodeItemList = new OrmCollection<>();
                                for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItemList) {
                                    // A saved barcode whose product item no longer exists is
                                    // dropped. Kept barcodes are refreshed through the DAO before
                                    // being added.
                                    ProductItem productItem = ProductItem.findProductItem(getProductItemList(), packageBarcodeItem);
                                    if (productItem != null) {
                                        packageBarcodeItemDao.refreshFields(packageBarcodeItem);
                                        restorePackageBarcodeItemList.add(packageBarcodeItem);
                                    }
                                }
                                // The current list is cleared only when the saved array yields
                                // entries, then refilled with the kept ones. It can end up empty
                                // if none matched.
                                getPackageBarcodeItemList().clear();
                                if (!restorePackageBarcodeItemList.isEmpty()) {
                                    getPackageBarcodeItemList().addAll(restorePackageBarcodeItemList);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Marks the given documents as assembled and returns the controller's per-document results.
     * Work runs on an IO scheduler and results arrive on the main thread. A null or empty input
     * completes at once with an empty list, without contacting the controller.
     */
    public Single<List<AssemblyStateRepository.ResponseDocumentItem>> bulkAssembled(List<? extends OrmDocument> documentList) {
        if (documentList == null || documentList.isEmpty()) {
            return Single.just(new ArrayList<>());
        }
        return Single.<List<AssemblyStateRepository.ResponseDocumentItem>>create(emitter -> {
                try {
                    OrmDialogFragment dialogFragment = getDialogFragment();
                    // The message is set only if the dialog shown is a ProgressDialogFragment. It
                    // goes through post because this code runs off the main thread. One document
                    // and several documents get different wording.
                    if (dialogFragment instanceof ProgressDialogFragment) {
                        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) dialogFragment;
                        if (documentList.size() == 1) {
                            post(() -> progressDialogFragment.setDialogMessage(getString(R.string.msg_assembly_state_assembled)));
                        } else {
                            post(() -> progressDialogFragment.setDialogMessage(getString(R.string.msg_assembly_state_bulk_assembled)));
                        }
                    }
                    ArrayList<AssemblyStateRepository.RequestDocumentItem> requestDocumentItemList = new ArrayList<>();
                    // Each request carries the document's simple class name and id, plus a filter
                    // asking for its item collections; sales also include prepay items. Other
                    // document types are sent with an empty include list.
                    for (OrmDocument document : documentList) {
                        LBFilter filter = new LBFilter();
                        List<LBFilterInclude> include = filter.getInclude();
                        if (document instanceof OrmSaleOfProducts) {
                            include.add(new LBFilterInclude("productItems"));
                            include.add(new LBFilterInclude("packageBarcodeItems"));
                            include.add(new LBFilterInclude("prepayItems"));
                        } else if (document instanceof OrmReceiptOfProducts) {
                            include.add(new LBFilterInclude("productItems"));
                            include.add(new LBFilterInclude("packageBarcodeItems"));
                        } else if (document instanceof OrmRefundOfProducts) {
                            include.add(new LBFilterInclude("productItems"));
                            include.add(new LBFilterInclude("packageBarcodeItems"));
                        }
                        requestDocumentItemList.add(new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), document.getId(), filter));
                        
                    }
                    AssemblyStateController assemblyStateController = (AssemblyStateController) ProjectHelper.instance().getController(OrmAssemblyState.class);
                    // Blocking call made on the IO thread; the activity's single slot is sent for
                    // all documents.
                    AssemblyStateRepository.ResponseBulkAssembled responseBulkAssembled = assemblyStateController.bulkAssembled(requestDocumentItemList, getSlot());
                    // A false result becomes one error for the whole batch, with a localized
                    // message chosen by document count.
                    if (responseBulkAssembled.isResult()) {
                        emitter.onSuccess(responseBulkAssembled.getDocumentItemList());
                    } else {
                        if (documentList.size() == 1) {
                            emitter.onError(new Exception(getString(R.string.msg_assembly_state_assembled_failed)));
                        } else {
                            emitter.onError(new Exception(getString(R.string.msg_assembly_state_bulk_assembled_failed)));
                        }
                    }
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        ).flatMap(responseDocumentItemList -> {
                // Second stage: each returned sale, receipt or refund gets the package barcode
                // list converted to its own item type, is posted, and has a sync job scheduled.
                // Any other document type is skipped. An exception turns the whole result into an
                // error.
                try {
                    ProjectHelper projectHelper = ProjectHelper.instance();
                    for (AssemblyStateRepository.ResponseDocumentItem responseDocumentItem : responseDocumentItemList) {
                        OrmDocument document = responseDocumentItem.getDocument();
                        
                        // The same package barcode list goes to every document in the response,
                        // converted for that document's type.
                        if (document instanceof OrmSaleOfProducts) {
                            ((OrmSaleOfProducts) document).setPackageBarcodeItemList(PackageBarcodeItemDao.toSaleOfProductsPackageBarcodeItemList(getPackageBarcodeItemList()));
                        } else if (document instanceof OrmReceiptOfProducts) {
                            ((OrmReceiptOfProducts) document).setPackageBarcodeItemList(PackageBarcodeItemDao.toReceiptOfProductsPackageBarcodeItemList(getPackageBarcodeItemList()));
                        } else if (document instanceof OrmRefundOfProducts) {
                            ((OrmRefundOfProducts) document).setPackageBarcodeItemList(PackageBarcodeItemDao.toRefundOfProductsPackageBarcodeItemList(getPackageBarcodeItemList()));
                        } else {
                            continue;
                        }
                        
                        // Posting happens before the sync job is scheduled, so the job is given
                        // the posted document.
                        DocumentDao documentDao = (DocumentDao) projectHelper.getDao(document.getClass());
                        documentDao.makePosted(document, DocumentDao.PostMode.POST);
                        SyncJob.schedule(document);
                        
                    }
                } catch (Exception ex) {
                    return Single.error(ex);
                }
                return Single.just(responseDocumentItemList);
            }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    // </editor-fold>
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_item_validation);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The merge runs only on a fresh start. On recreation savedInstanceState is non-null and
        // the merge is skipped, so restored quantities are not added a second time.
        if (savedInstanceState == null) {
            try {
                restorePrefs();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Called after the restore, with both lists, so it sees the merged package barcodes.
        PackageBarcodeItem.buildBindingKeys(getPackageBarcodeItemList(), getProductItemList());

        Toolbar toolbar = findViewById(R.id.toolbar_1);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        // The toolbar close icon cancels at once, unlike the back key, which needs two presses.
        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        bnComplete = findViewById(R.id.bn_complete);
        applyBottomSystemBarInsetsToMargins(bnComplete);
        // Before assembling, each product item is sorted into up to three problem lists. Any entry
        // blocks assembly and is reported in a single dialog.
        bnComplete.setOnClickListener(v -> {
            OrmCollection<ProductItem> notValidatedPackageBarcodeItemList = new OrmCollection<>();
            OrmCollection<ProductItem> notValidatedProductItemList = new OrmCollection<>();
            OrmCollection<ProductItem> overValidatedProductItemList = new OrmCollection<>();
            for (ProductItem productItem : getProductItemList()) {
                OrmProduct product = productItem.getProduct();
                // For products where isMarking() is true, the number of package barcodes found for
                // the item must reach its quantity. Quantity 3 with 2 barcodes is listed; 3 with 3
                // is not.
                if (product != null && product.isMarking()) {
                    OrmDecimal packageBarcodeItemCheckedQuantity = OrmDecimal.valueOf(PackageBarcodeItem.findPackageBarcodeItemList(getPackageBarcodeItemList(), productItem).size());
                    if (productItem.getQuantity().compareTo(packageBarcodeItemCheckedQuantity) > 0) {
                        notValidatedPackageBarcodeItemList.add(productItem);
                    }
                }
                // An item can land in the marking list and also in one quantity list. Only a
                // checked quantity equal to the quantity stays out of both quantity lists.
                if (productItem.getQuantity().compareTo(productItem.getCheckedQuantity()) > 0) {
                    notValidatedProductItemList.add(productItem);
                } else if (productItem.getQuantity().compareTo(productItem.getCheckedQuantity()) < 0) {
                    overValidatedProductItemList.add(productItem);
                }
            }
            // Sections are separated by a blank line and entries within a section by single
            // newlines, with no newline after the last entry.
            StringBuilder stringBuilder = new StringBuilder();
            if (!notValidatedPackageBarcodeItemList.isEmpty()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n\n");
                }
                stringBuilder.append(getString(R.string.msg_not_validated_package_barcode_item_list));
                for (ProductItem productItem : notValidatedPackageBarcodeItemList) {
                    OrmDecimal packageBarcodeItemCheckedQuantity = OrmDecimal.valueOf(PackageBarcodeItem.findPackageBarcodeItemList(getPackageBarcodeItemList(), productItem).size());
                    // Shows the barcode count over the quantity, with trailing zeros stripped,
                    // then the item text. For 2 barcodes against quantity 3 the bracket reads 2/3.
                    stringBuilder.append(" - ").append(String.format(Locale.getDefault(),"[М(%s/%s)] %s", NumberHelper.roundFormat(packageBarcodeItemCheckedQuantity.stripTrailingZeros()), NumberHelper.roundFormat(productItem.getQuantity().stripTrailingZeros()), StringHelper.toString(productItem)));
                    if (notValidatedPackageBarcodeItemList.isLast(productItem)) {
                        continue;
                    }
                    stringBuilder.append("\n");
                }
            }
            if (!notValidatedProductItemList.isEmpty()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n\n");
                }
                stringBuilder.append(getString(R.string.msg_not_validated_product_item_list));
                for (ProductItem productItem : notValidatedProductItemList) {
                    stringBuilder.append(" - ").append(StringHelper.toString(productItem));
                    if (notValidatedProductItemList.isLast(productItem)) {
                        continue;
                    }
                    stringBuilder.append("\n");
                }
            }
            if (!overValidatedProductItemList.isEmpty()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n\n");
                }
                stringBuilder.append(getString(R.string.msg_over_validated_product_item_list));
                for (ProductItem productItem : overValidatedProductItemList) {
                    stringBuilder.append(" - ").append(StringHelper.toString(productItem));
                    if (overValidatedProductItemList.isLast(productItem)) {
                        continue;
                    }
                    stringBuilder.append("\n");
                }
            }
            // If any section was written, the document isn't ready. Show the list and stop without
            // contacting the controller.
            if (stringBuilder.length() > 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialog.setCancelable(true);
                dialog.setTitle(R.string.msg_attention);
                dialog.setMessage(StringHelper.toString(stringBuilder));
                dialog.setPositiveButton(R.string.action_ok, null);
                dialog.show();
                return;
            }
            ArrayList<OrmDocument> documentList = new ArrayList<>();
            documentList.add(getDocument());
            // The progress dialog appears on subscription and is dismissed in doFinally, so it
            // closes on both success and error.
            assemblyDisposable = bulkAssembled(documentList).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                        showDialog(ProgressDialogFragment.newInstance(R.string.msg_please_wait_a_bit, R.string.msg_please_wait_a_bit));
                    }
                ).subscribeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                        dismissDialog();
                    }
                ).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<List<AssemblyStateRepository.ResponseDocumentItem>>() {
                @Override
                public void onSuccess(List<AssemblyStateRepository.ResponseDocumentItem> documentItems) {
                    // Saved progress is cleared once assembly succeeds, even when no document came
                    // back.
                    clearPrefs();
                    // With an empty result the activity stays open and sets no result.
                    if (documentItems.isEmpty()) {
                        return;
                    }
                    // Only the first result is returned, under the key object, since exactly one
                    // document was sent.
                    AssemblyStateRepository.ResponseDocumentItem documentItem = documentItems.get(0);
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", documentItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                
                @Override
                public void onError(Throwable e) {
                    // On failure, saved progress and the open screen are left as they are, so the
                    // user can try again.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ProductItemValidationActivity.this, R.style.DialogStyle);
                    dialog.setTitle(R.string.error);
                    dialog.setMessage(StaticHelper.localizeThrowable(e));
                    dialog.setNeutralButton(R.string.action_ok, null);
                    dialog.show();
                }
            });
        });
        refreshCompleteButton();

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // Page 0 is the validation list. Page 1 is a detail view of the document, present only
        // when a document is set.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        // The fragment is created once and stored, so the adapter hands back the
                        // same instance on later requests.
                        ProductItemValidationFragment productItemValidationFragment = getProductItemValidationFragment();
                        if (productItemValidationFragment == null) {
                            productItemValidationFragment = new ProductItemValidationFragment();
                            productItemValidationFragment.setRetainInstance(true);
                            setProductItemValidationFragment(productItemValidationFragment);
                        }
                        return productItemValidationFragment;
                    }
                    case 1: {
                        OrmFragment ormFragment = getDocumentDetailFragment();
                        if (ormFragment == null) {
                            // The detail fragment type follows the document type. For any other
                            // type nothing is created and null is stored, so the check repeats on
                            // the next request.
                            if (getDocument() instanceof OrmSaleOfProducts) {
                                ormFragment = new SaleOfProductsDetailFragment();
                            } else if (getDocument() instanceof OrmReceiptOfProducts) {
                                ormFragment = new ReceiptOfProductsDetailFragment();
                            } else if (getDocument() instanceof OrmRefundOfProducts) {
                                ormFragment = new RefundOfProductsDetailFragment();
                            }
                            if (ormFragment != null) {
                                Bundle bundle = new Bundle();
                                // The detail page is given readOnly set to true in its arguments.
                                BundleHelper.put(null, bundle, "readOnly", true);
                                ormFragment.setArguments(bundle);
                                ormFragment.setRetainInstance(true);
                            }
                            setDocumentDetailFragment(ormFragment);
                        }
                        return ormFragment;
                    }
                }
                // Reached only for positions beyond the two pages.
                return null;
            }
            
            @Override
            public int getItemCount() {
                // One page without a document, two with one.
                return (getDocument() != null) ? 2 : 1;
            }
        });
        viewPager.setCurrentItem(0);
        // The limit equals the page count, so both pages stay created while swiping.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Tab titles: the validation text for page 0 and the document's text for page 1,
            // falling back to the unavailable string when a value is null.
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(StringHelper.toString((position == 0) ? getResources().getString(R.string.msg_product_item_validation) : (position == 1 ? StringHelper.toString(getDocument(), R.string.unavailable) : null), R.string.unavailable))
            );
            mediator.attach();
        }
    }
    
    @Override
    public void handleBackPressed() {
        // Either fragment may consume the back press first. Otherwise a second press within 2000
        // ms cancels and finishes, and a single press only shows a hint. Example: presses at 10000
        // and 11500 ms exit, since 10000 + 2000 > 11500. A lone press at 12500 would only show the
        // hint.
        if (getProductItemValidationFragment().onBackPressed() || ((getDocumentDetailFragment() != null) && getDocumentDetailFragment().onBackPressed())) {
            return;
        }
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.handleBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_again_to_exit, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
        // Updated on every unconsumed press, including the one that exits.
        back_pressed = System.currentTimeMillis();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes through the back dispatcher, the same path as a system back press.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Attaches the field observer to the items and both list observers. Changes made before
        // this point, such as the restore in onCreate, are not saved by them.
        registerObserver((List) getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getProductItemList(), (Object) productItemListObserver);
        registerObserver((Observable) getPackageBarcodeItemList(), (Object) packageBarcodeItemListObserver);
    }
    
    @Override
    public void onDestroy() {
        // Cancels a pending assembly request so its callbacks don't act on a finished activity.
        if (assemblyDisposable != null) {
            assemblyDisposable.dispose();
        }
        super.onDestroy();
    }
    
}

/*
 * Edits one product barcode record in a dialog. The record sits in the fragment's data holder
 * under the "object" key, and refreshUi binds the product, feature, unit and barcode editors to
 * it. A spinner lists the product's other barcodes and is bound to that same key. Pickers run in
 * ContainerActivity, and their results come back through onFragmentResult, which sets fields on
 * the record. Scans arriving on the platform event bus between onResume and onPause fill the
 * barcode or GTIN. The save button validates the record, writes it through ProductBarcodeDao,
 * schedules a sync and dismisses the dialog.
 */
package com.elderen.android.tsd.productbarcodefilling.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.database.validators.ValidationException;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.viewfactories.ProductBarcodeFillingDialogViewFactory;
import com.elderen.android.tsd.productfeatures.productfeature.ProductFeatureActivity;
import com.elderen.android.tsd.productfeatures.productfeaturelist.ProductFeatureListFragment;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.productunits.productunit.ProductUnitActivity;
import com.elderen.android.tsd.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.tsd.productunits.productunitlist.ProductPackageUnitListFragment;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The record itself is never kept in a field; every method reads it through getProductBarcode. The
 * view fields are assigned in onViewCreated, and that must happen before refreshUi,
 * refreshUiAvailability, refreshFeature or refreshFillBarcode touch them.
 */
public class ProductBarcodeFillingDialogFragment extends OrmDialogFragment {

    /**
     * Request codes passed to startActivityForResult by the three pickers. onFragmentResult
     * switches on them to decide which field of the record receives the returned object, so the
     * three values must stay distinct.
     */
    public static final int ACTIVITY_REQUEST_PRODUCT = 0;
    public static final int ACTIVITY_REQUEST_PRODUCT_FEATURE = 1;
    public static final int ACTIVITY_REQUEST_PRODUCT_UNIT = 2;

    private AppCompatButton bnFillBarcode;
    private OrmEditTextView<String> etBarcode;
    private OrmEditTextView<OrmProduct> etProduct;
    private TextView tvProductFeature;
    private OrmEditTextView<OrmProductFeature> etProductFeature;
    private OrmEditTextView<OrmProductUnit> etProductUnit;

    /**
     * The barcode is stored under the same "object" key that getProductBarcode and
     * setProductBarcode use, so the dialog opens already bound to it.
     */
    public static ProductBarcodeFillingDialogFragment newInstance(final OrmProductBarcode productBarcode) {
        Bundle args = new Bundle();
        BundleHelper.put(null, args, "object", productBarcode);
        ProductBarcodeFillingDialogFragment fragment = new ProductBarcodeFillingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Methods in this class dereference the result without a null check, so an object must be
     * present under "object" before the view is created.
     */
    public OrmProductBarcode getProductBarcode() {
        return (OrmProductBarcode) getValue("object");
    }

    /**
     * The observer registered in onResume watches the "object" key and calls refreshUi on put,
     * change or remove, so replacing the record here rebinds every editor to the new one.
     */
    public void setProductBarcode(OrmProductBarcode productBarcode) {
        setValue("object", productBarcode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_product_barcode_filling, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialog can be absent, for instance when the fragment is embedded rather than shown
        // as a dialog. Forwarding key events to the activity lets key presses made while the
        // dialog has focus still reach the activity's own handling.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            getDialog().setOnKeyListener((dialog, keyCode, event) -> getOrmActivity().dispatchKeyEvent(event));
        }

        // Инициализация тулбара
        Toolbar tbToolbar = view.findViewById(R.id.toolbar);
        tbToolbar.setNavigationIcon(R.drawable.ic_action_close);
        // Both a tap anywhere on the toolbar and a tap on its close icon dismiss the dialog
        // without saving.
        tbToolbar.setOnClickListener(v -> getDialog().dismiss());
        tbToolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        // Инициализация списка штрихкодов продукта
        OrmSpinnerView spAnotherBarcodeList = view.findViewById(R.id.sp_another_barcode_list);
        @SuppressWarnings("unchecked")
        OrmListSpinnerAdapter<OrmProductBarcode> anotherMarkingCodeListAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductBarcode.class);
        // The incoming list is ignored and a fresh one is built. All stored barcodes of the
        // record's product are loaded, sorted by barcode text in ascending order, and the unsaved
        // record is then appended last. Example: a product with saved "111" and "222" plus a new
        // record gives three entries, with the new one after "222". With no product, only a new
        // record appears, and a saved record without a product yields an empty list.
        anotherMarkingCodeListAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductBarcode>>() {
            @Override
            public List<OrmProductBarcode> select(List<OrmProductBarcode> list) throws Exception {
                OrmProductBarcode productBarcode = getProductBarcode();
                OrmProduct product = productBarcode.getProduct();

                List<OrmProductBarcode> barcodes = null;
                if (product != null) {
                    QueryBuilder<OrmProductBarcode, UUID> qb = ((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).queryBuilder();
                    qb.where().eq("product", product);
                    qb.orderBy("barcode", true);
                    barcodes = qb.query();
                }
                if (barcodes == null) {
                    barcodes = new ArrayList<>();
                }
                // Несохранённый штрихкод отсутствует в базе, поэтому добавляется в список отдельно
                if (productBarcode.isNew()) {
                    barcodes.add(productBarcode);
                }
                return barcodes;
            }
        });
        anotherMarkingCodeListAdapter.setViewFactory(new ProductBarcodeFillingDialogViewFactory());
        // reload runs asynchronously, so the adapter is only installed once loading completes. The
        // selection listener is cleared before the adapter is swapped in. register then binds the
        // spinner's selection to the data holder's "object" key, which is the same key the refresh
        // observer watches.
        anotherMarkingCodeListAdapter.reload().subscribe(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                spAnotherBarcodeList.setOnItemSelectedListener(null);
                spAnotherBarcodeList.setAdapter(new OrmNothingSelectedSpinnerAdapter(anotherMarkingCodeListAdapter, getActivity(), OrmProductBarcode.class));
                spAnotherBarcodeList.register(new OrmMapObservable<>(getDataHolder(), "object"), null, null);
            }

            @Override
            public void onError(Throwable e) {
            }
        });

        // Инициализация полей ввода
        etProduct = view.findViewById(R.id.et_product);
        tvProductFeature = view.findViewById(R.id.tv_product_feature);
        etProductFeature = view.findViewById(R.id.et_product_feature);
        etProductUnit = view.findViewById(R.id.et_product_unit);
        etBarcode = view.findViewById(R.id.et_barcode);

        // Инициализация кнопки
        bnFillBarcode = view.findViewById(R.id.bn_fill_barcode);

        // Обновление пользовательского интерфейса
        refreshUi();

        // A record without barcode text gets focus and the soft keyboard on the barcode field.
        // post defers this until the view has been laid out and attached, since requesting focus
        // and showing input on a detached view has no effect.
        OrmProductBarcode productBarcode = getProductBarcode();
        if (productBarcode.getBarcode() == null || productBarcode.getBarcode().isEmpty()) {
            etBarcode.post(() -> {
                etBarcode.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(etBarcode, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else {
            // Снимаем фокус с поля штрихкода
            view.requestFocus();
        }
    }

    /**
     * Focus is dropped before the checks run, and the checks then read only the record, not the
     * text in the fields. They run in order: empty barcode, duplicate barcode, missing product,
     * and the first failure is returned. A database error becomes a generic error result instead
     * of propagating.
     */
    @Override
    public OrmValueValidator.ValidationResult validate() {

        if (getView() != null) {
            View focusView = getView().findFocus();
            if (focusView != null) {
                focusView.clearFocus();
            }
        }

        try {
            OrmProductBarcode productBarcode = getProductBarcode();

            if (productBarcode.getBarcode() == null || productBarcode.getBarcode().isEmpty()) {
                return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_barcode_not_defined);
            }
            // Проверка на дублирование
            QueryBuilder<OrmProductBarcode, UUID> qb = ((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).queryBuilder();
            Where<OrmProductBarcode, UUID> where = qb.where();
            where.eq("barcode", new SelectArg(productBarcode.getBarcode()));
            if (!productBarcode.isNew()) {
                where.and().not().eq("id", productBarcode.getId());
            }
            if (qb.countOf() > 0) {
                return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_barcode_not_unique);
            }

            if (productBarcode.getProduct() == null) {
                return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_product_not_defined);
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.error);
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Rebinds all editors and listeners to whatever record is current, and recomputes whether it
     * may be edited. It runs from onViewCreated and again on each change of "object". The
     * listeners capture this call's productBarcode and isUiEnabled, so they must be recreated on
     * each call to target the new record. A database error here is only logged, which leaves the
     * previous bindings in place.
     */
    @SuppressWarnings("unchecked")
    private void refreshUi() {
        try {
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);

            final OrmProductBarcode productBarcode = getProductBarcode();
            // This one flag gates every picker click and the enabled state of the editors, and the
            // same canEdit check guards incoming scans.
            final boolean isUiEnabled = productBarcodeDao.canEdit(productBarcode);

            // Наполнение редактора продукта
            etProduct.register(new OrmModelObservable<>(productBarcode, "product"), (oldValue, newValue) -> {
                productBarcode.setFeature(null);
                if (newValue != null) {
                    productBarcode.setUnit(newValue.getUnit());
                }
                // Видимость особенности зависит от продукта, поэтому при его изменении её необходимо перестроить.
                refreshFeature();
            }, null);
            // Opens the product list in selection mode without paging. The chosen product returns
            // through onFragmentResult under ACTIVITY_REQUEST_PRODUCT. When the record cannot be
            // edited, the click does nothing.
            etProduct.setOnClickListener(view -> {
                if (isUiEnabled) {
                    Bundle args = new Bundle();
                    BundleHelper.put(getActivity(), args, "pagination", false);
                    BundleHelper.put(getActivity(), args, "selection", true);
                    BundleHelper.put(getActivity(), args, "fragmentClasses", ProductListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, ACTIVITY_REQUEST_PRODUCT);
                }
            });
            // Opening the linked product card does not depend on isUiEnabled, so a read-only
            // record still lets the user view its product. Returning true consumes the long press
            // so the ordinary click does not also fire.
            etProduct.setOnLongClickListener(view -> {
                if (productBarcode.getProduct() != null) {
                    Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", productBarcode.getProduct());

                    Intent intent = new Intent(getActivity(), ProductActivity.class);
                    intent.putExtras(args);

                    startActivity(intent);
                }
                return true;
            });

            // Наполнение редактора особенности
            etProductFeature.register(new OrmModelObservable<>(productBarcode, "feature"), null, null);
            // The picker needs a product. Its owner follows the product's feature option:
            // UseByProduct passes the product, while UseByKind and UseByAnotherKind both pass the
            // product's kind. Any other option opens the list with no owner.
            etProductFeature.setOnClickListener(view -> {
                OrmProduct product = productBarcode.getProduct();
                if (isUiEnabled && product != null) {
                    Bundle args = new Bundle();
                    BundleHelper.put(getActivity(), args, "pagination", false);
                    BundleHelper.put(getActivity(), args, "selection", true);

                    if (product.getUseFeatureOption().equals(OrmUseFeatureOption.UseByProduct)) {
                        BundleHelper.put(getActivity(), args, "owner", product);
                    } else if (product.getUseFeatureOption().equals(OrmUseFeatureOption.UseByKind)) {
                        BundleHelper.put(getActivity(), args, "owner", product.getKind());
                    } else if (product.getUseFeatureOption().equals(OrmUseFeatureOption.UseByAnotherKind)) {
                        BundleHelper.put(getActivity(), args, "owner", product.getKind());
                    }
                    BundleHelper.put(getActivity(), args, "fragmentClasses", ProductFeatureListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, ACTIVITY_REQUEST_PRODUCT_FEATURE);
                }
            });
            etProductFeature.setOnLongClickListener(view -> {
                if (productBarcode.getFeature() != null) {
                    Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", productBarcode.getFeature());

                    Intent intent = new Intent(getActivity(), ProductFeatureActivity.class);
                    intent.putExtras(args);

                    startActivity(intent);
                }
                return true;
            });

            // Наполнение редактора единицы измерения
            etProductUnit.register(new OrmModelObservable<>(productBarcode, "unit"), null, null);
            // Opens the matching unit list in selection mode. The chosen unit returns under
            // ACTIVITY_REQUEST_PRODUCT_UNIT and replaces any unit copied from the product.
            etProductUnit.setOnClickListener(view -> {
                OrmProduct product = productBarcode.getProduct();
                if (isUiEnabled && product != null) {
                    Bundle args = new Bundle();
                    BundleHelper.put(getActivity(), args, "pagination", false);
                    BundleHelper.put(getActivity(), args, "selection", true);
                    // A null or NotUsed option shows base units with no owner. UseByPackageSet
                    // uses the product's package set as owner, and UseByProduct uses the product.
                    if (product.getUsePackageOption() == null || product.getUsePackageOption().equals(OrmUsePackageOption.NotUsed)) {
                        BundleHelper.put(getActivity(), args, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                    } else if (product.getUsePackageOption().equals(OrmUsePackageOption.UseByPackageSet)) {
                        BundleHelper.put(getActivity(), args, "owner", product.getPackageSet());
                        BundleHelper.put(getActivity(), args, "fragmentClasses", ProductPackageUnitListFragment.class.getName());
                    } else if (product.getUsePackageOption().equals(OrmUsePackageOption.UseByProduct)) {
                        BundleHelper.put(getActivity(), args, "owner", product);
                        BundleHelper.put(getActivity(), args, "fragmentClasses", ProductPackageUnitListFragment.class.getName());
                    }

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, ACTIVITY_REQUEST_PRODUCT_UNIT);
                }
            });
            etProductUnit.setOnLongClickListener(view -> {
                if (productBarcode.getUnit() != null) {
                    Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", productBarcode.getUnit());

                    Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                    intent.putExtras(args);

                    startActivity(intent);
                }
                return true;
            });

            // Наполнение редактора кода
            etBarcode.register(new OrmModelObservable<>(productBarcode, "barcode"), null, new OrmStringFormatter());

            // Наполнение кнопки формирования кода
            bnFillBarcode.setOnClickListener(view -> {

                // A failed validation is thrown as ValidationException so it reaches the same
                // catch, and the same error dialog, as a failed write. A record with no changes is
                // neither written nor synced and shows no snackbar, but the dialog is still
                // dismissed.
                try {
                    OrmValueValidator.ValidationResult validationResult = validate();
                    if (validationResult.isSuccess()) {

                        if (productBarcode.isDirty()) {

                            // The message is chosen before createOrUpdate, so it reflects whether
                            // the record was new before this save.
                            final String message = getString(productBarcode.isNew() ? R.string.format_msg_barcode_created : R.string.format_msg_barcode_updated,
                                productBarcode.getBarcode());

                            productBarcodeDao.createOrUpdate(productBarcode);
                            // Queues the saved record for synchronisation as a one-element array
                            // right after the local write succeeds. A failing write throws first,
                            // so nothing is queued for it.
                            SyncJob.schedule(new OrmProductBarcode[]{productBarcode});

                            Utils.makeSnackBar(getCoordinatorLayout(), message, BaseTransientBottomBar.LENGTH_LONG).show();
                        }
                        getDialog().dismiss();
                    } else {
                        throw new ValidationException(validationResult.getReason());
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                    // The error dialog is shown only while the fragment is still attached to an
                    // OrmActivity; otherwise the error is only logged.
                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

                        dialogBuilder.setTitle(R.string.error);
                        dialogBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        dialogBuilder.setNeutralButton(R.string.action_ok, null);
                        dialogBuilder.show();
                    }
                }
            });

            refreshUiAvailability(isUiEnabled);

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Applies the edit permission to every editor and then refreshes the dependent feature
     * visibility and button text. The button is made unclickable but keeps its enabled look.
     */
    private void refreshUiAvailability(final boolean isUiEnabled) {

        etProduct.setEnabled(isUiEnabled);
        etProduct.setFocusable(isUiEnabled);
        etProduct.setClickable(isUiEnabled);

        etProductFeature.setEnabled(isUiEnabled);
        etProductFeature.setFocusable(isUiEnabled);
        etProductFeature.setClickable(isUiEnabled);
        refreshFeature();

        etProductUnit.setEnabled(isUiEnabled);
        etProductUnit.setFocusable(isUiEnabled);
        etProductUnit.setClickable(isUiEnabled);

        etBarcode.setEnabled(isUiEnabled);
        // Example: when editable, input is plain text with suggestions off, so the keyboard does
        // not alter typed codes. When read-only, TYPE_NULL stops the field from accepting keyboard
        // input at all.
        etBarcode.setInputType(isUiEnabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etBarcode.setFocusable(isUiEnabled);
        etBarcode.setClickable(isUiEnabled);

        bnFillBarcode.setClickable(isUiEnabled);
        refreshFillBarcode();
    }

    /**
     * Both the label and the feature editor are hidden, with their space collapsed, unless a
     * product is set and its feature option is non-null and not NotUsed. Example: a product using
     * UseByKind shows them; no product, or NotUsed, hides them.
     */
    private void refreshFeature() {
        OrmProduct product = getProductBarcode().getProduct();

        int visibility = View.GONE;
        if (product != null) {
            OrmUseFeatureOption option = product.getUseFeatureOption();
            if (option != null && !option.equals(OrmUseFeatureOption.NotUsed)) {
                visibility = View.VISIBLE;
            }
        }
        tvProductFeature.setVisibility(visibility);
        etProductFeature.setVisibility(visibility);
    }

    /**
     * The button text follows isNew, so after a record is first saved and rebound it reads as an
     * update.
     */
    private void refreshFillBarcode() {

        boolean isNew = getProductBarcode().isNew();

        if (isNew) {
            bnFillBarcode.setText(R.string.msg_create_barcode);
        } else {
            bnFillBarcode.setText(R.string.msg_update_barcode);
        }

    }

    /**
     * Each branch writes the returned object into its field only on RESULT_OK with an "object"
     * entry, so a cancelled picker leaves the current value untouched. Unknown request codes are
     * ignored.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> bundle) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_PRODUCT:
                if (resultCode == Activity.RESULT_OK && bundle.containsKey("object")) {
                    final OrmProduct product = (OrmProduct) bundle.unsafeGet("object");
                    getProductBarcode().setProduct(product);
                }
                break;
            case ACTIVITY_REQUEST_PRODUCT_FEATURE:
                if (resultCode == Activity.RESULT_OK && bundle.containsKey("object")) {
                    final OrmProductFeature productFeature = (OrmProductFeature) bundle.unsafeGet("object");
                    getProductBarcode().setFeature(productFeature);
                }
                break;
            case ACTIVITY_REQUEST_PRODUCT_UNIT:
                if (resultCode == Activity.RESULT_OK && bundle.containsKey("object")) {
                    final OrmProductUnit productUnit = (OrmProductUnit) bundle.unsafeGet("object");
                    getProductBarcode().setUnit(productUnit);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guava's EventBus finds the @Subscribe methods below on register. Pairing it with the
        // unregister in onPause means scans reach this dialog only while it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // Подписка на события изменения наблюдателя
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            // The observer only reacts to the "object" key. Any put, change or removal of the
            // record rebuilds the whole UI through refreshUi.
            @Override
            public String getKey() {
                return "object";
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                refreshUi();
            }

            @Override
            public void onRemove(String key, Object oldValue) {
                refreshUi();
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                refreshUi();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Data from the hardware scanner is wrapped as a camera scan event, so both sources go through
     * one handler.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Scans are refused with a message when the record may not be edited, and empty text is
     * ignored. When parsing yields a product result carrying a marking code, only its GTIN is
     * written to the record. In every other case the raw scanned text becomes the barcode. Any
     * exception ends with a "can't read barcode" message and leaves the record as it was.
     */
    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {

        try {
            ProductBarcodeDao barcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            if (!barcodeDao.canEdit(getProductBarcode())) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, BaseTransientBottomBar.LENGTH_LONG).show();
                return;
            }

            String readBarcode = event.getBarcode();
            if (readBarcode == null || readBarcode.isEmpty()) {
                return;
            }

            final BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(readBarcode);
            if (barcodeParseResult == null) {
                getProductBarcode().setBarcode(readBarcode);
            } else {
                final BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
                if (productParseResult != null) {
                    MarkingCode markingCode = productParseResult.getMarkingCode();
                    if (markingCode != null) {
                        getProductBarcode().setGtin(markingCode.getGtin());
                    } else {
                        getProductBarcode().setBarcode(readBarcode);
                    }
                } else {
                    getProductBarcode().setBarcode(readBarcode);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), BaseTransientBottomBar.LENGTH_LONG).show();
        }
    }

}

/*
 * Shows one product record as an editable form and binds each control to a named column of the
 * product, so that edits change the product object itself. Building happens once in onViewCreated
 * through rebuildUi. refreshUiAvailability then sets enabled state and runs the refresh helpers,
 * which decide row visibility and count related rows in the database. Related screens such as
 * barcodes, images, features, serial numbers, package units and the unit or group pickers open
 * through intents. Picker results return to onFragmentResult under the request codes below, which
 * write the chosen object back into the product. Buttons that open related lists first require the
 * product to be saved, because those lists filter by the stored product.
 */
package com.elderen.android.tsd.products.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.files.file.FileActivity;
import com.elderen.android.tsd.files.filelist.FileListFragment;
import com.elderen.android.tsd.files.shared.FileImageFragment;
import com.elderen.android.tsd.packagesets.packageset.PackageSetActivity;
import com.elderen.android.tsd.packagesets.packagesetlist.PackageSetListFragment;
import com.elderen.android.tsd.productbarcodes.productbarcodelist.ProductBarcodeListFragment;
import com.elderen.android.tsd.productfeatures.productfeaturelist.ProductFeatureListFragment;
import com.elderen.android.tsd.productkinds.productkind.ProductKindActivity;
import com.elderen.android.tsd.productkinds.productkindlist.ProductKindListFragment;
import com.elderen.android.tsd.productunits.productunit.ProductUnitActivity;
import com.elderen.android.tsd.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.tsd.productunits.productunitlist.ProductPackageUnitListFragment;
import com.elderen.android.tsd.serialnumbers.serialnumberlist.SerialNumberListFragment;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The product and the read-only flag are not kept in fields. They are read from the key-value
 * store of the base fragment each time, so every method sees the object that is current at the
 * moment of the call.
 */
public class ProductDetailFragment extends OrmFragment {

    /**
     * Creating a new image and choosing an existing file both use this code, because each flow
     * returns a single file under the "object" key that becomes the primary image.
     */
    private static final int ACTIVITY_REQUEST_PRIMARY_IMAGE = 0;

    /**
     * Each picker gets its own code so that onFragmentResult can tell which product field the
     * returned object belongs to. For example, a result under code 2 goes to setKind and one under
     * code 8 goes to setLengthUnit.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_KIND = 2;
    private static final int ACTIVITY_REQUEST_SELECT_PARENT = 3;
    private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT = 4;
    private static final int ACTIVITY_REQUEST_SELECT_PACKAGE_SET = 5;
    /**
     * The weight, volume, length and area codes go with pickers that pass a one-element
     * unitTypeList. The returned unit therefore belongs to the matching dimension.
     */
    private static final int ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT = 6;
    private static final int ACTIVITY_REQUEST_SELECT_VOLUME_UNIT = 7;
    private static final int ACTIVITY_REQUEST_SELECT_LENGTH_UNIT = 8;
    private static final int ACTIVITY_REQUEST_SELECT_AREA_UNIT   = 9;

    public ProductDetailFragment() {
    }

    /**
     * Looks at the fragment's own "object" value first and falls back to the parent's "object"
     * value, so the form also works when the host keeps the product. The result is null when
     * neither has one, and most methods below check for that.
     */
    public OrmProduct getProduct() {
        OrmProduct result;

        result = (OrmProduct) getValue("object");
        if (result == null) {
            result = (OrmProduct) getParentValue("object");
        }
        return result;
    }

    /**
     * The dialog is stored under the "datePickerDialog" key in the same value store as the
     * product, rather than in a field.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
        setValue("datePickerDialog", datePickerDialog);
    }

    /**
     * An absent "readOnly" value counts as false. Editing then depends only on dao.canEdit, and
     * both must allow it.
     */
    private boolean isReadOnly() {
        return getValue("readOnly", false);
    }

    /**
     * The view fields are assigned in onViewCreated and stay null before that. rebuildUi,
     * refreshUiAvailability and every refresh helper dereference them, so none of them may run
     * before the view exists.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<String> etArticle;
    private AppCompatButton bnProductBarcodeList;
    private IconicsImageView ivPrimaryImage;
    private AppCompatButton bnPrimaryImageNew;
    private AppCompatButton bnPrimaryImageSelect;
    private AppCompatButton bnPrimaryImageClear;
    private OrmEditTextView<String> etDescription;
    private OrmEditTextView<OrmProductKind> etProductKind;
    private OrmSpinnerView<OrmProductType> spProductType;
    private OrmSpinnerView<OrmProductAccountingOption> spAccountingOption;
    private OrmSpinnerView<OrmUseFeatureOption> spUseFeatureOption;
    private AppCompatButton bnProductFeatureList;
    private OrmCheckBoxView cbUseSerialNumber;
    private AppCompatButton bnSerialNumberList;
    private OrmEditTextView<OrmProduct> etParent;
    private TextView tvVatRate;
    private OrmSpinnerView<OrmVatRate> spVatRate;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private TextView tvUsePackageOption;
    private OrmSpinnerView<OrmUsePackageOption> spUsePackageOption;
    private TextView tvPackageSet;
    private OrmEditTextView<OrmProductUnitPackageSet> etPackageSet;
    private AppCompatButton bnProductUnitPackageList;
    /**
     * Weight, volume, length and area each use the same five controls: a use checkbox, a row
     * container, a summary text, a value field and a unit field. The row container is what the
     * refresh helpers show or hide.
     */
    private OrmCheckBoxView cbUseWeight;
    private LinearLayout llWeight;
    private TextView tvWeight;
    private OrmEditTextView<OrmDecimal> etWeight;
    private OrmEditTextView<OrmProductUnit> etWeightUnit;
    private OrmCheckBoxView cbUseVolume;
    private LinearLayout llVolume;
    private TextView tvVolume;
    private OrmEditTextView<OrmDecimal> etVolume;
    private OrmEditTextView<OrmProductUnit> etVolumeUnit;
    private OrmCheckBoxView cbUseLength;
    private LinearLayout llLength;
    private TextView tvLength;
    private OrmEditTextView<OrmDecimal> etLength;
    private OrmEditTextView<OrmProductUnit> etLengthUnit;
    private OrmCheckBoxView cbUseArea;
    private LinearLayout llArea;
    private TextView tvArea;
    private OrmEditTextView<OrmDecimal> etArea;
    private OrmEditTextView<OrmProductUnit> etAreaUnit;

    /**
     * Service fields of the record that are only displayed. refreshUiAvailability makes them
     * non-focusable with no input type, whatever the value of editable.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * The layout is inflated with attachToRoot false because the fragment framework attaches the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;

        result = inflater.inflate(R.layout.fragment_product, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every control must be looked up before rebuildUi runs, because rebuildUi registers
        // bindings and listeners on these fields right away.
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etArticle = view.findViewById(R.id.et_article);
        bnProductBarcodeList = view.findViewById(R.id.bn_product_barcode_list);
        ivPrimaryImage = view.findViewById(R.id.iv_primary_image);
        bnPrimaryImageNew = view.findViewById(R.id.bn_primary_image_new);
        bnPrimaryImageSelect = view.findViewById(R.id.bn_primary_image_select);
        bnPrimaryImageClear = view.findViewById(R.id.bn_primary_image_clear);
        etDescription = view.findViewById(R.id.et_description);
        etProductKind = view.findViewById(R.id.et_product_kind);
        spProductType = view.findViewById(R.id.sp_product_type);
        spAccountingOption = view.findViewById(R.id.sp_accounting_option);
        spUseFeatureOption = view.findViewById(R.id.sp_use_feature_option);
        bnProductFeatureList = view.findViewById(R.id.bn_product_feature_list);
        cbUseSerialNumber = view.findViewById(R.id.cb_use_serial_number);
        bnSerialNumberList = view.findViewById(R.id.bn_serial_number_list);

        etParent = view.findViewById(R.id.et_parent);
        tvVatRate = view.findViewById(R.id.tv_vat_rate);
        spVatRate = view.findViewById(R.id.sp_vat_rate);
        etProductUnit = view.findViewById(R.id.et_product_unit);

        tvUsePackageOption = view.findViewById(R.id.tv_use_package_option);
        spUsePackageOption = view.findViewById(R.id.sp_use_package_option);
        tvPackageSet = view.findViewById(R.id.tv_package_set);
        etPackageSet = view.findViewById(R.id.et_package_set);
        bnProductUnitPackageList = view.findViewById(R.id.bn_product_unit_package_list);

        cbUseWeight = view.findViewById(R.id.cb_use_weight);
        llWeight = view.findViewById(R.id.ll_weight);
        tvWeight = view.findViewById(R.id.tv_weight);
        etWeight = view.findViewById(R.id.et_weight);
        etWeightUnit = view.findViewById(R.id.et_weight_unit);

        cbUseVolume = view.findViewById(R.id.cb_use_volume);
        llVolume = view.findViewById(R.id.ll_volume);
        tvVolume = view.findViewById(R.id.tv_volume);
        etVolume = view.findViewById(R.id.et_volume);
        etVolumeUnit = view.findViewById(R.id.et_volume_unit);

        cbUseLength = view.findViewById(R.id.cb_use_length);
        llLength = view.findViewById(R.id.ll_length);
        tvLength = view.findViewById(R.id.tv_length);
        etLength = view.findViewById(R.id.et_length);
        etLengthUnit = view.findViewById(R.id.et_length_unit);

        cbUseArea = view.findViewById(R.id.cb_use_area);
        llArea = view.findViewById(R.id.ll_area);
        tvArea = view.findViewById(R.id.tv_area);
        etArea = view.findViewById(R.id.et_area);
        etAreaUnit = view.findViewById(R.id.et_area_unit);

        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        etPriority = view.findViewById(R.id.et_priority);

        try {
            ProductDao dao;
            OrmProduct product;
            boolean editable;

            // The editable flag is computed once here and captured by the click listeners that
            // rebuildUi creates. Those listeners keep this value until the UI is rebuilt, although
            // onResume reapplies the enabled state.
            dao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
            product = getProduct();
            // Without a product nothing is bound and the controls keep their inflated state.
            if (product != null) {
                editable = !isReadOnly() && dao.canEdit(product);
                rebuildUi(editable);
            }
        } catch (Exception e) {
            // A dialog is shown only when the activity exists and is neither paused nor finishing,
            // since building a dialog on a finishing activity would fail. Otherwise the error only
            // goes to the stack trace.
            OrmActivity activity = getOrmActivity();
            if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(StaticHelper.localizeThrowable(e));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes editable and reapplies enabled state on every resume. Because
     * refreshUiAvailability also recounts barcodes, features, serial numbers and packages, the
     * counts on the buttons catch up with changes made in the list screens this fragment opened.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            ProductDao dao;
            OrmProduct product;
            boolean editable;

            dao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
            product = getProduct();
            editable = !isReadOnly() && dao.canEdit(product);
            refreshUiAvailability(editable);
        } catch (Exception e) {
            OrmActivity activity = getOrmActivity();
            if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(StaticHelper.localizeThrowable(e));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            } else {
                e.printStackTrace();
            }
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        OrmValueValidator.ValidationResult result;
        OrmProduct product;
        View focusView;

        // getView() is null before onCreateView and after the view is destroyed. The focus step is
        // then skipped, but the product checks still run.
        if (getView() != null) {
            focusView = getView().findFocus();
            if (focusView != null) {
                focusView.clearFocus();
            }
        }
        // The checks read the product object itself, not the text in the views, so only values the
        // bindings have already written count.
        product = getProduct();
        if (product == null) {
            result = OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_empty_object);
        } else if ((product.getName() == null) || product.getName().isEmpty()) {
            result = OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        } else if (product.getElementType().equals(OrmCatalog.ElementType.ELEMENT) && (product.getUnit() == null)) {
            result = OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_unit_not_defined);
        } else {
            result = OrmValueValidator.ValidationResult.newInstance(true, null);
        }
        return result;
    }

    /**
     * Each control is bound to a product column through OrmModelObservable, given by the column
     * name string. The second register argument is a change callback that reruns the matching
     * refresh helper, and the third is an optional display formatter. The listeners close over
     * this call's product and editable values. A later rebuild is needed for them to see a
     * different object or permission.
     */
    private void rebuildUi(boolean editable) throws Exception {
        OrmProduct product;

        product = getProduct();
        if (product == null) {
            return;
        }
        // Bound without a formatter or callback. refreshUiAvailability makes this field
        // non-editable whatever the value of editable.
        etSequenceNumber.register(new OrmModelObservable<>(product, "sequence_number"), null, null);
        etName.register(new OrmModelObservable<>(product, "name"), null, new OrmStringFormatter());
        etDisplayName.register(new OrmModelObservable<>(product, "display_name"), null, new OrmStringFormatter());
        etArticle.register(new OrmModelObservable<>(product, "article"), null, new OrmStringFormatter());
        // The same pattern guards every related-list button. If the product has unsaved changes,
        // the user must confirm a save first. OK calls the activity's save and then clicks the
        // button again, and Cancel leaves everything as it is.
        bnProductBarcodeList.setOnClickListener(view -> {
            if (product.isDirty()) {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_write_data);
                builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    try {
                        // If save throws, the follow-up click is skipped and the localized message
                        // goes into the format_error_while_writing text, so the list never opens
                        // for unsaved data.
                        getOrmActivity().save();
                        // The repeated click runs this listener again. After a successful save the
                        // product is no longer dirty, so the else branch opens the list.
                        bnProductBarcodeList.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder builder1;

                        builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder1.setTitle(R.string.error);
                        builder1.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        builder1.setNeutralButton(R.string.action_ok, null);
                        builder1.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
            } else {
                Bundle arguments;
                Intent intent;

                // The list opens in browse mode, with both pagination and selection false, and is
                // filtered by the "product" argument. ContainerActivity hosts the fragment class
                // named in "fragmentClasses". No result is expected, so startActivity is used.
                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "selection", false);
                BundleHelper.put(getActivity(), arguments, "product", product);
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", ProductBarcodeListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
        });
        // A tap on the image does two different things. With no primary image it starts creating a
        // new image file, after any unsaved changes are saved. With an image it opens that file in
        // the image viewer.
        ivPrimaryImage.setOnClickListener(view -> {
            if (product.getPrimaryImage() == null) {
                if (product.isDirty()) {
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_need_to_write_data);
                    builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                        try {
                            getOrmActivity().save();
                            ivPrimaryImage.performClick();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            AlertDialog.Builder builder1;

                            builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder1.setTitle(R.string.error);
                            builder1.setMessage(getString(R.string.format_error_while_writing, e1.getLocalizedMessage()));
                            builder1.setNeutralButton(R.string.action_ok, null);
                            builder1.show();
                        }
                    });
                    builder.setNegativeButton(R.string.action_cancel, null);
                    builder.show();
                } else {
                    try {
                        FileDao dao;

                        dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                        // If the file DAO refuses creation, the tap does nothing and shows no
                        // message.
                        if (dao.canCreate()) {
                            Bundle arguments;
                            Intent intent;
                            OrmFile file;

                            // The new file is owned by the product and placed under the predefined
                            // "ProductImages" container. It is not attached to the product here,
                            // only once FileActivity returns it under
                            // ACTIVITY_REQUEST_PRIMARY_IMAGE.
                            file = dao.newElement();
                            file.setOwner(product);
                            file.setParent(dao.getPredefined("ProductImages"));
                            arguments = new Bundle();
                            // Only the "object" argument is passed. Unlike the list screens,
                            // FileActivity takes the record directly rather than a fragment class
                            // name.
                            BundleHelper.put(null, arguments, "object", file);
                            intent = new Intent(getContext(), FileActivity.class);
                            intent.putExtras(arguments);
                            startActivityForResult(intent, ACTIVITY_REQUEST_PRIMARY_IMAGE);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An existing image is shown by FileImageFragment inside ContainerActivity. No
                // result comes back, so the primary image does not change on return.
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "object", product.getPrimaryImage());
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", FileImageFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
        });
        // Starts the same new-file flow as a tap on an empty image, but whether or not an image
        // already exists, so a successful result replaces the current primary image. Its enabled
        // state comes from refreshUiAvailability.
        bnPrimaryImageNew.setOnClickListener(view -> {
            if (product.isDirty()) {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_write_data);
                builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    try {
                        getOrmActivity().save();
                        bnPrimaryImageNew.performClick();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        AlertDialog.Builder builder1;

                        builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder1.setTitle(R.string.error);
                        builder1.setMessage(getString(R.string.format_error_while_writing, e1.getLocalizedMessage()));
                        builder1.setNeutralButton(R.string.action_ok, null);
                        builder1.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
            } else {
                try {
                    FileDao dao;
                    Bundle arguments;
                    Intent intent;
                    OrmFile file;

                    dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                    // As with a tap on the empty image, a file is created only when the DAO allows it.
                    if (!dao.canCreate()) {
                        return;
                    }
                    file = dao.newElement();
                    file.setOwner(product);
                    file.setParent(dao.getPredefined("ProductImages"));
                    arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", file);
                    intent = new Intent(getContext(), FileActivity.class);
                    intent.putExtras(arguments);
                    startActivityForResult(intent, ACTIVITY_REQUEST_PRIMARY_IMAGE);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the file list in selection mode, limited by the "owner" and "container" arguments
        // to this product's files under "ProductImages". The chosen file comes back under the
        // shared image request code. The listener does nothing when editing is not allowed.
        bnPrimaryImageSelect.setOnClickListener(view -> {
            if (editable) {
                if (product.isDirty()) {
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_need_to_write_data);
                    builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                        try {
                            getOrmActivity().save();
                            bnPrimaryImageSelect.performClick();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            AlertDialog.Builder builder1;

                            builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder1.setTitle(R.string.error);
                            builder1.setMessage(getString(R.string.format_error_while_writing, e1.getLocalizedMessage()));
                            builder1.setNeutralButton(R.string.action_ok, null);
                            builder1.show();
                        }
                    });
                    builder.setNegativeButton(R.string.action_cancel, null);
                    builder.show();
                } else {
                    try {
                        FileDao dao;
                        Bundle arguments;
                        Intent intent;

                        dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                        arguments = new Bundle();
                        BundleHelper.put(getActivity(), arguments, "pagination", false);
                        BundleHelper.put(getActivity(), arguments, "selection", true);
                        BundleHelper.put(getActivity(), arguments, "owner", product);
                        BundleHelper.put(getActivity(), arguments, "container", dao.getPredefined("ProductImages"));
                        BundleHelper.put(getActivity(), arguments, "fragmentClasses", FileListFragment.class.getName());
                        intent = new Intent(getContext(), ContainerActivity.class);
                        intent.putExtras(arguments);
                        startActivityForResult(intent, ACTIVITY_REQUEST_PRIMARY_IMAGE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Only the reference on the product object is cleared here, and no DAO call is made.
        // refreshPrimaryImage then shows the placeholder drawable.
        bnPrimaryImageClear.setOnClickListener(view -> {
            if (editable) {
                product.setPrimaryImage(null);
                refreshPrimaryImage();
            }
        });
        etDescription.register(new OrmModelObservable<>(product, "description"), null, new OrmStringFormatter());
        // A change of kind rereads the feature option and reruns refreshFeature, because with
        // UseByKind or UseByAnotherKind the feature count is taken from the kind, not the product.
        etProductKind.register(new OrmModelObservable<>(product, "kind"), (oldValue, kind) -> refreshFeature(getProduct().getUseFeatureOption()), null);
        // The kind list opens in selection mode, and the choice arrives in onFragmentResult under
        // ACTIVITY_REQUEST_SELECT_PRODUCT_KIND, where setKind stores it.
        etProductKind.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "selection", true);
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", ProductKindListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRODUCT_KIND);
            }
        });
        // A long click opens the current kind record even when the form is read-only. Returning
        // true consumes the event, so no ordinary click follows it.
        etProductKind.setOnLongClickListener(view -> {
            if (product.getKind() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getKind());
                intent = new Intent(getActivity(), ProductKindActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        {
            OrmListSpinnerAdapter<OrmProductType> adapter;

            adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductType.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmProductType>>() {
                @Override
                public List<OrmProductType> select(List<OrmProductType> previousResult) {
                    List<OrmProductType> result;

                    // Returns every value of the enumeration type, whatever the previous result,
                    // so a reload always yields the full list.
                    result = OrmEnumeration.enumListByType(OrmProductType.class);
                    return result;
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductType>());
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The loaded adapter is wrapped before it is set, and the binding below is
                    // registered only afterwards, on the spinner that now has its items.
                    spProductType.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmProductType.class));
                    // A change of product type reruns refreshProductType, which shows or hides the
                    // serial number, package and dimension rows, and the VAT rows through the
                    // global setting.
                    spProductType.register(new OrmModelObservable<>(product, "type"), (oldValue, newValue) -> refreshProductType(newValue), new OrmEnumerationFormatter<OrmProductType>());
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
        {
            OrmListSpinnerAdapter<OrmProductAccountingOption> adapter;

            adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductAccountingOption.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmProductAccountingOption>>() {
                @Override
                public List<OrmProductAccountingOption> select(List<OrmProductAccountingOption> previousResult) {
                    List<OrmProductAccountingOption> result;

                    result = OrmEnumeration.enumListByType(OrmProductAccountingOption.class);
                    return result;
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductAccountingOption>());
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spAccountingOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmProductAccountingOption.class));
                    // The accounting option is only stored; no other control depends on it, so no
                    // change callback is registered.
                    spAccountingOption.register(new OrmModelObservable<>(product, "accounting_option"), null, new OrmEnumerationFormatter<OrmProductAccountingOption>());
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
        {
            OrmListSpinnerAdapter<OrmUseFeatureOption> adapter;

            adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmUseFeatureOption.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmUseFeatureOption>>() {
                @Override
                public List<OrmUseFeatureOption> select(List<OrmUseFeatureOption> previousResult) {
                    List<OrmUseFeatureOption> result;

                    result = OrmEnumeration.enumListByType(OrmUseFeatureOption.class);
                    return result;
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmUseFeatureOption>());
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUseFeatureOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmUseFeatureOption.class));
                    // A change of feature option reruns refreshFeature with the new value, which
                    // can hide the feature button or recount features for a different owner.
                    spUseFeatureOption.register(new OrmModelObservable<>(product, "use_feature_option"), (oldValue, newValue) -> refreshFeature(newValue), new OrmEnumerationFormatter<OrmUseFeatureOption>());
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
        // The owner of the feature list depends on the feature option. UseByProduct keeps the
        // product, UseByKind and UseByAnotherKind use the product's kind, and any other value or
        // null gives a null owner. Unlike the package list, the feature list still opens when the
        // owner is null.
        bnProductFeatureList.setOnClickListener(view -> {
            OrmCatalog owner;

            owner = product;
            if (product.isDirty()) {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_write_data);
                builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    try {
                        getOrmActivity().save();
                        bnProductFeatureList.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder builder1;

                        builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder1.setTitle(R.string.error);
                        builder1.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        builder1.setNeutralButton(R.string.action_ok, null);
                        builder1.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
            } else {
                OrmUseFeatureOption option;

                option = product.getUseFeatureOption();
                if (option != null) {
                    if (option.equals(OrmUseFeatureOption.UseByProduct)) {
                        // the product itself owns the features
                    } else if (option.equals(OrmUseFeatureOption.UseByKind) || option.equals(OrmUseFeatureOption.UseByAnotherKind)) {
                        owner = product.getKind();
                    } else {
                        owner = null;
                    }
                } else {
                    owner = null;
                }
                Bundle arguments;
                Intent intent;
                OrmCatalog finalOwner;

                // The lambda captures finalOwner because owner is reassigned above and so cannot
                // be captured itself.
                finalOwner = owner;
                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "selection", false);
                BundleHelper.put(getActivity(), arguments, "owner", finalOwner);
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", ProductFeatureListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
        });
        // Toggling serial numbers reruns refreshSerialNumber, which shows or hides the list button
        // and recounts the serial numbers.
        cbUseSerialNumber.register(new OrmModelObservable<>(product, "use_serial_numbers"), (oldValue, newValue) -> refreshSerialNumber(), null);
        // This listener reads the product through getProduct() on each click, while the other
        // listeners use the product captured when rebuildUi ran.
        bnSerialNumberList.setOnClickListener(view -> {
            if (getProduct().isDirty()) {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_write_data);
                builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    try {
                        getOrmActivity().save();
                        bnSerialNumberList.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder builder1;

                        builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder1.setTitle(R.string.error);
                        builder1.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        builder1.setNeutralButton(R.string.action_ok, null);
                        builder1.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
            } else {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "selection", false);
                // The serial number list is filtered by the product as owner and opens in browse
                // mode.
                BundleHelper.put(getActivity(), arguments, "owner", getProduct());
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", SerialNumberListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
        });
        // The parent is bound through OrmRelationObservable on the "parent_id" column rather than
        // a plain field, since it is a reference to another product record.
        etParent.register(new OrmRelationObservable<>(product, OrmProduct.class, "parent_id"), null, null);
        // The group picker receives the model class name, so it lists product groups. The chosen
        // group returns under ACTIVITY_REQUEST_SELECT_PARENT.
        etParent.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "modelClass", OrmProduct.class.getName());
                intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARENT);
            }
        });
        etParent.setOnLongClickListener(view -> {
            try {
                OrmProduct initialValue;

                // getParent declares SQLException, so resolving the parent reference can fail. The
                // failure is only printed and the long click is still consumed.
                initialValue = (OrmProduct) product.getParent();
                if (initialValue != null) {
                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        // The soft keyboard is hidden before the group detail screen opens, so it
                        // does not remain over the next activity.
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                    Bundle arguments;
                    Intent intent;

                    arguments = new Bundle();
                    BundleHelper.put(getActivity(), arguments, "object", initialValue);
                    intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        });
        {
            // The VAT spinner is always bound, but refreshProductType shows it only when
            // VatRateHelper reports that VAT is in use.
            OrmListSpinnerAdapter<OrmVatRate> adapter;

            adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmVatRate.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmVatRate>>() {
                @Override
                public List<OrmVatRate> select(List<OrmVatRate> previousResult) {
                    List<OrmVatRate> result;

                    result = OrmEnumeration.enumListByType(OrmVatRate.class);
                    return result;
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmVatRate>());
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spVatRate.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmVatRate.class));
                    spVatRate.register(new OrmModelObservable<>(product, "vat_rate"), null, new OrmEnumerationFormatter<OrmVatRate>());
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
        // The base unit is what validate requires for ELEMENT entries. Its name also appears in
        // every dimension summary built by the weight, volume, length and area helpers.
        etProductUnit.register(new OrmModelObservable<>(product, "unit"), null, null);
        etProductUnit.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                // No unitTypeList is passed here, unlike the dimension unit pickers, so
                // ProductBaseUnitListFragment applies no unit type filter for the base unit.
                BundleHelper.put(null, arguments, "pagination", false);
                BundleHelper.put(null, arguments, "selection", true);
                BundleHelper.put(null, arguments, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT);
            }
        });
        etProductUnit.setOnLongClickListener(view -> {
            if (product.getUnit() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getUnit());
                intent = new Intent(getActivity(), ProductUnitActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        {
            OrmListSpinnerAdapter<OrmUsePackageOption> adapter;

            adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmUsePackageOption.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmUsePackageOption>>() {
                @Override
                public List<OrmUsePackageOption> select(List<OrmUsePackageOption> previousResult) {
                    List<OrmUsePackageOption> result;

                    result = OrmEnumeration.enumListByType(OrmUsePackageOption.class);
                    return result;
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmUsePackageOption>());
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUsePackageOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmUsePackageOption.class));
                    // A change of package option reruns refreshPackage, which decides whether the
                    // package set row shows and whose packages are counted.
                    spUsePackageOption.register(new OrmModelObservable<>(product, "use_package_option"), (oldValue, newValue) -> refreshPackage(newValue), new OrmEnumerationFormatter<OrmUsePackageOption>());
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
        // Choosing another package set rereads the current package option and recounts, because
        // with UseByPackageSet the count comes from the set.
        etPackageSet.register(new OrmModelObservable<>(product, "package_set"), (oldValue, newValue) -> refreshPackage(product.getUsePackageOption()), null);
        etPackageSet.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "selection", true);
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", PackageSetListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PACKAGE_SET);
            }
        });
        // A long click opens the chosen package set in PackageSetActivity. Like the other long
        // clicks, it works in read-only mode too.
        etPackageSet.setOnLongClickListener(view -> {
            if (product.getPackageSet() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getPackageSet());
                intent = new Intent(getActivity(), PackageSetActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        // The owner of the package unit list depends on the package option. UseByPackageSet uses
        // the product's package set, UseByProduct keeps the product, and any other value or null
        // gives null. With a null owner nothing opens; for example, UseByPackageSet with no set
        // chosen makes the tap do nothing after the save check.
        bnProductUnitPackageList.setOnClickListener(view -> {
            OrmCatalog owner;

            owner = product;
            if (product.isDirty()) {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_write_data);
                builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    try {
                        getOrmActivity().save();
                        bnProductUnitPackageList.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder builder1;

                        builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder1.setTitle(R.string.error);
                        builder1.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        builder1.setNeutralButton(R.string.action_ok, null);
                        builder1.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
            } else {
                OrmUsePackageOption option;

                option = product.getUsePackageOption();
                if (option != null) {
                    if (option.equals(OrmUsePackageOption.UseByPackageSet)) {
                        owner = product.getPackageSet();
                    } else if (option.equals(OrmUsePackageOption.UseByProduct)) {
                        // the product itself owns the packages
                    } else {
                        owner = null;
                    }
                } else {
                    owner = null;
                }
                if (owner != null) {
                    Bundle arguments;
                    Intent intent;
                    OrmCatalog finalOwner;

                    finalOwner = owner;
                    arguments = new Bundle();
                    BundleHelper.put(getActivity(), arguments, "pagination", false);
                    BundleHelper.put(getActivity(), arguments, "selection", false);
                    BundleHelper.put(getActivity(), arguments, "owner", finalOwner);
                    BundleHelper.put(getActivity(), arguments, "fragmentClasses", ProductPackageUnitListFragment.class.getName());
                    intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
            }
        });
        // All three weight bindings lead to refreshWeight, so the summary text is rebuilt when the
        // flag, the value or the unit changes. The checkbox passes its new value, while the value
        // and unit callbacks read isUseWeight from the product.
        cbUseWeight.register(new OrmModelObservable<>(product, "use_weight"), (oldValue, newValue) -> refreshWeight(newValue), null);
        etWeight.register(new OrmModelObservable<>(product, "weight"), (oldValue, newValue) -> refreshWeight(getProduct().isUseWeight()), new OrmDecimalFormatter());
        etWeightUnit.register(new OrmModelObservable<>(product, "weight_unit"), (oldValue, newValue) -> refreshWeight(getProduct().isUseWeight()), null);
        etWeightUnit.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "pagination", false);
                BundleHelper.put(null, arguments, "selection", true);
                // A one-element unitTypeList restricts the picker to weight units. The chosen unit
                // comes back under ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT.
                BundleHelper.put(null, arguments, "unitTypeList", new OrmProductUnitType[]{OrmProductUnitType.Weight});
                BundleHelper.put(null, arguments, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT);
            }
        });
        etWeightUnit.setOnLongClickListener(view -> {
            if (product.getWeightUnit() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getWeightUnit());
                intent = new Intent(getActivity(), ProductUnitActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        // Volume follows the weight pattern: any of the three bindings reruns refreshVolume with
        // the current use flag.
        cbUseVolume.register(new OrmModelObservable<>(product, "use_volume"), (oldValue, newValue) -> refreshVolume(newValue), null);
        etVolume.register(new OrmModelObservable<>(product, "volume"), (oldValue, newValue) -> refreshVolume(getProduct().isUseVolume()), new OrmDecimalFormatter());
        etVolumeUnit.register(new OrmModelObservable<>(product, "volume_unit"), (oldValue, newValue) -> refreshVolume(getProduct().isUseVolume()), null);
        etVolumeUnit.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "pagination", false);
                BundleHelper.put(null, arguments, "selection", true);
                // Restricts the unit picker to volume units.
                BundleHelper.put(null, arguments, "unitTypeList", new OrmProductUnitType[]{OrmProductUnitType.Volume});
                BundleHelper.put(null, arguments, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_VOLUME_UNIT);
            }
        });
        etVolumeUnit.setOnLongClickListener(view -> {
            if (product.getVolumeUnit() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getVolumeUnit());
                intent = new Intent(getActivity(), ProductUnitActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        // Length follows the same pattern, and any of its three bindings reruns refreshLength.
        cbUseLength.register(new OrmModelObservable<>(product, "use_length"), (oldValue, newValue) -> refreshLength(newValue), null);
        etLength.register(new OrmModelObservable<>(product, "length"), (oldValue, newValue) -> refreshLength(getProduct().isUseLength()), new OrmDecimalFormatter());
        etLengthUnit.register(new OrmModelObservable<>(product, "length_unit"), (oldValue, newValue) -> refreshLength(getProduct().isUseLength()), null);
        etLengthUnit.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "pagination", false);
                BundleHelper.put(null, arguments, "selection", true);
                // Restricts the unit picker to length units.
                BundleHelper.put(null, arguments, "unitTypeList", new OrmProductUnitType[]{OrmProductUnitType.Length});
                BundleHelper.put(null, arguments, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_LENGTH_UNIT);
            }
        });
        etLengthUnit.setOnLongClickListener(view -> {
            if (product.getLengthUnit() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getLengthUnit());
                intent = new Intent(getActivity(), ProductUnitActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        // Area follows the same pattern, and any of its three bindings reruns refreshArea.
        cbUseArea.register(new OrmModelObservable<>(product, "use_area"), (oldValue, newValue) -> refreshArea(newValue), null);
        etArea.register(new OrmModelObservable<>(product, "area"), (oldValue, newValue) -> refreshArea(getProduct().isUseArea()), new OrmDecimalFormatter());
        etAreaUnit.register(new OrmModelObservable<>(product, "area_unit"), (oldValue, newValue) -> refreshArea(getProduct().isUseArea()), null);
        etAreaUnit.setOnClickListener(view -> {
            if (editable) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "pagination", false);
                BundleHelper.put(null, arguments, "selection", true);
                // Restricts the unit picker to area units.
                BundleHelper.put(null, arguments, "unitTypeList", new OrmProductUnitType[]{OrmProductUnitType.Area});
                BundleHelper.put(null, arguments, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_AREA_UNIT);
            }
        });
        etAreaUnit.setOnLongClickListener(view -> {
            if (product.getAreaUnit() != null) {
                Bundle arguments;
                Intent intent;

                arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", product.getAreaUnit());
                intent = new Intent(getActivity(), ProductUnitActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
            }
            return true;
        });
        // The service columns are bound with formatters only and no change callbacks, since
        // nothing else depends on them.
        etSyncState.register(new OrmModelObservable<>(product, "sync_state"), null, new OrmSyncStateFormatter());
        etDeleted.register(new OrmModelObservable<>(product, "deleted"), null, new OrmBooleanFormatter());
        etCreatedAt.register(new OrmModelObservable<>(product, "created_at"), null, new OrmDateTimeFormatter());
        etUpdatedAt.register(new OrmModelObservable<>(product, "updated_at"), null, new OrmDateTimeFormatter());
        etPriority.register(new OrmModelObservable<>(product, "priority"), null, new OrmDecimalFormatter());
        // Applies enabled state and runs every refresh helper once, so visibility and counts are
        // correct before the user has changed anything.
        refreshUiAvailability(editable);
    }

    /**
     * Sets enabled, focusable, clickable and input type on each control from editable, and runs
     * the refresh helpers with the product's current values. Without a product it falls back to
     * Goods, NotUsed and false. Order matters: refreshProductType shows the goods-only rows first,
     * and the feature, serial, package and dimension helpers that run later hide those rows again
     * when their own option is off.
     */
    private void refreshUiAvailability(boolean editable) {
        OrmProduct product;

        product = getProduct();
        etSequenceNumber.setEnabled(editable);
        etSequenceNumber.setFocusable(editable);
        // The sequence number never accepts input: its input type is TYPE_NULL, and the
        // setFocusable(false) that follows overrides the editable-dependent call before it.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);
        etName.setEnabled(editable);
        etName.setFocusable(editable);
        // Editable text fields get plain text input without suggestions. Read-only ones get
        // TYPE_NULL, so no keyboard opens for them.
        etName.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(editable);
        etName.setClickable(editable);
        etDisplayName.setEnabled(editable);
        etDisplayName.setFocusable(editable);
        etDisplayName.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(editable);
        etDisplayName.setClickable(editable);
        etArticle.setEnabled(editable);
        etArticle.setFocusable(editable);
        etArticle.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etArticle.setFocusable(editable);
        etArticle.setClickable(editable);
        // The barcode count is queried again on every call, which includes every onResume.
        refreshBarcode();
        // The image view is clickable only when editable. Both creating and viewing an image
        // through a tap therefore need edit rights.
        ivPrimaryImage.setFocusable(editable);
        ivPrimaryImage.setClickable(editable);
        refreshPrimaryImage();
        // The three image buttons are disabled when not editable, which is what stops the New
        // button in read-only mode.
        bnPrimaryImageNew.setEnabled(editable);
        bnPrimaryImageSelect.setEnabled(editable);
        bnPrimaryImageClear.setEnabled(editable);
        etDescription.setEnabled(editable);
        etDescription.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDescription.setFocusable(editable);
        etDescription.setClickable(editable);
        etProductKind.setEnabled(editable);
        etProductKind.setFocusable(editable);
        etProductKind.setClickable(editable);
        spProductType.setEnabled(editable);
        spProductType.setFocusable(editable);
        spProductType.setClickable(editable);
        // A missing type is treated as Goods, which is also what refreshProductType does with a
        // null value.
        if (product != null) {
            refreshProductType(product.getType());
        } else {
            refreshProductType(OrmProductType.Goods);
        }
        spAccountingOption.setEnabled(editable);
        spAccountingOption.setFocusable(editable);
        spAccountingOption.setClickable(editable);
        spUseFeatureOption.setEnabled(editable);
        spUseFeatureOption.setFocusable(editable);
        spUseFeatureOption.setClickable(editable);
        if (product != null) {
            refreshFeature(product.getUseFeatureOption());
        } else {
            refreshFeature(OrmUseFeatureOption.NotUsed);
        }
        // Only the checkbox is enabled or disabled here. refreshSerialNumber decides whether the
        // list button is visible.
        cbUseSerialNumber.setEnabled(editable);
        refreshSerialNumber();

        etParent.setEnabled(editable);
        etParent.setFocusable(editable);
        etParent.setClickable(editable);
        spVatRate.setEnabled(editable);
        spVatRate.setFocusable(editable);
        spVatRate.setClickable(editable);
        etProductUnit.setEnabled(editable);
        etProductUnit.setFocusable(editable);
        etProductUnit.setClickable(editable);
        spUsePackageOption.setEnabled(editable);
        spUsePackageOption.setFocusable(editable);
        spUsePackageOption.setClickable(editable);
        etPackageSet.setEnabled(editable);
        etPackageSet.setFocusable(editable);
        etPackageSet.setClickable(editable);
        if (product != null) {
            refreshPackage(product.getUsePackageOption());
        } else {
            refreshPackage(OrmUsePackageOption.NotUsed);
        }
        cbUseWeight.setEnabled(editable);
        etWeight.setEnabled(editable);
        // Numeric fields get a decimal number keyboard when editable and no input otherwise.
        etWeight.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etWeight.setFocusable(editable);
        etWeight.setClickable(editable);
        etWeightUnit.setEnabled(editable);
        etWeightUnit.setFocusable(editable);
        etWeightUnit.setClickable(editable);
        refreshWeight(product != null ? product.isUseWeight() : false);
        cbUseVolume.setEnabled(editable);
        etVolume.setEnabled(editable);
        etVolume.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etVolume.setFocusable(editable);
        etVolume.setClickable(editable);
        etVolumeUnit.setEnabled(editable);
        etVolumeUnit.setFocusable(editable);
        etVolumeUnit.setClickable(editable);
        refreshVolume(product != null ? product.isUseVolume() : false);
        cbUseLength.setEnabled(editable);
        etLength.setEnabled(editable);
        etLength.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etLength.setFocusable(editable);
        etLength.setClickable(editable);
        etLengthUnit.setEnabled(editable);
        etLengthUnit.setFocusable(editable);
        etLengthUnit.setClickable(editable);
        refreshLength(product != null ? product.isUseLength() : false);
        cbUseArea.setEnabled(editable);
        etArea.setEnabled(editable);
        etArea.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etArea.setFocusable(editable);
        etArea.setClickable(editable);
        etAreaUnit.setEnabled(editable);
        etAreaUnit.setFocusable(editable);
        etAreaUnit.setClickable(editable);
        refreshArea(product != null ? product.isUseArea() : false);
        // The service fields are never editable. They still take editable for their enabled state,
        // but input type, focus and clicks are always off.
        etSyncState.setEnabled(editable);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        etDeleted.setEnabled(editable);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        etCreatedAt.setEnabled(editable);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        etUpdatedAt.setEnabled(editable);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
        etPriority.setEnabled(editable);
        etPriority.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(editable);
        etPriority.setClickable(editable);
    }

    /**
     * Counts barcode rows whose "product" column equals this product and puts the number into the
     * button text. No "deleted" filter is applied, unlike the feature, serial and package counts.
     * Without a product, or if the query fails, the text shows 0.
     */
    private void refreshBarcode() {
        long barcodeCount;
        OrmProduct product;

        product = getProduct();
        barcodeCount = 0;
        if (product != null) {
            try {
                ProductBarcodeDao barcodeDao;
                QueryBuilder<OrmProductBarcode, UUID> builder;

                barcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
                builder = barcodeDao.queryBuilder();
                builder.where().
                        eq("product", product);
                barcodeCount = builder.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The count is formatted with the default locale, so digit style follows the device
        // settings. For example, 3 matching rows give format_barcode_list filled with 3.
        bnProductBarcodeList.setText(String.format(Locale.getDefault(), getString(R.string.format_barcode_list), barcodeCount));
    }

    /**
     * Shows the placeholder icon when there is no product or no primary image. Otherwise it loads
     * the file's "large" URI with Picasso, using the default drawable while loading and on error.
     */
    private void refreshPrimaryImage() {
        OrmFile primaryImage;
        OrmProduct product;

        product = getProduct();
        primaryImage = product != null ? product.getPrimaryImage() : null;
        if (primaryImage == null) {
            ivPrimaryImage.setImageDrawable(defaultImageDrawable);
        } else {
            // The request is tagged with the application context so requests can be grouped by
            // that tag. The stable key is the file's string id, so the cache entry follows the
            // file record rather than its URI.
            ElderenPlatform.instance().getPicasso()
                    .load(primaryImage.getUri("large"))
                    .tag(ElderenPlatform.instance().getContext())
                    .stableKey(OrmHelper.extractStringId(product.getPrimaryImage()))
                    .error(defaultImageDrawable)
                    .placeholder(defaultImageDrawable)
                    .into(ivPrimaryImage);
        }
    }

    /**
     * Only Goods and GiftCard show the serial number controls, and only Goods shows the package
     * and dimension rows. VAT rows depend on the global VatRateHelper setting, not on the type. A
     * null type counts as Goods, so a new product without a type shows every goods row.
     */
    private void refreshProductType(OrmProductType value) {
        boolean goods;
        boolean giftCard;
        boolean useVat;

        if (value == null) {
            value = OrmProductType.Goods;
        }
        goods = value.equals(OrmProductType.Goods);
        giftCard = value.equals(OrmProductType.GiftCard);
        useVat = VatRateHelper.isUseVat();
        // This shows the serial button for every goods or gift card product. refreshSerialNumber,
        // called after this in refreshUiAvailability, hides it again when serial numbers are off.
        cbUseSerialNumber.setVisibility((goods || giftCard) ? View.VISIBLE : View.GONE);
        bnSerialNumberList.setVisibility((goods || giftCard) ? View.VISIBLE : View.GONE);

        tvVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
        spVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
        tvUsePackageOption.setVisibility(goods ? View.VISIBLE : View.GONE);
        spUsePackageOption.setVisibility(goods ? View.VISIBLE : View.GONE);
        tvPackageSet.setVisibility(goods ? View.VISIBLE : View.GONE);
        etPackageSet.setVisibility(goods ? View.VISIBLE : View.GONE);
        bnProductUnitPackageList.setVisibility(goods ? View.VISIBLE : View.GONE);
        cbUseWeight.setVisibility(goods ? View.VISIBLE : View.GONE);
        // The dimension rows shown here are narrowed afterwards by refreshWeight, refreshVolume,
        // refreshLength and refreshArea, which also need their checkbox set.
        llWeight.setVisibility(goods ? View.VISIBLE : View.GONE);
        cbUseVolume.setVisibility(goods ? View.VISIBLE : View.GONE);
        llVolume.setVisibility(goods ? View.VISIBLE : View.GONE);
        cbUseLength.setVisibility(goods ? View.VISIBLE : View.GONE);
        llLength.setVisibility(goods ? View.VISIBLE : View.GONE);
        cbUseArea.setVisibility(goods ? View.VISIBLE : View.GONE);
        llArea.setVisibility(goods ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of the feature button and counts the features of the current owner. A
     * null or NotUsed option hides and disables the button and returns without counting, so the
     * text is left as it was.
     */
    private void refreshFeature(OrmUseFeatureOption value) {
        OrmProduct product;
        OrmCatalog catalog;
        long featureCount;

        product = getProduct();
        catalog = product;
        if (value == null) {
            bnProductFeatureList.setEnabled(false);
            bnProductFeatureList.setVisibility(View.GONE);
            return;
        } else if (value.equals(OrmUseFeatureOption.NotUsed)) {
            bnProductFeatureList.setEnabled(false);
            bnProductFeatureList.setVisibility(View.GONE);
            return;
        } else if (value.equals(OrmUseFeatureOption.UseByProduct)) {
            bnProductFeatureList.setEnabled(true);
            bnProductFeatureList.setVisibility(View.VISIBLE);
        } else if (value.equals(OrmUseFeatureOption.UseByKind) || value.equals(OrmUseFeatureOption.UseByAnotherKind)) {
            bnProductFeatureList.setEnabled(true);
            bnProductFeatureList.setVisibility(View.VISIBLE);
            // With UseByKind or UseByAnotherKind the count comes from the product's kind. A
            // product without a kind gives a null owner, and the text shows 0.
            if (catalog != null) {
                catalog = product.getKind();
            } else {
                catalog = null;
            }
        } else {
            // Any other option leaves the button's visibility and enabled state unchanged and
            // counts nothing, so the text shows 0.
            catalog = null;
        }
        featureCount = 0;
        if (catalog != null) {
            try {
                ProductFeatureDao featureDao;
                QueryBuilder<OrmProductFeature, UUID> builder;

                featureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                builder = featureDao.queryBuilder();
                // Features point to their owner through a type string and an id. The type string
                // is the runtime class's simple name, so it must match the value stored with each
                // feature row. Deleted rows are excluded. For example, a kind with four live
                // features gives format_feature_list filled with 4.
                builder.where().
                        eq("deleted", false).
                        and().
                        eq("owner_type", catalog.getClass().getSimpleName()).
                        and().
                        eq("owner_id", OrmHelper.extractId(catalog));
                featureCount = builder.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        bnProductFeatureList.setText(String.format(Locale.getDefault(), getString(R.string.format_feature_list), featureCount));
    }

    /**
     * Sets the visibility of the serial number button and counts this product's serial numbers.
     * The button shows only for Goods or GiftCard with serial numbers on, and a null type counts
     * as Goods.
     */
    private void refreshSerialNumber() {
        OrmProduct product;

        product = getProduct();
        if (product == null) {
            bnSerialNumberList.setVisibility(View.GONE);
        } else {
            boolean goods;
            boolean giftCard;
            OrmProductType type;

            type = product.getType();
            if (type == null) {
                type = OrmProductType.Goods;
            }
            goods = type.equals(OrmProductType.Goods);
            giftCard = type.equals(OrmProductType.GiftCard);
            bnSerialNumberList.setVisibility(((goods || giftCard) && product.isUseSerialNumbers()) ? View.VISIBLE : View.GONE);
            // Counting happens only while serial numbers are on. When they are off the old text
            // stays, but the button is hidden at that point anyway.
            if (product.isUseSerialNumbers()) {
                long serialCount;

                serialCount = 0;
                try {
                    SerialNumberDao serialDao;
                    QueryBuilder<OrmSerialNumber, UUID> builder;

                    serialDao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
                    builder = serialDao.queryBuilder();
                    // Serial numbers use the same owner type and id scheme as features, with the
                    // product as owner and deleted rows excluded. A failed query leaves the count
                    // at 0.
                    builder.where().
                            eq("deleted", false).
                            and().
                            eq("owner_type", product.getClass().getSimpleName()).
                            and().
                            eq("owner_id", OrmHelper.extractId(product));
                    serialCount = builder.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                bnSerialNumberList.setText(String.format(Locale.getDefault(), getString(R.string.format_serial_number_list), serialCount));
            }
        }
    }

    /**
     * Shows or hides the package set row and the package unit button for the given option and
     * counts the package units of the owner. A null or NotUsed option hides all three and skips
     * counting.
     */
    private void refreshPackage(OrmUsePackageOption value) {
        OrmProduct product;
        OrmCatalog catalog;
        long packageCount;

        product = getProduct();
        catalog = product;
        if (value == null) {
            tvPackageSet.setVisibility(View.GONE);
            etPackageSet.setVisibility(View.GONE);
            bnProductUnitPackageList.setEnabled(false);
            bnProductUnitPackageList.setVisibility(View.GONE);
        } else if (value.equals(OrmUsePackageOption.NotUsed)) {
            tvPackageSet.setVisibility(View.GONE);
            etPackageSet.setVisibility(View.GONE);
            bnProductUnitPackageList.setEnabled(false);
            bnProductUnitPackageList.setVisibility(View.GONE);
        } else {
            OrmProductType type;
            boolean goods;

            // A null type counts as Goods. If the product itself is null, the type also defaults
            // to Goods.
            type = (catalog != null) ? product.getType() : null;
            if (type == null) {
                type = OrmProductType.Goods;
            }
            goods = type.equals(OrmProductType.Goods);
            if (value.equals(OrmUsePackageOption.UseByPackageSet)) {
                if (catalog != null) {
                    // With UseByPackageSet the packages counted are those of the chosen set, and
                    // the set row shows for Goods. With no set chosen the owner is null and the
                    // count is 0.
                    catalog = product.getPackageSet();
                } else {
                    catalog = null;
                }
                tvPackageSet.setVisibility(goods ? View.VISIBLE : View.GONE);
                etPackageSet.setVisibility(goods ? View.VISIBLE : View.GONE);
            } else if (value.equals(OrmUsePackageOption.UseByProduct)) {
                // With UseByProduct the product owns its packages directly, so the package set row
                // is hidden and the product stays the owner that is counted.
                tvPackageSet.setVisibility(View.GONE);
                etPackageSet.setVisibility(View.GONE);
            } else {
                // Any other option counts nothing and leaves the set row's visibility unchanged.
                catalog = null;
            }
            // Whenever packages are in use, the button is enabled but visible only for Goods. This
            // matches refreshProductType, which hides every package control for other types.
            bnProductUnitPackageList.setEnabled(true);
            bnProductUnitPackageList.setVisibility(goods ? View.VISIBLE : View.GONE);
            packageCount = 0;
            if (catalog != null) {
                try {
                    ProductUnitDao packageDao;
                    QueryBuilder<OrmProductUnit, UUID> builder;

                    packageDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
                    builder = packageDao.queryBuilder();
                    // Package units are counted by owner type and id with deleted rows excluded,
                    // as for features. For example, a package set with two live units gives
                    // format_package_list filled with 2.
                    builder.where().
                            eq("deleted", false).
                            and().
                            eq("owner_type", catalog.getClass().getSimpleName()).
                            and().
                            eq("owner_id", OrmHelper.extractId(catalog));
                    packageCount = builder.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            bnProductUnitPackageList.setText(String.format(Locale.getDefault(), getString(R.string.format_package_list), packageCount));
        }
    }

    /**
     * The weight row shows only for Goods with the weight flag set, and a null type counts as
     * Goods. The summary text is rebuilt even when the row is hidden, so it is already current
     * when the checkbox is switched on.
     */
    private void refreshWeight(boolean value) {
        OrmProduct product;

        product = getProduct();
        if (product == null) {
            llWeight.setVisibility(View.GONE);
        } else {
            OrmProductType type;
            boolean goods;

            type = product.getType();
            if (type == null) {
                type = OrmProductType.Goods;
            }
            goods = type.equals(OrmProductType.Goods);
            llWeight.setVisibility((goods && value) ? View.VISIBLE : View.GONE);
            // The summary receives three values: the base unit, the rounded weight and the weight
            // unit, with the unavailable string used for a missing unit. For example, base unit
            // "pcs", weight 0.5 and unit "kg" fill format_product_weight_unit in that order.
            tvWeight.setText(getString(R.string.format_product_weight_unit,
                    StringHelper.toString(product.getUnit(), R.string.unavailable),
                    NumberHelper.roundFormat(product.getWeight()),
                    StringHelper.toString(product.getWeightUnit(), R.string.unavailable)));
        }
    }

    /**
     * Volume mirrors refreshWeight: the row shows only for Goods with the volume flag set, and the
     * summary is always rebuilt.
     */
    private void refreshVolume(boolean value) {
        OrmProduct product;

        product = getProduct();
        if (product == null) {
            llVolume.setVisibility(View.GONE);
        } else {
            OrmProductType type;
            boolean goods;

            type = product.getType();
            if (type == null) {
                type = OrmProductType.Goods;
            }
            goods = type.equals(OrmProductType.Goods);
            llVolume.setVisibility((goods && value) ? View.VISIBLE : View.GONE);
            // The summary receives the base unit, the rounded volume and the volume unit, with the
            // unavailable string for a missing unit.
            tvVolume.setText(getString(R.string.format_product_volume_unit,
                    StringHelper.toString(product.getUnit(), R.string.unavailable),
                    NumberHelper.roundFormat(product.getVolume()),
                    StringHelper.toString(product.getVolumeUnit(), R.string.unavailable)));
        }
    }

    /**
     * Length mirrors refreshWeight: the row shows for Goods with the length flag set, and the
     * summary is rebuilt each time.
     */
    private void refreshLength(boolean value) {
        OrmProduct product;

        product = getProduct();
        if (product == null) {
            llLength.setVisibility(View.GONE);
        } else {
            OrmProductType type;
            boolean goods;

            type = product.getType();
            if (type == null) {
                type = OrmProductType.Goods;
            }
            goods = type.equals(OrmProductType.Goods);
            llLength.setVisibility((goods && value) ? View.VISIBLE : View.GONE);
            // The summary receives the base unit, the rounded length and the length unit, with the
            // unavailable string for a missing unit.
            tvLength.setText(getString(R.string.format_product_length_unit,
                    StringHelper.toString(product.getUnit(), R.string.unavailable),
                    NumberHelper.roundFormat(product.getLength()),
                    StringHelper.toString(product.getLengthUnit(), R.string.unavailable)));
        }
    }

    /**
     * Area mirrors refreshWeight: the row shows for Goods with the area flag set, and the summary
     * is rebuilt each time.
     */
    private void refreshArea(boolean value) {
        OrmProduct product;

        product = getProduct();
        if (product == null) {
            llArea.setVisibility(View.GONE);
        } else {
            OrmProductType type;
            boolean goods;

            type = product.getType();
            if (type == null) {
                type = OrmProductType.Goods;
            }
            goods = type.equals(OrmProductType.Goods);
            llArea.setVisibility((goods && value) ? View.VISIBLE : View.GONE);
            // The summary receives the base unit, the rounded area and the area unit, with the
            // unavailable string for a missing unit.
            tvArea.setText(getString(R.string.format_product_area_unit,
                    StringHelper.toString(product.getUnit(), R.string.unavailable),
                    NumberHelper.roundFormat(product.getArea()),
                    StringHelper.toString(product.getAreaUnit(), R.string.unavailable)));
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> bundle) {
        OrmProduct product;

        product = getProduct();
        switch (requestCode) {
            case ACTIVITY_REQUEST_PRIMARY_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmFile file;

                        // unsafeGet is assigned straight to the expected type. A value of another
                        // type would fail with a ClassCastException at this assignment, before the
                        // product is touched.
                        file = bundle.unsafeGet("object");
                        if (product != null) {
                            product.setPrimaryImage(file);
                            refreshPrimaryImage();
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PRODUCT_KIND:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductKind productKind;

                        productKind = bundle.unsafeGet("object");
                        if (product != null) {
                            // A new kind changes which features refreshFeature counts under
                            // UseByKind, and the kind binding registered in rebuildUi reruns it.
                            product.setKind(productKind);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PARENT:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProduct parent;

                        parent = bundle.unsafeGet("object");
                        if (product != null) {
                            product.setParent(parent);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductUnit unit;

                        unit = bundle.unsafeGet("object");
                        if (product != null) {
                            // The base unit is the one validate checks for ELEMENT entries, and it
                            // also appears in every dimension summary.
                            product.setUnit(unit);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PACKAGE_SET:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductUnitPackageSet packageSet;

                        packageSet = bundle.unsafeGet("object");
                        if (product != null) {
                            // Setting the package set goes through the binding whose callback
                            // reruns refreshPackage, so the package count follows the new set.
                            product.setPackageSet(packageSet);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductUnit unit;

                        unit = bundle.unsafeGet("object");
                        if (product != null) {
                            product.setWeightUnit(unit);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_VOLUME_UNIT:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductUnit unit;

                        unit = bundle.unsafeGet("object");
                        if (product != null) {
                            product.setVolumeUnit(unit);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_LENGTH_UNIT:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductUnit unit;

                        unit = bundle.unsafeGet("object");
                        if (product != null) {
                            product.setLengthUnit(unit);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_SELECT_AREA_UNIT:
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        OrmProductUnit unit;

                        unit = bundle.unsafeGet("object");
                        if (product != null) {
                            product.setAreaUnit(unit);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * An instance field initializer, so the drawable is built when the fragment is constructed,
     * before any lifecycle method runs. It uses the platform's application context rather than the
     * fragment's, because no activity exists at that point. A 200 dp camera icon in the accent
     * color with 25 dp padding serves as the empty, placeholder and error image.
     */
    private IconicsDrawable defaultImageDrawable = new IconicsDrawable(ElderenPlatform.instance().getContext()).
            icon(FontAwesome.Icon.faw_camera).
            color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).
            paddingDp(25).
            sizeDp(200);
}

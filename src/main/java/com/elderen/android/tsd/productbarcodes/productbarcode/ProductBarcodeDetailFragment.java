/*
 * Edits the product barcode held by the parent as "object" by binding each field to one property
 * of that barcode. Product, feature and unit are chosen on a selection screen, and the chosen
 * model is written back when that screen returns. Choosing a product clears the feature and copies
 * the product's unit. The feature row shows only for products that use features. onResume asks the
 * DAO whether the barcode may be edited and sets the shared editable flag, which gates every
 * picker click. validate reports a missing code or product.
 */
package com.elderen.android.tsd.productbarcodes.productbarcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productfeatures.productfeaturelist.ProductFeatureListFragment;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.tsd.productunits.productunitlist.ProductPackageUnitListFragment;

import java.sql.SQLException;

/**
 * Detail page for the parent activity's product barcode: the product, its feature and unit, and
 * the code. The pickers follow the product's feature and package options.
 */
public class ProductBarcodeDetailFragment extends OrmFragment {

    /**
     * Request codes passed to startActivityForResult and matched in onFragmentResult to pick which
     * barcode property receives the selected object.
     */
    private static final int ACTIVITY_REQUEST_PRODUCT = 0;
    private static final int ACTIVITY_REQUEST_PRODUCT_FEATURE = 1;
    private static final int ACTIVITY_REQUEST_PRODUCT_UNIT = 2;

    private OrmEditTextView<OrmProduct> etProduct;
    private TextView tvProductFeature;
    private OrmEditTextView<OrmProductFeature> etProductFeature;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private OrmEditTextView<String> etBarcode;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    /**
     * Set only by refreshUiAvailability from the DAO's canEdit. It stays false until the first
     * successful onResume, so picker clicks before that do nothing.
     */
    private boolean editable;

    /**
     * Every method here reads and writes the barcode through this call, so all fields and
     * listeners act on the parent's one instance.
     */
    public OrmProductBarcode getProductBarcode() {
        return (OrmProductBarcode) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_barcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etProduct = view.findViewById(R.id.et_product);
        tvProductFeature = view.findViewById(R.id.tv_product_feature);
        etProductFeature = view.findViewById(R.id.et_product_feature);
        etProductUnit = view.findViewById(R.id.et_product_unit);
        etBarcode = view.findViewById(R.id.et_barcode);
        etSyncState = view.findViewById(R.id.et_sync_state);

        // The listeners below capture this instance. A parent that later holds a different
        // "object" would not be seen by them.
        OrmProductBarcode productBarcode = getProductBarcode();
        // A feature belongs to a product or its kind, so a product change clears it; the unit
        // becomes the new product's unit.
        etProduct.register(new OrmModelObservable<>(productBarcode, "product"), (oldValue, newValue) -> {
            productBarcode.setFeature(null);
            if (newValue != null) {
                // Clearing the product (newValue null) still clears the feature but keeps the
                // previous unit.
                productBarcode.setUnit(newValue.getUnit());
            }
            // Re-evaluates the feature row for the new product. For example, switching to a
            // product whose feature option is NotUsed hides the row.
            refreshFeature();
        }, null);
        etProduct.setOnClickListener(v -> {
            // Clicks are ignored while not editable; refreshUiAvailability also makes the field
            // non-clickable then.
            if (editable) {
                select(ProductListFragment.class, null, false, ACTIVITY_REQUEST_PRODUCT);
            }
        });
        etProductFeature.register(new OrmModelObservable<>(productBarcode, "feature"), null, null);
        etProductFeature.setOnClickListener(v -> {
            // The product is read at click time, not captured earlier, so the picker always
            // follows the current choice.
            OrmProduct product = productBarcode.getProduct();
            // Without a product there is no owner to filter by, so the feature and unit pickers
            // stay closed.
            if (editable && product != null) {
                // The features of the product, or of its kind for both kind options.
                OrmUseFeatureOption option = product.getUseFeatureOption();
                select(ProductFeatureListFragment.class, option == OrmUseFeatureOption.UseByProduct ? product : product.getKind(), true, ACTIVITY_REQUEST_PRODUCT_FEATURE);
            }
        });
        etProductUnit.register(new OrmModelObservable<>(productBarcode, "unit"), null, null);
        etProductUnit.setOnClickListener(v -> {
            OrmProduct product = productBarcode.getProduct();
            if (editable && product != null) {
                // Base units without packages; else the package units of the product or of its
                // package set.
                OrmUsePackageOption option = product.getUsePackageOption();
                // A null package option is treated like NotUsed, so the base unit list opens
                // without an owner.
                if (option == null || option == OrmUsePackageOption.NotUsed) {
                    select(ProductBaseUnitListFragment.class, null, false, ACTIVITY_REQUEST_PRODUCT_UNIT);
                } else {
                    // With UseByProduct the owner is the product itself. Any other option that is
                    // not NotUsed passes the product's package set instead.
                    select(ProductPackageUnitListFragment.class, option == OrmUsePackageOption.UseByProduct ? product : product.getPackageSet(), true, ACTIVITY_REQUEST_PRODUCT_UNIT);
                }
            }
        });
        etBarcode.register(new OrmModelObservable<>(productBarcode, "barcode"), null, new OrmStringFormatter());
        etSyncState.register(new OrmModelObservable<>(productBarcode, "sync_state"), null, new OrmSyncStateFormatter());
    }

    /**
     * Builds the arguments for ContainerActivity: no pagination, selection mode, the list
     * fragment's class name, and an owner only when withOwner is true. The choice comes back
     * through onFragmentResult under requestCode.
     */
    private void select(Class<?> fragmentClass, Object owner, boolean withOwner, int requestCode) {
        Bundle args = new Bundle();
        BundleHelper.put(getActivity(), args, "pagination", false);
        BundleHelper.put(getActivity(), args, "selection", true);
        if (withOwner) {
            BundleHelper.put(getActivity(), args, "owner", owner);
        }
        BundleHelper.put(getActivity(), args, "fragmentClasses", fragmentClass.getName());
        Intent intent = new Intent(getContext(), ContainerActivity.class);
        intent.putExtras(args);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ProductBarcodeDao dao = ProjectHelper.instance().getDao(OrmProductBarcode.class);
            // Rechecked on every resume, including the return from a picker, so edit rights follow
            // the current barcode.
            refreshUiAvailability(dao.canEdit(getProductBarcode()));
        } catch (SQLException e) {
            // On a DAO failure refreshUiAvailability is skipped. editable keeps its last value
            // (false if never set), and the fields keep their layout state.
            e.printStackTrace();
        }
    }

    /**
     * The code and the product must be given; whether the code is free is the DAO's check.
     */
    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus leaves the field that holds it before the barcode is read, so validation sees the
        // model after that field's focus-loss handling.
        if (getView() != null && getView().findFocus() != null) {
            getView().findFocus().clearFocus();
        }

        OrmProductBarcode value = getProductBarcode();
        // An empty string fails like null. The code is checked before the product, so a barcode
        // missing both reports the code message.
        if (value.getBarcode() == null || value.getBarcode().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_barcode_not_defined);
        }
        if (value.getProduct() == null) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_product_not_defined);
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> bundle) {
        // A cancelled picker, or a result without "object", leaves the barcode unchanged.
        if (resultCode != Activity.RESULT_OK || !bundle.containsKey("object")) {
            return;
        }
        switch (requestCode) {
            case ACTIVITY_REQUEST_PRODUCT:
                // unsafeGet hands the stored value to the setter without a checked type, so the
                // request code must match the list that was opened.
                getProductBarcode().setProduct(bundle.unsafeGet("object"));
                break;
            case ACTIVITY_REQUEST_PRODUCT_FEATURE:
                getProductBarcode().setFeature(bundle.unsafeGet("object"));
                break;
            case ACTIVITY_REQUEST_PRODUCT_UNIT:
                getProductBarcode().setUnit(bundle.unsafeGet("object"));
                // Any other request code falls through with no change.
                break;
        }
    }

    private void refreshUiAvailability(boolean editable) {
        this.editable = editable;
        // The three lookup fields never take typed input or focus. They act only as buttons, and
        // only when editable.
        for (OrmEditTextView<?> field : new OrmEditTextView<?>[]{etProduct, etProductFeature, etProductUnit}) {
            field.setEnabled(editable);
            field.setInputType(InputType.TYPE_NULL);
            field.setFocusable(false);
            field.setClickable(editable);
        }
        etBarcode.setEnabled(editable);
        // The code is the only free-text field. The no-suggestions flag keeps the keyboard from
        // offering corrections on codes.
        etBarcode.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etBarcode.setFocusable(editable);
        etBarcode.setClickable(editable);
        // The sync state is display only: never focusable or clickable, whatever the edit rights.
        etSyncState.setEnabled(editable);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        // Also run here so the feature row matches the loaded product on each resume, not only
        // after a product change.
        refreshFeature();
    }

    /**
     * The feature row is shown only for a product that uses features.
     */
    private void refreshFeature() {
        OrmProduct product = getProductBarcode().getProduct();
        // A null feature option hides the row just as NotUsed does.
        boolean visible = product != null && product.getUseFeatureOption() != null && product.getUseFeatureOption() != OrmUseFeatureOption.NotUsed;
        tvProductFeature.setVisibility(visible ? View.VISIBLE : View.GONE);
        etProductFeature.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

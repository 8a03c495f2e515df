/*
 * Dialog that edits one product line of the movement held by its parent under "object". The line
 * is chosen by the "position" argument. The product, feature, unit and quantity controls are bound
 * to fields of that line through OrmModelObservable. Picking a product opens a list in
 * ContainerActivity, and the choice comes back through onFragmentResult. The feature and unit
 * spinners query their choices for the line's current product and get their adapters only after an
 * asynchronous load. onDestroyView releases those adapters. The controls are disabled when the DAO
 * refuses edits to the movement.
 */
package com.elderen.android.tsd.movementsofproducts.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmBaseAdapter;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that edits one product line of the movement stored in the parent under "object". The line
 * is chosen by the "position" argument.
 */
public class MovementOfProductsProductItemFragment extends OrmDialogFragment {
  /**
   * Request code that onFragmentResult matches to recognise the product-pick result.
   */
  private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

  /**
   * These are fields because the load callbacks and onDestroyView use them after onViewCreated
   * returns.
   */
  private OrmSpinnerView<OrmProductFeature> spFeature;
  private OrmSpinnerView<OrmProductUnit> spUnit;

  /**
   * The element is taken from the parent's list with get, so edits made through the bindings land
   * in the parent's document.
   */
  private OrmProductItem productItem;

  /**
   * The position indexes the parent movement's product item list. If it is negative or out of
   * range, the dialog closes as soon as its view is created.
   */
  public static MovementOfProductsProductItemFragment newInstance(int position) {
    Bundle args = new Bundle();
    BundleHelper.put(null, args, "position", position);

    MovementOfProductsProductItemFragment fragment = new MovementOfProductsProductItemFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Read from the parent's value store under "object". It can be null, which the check in
   * onViewCreated handles.
   */
  private OrmMovementOfProducts getMovementOfProducts() {
    return (OrmMovementOfProducts) getParentValue("object");
  }

  /**
   * Returns -1 when no position was passed, and onViewCreated treats that as invalid.
   */
  public int getPosition() {
    return getValue("position", -1);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_movement_of_products_product_item, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    OrmEditTextView etProduct = view.findViewById(R.id.et_product);
    TextView tvFeature = view.findViewById(R.id.tv_feature);
    spFeature = view.findViewById(R.id.sp_feature);
    spUnit = view.findViewById(R.id.sp_unit);
    OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);

    // The activity may be null when the fragment is detached, so the keyboard setting is applied
    // only when it exists.
    final OrmActivity activity = getOrmActivity();
    if (activity != null) {
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    try {
      // Closes instead of editing when there is no movement, no item list, or the position is
      // outside 0..size-1. For example, a list of size 3 accepts only positions 0, 1 and 2.
      if (getPosition() < 0 || getMovementOfProducts() == null || getMovementOfProducts().getProductItemList() == null || getMovementOfProducts().getProductItemList().size() <= getPosition()) {
        getDialog().dismiss();
        return;
      }

      // Safe to index here because the check above has already confirmed that 0 <= position <
      // size.
      productItem = getMovementOfProducts().getProductItemList().get(getPosition());

      // Looked up once and captured by the lambdas and select statements below.
      final MovementOfProductsDao movementOfProductsDao = (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
      final ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
      final ProductFeatureDao productFeatureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);

      final Toolbar toolbar = view.findViewById(R.id.toolbar);
      toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
      toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
      // A tap on the toolbar or on its navigation icon closes the dialog.
      toolbar.setOnClickListener(v -> getDialog().dismiss());
      toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

      // Runs when the line's product changes. A different product clears the chosen feature, since
      // that feature belonged to the old product. The feature rows are rebuilt for the new product
      // and the sender warehouse, and both spinners reload their queries. The title and feature
      // visibility are updated even when the new product is null.
      etProduct.register(new OrmModelObservable<>(productItem, "product"), (OrmValueObserver<OrmProduct>) (o, n) -> {
        if (n != null) {
          if (!n.equals(o) && productItem.getFeature() != null) {
            productItem.setFeature(null);
          }
          ((OrmSpinnerAdapter) spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(n, getMovementOfProducts().getWarehouseSender()));

          // concatArray finishes the feature refresh before it starts the unit refresh.
          Completable.concatArray(spFeature.refresh(), spUnit.refresh()).subscribe(new DisposableReloadObserver());
        }

        toolbar.setTitle(StringHelper.toString(n, R.string.unavailable));
        // The feature row is hidden when there is no product or the product's option is NotUsed,
        // and shown otherwise.
        if (productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
          tvFeature.setVisibility(View.GONE);
          spFeature.setVisibility(View.GONE);
        } else {
          tvFeature.setVisibility(View.VISIBLE);
          spFeature.setVisibility(View.VISIBLE);
        }
      }, null);
      // A tap opens the product list in selection mode without pagination. The pick comes back
      // under FRAGMENT_REQUEST_PICK_PRODUCT.
      etProduct.setOnClickListener(v -> {
        Bundle args = new Bundle();
        BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_select_product));
        BundleHelper.put(getActivity(), args, "pagination", false);
        BundleHelper.put(getActivity(), args, "selection", true);
        BundleHelper.put(getActivity(), args, "fragmentClasses", ProductListFragment.class.getName());

        Intent intent = new Intent(getContext(), ContainerActivity.class);
        intent.putExtras(args);

        startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
      });
      // A long press opens the product's own form, but only when a product is set. Returning true
      // consumes the long press.
      etProduct.setOnLongClickListener(v -> {
        if (activity != null) {
          activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        if (productItem.getProduct() != null) {
          Bundle args = new Bundle();
          BundleHelper.put(getActivity(), args, "object", productItem.getProduct());

          Intent intent = new Intent(getContext(), ProductActivity.class);
          intent.putExtras(args);

          startActivity(intent);
        }

        return true;
      });

      // The select statement reads productItem each time the adapter reloads, so after a product
      // change the same adapter queries the new product's features. With no product it returns an
      // empty list.
      final OrmListSpinnerAdapter<OrmProductFeature> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
      adapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
        @Override
        public List<OrmProductFeature> select(List<OrmProductFeature> oldValue) throws Exception {
          return productItem.getProduct() == null ? new ArrayList<>() : productFeatureDao.builderByProduct(productItem.getProduct()).query();
        }
      });
      adapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getMovementOfProducts().getWarehouseSender()));

      // The spinner gets its adapter only after the first load completes. The selection listener
      // is cleared before the adapter is replaced, and the feature binding and validator are
      // attached after that.
      adapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          MovementOfProductsProductItemFragment.this.spFeature.setOnItemSelectedListener(null);
          MovementOfProductsProductItemFragment.this.spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmProductFeature.class));

          MovementOfProductsProductItemFragment.this.spFeature.register(new OrmModelObservable<>(productItem, "feature"), null, null);

          MovementOfProductsProductItemFragment.this.spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
            @Override
            public OrmValueValidator.ValidationResult validate(OrmProductFeature value) {
              // Rejects a feature already used by another item with the same product
              for (OrmMovementOfProducts.OrmProductItem orderProductItem : getMovementOfProducts().getProductItemList()) {
                // A pair counts as a duplicate when its product-and-feature hash matches the
                // edited line's product with the candidate feature. For example, if line A holds
                // product P with feature F, then choosing F on line B with product P gives equal
                // hashes, and the choice is refused with a toast. The edited line itself and lines
                // with no feature are skipped.
                long hash1 = Objects.hashCode(orderProductItem.getProduct(), orderProductItem.getFeature());
                long hash2 = Objects.hashCode(productItem.getProduct(), value);

                if (orderProductItem != productItem && hash1 == hash2 && orderProductItem.getFeature() != null) {
                  Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(value)), Toast.LENGTH_LONG).show();

                  return OrmValueValidator.ValidationResult.newInstance(false, null);
                }
              }

              return OrmValueValidator.ValidationResult.newInstance(true, null);
            }
          });
        }

        @Override
        public void onError(Throwable e) {

        }
      });

      // Same pattern as the feature spinner: units are queried for the current product on each
      // reload, and an empty list is used when there is no product.
      final OrmListSpinnerAdapter<OrmProductUnit> productUnitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
      productUnitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
        @Override
        public List<OrmProductUnit> select(List<OrmProductUnit> oldValue) throws Exception {
          return productItem.getProduct() == null ? new ArrayList<>() : productUnitDao.builderForProduct(productItem.getProduct()).query();
        }
      });
      productUnitAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());

      productUnitAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          MovementOfProductsProductItemFragment.this.spUnit.setOnItemSelectedListener(null);
          // The unit binding is registered only after the adapter holds the loaded units.
          MovementOfProductsProductItemFragment.this.spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(productUnitAdapter, getActivity(), OrmProductUnit.class));

          MovementOfProductsProductItemFragment.this.spUnit.register(new OrmModelObservable<>(productItem, "unit"), null, null);
        }

        @Override
        public void onError(Throwable e) {

        }
      });

      // Quantity is shown and parsed through a decimal formatter.
      etQuantity.register(new OrmModelObservable<>(productItem, "quantity"), null, new OrmDecimalFormatter());

      // Without a movement everything stays editable; otherwise the DAO decides.
      boolean canEdit = getMovementOfProducts() == null || movementOfProductsDao.canEdit(getMovementOfProducts());
      // Sets the initial feature visibility using the same rule as the product observer.
      if (productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
        tvFeature.setVisibility(View.GONE);
        spFeature.setVisibility(View.GONE);
      } else {
        tvFeature.setVisibility(View.VISIBLE);
        spFeature.setVisibility(View.VISIBLE);
      }
      // All four input controls follow canEdit together.
      etProduct.setEnabled(canEdit);
      spFeature.setEnabled(canEdit);
      spUnit.setEnabled(canEdit);
      etQuantity.setEnabled(canEdit);
    } catch (SQLException e) {
      // A database failure during DAO lookup or canEdit closes the dialog instead of showing a
      // half-wired form.
      e.printStackTrace();
      getDialog().dismiss();
      return;
    }

    view.requestFocus();
  }

  @Override
  public void onDestroyView() {
    // Both spinner fields are assigned before the early-dismiss return, so they are non-null here.
    // Their adapters are set only after a completed load, hence the null checks.
    if (spFeature.getAdapter() != null)
      ((OrmBaseAdapter) spFeature.getAdapter()).release();

    if (spUnit.getAdapter() != null)
      ((OrmBaseAdapter) spUnit.getAdapter()).release();

    super.onDestroyView();
  }

  @Override
  public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> params) {
    // Reacts only to the product-pick request with RESULT_OK and an "object" entry. The picked
    // product is written straight into the line.
    if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT && resultCode == Activity.RESULT_OK && params.containsKey("object")) {
      OrmProduct entity = (OrmProduct) params.get("object");
      productItem.setProduct(entity);
    }
  }
}

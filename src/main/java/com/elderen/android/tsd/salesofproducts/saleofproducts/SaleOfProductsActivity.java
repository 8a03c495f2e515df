/*
 * Runs the edit screen for one sale-of-products document, which is read from the activity's value
 * store under the key "object". The screen is a two-tab ViewPager2: a detail fragment at position
 * 0 and a product-item list fragment at position 1. Both fragments are kept in the value store so
 * the back handler and makePosted can reach them. Menu actions write, post or unpost the document
 * through makePosted, print it through the nested template dialog, or build a refund document from
 * what has not yet been refunded. exit() returns the document to the caller.
 */
package com.elderen.android.tsd.salesofproducts.saleofproducts;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.helpers.PrintHelper;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;
import com.elderen.android.tsd.refundsofproducts.refundofproducts.RefundOfProductsActivity;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All screen state goes through the string-keyed getValue/setValue pair inherited from
 * OrmActivity, not through fields. The keys are "object" for the document, one key for each
 * fragment, and "tabIndex".
 */
public class SaleOfProductsActivity extends OrmActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_form);

    // Every later step dereferences the document without a null check, so the screen closes at
    // once when it is missing, and the return stops the rest of setup from running.
    if (getSaleOfProducts() == null) {

      Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();

      finish();
      return;
    }

    // Called once with the loaded document's package barcode list and product item list, before
    // the pager or either fragment is created.
    OrmSaleOfProducts.OrmPackageBarcodeItem.buildBindingKeys(
      getSaleOfProducts().getPackageBarcodeItemList(),
      getSaleOfProducts().getProductItemList()
    );

    // The soft keyboard stays hidden when the screen opens, even if a field takes focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setSupportActionBar(findViewById(R.id.toolbar));

    if (getSupportActionBar() != null) {

      // The document's string form becomes the title, or the unavailable text if it has none.
      // makePosted sets the title again in the same way after every write or post, so the title
      // follows the saved state.
      getSupportActionBar().setTitle(StringHelper.toString(getSaleOfProducts(), R.string.unavailable));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }

    final ViewPager2 viewPager = findViewById(R.id.view_pager);
    // Each page first looks in the value store for a fragment from an earlier creation and reuses
    // it. Only if none is stored does it create the fragment, mark it retained and store it.
    // Either way, the getters below and the pager use the same instance.
    viewPager.setAdapter(new FragmentStateAdapter(this) {

      @NonNull
      @Override
      public Fragment createFragment(int position) {

        Fragment fragment;

        // getItemCount is 2, so only positions 0 and 1 are ever requested. The default branch is
        // never reached from this adapter.
        switch (position) {
          default:

            fragment = null;
            break;
          case 1:

            SaleOfProductsProductItemListFragment saleOfProducts = getSaleOfProductsProductItemListFragment();

            if (saleOfProducts != null)
              fragment = saleOfProducts;
            else {

              fragment = new SaleOfProductsProductItemListFragment();
              fragment.setRetainInstance(true);

              setSaleOfProductsProductItemListFragment((SaleOfProductsProductItemListFragment) fragment);
            }
            break;
          case 0:

            SaleOfProductsDetailFragment saleOfProductsDetail = getSaleOfProductsDetailFragment();

            if (saleOfProductsDetail != null)
              fragment = saleOfProductsDetail;
            else {

              fragment = new SaleOfProductsDetailFragment();
              fragment.setRetainInstance(true);

              setSaleOfProductsDetailFragment((SaleOfProductsDetailFragment) fragment);
            }
            break;
        }

        return fragment;
      }

      @Override
      public int getItemCount() {

        return 2;
      }
    });

    // Opens on the stored tab, which is 0 (the detail tab) when nothing has been stored.
    viewPager.setCurrentItem(getTabIndex());
    // The limit equals the page count (2), so the pager builds both pages up front and keeps them.
    // handleBackPressed and makePosted call both fragment getters without null checks, so they
    // rely on both fragments existing.
    viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

    TabLayout tabLayout = findViewById(R.id.tab_layout);

    // Tab titles follow the same positions as createFragment: 0 is the document and 1 is the item
    // list. A null title falls back to the unavailable text.
    if (tabLayout != null)
      new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {

        String tabTitle;

        switch (position) {
          default:

            tabTitle = null;
            break;
          case 1:

            tabTitle = getResources().getString(R.string.document_sale_of_products_product_item_plural);
            break;
          case 0:

            tabTitle = getResources().getString(R.string.document_sale_of_products);
            break;
        }

        tab.setText(StringHelper.toString(tabTitle, R.string.unavailable));
      }).attach();
  }

  /**
   * Returns the instance stored by createFragment. It is null until the pager has created page 0.
   */
  private SaleOfProductsDetailFragment getSaleOfProductsDetailFragment() {

    return (SaleOfProductsDetailFragment) getValue("saleOfProductsDetailFragment");
  }

  private void setSaleOfProductsDetailFragment(@Nullable final SaleOfProductsDetailFragment value) {

    setValue("saleOfProductsDetailFragment", value);
  }

  /**
   * Returns the instance stored by createFragment. It is null until the pager has created page 1.
   */
  private SaleOfProductsProductItemListFragment getSaleOfProductsProductItemListFragment() {

    return (SaleOfProductsProductItemListFragment) getValue("saleOfProductsProductItemListFragment");
  }

  private void setSaleOfProductsProductItemListFragment(@Nullable final SaleOfProductsProductItemListFragment value) {

    setValue("saleOfProductsProductItemListFragment", value);
  }

  /**
   * Defaults to 0 when no tab index has been stored.
   */
  private int getTabIndex() {

    return getValue("tabIndex", 0);
  }

  private void setTabIndex(int value) {

    setValue("tabIndex", value);
  }

  @Override
  public void handleBackPressed() {

    // Each fragment may consume the back press first: the detail fragment, then the list. A true
    // result ends handling, so any inner state such as an open edit closes before the document
    // itself is considered.
    if (getSaleOfProductsDetailFragment().onBackPressed())
      return;

    if (getSaleOfProductsProductItemListFragment().onBackPressed())
      return;

    OrmSaleOfProducts object = getSaleOfProducts();

    // Unsaved changes get a three-way prompt. Save writes the document and exits with RESULT_OK.
    // Don't save closes with RESULT_CANCELED. Cancel only dismisses the prompt.
    if (object.isDirty()) {

      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

      alertBuilder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(object)));
      alertBuilder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(object)));

      alertBuilder.setPositiveButton(R.string.action_save, (dialog, id) -> {

        try {

          // Failures raised while getting the DAO, checking canEdit or building the Single land in
          // the catch below. Validation and database failures arrive later, asynchronously,
          // through onError.
          SaleOfProductsDao objectDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

          // When editing is not allowed, the prompt has already closed and only a snackbar
          // appears, so the user stays on the screen with the changes intact.
          if (objectDao.canEdit(getSaleOfProducts()))
            makePosted(DocumentDao.PostMode.WRITE)
              .subscribe(new DisposableSingleObserver<OrmSaleOfProducts>() {

                @Override
                public void onSuccess(OrmSaleOfProducts value) {

                  // exit() runs only after makePosted succeeds, so the document returned to the
                  // caller is the one just written.
                  exit();
                }

                @Override
                public void onError(Throwable e) {

                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);

                  alertBuilder.setTitle(R.string.error);
                  alertBuilder.setMessage(SaleOfProductsActivity.this.getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                  alertBuilder.setNeutralButton(R.string.action_ok, null);

                  alertBuilder.show();
                }

              });
          else
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception ex) {

          AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          errorBuilder.setTitle(R.string.error);
          errorBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
          errorBuilder.setNeutralButton(R.string.action_ok, null);

          errorBuilder.show();
        }
      });

      alertBuilder.setNegativeButton(R.string.action_dont_save, (dialog, id) -> {

        // Discards the changes: the caller gets RESULT_CANCELED and no document.
        setResult(RESULT_CANCELED);
        finish();
      });

      alertBuilder.setNeutralButton(R.string.action_cancel, null);

      alertBuilder.show();

      return;
    }

    // Nothing changed, so the screen closes without a result document.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.sale_of_products_detail, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:

        // Up goes through the back dispatcher rather than finishing directly, so it follows the
        // same route as a back press.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
      case R.id.action_print:

        // Printing needs a posted document with no unsaved changes. The posted check comes first,
        // so a document that is both unposted and dirty gets the "must be posted" message.
        if (!getSaleOfProducts().isPosted())
          Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
        else if (getSaleOfProducts().isDirty())
          Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
        else
          showDialog(PrintTemplateSelectionDialog.newInstance(getSaleOfProducts()));

        return true;
      // The five write and post actions share one pattern: clear focus, check canEdit, call
      // makePosted with a mode, then react to the result. This one posts and stays on the screen
      // with a snackbar. The others differ only in mode (POST, UNPOST or WRITE) and in whether
      // success shows a snackbar or calls exit().
      case R.id.action_make_posted:

        clearFocus();

        try {

          SaleOfProductsDao saleOfProductsDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

          if (saleOfProductsDao.canEdit(getSaleOfProducts()))
            makePosted(DocumentDao.PostMode.POST)
              .subscribe(new DisposableSingleObserver<OrmSaleOfProducts>() {

                @Override
                public void onSuccess(OrmSaleOfProducts value) {

                  Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onError(Throwable e) {

                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);

                  alertBuilder.setTitle(R.string.error);
                  alertBuilder.setMessage(SaleOfProductsActivity.this.getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                  alertBuilder.setNeutralButton(R.string.action_ok, null);

                  alertBuilder.show();
                }

              });
          else
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception ex) {

          // Synchronous failures here use the posting error text. Errors delivered through onError
          // use the writing error text in all five actions.
          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          alertBuilder.setTitle(R.string.error);
          alertBuilder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
          alertBuilder.setNeutralButton(R.string.action_ok, null);

          alertBuilder.show();
        }

        return true;
      // Posts, then returns the document to the caller with RESULT_OK.
      case R.id.action_make_posted_and_exit:

        clearFocus();

        try {

          SaleOfProductsDao saleOfProductsDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

          if (saleOfProductsDao.canEdit(getSaleOfProducts()))
            makePosted(DocumentDao.PostMode.POST)
              .subscribe(new DisposableSingleObserver<OrmSaleOfProducts>() {

                @Override
                public void onSuccess(OrmSaleOfProducts value) {

                  exit();
                }

                @Override
                public void onError(Throwable e) {

                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);

                  alertBuilder.setTitle(R.string.error);
                  alertBuilder.setMessage(SaleOfProductsActivity.this.getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                  alertBuilder.setNeutralButton(R.string.action_ok, null);

                  alertBuilder.show();
                }

              });
          else
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception ex) {

          ex.printStackTrace();

          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          alertBuilder.setTitle(R.string.error);
          alertBuilder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
          alertBuilder.setNeutralButton(R.string.action_ok, null);

          alertBuilder.show();
        }

        return true;
      // Unposts with mode UNPOST. As with POST, makePosted then schedules a sync for the document.
      case R.id.action_make_unposted:

        clearFocus();

        try {

          SaleOfProductsDao saleOfProductsDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

          if (saleOfProductsDao.canEdit(getSaleOfProducts())) {

            makePosted(DocumentDao.PostMode.UNPOST).subscribe(new DisposableSingleObserver<OrmSaleOfProducts>() {

              @Override
              public void onSuccess(OrmSaleOfProducts value) {

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
              }

              @Override
              public void onError(Throwable e) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);

                alertBuilder.setTitle(R.string.error);
                alertBuilder.setMessage(SaleOfProductsActivity.this.getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertBuilder.setNeutralButton(R.string.action_ok, null);

                alertBuilder.show();
              }

            });
          }
          else {

            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
          }
        }
        catch (Exception ex) {

          ex.printStackTrace();

          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          alertBuilder.setTitle(R.string.error);
          alertBuilder.setMessage(getString(R.string.format_error_while_unposting, ex.getLocalizedMessage()));
          alertBuilder.setNeutralButton(R.string.action_ok, null);

          alertBuilder.show();
        }

        return true;
      // Writes only (mode WRITE), which makePosted saves without scheduling a sync.
      case R.id.action_make_writed:

        clearFocus();

        try {

          SaleOfProductsDao saleOfProductsDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

          if (saleOfProductsDao.canEdit(getSaleOfProducts()))
            makePosted(DocumentDao.PostMode.WRITE)
              .subscribe(new DisposableSingleObserver<OrmSaleOfProducts>() {

                @Override
                public void onSuccess(OrmSaleOfProducts value) {

                  Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onError(Throwable e) {

                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);

                  alertBuilder.setTitle(R.string.error);
                  alertBuilder.setMessage(SaleOfProductsActivity.this.getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                  alertBuilder.setNeutralButton(R.string.action_ok, null);

                  alertBuilder.show();
                }

              });
          else
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception ex) {

          ex.printStackTrace();

          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          alertBuilder.setTitle(R.string.error);
          alertBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
          alertBuilder.setNeutralButton(R.string.action_ok, null);

          alertBuilder.show();
        }

        return true;
      // Writes, then returns the document to the caller with RESULT_OK.
      case R.id.action_make_writed_and_exit:

        clearFocus();

        try {

          SaleOfProductsDao saleOfProductsDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

          if (saleOfProductsDao.canEdit(getSaleOfProducts())) {

            makePosted(DocumentDao.PostMode.WRITE)
              .subscribe(new DisposableSingleObserver<OrmSaleOfProducts>() {

                @Override
                public void onSuccess(OrmSaleOfProducts value) {

                  exit();
                }

                @Override
                public void onError(Throwable e) {

                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);

                  alertBuilder.setTitle(R.string.error);
                  alertBuilder.setMessage(SaleOfProductsActivity.this.getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                  alertBuilder.setNeutralButton(R.string.action_ok, null);

                  alertBuilder.show();
                }

              });
          }
          else
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception ex) {

          ex.printStackTrace();

          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          alertBuilder.setTitle(R.string.error);
          alertBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
          alertBuilder.setNeutralButton(R.string.action_ok, null);

          alertBuilder.show();
        }

        return true;
      // Creating a document based on this sale needs the sale posted and saved, because the refund
      // is built from database rows and from the posted state. The chooser lists a single entry,
      // so position 0 is the refund.
      case R.id.action_based_on:

        try {

          OrmSaleOfProducts sale = getSaleOfProducts();

          if (!sale.isPosted()) {

            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_you_must_post_document, Snackbar.LENGTH_LONG).show();
            return true;
          }

          if (sale.isDirty()) {

            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_you_must_write_changes, Snackbar.LENGTH_LONG).show();
            return true;
          }

          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);

          alertBuilder.setTitle(R.string.msg_select_product);

          ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

          adapter.add(getString(R.string.document_refund_of_products));

          alertBuilder.setNegativeButton(R.string.action_cancel, (dialog, id) -> dialog.dismiss());

          alertBuilder.setAdapter(adapter, (dialog, position) -> {

            try {

              switch (position) {
                case 0:

                  // The refund quantity for each line is what was sold minus what earlier posted
                  // refunds based on this sale have already returned.
                  OrmSaleOfProducts saleOfProductsObject = getSaleOfProducts();

                  ProjectHelper projectHelper = ProjectHelper.instance();

                  RefundOfProductsDao ormSaleOfProductsDao = (RefundOfProductsDao) projectHelper.getDao(OrmRefundOfProducts.class);
                  RefundOfProductsProductItemDao refundOfProductsProductItemDao = (RefundOfProductsProductItemDao) projectHelper.getDao(OrmRefundOfProducts.OrmProductItem.class);

                  QueryBuilder<OrmRefundOfProducts, UUID> refundOfProductsQueryBuilder = ormSaleOfProductsDao.queryBuilder();

                  // Subquery of the ids of posted refunds whose document base is this sale. Both
                  // the base type name and the base id must match.
                  refundOfProductsQueryBuilder.selectRaw("id");
                  refundOfProductsQueryBuilder.where().eq("posted", true).and().eq("document_base_type", "OrmSaleOfProducts").and().eq("document_base_id", OrmHelper.extractId(saleOfProductsObject));

                  QueryBuilder<OrmRefundOfProducts.OrmProductItem, UUID> refundOfProductsProductItemQueryBuilder = refundOfProductsProductItemDao.queryBuilder();

                  // Totals the refunded quantity for each product, feature, unit, serial number
                  // and VAT rate across those refunds. SQLite total() returns a floating value and
                  // yields 0.0 rather than null for all-null input.
                  refundOfProductsProductItemQueryBuilder.selectRaw("product").selectRaw("feature").selectRaw("unit").selectRaw("serial_number").selectRaw("vat_rate").selectRaw("total(quantity) as quantity").groupBy("product").groupBy("feature").groupBy("unit").groupBy("serial_number").groupBy("vat_rate");
                  refundOfProductsProductItemQueryBuilder.where().in("owner_id", refundOfProductsQueryBuilder);

                  // Each raw row is mapped back into a refund item object through the DAO's raw
                  // row mapper, using the result's column names. Only the selected columns are
                  // filled in, with quantity holding the summed total.
                  GenericRawResults<String[]> saleOfProductsProductItemResult = refundOfProductsProductItemQueryBuilder.queryRaw();
                  SparseArray<OrmRefundOfProducts.OrmProductItem> saleOfProductsProductItemStorage = new SparseArray<>();

                  for (String[] array : saleOfProductsProductItemResult.getResults()) {

                    OrmRefundOfProducts.OrmProductItem saleOfProductsProductItem = refundOfProductsProductItemDao.getRawRowMapper().mapRow(saleOfProductsProductItemResult.getColumnNames(), array);

                    // Refunded totals are stored by the combined hash of product, feature, unit
                    // and serial number, the same four values used for the lookup below.
                    saleOfProductsProductItemStorage.put(Objects.hashCode(
                      saleOfProductsProductItem.getProduct(),
                      saleOfProductsProductItem.getFeature(),
                      saleOfProductsProductItem.getUnit(),
                      saleOfProductsProductItem.getSerialNumber()
                    ), saleOfProductsProductItem);
                  }

                  List<OrmRefundOfProducts.OrmProductItem> productItemList = new ArrayList<>();

                  // The sale lines are visited in their list order. Each one looks up the
                  // already-refunded total under its own four-value key.
                  for (OrmSaleOfProducts.OrmProductItem saleOfProductsProductItem : saleOfProductsObject.getProductItemList()) {

                    OrmRefundOfProducts.OrmProductItem refundOfProductsProductItem = saleOfProductsProductItemStorage.get(Objects.hashCode(
                      saleOfProductsProductItem.getProduct(),
                      saleOfProductsProductItem.getFeature(),
                      saleOfProductsProductItem.getUnit(),
                      saleOfProductsProductItem.getSerialNumber()));

                    // Remaining quantity, never below zero. Sold 5 with 3 refunded gives 2. Sold 5
                    // with 7 refunded gives -2, clamped to 0. Sold 5 with no matching refund gives
                    // 5.
                    OrmDecimal diff = saleOfProductsProductItem.getQuantity().subtract(refundOfProductsProductItem != null ? refundOfProductsProductItem.getQuantity() : OrmDecimal.ZERO).max(OrmDecimal.ZERO);

                    // Lines with nothing left to refund are dropped from the new document.
                    if (diff.compareTo(OrmDecimal.ZERO) > 0) {

                      OrmProduct product = saleOfProductsProductItem.getProduct();

                      OrmRefundOfProducts.OrmProductItem productItem = new OrmRefundOfProducts.OrmProductItem();

                      // A fresh id makes the refund line a new row rather than a copy of the sale
                      // line.
                      productItem.setId(UUID.randomUUID());
                      productItem.setLineNumber(saleOfProductsProductItem.getLineNumber());
                      productItem.setProduct(product);
                      productItem.setFeature(saleOfProductsProductItem.getFeature());
                      productItem.setUnit(saleOfProductsProductItem.getUnit());
                      productItem.setSeries(saleOfProductsProductItem.getSeries());
                      productItem.setSerialNumber(saleOfProductsProductItem.getSerialNumber());
                      productItem.setVatRate(saleOfProductsProductItem.getVatRate());
                      // The unit price is the sale line's price after discount, computed under the
                      // sale's include-VAT setting. updateProductItemAmount then derives the line
                      // amount from this price and the remaining quantity under the same setting.
                      productItem.setPrice(OrmSaleOfProducts.OrmProductItem.fetchPriceWithDiscount(saleOfProductsProductItem, saleOfProductsObject.isAmountIncludeVat()));
                      productItem.setQuantity(diff);

                      OrmRefundOfProducts.OrmProductItem.updateProductItemAmount(productItem, saleOfProductsObject.isAmountIncludeVat());
                      productItemList.add(productItem);
                    }
                  }

                  // Every line fully refunded: no refund document is built, and only the snackbar
                  // appears.
                  if (productItemList.isEmpty()) {

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_sale_of_products_have_been_fully_refunded, Snackbar.LENGTH_LONG).show();
                    return;
                  }

                  // The header copies the organization, partner, contract, price type, warehouse
                  // and VAT setting from the sale. The amount is totalled from the new lines only,
                  // not from the whole sale.
                  OrmRefundOfProducts object = new OrmRefundOfProducts();

                  object.setOrganization(saleOfProductsObject.getOrganization());
                  object.setPartner(saleOfProductsObject.getPartner());
                  object.setContract(saleOfProductsObject.getContract());
                  object.setPriceType(saleOfProductsObject.getPriceType());
                  object.setWarehouse(saleOfProductsObject.getWarehouse());
                  object.setAmountIncludeVat(saleOfProductsObject.isAmountIncludeVat());
                  object.setAmount(OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat(productItemList, saleOfProductsObject.isAmountIncludeVat()));
                  // Reason and note start empty so the user fills them in on the refund screen.
                  object.setRefundReason(null);
                  object.setNote(null);

                  // Links the refund back to this sale. The base type and base id queried above
                  // come from this link.
                  object.setDocumentBase(saleOfProductsObject);
                  object.getProductItemList().addAll(productItemList);

                  EmployeeDao responsibleDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);

                  // The responsible person is whoever fetchEmployee returns, not the sale's
                  // responsible person.
                  object.setResponsible(responsibleDao.fetchEmployee());

                  Bundle bundle = new Bundle();

                  // Passed under "object", the same key exit() uses to return this screen's own
                  // document.
                  BundleHelper.put(null, bundle, "object", object);

                  Intent intent = new Intent(this, RefundOfProductsActivity.class);

                  intent.putExtras(bundle);
                  // Started without asking for a result, so this screen receives nothing back when
                  // the refund screen closes.
                  startActivity(intent);
                  break;
              }
            }
            catch (Exception ex) {

              ex.printStackTrace();
              // Any failure while building the refund is reported in a snackbar, and the refund
              // screen does not open.
              Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
            }
          });

          alertBuilder.show();
        }
        catch (Exception ex) {

          // Failures while showing the chooser are only logged.
          ex.printStackTrace();
        }

        return true;
      case R.id.action_exit:

        try {

          // exit() returns the current document with RESULT_OK whether or not it has been saved.
          exit();
        }
        catch (Exception ex) {

          ex.printStackTrace();
        }

        return true;
      default:

        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Returns a cold Single: nothing happens until a caller subscribes. The first stage runs on the
   * io scheduler: it recomputes the amount, validates both fragments and emits the document.
   * flatMap then saves it through the DAO in the given mode. Results and the final title refresh
   * arrive on the main thread.
   */
  public Single<OrmSaleOfProducts> makePosted(DocumentDao.PostMode postMode) throws Exception {

    return Single.<OrmSaleOfProducts>create(emitter -> {

      try {

        OrmSaleOfProducts object = getSaleOfProducts();

        // The amount is recomputed from the item lines before validation, so the document keeps
        // the new amount even when validation then fails.
        object.setAmount(OrmSaleOfProducts.OrmProductItem.fetchAmountWithVat(object.getProductItemList(), object.isAmountIncludeVat()));

        // The detail fragment is validated before the item list, so when both are invalid only the
        // detail fragment's reason is reported. The reason becomes the exception message that
        // callers show through getLocalizedMessage.
        OrmValueValidator.ValidationResult detailFragmentValidationResult = getSaleOfProductsDetailFragment().validate();

        if (!detailFragmentValidationResult.isSuccess()) {

          emitter.onError(new RuntimeException(detailFragmentValidationResult.getReason()));
          return;
        }

        OrmValueValidator.ValidationResult saleOfProductsProductItemListFragmentValidationResult = getSaleOfProductsProductItemListFragment().validate();

        if (!saleOfProductsProductItemListFragmentValidationResult.isSuccess()) {

          emitter.onError(new RuntimeException(saleOfProductsProductItemListFragmentValidationResult.getReason()));
          return;
        }

        List<Completable> completableList = new ArrayList<>();

        if (completableList.isEmpty()) {

          emitter.onSuccess(object);
          return;
        }

        // Runs the completables together on the io scheduler and shows a progress dialog while
        // subscribed. The dialog is dismissed on completion, error or disposal. The document is
        // emitted only after all of them complete, and the first error fails the Single.
        Completable.merge(completableList)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSubscribe(disposable -> { showDialog(ProgressDialogFragment.newInstance(R.string.msg_handle_document, R.string.msg_please_wait_a_bit)); })
          .doFinally(this::dismissDialog)
          .subscribe(new DisposableCompletableObserver() {

            @Override
            public void onComplete() {

              emitter.onSuccess(object);
            }

            @Override
            public void onError(Throwable e) {

              emitter.onError(e);
            }

          });
      }
      catch (Exception ex) {

        // Any other failure in this stage is wrapped with its message kept, so the error dialogs
        // can show it.
        emitter.onError(new RuntimeException(ex.getLocalizedMessage(), ex));
      }
    })
    .flatMap(object -> {

      try {

        // Saves the document through the sale DAO in the requested mode.
        SaleOfProductsDao objectDao = (SaleOfProductsDao) ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

        objectDao.makePosted(object, postMode);

        // Only POST and UNPOST schedule the document for sync. A plain WRITE saves it locally
        // only.
        if (!postMode.equals(DocumentDao.PostMode.WRITE))
          SyncJob.schedule(object);

        return Single.just(object);
      }
      catch (SQLException ex) {

        // SQL errors pass through unchanged, and anything else is wrapped with its message kept.
        // Both reach the subscriber's onError.
        throw ex;
      }
      catch (Exception ex) {

        throw new RuntimeException(ex.getLocalizedMessage(), ex);
      }
    })
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .doFinally(() -> {

        // Runs on the main thread after success or error, so the title reflects whatever state the
        // save left.
        if (getSupportActionBar() != null)
          getSupportActionBar().setTitle(StringHelper.toString(getSaleOfProducts(), R.string.unavailable));
    });
  }

  /**
   * Null only when no document was stored, a case onCreate handles by closing the screen.
   */
  private OrmSaleOfProducts getSaleOfProducts() {

    return (OrmSaleOfProducts) getValue("object");
  }

  @Override
  public void exit() {

    Bundle bundle = new Bundle();

    // The result carries the document under "object". The caller reads it from the intent extras.
    BundleHelper.put(null, bundle, "object", getSaleOfProducts());

    Intent intent = new Intent();

    intent.putExtras(bundle);

    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Dialog that lists the print templates for sales and prints the chosen one. The document comes
   * in through the arguments, and the template list is cached in the dialog's value store after
   * the first load.
   */
  public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

    public static PrintTemplateSelectionDialog newInstance(OrmSaleOfProducts object) {

      PrintTemplateSelectionDialog dialogFragment = new PrintTemplateSelectionDialog();

      Bundle bundle = new Bundle();

      // The argument key matches the key getSaleOfProducts below reads.
      BundleHelper.put(null, bundle, "saleOfProducts", object);

      dialogFragment.setArguments(bundle);

      return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      return inflater.inflate(R.layout.dialog_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

      super.onViewCreated(view, savedInstanceState);

      Toolbar toolbar = view.findViewById(R.id.toolbar);

      toolbar.setTitle(getString(R.string.msg_print_variant));

      toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);

      // Tapping either the toolbar or its back icon only closes the dialog.
      toolbar.setOnClickListener(v -> { getOrmActivity().dismissDialog(); });
      toolbar.setNavigationOnClickListener(v -> { getOrmActivity().dismissDialog(); });

      List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();

      // The database is queried only when no cached list exists or the cached list is empty. An
      // empty result is therefore queried again the next time the view is built.
      if ((printTemplateList == null) || printTemplateList.isEmpty()) {

        try {

          PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
          QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = printTemplateDao.queryBuilder();

          // Selects templates not marked internal whose target_model_list matches the sale model
          // name, sorted ascending by search name.
          queryBuilder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmSaleOfProducts"});
          queryBuilder.orderBy("search_name", true);

          printTemplateList = queryBuilder.query();

          setPrintTemplateList(printTemplateList);
        }
        catch (SQLException ex) {

          // A failed query leaves the list null. The adapter then stays empty and nothing can be
          // chosen, and a message tells of the error.
          ex.printStackTrace();
          Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
      }

      // Rows are added in list order, so a clicked row's position indexes the cached template list
      // directly.
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getOrmActivity(), R.layout.spinner_item_dropdown);

      if (printTemplateList != null) {

        if (!printTemplateList.isEmpty()) {

          for (OrmPrintTemplate printTemplate : printTemplateList)
            adapter.add(StringHelper.toString(printTemplate));
        }
      }

      NonScrollListView listView = view.findViewById(R.id.list);

      listView.setAdapter(adapter);
      listView.setOnItemClickListener((adapterView, view1, position, id) -> {

        try {

          PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);

          // Reads the cached list stored above. The click can happen only when the list was
          // filled, because a null list leaves the adapter with no rows.
          OrmPrintTemplate printTemplate = getPrintTemplateList().get(position);

          // The values the template can use: the document, its amount in words, whether the
          // organization uses VAT, and the VAT amounts grouped by rate, computed under the
          // document's include-VAT setting.
          Map<String, Object> resources = new HashMap<>();

          resources.put("object", getSaleOfProducts());
          resources.put("amountInWords", NumberHelper.russianRubles(getSaleOfProducts().getAmount()));
          resources.put("useVat", VatRateHelper.isUseVat(getSaleOfProducts().getOrganization()));
          resources.put("vatAmountByRate", OrmSaleOfProducts.OrmProductItem.fetchVatAmountByRate(getSaleOfProducts().getProductItemList(), getSaleOfProducts().isAmountIncludeVat()).entrySet());

          String content = printTemplateDao.compile(printTemplate, resources);

          // The document's string form is passed as the print job's title, with the compiled
          // template as its content.
          PrintHelper.print(getOrmActivity(), StringHelper.toString(getSaleOfProducts()), content);
        }
        catch (SQLException ex) {

          ex.printStackTrace();
          Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        finally {

          // The dialog closes after every click, whether printing succeeded or failed.
          getOrmActivity().dismissDialog();
        }
      });
    }

    private OrmSaleOfProducts getSaleOfProducts() {

      return (OrmSaleOfProducts) getValue("saleOfProducts");
    }

    private void setSaleOfProducts(OrmSaleOfProducts value) {

      setValue("saleOfProducts", value);
    }

    /**
     * Returns the list cached by onViewCreated, or null before the first successful query.
     */
    private List<OrmPrintTemplate> getPrintTemplateList() {

      return (List<OrmPrintTemplate>) getValue("printTemplateList");
    }

    private void setPrintTemplateList(List<OrmPrintTemplate> value) {

      setValue("printTemplateList", value);
    }

  }

}

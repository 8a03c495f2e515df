/*
 * Lists catalog products and groups, excluding deleted and unknown products, and routes user
 * actions. Taps open a product or return it to a picking activity, long taps open details, and
 * create actions appear only when ProductDao allows creation. Barcode scans arrive through the
 * platform event bus, which the fragment joins only between onResume and onPause. A scan either
 * finds a product and handles it like a tap, or offers a prefilled barcode-filling dialog. The
 * list reloads after a creation screen returns OK or after a successful GetCommand sync.
 */
package com.elderen.android.tsd.products.productlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.products.product.ProductActivity;
import com.elderen.android.tsd.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.tsd.products.shared.viewfactories.ProductViewFactory;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.UUID;

public class ProductListFragment extends OrmGridFragment<OrmProduct> {


    /**
     * One request code is shared by the element and group creation screens, so onFragmentResult
     * reloads after either one.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;


    /**
     * Read from the parent, defaulting to false. When true, the host activity acts as a picker
     * that returns the chosen product instead of opening it.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProduct> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProduct.class);
        adapter.setViewFactory(new ProductViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProduct>() {

            @Override
            public void onClick(OrmProduct orm, View view, int position) {
                // Only elements react to a plain tap; a group tap does nothing in this observer.
                if (orm.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", orm);

                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();

                    } else {
                        Intent intent = new Intent(getActivity(), ProductActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            // A long tap opens details for any record, even in selection mode: products in
            // ProductActivity, groups in CatalogGroupDetailActivity.
            @Override
            public void onLongClick(OrmProduct orm, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", orm);
                Intent intent = null;
                if (orm.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), ProductActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProduct, UUID>>() {
            @Override
            public QueryBuilder<OrmProduct, UUID> select(QueryBuilder<OrmProduct, UUID> builder) throws Exception {
                // Hides records marked deleted or unknown; the search statement applies on top of
                // this base filter.
                Where<OrmProduct, UUID> where = builder.where();
                where.eq("deleted", false).and().eq("unknown", false);
                return builder;
            }
        });
        adapter.setSearchingStatement(new ProductQuerySearchStatement<OrmProduct>());
        setShowGroups(true);
        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter(){

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                // Both texts reuse this fragment's own title, lower-cased in the subtitle.
                return ProductListFragment.this.getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return ProductListFragment.this.getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
            }
        });

        // ===  ACTION ================================================


        boolean canCreateProduct = false;

        try {
            canCreateProduct = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreateProduct) {

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {

                    try {

                        OrmProduct orm = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).newElement();
                        // The new element is placed in the group currently open in the list.
                        orm.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", orm);

                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(bundle);
                        // A result is requested so that an OK return (ProductActivity.exit)
                        // triggers a reload. Backing out with RESULT_CANCELED does not reload.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);

                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }

                @Override
                public void onActionClicked() {

                    try {

                        // Same as element creation, but it builds a group and edits it in the
                        // group detail screen.
                        OrmProduct orm = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).newGroup();
                        orm.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", orm);

                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);

                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base fragment's view is nested inside the content container of this fragment's own
        // layout.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {

            ViewGroup llContent = view.findViewById(R.id.content_container);
            llContent.addView(v);
        }

        return view;
    }


    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_product_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanner events are handled only while the fragment is resumed; onPause unregisters it.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, final OrmMap<String, Object> data) {

        if (requestCode == ACTIVITY_REQUEST_CREATE) {

            if (resultCode == Activity.RESULT_OK) {
                // Reloads only when the creation screen returned OK.
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }

    }

    @Override
    public void onServiceCallback(int operation, final Intent service, final int resultCode, final Bundle data) {

        // A result code of 0 is treated as success. Only GetCommand responses trigger a reload,
        // since they bring new data from the server.
        if (resultCode == 0) {

            // Обновить список после получения данных с сервера
            if (SyncService.instance().check(service, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }

        }
    }


    // === СОБЫТИЯ ШТРИХСКАНЕР =====================================

    @Subscribe
    public void onCameraBarcodeScanned(final ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is wrapped as a camera scan, so both sources follow one handling
        // path.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(final OnCameraBarcodeScanned event) {

        try {

            OrmDialogFragment dialog = this.getDialogFragment();
            // While a dialog is visible, scans are ignored, so a second barcode-filling dialog
            // cannot open over the first.
            if (dialog != null) {
                boolean visible = dialog.isVisible();
                if (visible)
                    return;
            }

            final ProductBarcodeDao ormDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);

            final String barcode = event.getBarcode();

            // Null or empty barcodes are ignored without any message.
            if ((barcode != null) && (!barcode.isEmpty())) {

                BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);

                // No parse result means the barcode is unknown. The preference decides whether to
                // offer creating a barcode record or just report it.
                if (parseResult == null) {

                    if (!OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Creating the barcode record also needs DAO permission; otherwise the user
                    // sees a permission-denied message.
                    if (ormDao.canCreate()) {

                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                        OrmProductBarcode orm = new OrmProductBarcode();

                        MarkingCode markingCode = null;
                        // If the code parses as a DataMatrix marking code, only its GTIN is
                        // prefilled. Parse errors are swallowed and the raw barcode is stored
                        // instead.
                        try {
                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                        } catch (Exception ignored) {
                        }
                        if (markingCode == null) {
                            orm.setBarcode(barcode);
                        } else {
                            orm.setGtin(markingCode.getGtin());
                        }

                        showDialog(ProductBarcodeFillingDialogFragment.newInstance(orm));

                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                    }

                } else {

                    // A parse result can lack a product part; that case follows the same
                    // create-or-report flow as an unparsed barcode.
                    BarcodeHelper.ProductParseResult productBarcodeParseResult = parseResult.getProductBarcodeParseResult();
                    if (productBarcodeParseResult != null) {

                        OrmProduct orm = productBarcodeParseResult.getProduct();
                        if (orm != null) {

                            Bundle bundle = new Bundle();
                            BundleHelper.put(getActivity(), bundle, "object", orm);

                            // Same routing as a plain tap: return the product to the picker, or
                            // open it.
                            if (isSelection()) {
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                getOrmActivity().setResult(Activity.RESULT_OK, intent);
                                getOrmActivity().finish();
                            } else {
                                Intent intent = new Intent(getContext(), ProductActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }

                            return;
                        } else {
                            // The barcode matched but no product is attached to it.
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_product_not_found), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                    } else {

                        // Repeats the unknown-barcode creation flow used when parsing returned
                        // null.
                        if (OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get()) {

                            if (ormDao.canCreate()) {

                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                                OrmProductBarcode orm = new OrmProductBarcode();

                                MarkingCode markingCode = null;
                                try {
                                    markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                                } catch (Exception ignored) {
                                }
                                if (markingCode == null) {
                                    orm.setBarcode(barcode);
                                } else {
                                    orm.setGtin(markingCode.getGtin());
                                }

                                showDialog(ProductBarcodeFillingDialogFragment.newInstance(orm));

                            } else {
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                            }
                            return;

                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure in the scan flow, including DAO lookup, ends in a "cannot read barcode"
            // snackbar.
            e.printStackTrace();
            // говорим что не удалось прочитать штрихкод
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }
}

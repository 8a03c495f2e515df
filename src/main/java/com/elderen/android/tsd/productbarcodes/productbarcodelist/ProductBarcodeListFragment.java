/*
 * Lists the barcodes of the parent's "product" that are not flagged deleted, sorted by code. A
 * tapped row opens ProductBarcodeActivity for that barcode. When the DAO allows creating, an
 * action opens it for a new barcode prefilled with the product and its unit. The adapter's select
 * statement calls getProduct at query time. The list reloads after the form returns RESULT_OK and
 * after a successful sync GetCommand. An empty list shows a barcode icon with texts built from
 * getTitle.
 */
package com.elderen.android.tsd.productbarcodes.productbarcodelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodes.productbarcode.ProductBarcodeActivity;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Barcodes of one product (the parent's "product" value), by code. A tap opens the barcode's form;
 * a new barcode starts with the product and its unit.
 */
public class ProductBarcodeListFragment extends OrmGridFragment<OrmProductBarcode> {

    /**
     * The only request code; onFragmentResult reloads the list for it alone.
     */
    private static final int ACTIVITY_REQUEST_EDIT = 0;

    /**
     * Read on each call, so the query and the create action both use the parent's current product.
     */
    private OrmProduct getProduct() {
        return getParentValue("product");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProductBarcode> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductBarcode.class);
        adapter.setViewFactory(new ProductBarcodeViewFactory());
        // A tap on any row opens the form for that row's barcode, the same path the create action
        // uses.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductBarcode>() {
            @Override
            public void onClick(OrmProductBarcode item, View view, int position) {
                edit(item);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductBarcode, UUID>>() {
            @Override
            public QueryBuilder<OrmProductBarcode, UUID> select(QueryBuilder<OrmProductBarcode, UUID> qb) throws Exception {
                // Keeps rows not flagged deleted that belong to the parent's product. Codes sort
                // ascending as text, so "1000" comes before "200".
                qb.where().eq("deleted", false).and().eq("product", getProduct());
                qb.orderBy("barcode", true);
                return qb;
            }
        });
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_barcode).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The empty-state title and subtitle both embed this list's title; the subtitle
                // uses it in lower case.
                return getString(R.string.format_empty_title, ProductBarcodeListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, ProductBarcodeListFragment.this.getTitle().toLowerCase());
            }
        });

        // Defaults to false, so a DAO failure hides the create action.
        boolean canCreate = false;
        try {
            canCreate = ((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Decided once in onCreate; create rights are not rechecked while the fragment lives.
        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_barcode);
                }

                @Override
                public void onActionClicked() {
                    OrmProductBarcode productBarcode = new OrmProductBarcode();
                    productBarcode.setProduct(getProduct());
                    // A new barcode starts with the product's unit, the same unit the detail form
                    // copies when a product is chosen.
                    productBarcode.setUnit(getProduct().getUnit());
                    edit(productBarcode);
                }
            });
        }
    }

    /**
     * Opens the barcode's form; the list reloads once it returns RESULT_OK.
     */
    private void edit(OrmProductBarcode productBarcode) {
        Bundle bundle = new Bundle();
        // Passed under "object", the key the detail fragment reads from its parent.
        BundleHelper.put(null, bundle, "object", productBarcode);
        Intent intent = new Intent(getActivity(), ProductBarcodeActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_REQUEST_EDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public String getTitle() {
        // Read from the platform context, so it does not depend on the fragment being attached.
        return ElderenPlatform.instance().getContext().getString(R.string.field_barcode_list);
    }

    @Override
    public void onServiceCallback(int commandId, Intent intent, int code, Bundle result) {
        // A nonzero code means the command failed, and the list is left as it is.
        if (code != 0) return;

        // Only GetCommand callbacks reload the list; callbacks from other commands are ignored.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // A cancelled form keeps the current rows; only RESULT_OK triggers a reload.
        if (requestCode == ACTIVITY_REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * A row_card row: the code, then the feature and the unit it stands for.
     */
    private static class ProductBarcodeViewFactory extends RecyclerViewFactory<OrmProductBarcode> {

        /**
         * Built once per factory and shared by every row it binds.
         */
        private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_barcode)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);

        @Override
        public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProductBarcode, ?> adapter, ViewGroup parent, int viewType) {
            // An empty holder subclass; bindViewHolder looks the child views up by id on each
            // bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false)) {
            };
        }

        @Override
        public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProductBarcode, ?> adapter, OrmProductBarcode element, RecyclerView.ViewHolder holder, int position) {
            super.bindViewHolder(context, adapter, element, holder, position);
            View view = holder.itemView;
            ((IconicsImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(icon);
            ((TextView) view.findViewById(R.id.tv_title)).setText(StringHelper.toString(element.getBarcode(), R.string.unavailable));
            ((TextView) view.findViewById(R.id.tv_subtitle)).setText(StringHelper.toString(element.getFeature(), ""));
            ((TextView) view.findViewById(R.id.tv_subtitle2)).setText(StringHelper.toString(element.getUnit(), R.string.unavailable));
            ((ImageView) view.findViewById(R.id.iv_sync_state)).setImageResource(StaticHelper.drawableForSyncState(element.getSyncState()));
        }
    }
}

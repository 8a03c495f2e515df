/*
 * Binds product items to validation rows in a single-column list. Each row shows a front card
 * while nothing is checked. Once a checked quantity exists it shows a back card coloured by
 * checked versus expected quantity. When the current warehouse allows slots, the first row of each
 * run of items that share a first slot gets a caption listing the product's slots, and tapping the
 * caption opens a dialog with slot details. The warehouse, package barcodes and product-slot
 * records are read from the parent of the fragment passed to the constructor. The slot records are
 * indexed by product once, at construction.
 */
package com.elderen.android.tsd.productitems;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.CardView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;
import com.elderen.android.tsd.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ProductValidationItemViewFactory extends RecyclerViewFactory<ProductItem> {

    /**
     * When false, binding leaves the face and back card visibility unchanged and only fills in
     * their content.
     */
    private boolean visibleManagment = true;
    /**
     * Held weakly so the factory does not keep the fragment alive. Every lookup below copes with
     * it being cleared.
     */
    private WeakReference<OrmFragment> fragmentRef;
    /**
     * Product-to-slot index used both for captions and for section ids. It stays null when the
     * no-argument constructor is used.
     */
    private Multimap<OrmProduct, OrmProductWarehouseSlot> productWarehouseSlotByProduct;

    /**
     * Both marking colours are resolved once, when the class is initialized, through the static
     * getContext().
     */
    protected static final int markingListed = ContextCompat.getColor(getContext(), R.color.positive);
    protected static final int markingNotListed = ContextCompat.getColor(getContext(), R.color.negative);

    // constructors
    public ProductValidationItemViewFactory() {
    }

    public ProductValidationItemViewFactory(final OrmFragment fragment) {
        this();

        fragmentRef = new WeakReference<>(fragment);
        // Guava's Multimaps.index builds an immutable snapshot and throws NullPointerException if
        // a record or its product is null. Slot records added to the parent later are not seen by
        // this factory.
        productWarehouseSlotByProduct = Multimaps.index(getProductWarehouseSlotList(), OrmProductWarehouseSlot::getProduct);
    }

    public OrmFragment getFragment() {
        // Returns null when no fragment was given or it has been collected.
        return fragmentRef != null ? fragmentRef.get() : null;
    }

    private OrmWarehouse getWarehouse() {

        OrmFragment fragment = getFragment();
        return fragment != null ? (OrmWarehouse) fragment.getParentValue("warehouse") : null;

    }

    private OrmCollection<PackageBarcodeItem> getPackageBarcodeItemList() {

        OrmFragment fragment = getFragment();
        // Returns an empty collection when there is no fragment, so marking counts come out as
        // zero.
        return fragment != null ? (OrmCollection<PackageBarcodeItem>) fragment.getParentValue("packageBarcodeItemList") : new OrmCollection<>();

    }

    private OrmCollection<OrmProductWarehouseSlot> getProductWarehouseSlotList() {

        OrmFragment fragment = getFragment();
        // Passes an empty default so a missing parent value still yields a collection to index.
        return fragment != null ? fragment.<OrmCollection<OrmProductWarehouseSlot>>getParentValue("productWarehouseSlotList", new OrmCollection<>()) : new OrmCollection<>();

    }
    
    public void enableVisibleManagment() {
    	visibleManagment = true;
    }

    public void disableVisibleManagment() {
    	visibleManagment = false;
    }
    
    //region Overridden methods

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<ProductItem, ?> adapter, ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.row_product_item_validation_card, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<ProductItem, ?> adapter, ProductItem object, RecyclerView.ViewHolder holder, int position) {

        super.bindViewHolder(context, adapter, object, holder, position);
        ViewHolder itemHolder = (ViewHolder)holder;

        // Captions appear only for warehouses that allow slots. In every other case the view is
        // hidden, because recycled holders may still show one.
        if (WarehouseDao.isAllowSlots(getWarehouse())) {

            // the slot caption is shown only on the first row of each slot group
            if (isSection(context, adapter, object, position)) {

                // Maps each slot record of the product to its slot and drops null records and
                // records without a slot. The list is captured by the click listener below.
                final OrmCollection<OrmWarehouseSlot> outWarehouseSlotList = new OrmCollection<>(Iterables.transform(productWarehouseSlotByProduct.get(object.getProduct()), p -> p != null ? p.getSlot() : null));
                Iterables.removeIf(outWarehouseSlotList, Predicates.isNull());

                if (!outWarehouseSlotList.isEmpty()) {

                    // The caption is the first slot's number followed by the other numbers in
                    // parentheses. For example, slots 12, 15 and 20 give the caption prefix then
                    // "12 (15, 20)". A single slot gives only "12".
                    StringBuilder cellCaption = new StringBuilder("Ячейка ");
                    cellCaption.append(outWarehouseSlotList.get(0).getSequenceNumber());
                    if (outWarehouseSlotList.size() > 1) {

                        cellCaption.append(" (");

                        for (int i = 1; i < outWarehouseSlotList.size(); i++) {

                            cellCaption.append(outWarehouseSlotList.get(i).getSequenceNumber());
                            if (i < outWarehouseSlotList.size()-1) {
                                cellCaption.append(", ");
                            }

                        }

                        cellCaption.append(")");

                    }

                    itemHolder.tvSlotTitle.setText(cellCaption.toString());
                    itemHolder.tvSlotTitle.setOnClickListener(v -> {

                        // The dialog labels the first slot as main and the rest as additional.
                        // Each non-empty location field goes on its own line, and a blank line
                        // separates slots.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
                        builder.setTitle(R.string.information);
                        StringBuilder messageBuilder = new StringBuilder();

                        for (int i=0; i < outWarehouseSlotList.size(); i++) {

                            OrmWarehouseSlot warehouseSlot = outWarehouseSlotList.get(i);

                            if (i == 0) {
                                messageBuilder.append("Основная ячейка ");
                            } else {
                                messageBuilder.append("Дополнительная ячейка ");
                            }
                            messageBuilder.append(warehouseSlot.getSequenceNumber()).append(":").append("\r\n");

                            if (warehouseSlot.getSection() != null && !warehouseSlot.getSection().isEmpty()) {
                                messageBuilder.append( " - Секция ").append(warehouseSlot.getSection()).append("\r\n");
                            }
                            if (warehouseSlot.getLine() != null && !warehouseSlot.getLine().isEmpty()) {
                                messageBuilder.append( " - Линия ").append(warehouseSlot.getLine()).append("\r\n");
                            }
                            if (warehouseSlot.getRack() != null && !warehouseSlot.getRack().isEmpty()) {
                                messageBuilder.append( " - Стеллаж ").append(warehouseSlot.getRack()).append("\r\n");
                            }
                            if (warehouseSlot.getTier() != null && !warehouseSlot.getTier().isEmpty()) {
                                messageBuilder.append( " - Ярус ").append(warehouseSlot.getTier()).append("\r\n");
                            }
                            if (warehouseSlot.getPosition() != null && !warehouseSlot.getPosition().isEmpty()) {
                                messageBuilder.append( " - Позиция ").append(warehouseSlot.getPosition()).append("\r\n");
                            }

                            if (i < outWarehouseSlotList.size() - 1) {
                                messageBuilder.append("\r\n");
                            }

                        }

                        builder.setMessage(messageBuilder.toString());

                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();

                    });
                    itemHolder.tvSlotTitle.setVisibility(View.VISIBLE);

                } else {

                    itemHolder.tvSlotTitle.setText(context.getString(R.string.msg_product_item_slot_empty));
                    // Clears any listener left from a previous binding of this recycled holder, so
                    // the empty caption opens no dialog.
                    itemHolder.tvSlotTitle.setOnClickListener(null);
                    itemHolder.tvSlotTitle.setVisibility(View.VISIBLE);

                }

            } else {

                itemHolder.tvSlotTitle.setVisibility(View.GONE);

            }

        } else {

            itemHolder.tvSlotTitle.setVisibility(View.GONE);

        }

        OrmProduct product = object.getProduct();

        // A checked quantity above zero selects the back card, and zero or less selects the face
        // card.
        if(object.getCheckedQuantity().compareTo(OrmDecimal.ZERO) > 0) {
        	
        	if(this.visibleManagment) {
        		itemHolder.vwFace.setVisibility(View.GONE);
        		itemHolder.vwBack.setVisibility(View.VISIBLE);
        	}
        	
        	// The colour compares expected quantity with checked quantity. With quantity 5,
        	// checked 3 gives yellow, checked 5 gives green and checked 6 gives red.
        	if(object.getQuantity().compareTo(object.getCheckedQuantity()) > 0) {
        		itemHolder.vwBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_yellow));
        	} else if(object.getQuantity().compareTo(object.getCheckedQuantity()) == 0) {
        		itemHolder.vwBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_green));
        	} else if(object.getQuantity().compareTo(object.getCheckedQuantity()) < 0) {
        		itemHolder.vwBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_red));
        	}
        	
        	itemHolder.tvBackTitle.setText(buildProductName(object));
        	itemHolder.tvBackSubtitle.setText(context.getString(R.string.format_msg_product_item_validation_row, StringHelper.toString(product != null ? product.getArticle() : null, R.string.unavailable), NumberHelper.roundFormat(object.getQuantity()), StringHelper.toString(object.getUnit())));
        	
        	// Watches checked_quantity so the right-hand value, title and colour update in place
        	// when the item changes. The title is rebuilt because the marking prefix depends on
        	// the checked count.
        	itemHolder.tvBackTitleRight.register(new OrmModelObservable<>(object, "checked_quantity"), (o, n) -> {

                itemHolder.tvBackTitle.setText(buildProductName(object));

                if(object.getQuantity().compareTo(object.getCheckedQuantity()) > 0) {
            		itemHolder.vwBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_yellow));
            	} else if(object.getQuantity().compareTo(object.getCheckedQuantity()) == 0) {
            		itemHolder.vwBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_green));
            	} else if(object.getQuantity().compareTo(object.getCheckedQuantity()) < 0) {
            		itemHolder.vwBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_red));
            	}

            }, new OrmValueFormatter<OrmDecimal>() {
                @Override
                public String viewFormat(OrmDecimal value) {
                    // Shows the value and unit on two lines, and uses the unavailable text when
                    // the item has no unit.
                    return context.getString(R.string.format_two_lines, NumberHelper.roundFormat(value), StringHelper.toString(object.getUnit(), R.string.unavailable));
                }

                @Override
                public String rawFormat(OrmDecimal value) {
                    return context.getString(R.string.format_two_lines, NumberHelper.roundFormat(value), StringHelper.toString(object.getUnit(), R.string.unavailable));
                }

                @Override
                public OrmDecimal parse(String value) {
                    return null;
                }

                @Override
                public boolean isEmpty(OrmDecimal value) {
                    return value == null;
                }
            });
        	
        	// Removing sets the checked quantity to zero on the item itself, and the observer
        	// above sees the change.
        	itemHolder.bnBackRemove.setOnClickListener(v -> object.setCheckedQuantity(OrmDecimal.ZERO));
        	
        } else {
        	
        	// Visibility is switched only when visible management is on. The texts are always
        	// filled in.
        	if(this.visibleManagment) {
        		itemHolder.vwFace.setVisibility(View.VISIBLE);
        		itemHolder.vwBack.setVisibility(View.GONE);
        		itemHolder.tvFaceTitle.setVisibility(View.VISIBLE);
        	}
        	
        	itemHolder.tvFaceTitle.setText(buildProductName(object));
        	itemHolder.tvFaceSubtitle.setText(StringHelper.toString(product != null ? product.getArticle() : null, R.string.unavailable));
        	itemHolder.tvFaceTitleRight.setText(context.getString(R.string.format_two_lines, NumberHelper.roundFormat(object.getQuantity()), StringHelper.toString(object.getUnit())));
        	
        }

    }

    /**
     * Builds the row title: an optional marking prefix, then the product name, feature and serial
     * number, joined by ", " when present.
     */
    private SpannableStringBuilder buildProductName(ProductItem object) {

        OrmProduct product = object.getProduct();
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (product != null && product.isMarking()) {

            // Counts checked package barcodes bound to this item by matching the binding key
            // against the item's extracted id.
            final Collection<PackageBarcodeItem> checkedBarcodeItems = Collections2.filter(getPackageBarcodeItemList(), p -> {
                return OrmHelper.extractId(object).equals(p.getBindingKey()) && p.isChecked();
            });
            OrmDecimal checkedCount = OrmDecimal.valueOf(new OrmCollection(checkedBarcodeItems).size());

            SpannableString markingText;
            // A fully covered quantity gets a short positive-coloured prefix. Otherwise the counts
            // are shown in the negative colour. For example, 1 checked of 3 gives "[М(1/3)] ".
            if (object.getQuantity().compareTo(checkedCount) <= 0) {
                markingText = new SpannableString("[М] ");
                markingText.setSpan(new ForegroundColorSpan(markingListed), 0, markingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Trailing zeros are stripped before formatting, so a quantity of 3.000 is
                // formatted as 3.
                String name = String.format(Locale.getDefault(), "[М(%s/%s)] ",
                        NumberHelper.roundFormat(checkedCount.stripTrailingZeros()),
                        NumberHelper.roundFormat(object.getQuantity().stripTrailingZeros()));
                markingText = new SpannableString(name);
                markingText.setSpan(new ForegroundColorSpan(markingNotListed), 0, markingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The prefix is bold in both cases.
            markingText.setSpan(new StyleSpan(Typeface.BOLD), 0, markingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(markingText);
        }

        builder.append(StringHelper.toString(product, ""));
        if (object.getFeature() != null) {
            builder.append(", ");
            builder.append(StringHelper.toString(object.getFeature()));
        }
        if (object.getSerialNumber() != null) {
            builder.append(", ");
            builder.append(StringHelper.toString(object.getSerialNumber()));
        }

        return builder;

    }

    /**
     * Returns the hashCode of the product's first non-null slot, or 0 when the product has no
     * slot. Rows are grouped by this value alone.
     */
    private long getSectionId(ProductItem object) {

        List<OrmProductWarehouseSlot> productWarehouseSlotList = new ArrayList<>(productWarehouseSlotByProduct.get(object.getProduct()));
        Iterables.removeIf(productWarehouseSlotList, Predicates.isNull());

        if (!productWarehouseSlotList.isEmpty()) {

            OrmProductWarehouseSlot productWarehouseSlot = productWarehouseSlotList.get(0);

            if (productWarehouseSlot != null) {

                OrmWarehouseSlot warehouseSlot = productWarehouseSlot.getSlot();
                if (warehouseSlot != null) {
                    return warehouseSlot.hashCode();
                }

            }

        }

        return 0;

    }

    /**
     * Despite its name, viewType receives the row position here. Row 0 always starts a section.
     * Any other row starts one when its section id differs from the previous row's, so headers
     * mark runs of adjacent items rather than sorted groups.
     */
    private boolean isSection(Context context, OrmRecyclerAdapter<ProductItem, ?> adapter, ProductItem object, int viewType) {

        if (viewType == 0) {
            return true;
        } else {
            return getSectionId(object) != getSectionId(adapter.getItem(viewType - 1));
        }

    }

    @Override
    public <T> T copy() {

        // The copy shares this factory's weak reference to the same fragment.
        ProductValidationItemViewFactory copy = super.copy();
        copy.fragmentRef = fragmentRef;

        return (T) copy;

    }

    @Override
    public int getSpanCount() {
        // One item per row.
        return 1;
    }

    //endregion

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvSlotTitle;
        FrameLayout vwRoot;
        CardView vwFace;
        TextView tvFaceTitle;
        TextView tvFaceSubtitle;
        TextView tvFaceTitleRight;
        CardView vwBack;
        TextView tvBackTitle;
        TextView tvBackSubtitle;
        OrmTextView<OrmDecimal> tvBackTitleRight;
        AppCompatButton bnBackRemove;
		
        // constructors
        public ViewHolder(View itemView) {
            super(itemView);

            tvSlotTitle = itemView.findViewById(R.id.tv_slot_title);

            vwRoot = itemView.findViewById(R.id.vw_root);
            vwFace= itemView.findViewById(R.id.vw_face);
            tvFaceTitle = itemView.findViewById(R.id.tv_face_title);
            tvFaceSubtitle = itemView.findViewById(R.id.tv_face_subtitle);
            tvFaceTitleRight = itemView.findViewById(R.id.tv_face_title_right);
            vwBack = itemView.findViewById(R.id.vw_back);
            tvBackTitle = itemView.findViewById(R.id.tv_back_title);
            tvBackSubtitle = itemView.findViewById(R.id.tv_back_subtitle);
            tvBackTitleRight = itemView.findViewById(R.id.tv_back_title_right);
            bnBackRemove = itemView.findViewById(R.id.bn_back_remove);

        }

    }
    
}

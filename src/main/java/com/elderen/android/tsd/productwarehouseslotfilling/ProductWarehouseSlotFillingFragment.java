/*
 * Shows a two-page pager for filling warehouse slots, in one of two modes held in a shared integer
 * preference. In by-slot mode the user picks a slot and sees its filling list and details; in
 * by-product mode the user picks a product and sees its slot list and details. The current slot
 * and product are kept in the fragment's value store under the keys "slot" and "product". A chip
 * opens a selection list in ContainerActivity, and the chosen object comes back through
 * onFragmentResult. Writing either key, or changing the mode, fires the observers registered in
 * onResume, which call refreshUi to rebuild the pages and restyle the chip.
 */
package com.elderen.android.tsd.productwarehouseslotfilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.products.product.ProductDetailFragment;
import com.elderen.android.tsd.products.productlist.ProductListFragment;
import com.elderen.android.tsd.warehouseslots.warehouseslot.WarehouseSlotDetailFragment;
import com.elderen.android.tsd.warehouseslots.warehouseslotlist.WarehouseSlotListFragment;

import java.util.HashSet;
import java.util.Set;

public class ProductWarehouseSlotFillingFragment extends OrmFragment {

    /**
     * These mode values are also the indexes of the two items in the choice dialog built in
     * onOptionsItemSelected, so the order of those items must match these numbers.
     */
    public static final int FILL_MODE_BY_SLOT = 0;
    public static final int FILL_MODE_BY_PRODUCT = 1;

    /**
     * Stored mode setting, keyed by this class name and defaulting to by-slot. Because it is
     * static, every instance and every callback reads the same mode. Any stored value other than 0
     * or 1 lands in the "unknown mode" branches of the chip, tab and click code.
     */
    public static final OrmPreference.OrmIntPreference FillMode = new OrmPreference.OrmIntPreference(ProductWarehouseSlotFillingFragment.class.getName() + ":fillMode", FILL_MODE_BY_SLOT);

    /**
     * Request codes passed to startActivityForResult by the chip listener and checked again in
     * onFragmentResult, so a slot pick can be told apart from a product pick.
     */
    private static final int FRAGMENT_REQUEST_SLOT_SELECTION = 0;
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Null until onViewCreated assigns it; refreshViewPager and refreshUiChip check for null
     * before touching the views.
     */
    private ViewPager2 viewPager;

    private Chip cpContext;

    /**
     * Page fragments are kept in the value store rather than in fields; each setter is called from
     * createFragment whenever the pager builds that page, so the store holds the latest instance.
     */
    private ProductWarehouseSlotFillingBySlotFragment getProductWarehouseSlotFillingBySlotFragment() {
        return (ProductWarehouseSlotFillingBySlotFragment) getValue("productWarehouseSlotFillingBySlotFragment");
    }

    private void setProductWarehouseSlotFillingBySlotFragment(ProductWarehouseSlotFillingBySlotFragment productWarehouseSlotFillingBySlotFragment) {
        setValue("productWarehouseSlotFillingBySlotFragment", productWarehouseSlotFillingBySlotFragment);
    }

    private WarehouseSlotDetailFragment getWarehouseSlotDetailFragment() {
        return (WarehouseSlotDetailFragment) getValue("warehouseSlotDetailFragment");
    }

    private void setWarehouseSlotDetailFragment(WarehouseSlotDetailFragment warehouseSlotDetailFragment) {
        setValue("warehouseSlotDetailFragment", warehouseSlotDetailFragment);
    }

    private ProductWarehouseSlotFillingByProductFragment getProductWarehouseSlotFillingByProductFragment() {
        return (ProductWarehouseSlotFillingByProductFragment) getValue("productWarehouseSlotFillingByProductFragment");
    }

    private void setProductWarehouseSlotFillingByProductFragment(ProductWarehouseSlotFillingByProductFragment productWarehouseSlotFillingByProductFragment) {
        setValue("productWarehouseSlotFillingByProductFragment", productWarehouseSlotFillingByProductFragment);
    }

    private ProductDetailFragment getProductDetailFragment() {
        return (ProductDetailFragment) getValue("productDetailFragment");
    }

    private void setProductDetailFragment(ProductDetailFragment productDetailFragment) {
        setValue("productDetailFragment", productDetailFragment);
    }

    /**
     * Page to open when the view is built; it reads 0 when nothing has been stored, and it is only
     * read by setCurrentItem below.
     */
    private int getTabIndex() {
        return getValue("tabIndex", Integer.valueOf(0)).intValue();
    }

    private void setTabIndex(int tabIndex) {
        setValue("tabIndex", tabIndex);
    }

    /**
     * The selected slot, which is null until one is picked and again after the close icon clears
     * it. It is passed as the "object" argument to both by-slot pages and is used to derive their
     * item ids.
     */
    public OrmWarehouseSlot getSlot() {
        return (OrmWarehouseSlot) getValue("slot");
    }

    public void setSlot(OrmWarehouseSlot value) {
        setValue("slot", value);
    }

    /**
     * The selected product, playing the same role for the by-product pages as the slot does for
     * the by-slot pages.
     */
    public OrmProduct getProduct() {
        return (OrmProduct) getValue("product");
    }

    public void setProduct(OrmProduct value) {
        setValue("product", value);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_product_warehouse_slot_filling, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        // Turns on the options menu so that onCreateOptionsMenu can add the mode switch item.
        setHasOptionsMenu(true);

        super.onViewCreated(view, bundle);

        setTitle(getString(R.string.menu_item_product_warehouse_slot_filling));

        viewPager = view.findViewById(R.id.view_pager);
        cpContext = view.findViewById(R.id.cp_context);

        // The adapter reads FillMode on every call instead of keeping a copy. As a result, after a
        // mode change and notifyDataSetChanged, it builds the pages of the new mode.
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // By-slot mode: page 0 is the filling list and page 1 the slot details. Both are
                // read-only and get the selected slot, which may be null, as "object".
                if (FillMode.get() == FILL_MODE_BY_SLOT) {
                    if (position == 0) {
                        ProductWarehouseSlotFillingBySlotFragment productWarehouseSlotFillingBySlotFragment = new ProductWarehouseSlotFillingBySlotFragment();
                        productWarehouseSlotFillingBySlotFragment.setRetainInstance(true);
                        setProductWarehouseSlotFillingBySlotFragment(productWarehouseSlotFillingBySlotFragment);

                        Bundle arguments = new Bundle();

                        BundleHelper.put(null, arguments, "object", getSlot());
                        BundleHelper.put(null, arguments, "readOnly", true);

                        productWarehouseSlotFillingBySlotFragment.setArguments(arguments);

                        return productWarehouseSlotFillingBySlotFragment;
                    } else if (position == 1) {
                        WarehouseSlotDetailFragment warehouseSlotDetailFragment = new WarehouseSlotDetailFragment();
                        warehouseSlotDetailFragment.setRetainInstance(true);
                        setWarehouseSlotDetailFragment(warehouseSlotDetailFragment);

                        Bundle arguments = new Bundle();

                        BundleHelper.put(null, arguments, "object", getSlot());
                        BundleHelper.put(null, arguments, "readOnly", true);

                        warehouseSlotDetailFragment.setArguments(arguments);

                        return warehouseSlotDetailFragment;
                    }
                } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
                    if (position == 0) {
                        ProductWarehouseSlotFillingByProductFragment productWarehouseSlotFillingByProductFragment = new ProductWarehouseSlotFillingByProductFragment();
                        productWarehouseSlotFillingByProductFragment.setRetainInstance(true);
                        setProductWarehouseSlotFillingByProductFragment(productWarehouseSlotFillingByProductFragment);

                        Bundle arguments = new Bundle();

                        BundleHelper.put(null, arguments, "object", getProduct());
                        BundleHelper.put(null, arguments, "readOnly", true);

                        productWarehouseSlotFillingByProductFragment.setArguments(arguments);

                        return productWarehouseSlotFillingByProductFragment;
                    } else if (position == 1) {
                        ProductDetailFragment productDetailFragment = new ProductDetailFragment();
                        productDetailFragment.setRetainInstance(true);
                        setProductDetailFragment(productDetailFragment);

                        Bundle arguments = new Bundle();

                        BundleHelper.put(null, arguments, "object", getProduct());
                        BundleHelper.put(null, arguments, "readOnly", true);

                        productDetailFragment.setArguments(arguments);

                        return productDetailFragment;
                    }
                }

                return null;
            }

            // Ids depend on the selected slot or product, so pages are recreated when the selection changes
            @Override
            public long getItemId(int position) {
                // Ids are derived from the selected object so that a new selection yields new ids.
                // For example, a slot whose hashCode is 500 gives ids 500 and 501; no slot gives
                // 1000 and 1001; no product gives 2000 and 2001. Each id handed out is recorded in
                // fragmentIdSet so that containsItem accepts it.
                if (FillMode.get() == FILL_MODE_BY_SLOT) {
                    OrmWarehouseSlot slot = getSlot();

                    if (slot != null) {
                        long id = slot.hashCode() + position;

                        fragmentIdSet.add(id);

                        return id;
                    }

                    long id = 1000 + position;

                    fragmentIdSet.add(id);

                    return id;
                } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
                    OrmProduct product = getProduct();

                    if (product != null) {
                        long id = product.hashCode() + position;

                        fragmentIdSet.add(id);

                        return id;
                    }

                    long id = 2000 + position;

                    fragmentIdSet.add(id);

                    return id;
                }

                return super.getItemId(position);
            }

            // FragmentStateAdapter asks this whether the fragment it holds for an id is still
            // valid. refreshViewPager empties the set before notifyDataSetChanged, so ids from the
            // old selection are no longer found and their fragments are dropped. getItemId then
            // adds the current ids back.
            @Override
            public boolean containsItem(long itemId) {
                return fragmentIdSet.contains(itemId);
            }

            @Override
            public int getItemCount() {
                // There are two pages in every mode. The same count is used below as the offscreen
                // limit.
                return 2;
            }

        });

        // Opens the stored page index, which is 0 by default.
        viewPager.setCurrentItem(getTabIndex());
        // Setting the offscreen limit to the item count, 2, keeps the other page created as well,
        // so both pages exist at the same time.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // Tabs are added only if the layout contains tab_layout; the pager works without them.
        if (tabLayout != null) {
            // Page 0 is titled after the kind of list it shows, and page 1 after the selected slot
            // or product, or a "select" prompt when none is chosen. A mode outside 0 and 1, or an
            // empty title, falls back to the "unavailable" text. The mediator runs this when
            // attached and again when the adapter reports changes.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String tabText = null;

                if (position == 0) {
                    if (FillMode.get() == FILL_MODE_BY_SLOT) {
                        tabText = getResources().getString(R.string.model_product_item_plural);
                    } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
                        tabText = getResources().getString(R.string.catalog_warehouse_slot_plural);
                    } else {
                        tabText = getResources().getString(R.string.unavailable);
                    }
                } else if (position == 1) {
                    if (FillMode.get() == FILL_MODE_BY_SLOT) {
                        tabText = StringHelper.toString(getSlot(), R.string.msg_select_slot);
                    } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
                        tabText = StringHelper.toString(getProduct(), R.string.msg_select_product);
                    } else {
                        tabText = getResources().getString(R.string.unavailable);
                    }
                }

                tab.setText(StringHelper.toString(tabText, R.string.unavailable));
            }).attach();
        }

        // A click opens a selection list in ContainerActivity, with paging off and selection on,
        // and names the list fragment to show by its class. The result comes back to
        // onFragmentResult with the request code for the current mode.
        cpContext.setOnClickListener(view1 -> {
            if (FillMode.get() == FILL_MODE_BY_SLOT) {
                Bundle data = new Bundle();

                BundleHelper.put(null, data, "pagination", false);
                BundleHelper.put(null, data, "selection", true);
                BundleHelper.put(null, data, "fragmentClasses", WarehouseSlotListFragment.class.getName());

                Intent intent = new Intent(getContext(), ContainerActivity.class);

                intent.putExtras(data);

                startActivityForResult(intent, FRAGMENT_REQUEST_SLOT_SELECTION);
            } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
                Bundle data = new Bundle();

                BundleHelper.put(null, data, "pagination", false);
                BundleHelper.put(null, data, "selection", true);
                BundleHelper.put(null, data, "fragmentClasses", ProductListFragment.class.getName());

                Intent intent = new Intent(getContext(), ContainerActivity.class);

                intent.putExtras(data);

                startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(R.string.action_unknown_mode);
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);

                alertDialogBuilder.show();
            }
        });

        // The close icon clears the selection for the current mode. Storing null also reaches the
        // map observers registered in onResume, and refreshUiChip here updates the chip at once.
        cpContext.setOnCloseIconClickListener(view1 -> {
            if (FillMode.get() == FILL_MODE_BY_SLOT) {
                setSlot(null);

                refreshUiChip();
            } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
                setProduct(null);

                refreshUiChip();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(R.string.action_unknown_mode);
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);

                alertDialogBuilder.show();
            }
        });

        // Sets the chip's first state from the mode and selection as they stand when the view is
        // created.
        refreshUiChip();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Adds the menu that contains the menu_view_mode item handled below.
        menuInflater.inflate(R.menu.product_warehouse_slot_filling_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Acts only while the fragment is attached to an activity. The checked item is the current
        // mode. Picking an item stores its index as the new mode, and the mode observer then
        // refreshes the pager and the chip.
        if (getActivity() != null && menuItem.getItemId() == R.id.menu_view_mode) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);

            alertDialogBuilder.setTitle(R.string.action_product_warehouse_slot_fill_mode);

            alertDialogBuilder.setSingleChoiceItems(new String[]{getString(R.string.action_product_warehouse_slot_fill_mode_by_slot), getString(R.string.action_product_warehouse_slot_fill_mode_by_product)}, FillMode.get(), (dialog, which) -> FillMode.set(which));

            alertDialogBuilder.show();

            return true;
        }

        // Other menu items go to the base class.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // On an OK result, a non-null "object" is stored and the UI refreshed. An OK result whose
        // object is null, or whose request code matches neither request, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FRAGMENT_REQUEST_SLOT_SELECTION) {
                OrmWarehouseSlot slot = (OrmWarehouseSlot) data.unsafeGet("object");

                if (slot != null) {
                    // Storing the slot also fires the "slot" map observer while it is registered;
                    // refreshUi is called here as well.
                    setSlot(slot);

                    refreshUi();

                    return;
                }
            } else if (requestCode == FRAGMENT_REQUEST_PRODUCT_SELECTION) {
                OrmProduct product = (OrmProduct) data.unsafeGet("object");

                if (product != null) {
                    setProduct(product);

                    refreshUi();

                    return;
                }
            }
        } else {
            // A result that is not OK may carry an "exception". It is shown in a dialog only when
            // the activity exists, is not paused and is not finishing; otherwise its stack trace
            // is printed.
            Throwable exception = (Throwable) data.unsafeGet("exception");

            if (exception != null) {
                OrmActivity ormActivity = getOrmActivity();

                if (ormActivity != null && !ormActivity.isPaused() && !ormActivity.isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ormActivity, R.style.DialogStyle);

                    alertDialogBuilder.setTitle(R.string.error);
                    alertDialogBuilder.setMessage(StaticHelper.localizeThrowable(exception));
                    alertDialogBuilder.setNeutralButton(R.string.action_ok, null);

                    alertDialogBuilder.show();

                    return;
                }

                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers with the event bus every time the fragment resumes.
        ElderenPlatform.instance().getEventBus().register(this);

        // On a mode change, invalidate redraws the pager, and refreshUi rebuilds the pages for the
        // new mode and restyles the chip.
        registerObserver(FillMode, (OrmValueObserver<Integer>) (o, o2) -> {
            this.viewPager.invalidate();

            refreshUi();
        });

        // This observer watches the "slot" key of the data holder. Any put, change or removal of
        // the slot, from any caller, refreshes the pages and the chip.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "slot";
            }

            @Override
            public void onChange(String s, Object o, Object o2) {
                refreshUi();
            }

            @Override
            public void onPut(String s, Object o, Object o2) {
                refreshUi();
            }

            @Override
            public void onRemove(String s, Object o) {
                refreshUi();
            }
        });

        // The same observer for the "product" key, so that a product selection or its removal also
        // rebuilds the pages and the chip.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "product";
            }

            @Override
            public void onChange(String s, Object o, Object o2) {
                refreshUi();
            }

            @Override
            public void onPut(String s, Object o, Object o2) {
                refreshUi();
            }

            @Override
            public void onRemove(String s, Object o) {
                refreshUi();
            }
        });
    }

    /**
     * Rebuilds the pages first and then restyles the chip. Both steps do nothing if their view has
     * not been created yet.
     */
    public void refreshUi() {
        refreshViewPager();
        refreshUiChip();
    }

    /**
     * Ids handed out by getItemId since the last refresh. It is declared here but used inside the
     * adapter above.
     */
    private Set<Long> fragmentIdSet = new HashSet<>();

    private void refreshViewPager() {
        if (viewPager != null) {
            // Forgetting every id before notifyDataSetChanged makes containsItem reject the old
            // ids. The adapter then discards the old page fragments and creates new ones whose ids
            // match the current mode and selection.
            this.fragmentIdSet = new HashSet<>();

            FragmentStateAdapter adapter = (FragmentStateAdapter) viewPager.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With nothing chosen, the chip is shown in the negative colour with a "select" prompt and no
     * close icon. Once an object is chosen, it turns to the positive colour with the object's name
     * and a close icon. An unknown mode disables the chip, so no selection can be started from it.
     */
    private void refreshUiChip() {
        if (cpContext == null) {
            return;
        }

        if (FillMode.get() == FILL_MODE_BY_SLOT) {
            OrmWarehouseSlot slot = getSlot();

            if (slot == null) {
                cpContext.setChipBackgroundColorResource(R.color.negative);
                cpContext.setText(R.string.action_select_slot);
                cpContext.setCloseIconVisible(false);
                cpContext.setEnabled(true);
            } else {
                cpContext.setChipBackgroundColorResource(R.color.positive);
                cpContext.setText(getString(R.string.format_slot, StringHelper.toString(slot, R.string.unavailable)));
                cpContext.setCloseIconVisible(true);
                cpContext.setEnabled(true);
            }
        } else if (FillMode.get() == FILL_MODE_BY_PRODUCT) {
            OrmProduct product = getProduct();

            if (product == null) {
                cpContext.setChipBackgroundColorResource(R.color.negative);
                cpContext.setText(R.string.action_select_product);
                cpContext.setCloseIconVisible(false);
                cpContext.setEnabled(true);
            } else {
                cpContext.setChipBackgroundColorResource(R.color.positive);
                cpContext.setText(getString(R.string.format_product, StringHelper.toString(product, R.string.unavailable)));
                cpContext.setCloseIconVisible(true);
                cpContext.setEnabled(true);
            }
        } else {
            cpContext.setChipBackgroundColorResource(R.color.negative);
            cpContext.setText(R.string.action_unknown_mode);
            cpContext.setCloseIconVisible(false);
            cpContext.setEnabled(false);
        }
    }

}

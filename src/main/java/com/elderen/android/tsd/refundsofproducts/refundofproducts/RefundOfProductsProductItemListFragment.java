/*
 * Shows and edits the product rows of a refund document, which is read each time from the parent's
 * "object" value. onCreate wires a recycler adapter to that row list and, only when the document
 * may be edited, adds actions to delete rows, add a blank row, or replace all rows through a
 * selection activity whose result arrives in onFragmentResult. While resumed, the fragment is on
 * the platform event bus and turns scanner or camera barcodes into rows, quantities and marking
 * entries. The list and field observers keep the adapter in step with the row list and drop
 * marking entries for removed rows.
 */
package com.elderen.android.tsd.refundsofproducts.refundofproducts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.productbarcodefilling.fragments.ProductBarcodeFillingDialogFragment;
import com.elderen.android.tsd.productitems.ProductItemSelectionActivity;
import com.elderen.android.tsd.refundsofproducts.shared.adapters.RefundOfProductsProductItemListResultStatement;
import com.elderen.android.tsd.refundsofproducts.shared.adapters.RefundOfProductsProductItemListSortStatement;
import com.elderen.android.tsd.refundsofproducts.shared.fragments.RefundOfProductsProductItemFragment;
import com.elderen.android.tsd.refundsofproducts.shared.viewfactories.RefundOfProductsProductItemViewFactory;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.adapters.DeleteActionAdapter;
import com.elderen.android.tsd.shared.events.OnCameraBarcodeScanned;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Фрагмент списка {@link OrmRefundOfProducts.OrmProductItem} табличной части документа
 * {@link OrmRefundOfProducts}.
 */
public class RefundOfProductsProductItemListFragment extends OrmGridFragment<OrmRefundOfProducts.OrmProductItem>
{
    /**
     * Every use in this class calls this again instead of caching the document, so the rows always
     * come from whatever object the parent holds at that moment.
     */
    private OrmRefundOfProducts getRefundOfProducts()
    {
        // The cast assumes the parent stores a refund document under "object"; any other type
        // there throws ClassCastException.
        return (OrmRefundOfProducts)getParentValue("object");
    }

    // Константы

    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * setHasOptionsMenu is called before super.onCreate, and the edit right is checked once here,
     * so actions added now stay fixed for the fragment's lifetime even if rights change later.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle bundle)
    {
        // Выводим меню
        setHasOptionsMenu(true);

        super.onCreate(bundle);

        // Проверяем права на изменение документа
        boolean canEdit;
        // A database failure while checking rights is logged and treated as no right, so the list
        // opens read-only instead of failing.
        try
        {
            RefundOfProductsDao refundOfProductsDao = (RefundOfProductsDao)ProjectHelper.instance().getDao(OrmRefundOfProducts.class);
            canEdit = refundOfProductsDao.canEdit(getRefundOfProducts());
        }
        catch (SQLException exception)
        {
            exception.printStackTrace();
            canEdit = false;
        }

        // Создаём адаптер
        OrmListRecyclerAdapter<OrmRefundOfProducts.OrmProductItem> adapter;
        // The adapter does not hold its own copy of the data: its select statement hands back the
        // document's live row list, ignoring the source argument.
        adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmRefundOfProducts.OrmProductItem.class);
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmRefundOfProducts.OrmProductItem>>()
        {
            @Override
            public List<OrmRefundOfProducts.OrmProductItem> select(List<OrmRefundOfProducts.OrmProductItem> source) throws Exception
            {
                return getRefundOfProducts().getProductItemList();
            }
        });
        // The view factory and the result statement receive this fragment, so they can reach the
        // document through it.
        adapter.setViewFactory(new RefundOfProductsProductItemViewFactory(this));
        adapter.setSortingStatement(new RefundOfProductsProductItemListSortStatement());
        // A sorting statement is installed but turned off, so rows show in list order and
        // positions match indexes in getProductItemList, which the click and scroll code depend
        // on.
        adapter.getSortingStatement().setEnabled(false);
        // A tap passes only the recycler position to the row card, so the card is expected to find
        // the row by index in the same list.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRefundOfProducts.OrmProductItem>()
        {
            @Override
            public void onClick(OrmRefundOfProducts.OrmProductItem document, View view, int recyclerViewPosition)
            {
                RefundOfProductsProductItemFragment fragment;

                // The position equals the list index only while sorting stays disabled; enabling
                // sorting would open the card for the wrong row.
                fragment = RefundOfProductsProductItemFragment.newInstance(recyclerViewPosition);

                showDialog(fragment);
            }
        });
        // The result statement also receives the fragment, so it has the same access to the
        // document as the view factory.
        adapter.setResultStatement(new RefundOfProductsProductItemListResultStatement(this));
        setAdapter(adapter);

        // Настраиваем адаптер при пустом списке
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter()
        {
            // Placeholder for an empty list: a 100 dp package icon in the fragment's color, with a
            // title built from the format string and a subtitle.
            @Override
            public Drawable getIcon()
            {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                    .icon(CommunityMaterial.Icon.cmd_package)
                    .color(getColor())
                    .sizeDp(100);
            }

            @Override
            public String getTitle()
            {
                // The plural document name is substituted into format_empty_title to make the
                // heading.
                String name = RefundOfProductsProductItemListFragment.this.getString(R.string.document_refund_of_products_plural);
                return RefundOfProductsProductItemListFragment.this.getString(R.string.format_empty_title, name);
            }

            @Override
            public String getSubtitle()
            {
                return RefundOfProductsProductItemListFragment.this.getString(R.string.msg_refund_of_products_product_item_empty_description);
            }
        });

        // Если есть права на редактирование, то настраиваем действия
        if(canEdit)
        {
            // Устанавливаем адаптер на удаление строк
            setActionModeAdapter(new DeleteActionAdapter(()-> getRefundOfProducts().getProductItemList().removeAll(getSelectedItems())));

            // Добавляем действие добавление
            addAction(new OrmAction()
            {
                // The add and selection actions and the delete adapter exist only when canEdit was
                // true in onCreate.
                @Override
                public String getTitle()
                {
                    return RefundOfProductsProductItemListFragment.this.getString(R.string.action_add);
                }

                @Override
                public void onActionClicked()
                {
                    // The new row gets a random id and is appended before the card opens; the list
                    // observer then inserts it into the adapter.
                    OrmRefundOfProducts.OrmProductItem documentItem = new OrmRefundOfProducts.OrmProductItem();
                    documentItem.setId(UUID.randomUUID());
                    getRefundOfProducts().getProductItemList().add(documentItem);

                    // The index is read back with indexOf after adding, because the card is opened
                    // by position and add appends to the end of the list.
                    int index = getRefundOfProducts().getProductItemList().indexOf(documentItem);

                    RefundOfProductsProductItemFragment fragment;
                    fragment = RefundOfProductsProductItemFragment.newInstance(index);

                    showDialog(fragment);

                }
            });

            // Добавляем действие выбрать
            addAction(new OrmAction()
            {
                @Override
                public String getTitle()
                {
                    return RefundOfProductsProductItemListFragment.this.getString(R.string.action_selection);
                }

                // Opens the product selection screen seeded with the current rows and document
                // settings; the edited list comes back through onFragmentResult.
                @Override
                public void onActionClicked()
                {
                    // Focus is cleared first, likely so a value still being typed in a focused
                    // field is committed before the rows are copied into the bundle.
                    clearFocus();

                    // Создаём аргументы для передачи в активити
                    Bundle bundle = new Bundle();
                    // Rows are converted to the generic product-item form expected by the
                    // selection screen; ProductItemDao.toRefundOfProductsProductItemList converts
                    // them back on return.
                    BundleHelper.put(getActivity(), bundle, "productItemList",
                        ProductItemDao.fromRefundOfProductsProductItemList(getRefundOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), bundle, "organization",
                        getRefundOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), bundle, "priceType",
                        getRefundOfProducts().getPriceType());
                    BundleHelper.put(getActivity(), bundle, "warehouse",
                        getRefundOfProducts().getWarehouse());
                    BundleHelper.put(getActivity(), bundle, "currency",
                        getRefundOfProducts().getCurrency());
                    // Price and manual discount editing on that screen follow the stored
                    // preferences, while warehouse editing is always allowed.
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice",
                        OrmPreferences.AllowProductItemChangePrice.get());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount",
                        OrmPreferences.AllowProductItemManualDiscount.get());
                    BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse",
                        true);
                    // The VAT mode is passed so the selection screen computes amounts the same way
                    // as the document.
                    BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat",
                        getRefundOfProducts().isAmountIncludeVat());

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(bundle);
                    // The request code tells onFragmentResult which result this is; it is the only
                    // code handled there.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    /**
     * The card grid layout is inflated separately and placed into the table layout's
     * content_container, so the grid sits inside the common table frame.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // Открываем разметку фрагмента
        View fragmentView = layoutInflater.inflate(R.layout.fragment_table, viewGroup, false);

        // Открываем разметку вкладки
        View tabView = layoutInflater.inflate(R.layout.fragment_card_grid, viewGroup, false);
        // The grid's enabled state follows the fragment's at creation time.
        tabView.setEnabled(isEnabled());

        // Добавляем стандартное представление списка элементов
        ViewGroup containerView = fragmentView.findViewById(R.id.content_container);
        containerView.addView(tabView);

        return fragmentView;
    }

    /**
     * Subscribing happens here and in onPause the event bus is released, so scans reach this
     * fragment only while it is in the foreground.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onResume()
    {
        super.onResume();

        ElderenPlatform.instance().getEventBus().register(this);

        // Подписываемся на изменения коллекции и соответствующих объектов
        registerObserver((List)getRefundOfProducts().getProductItemList(), productItemFieldObserver);
        // The same list gets two observers: one for field changes of each row (registered through
        // the List cast) and one for insertions, changes and removals of the list itself.
        registerObserver((Observable)getRefundOfProducts().getProductItemList(), productItemListObserver);
    }

    /**
     * Only the event bus is released here; the row observers stay registered past onPause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Handles results from activities and fragments started from here: an OK selection replaces
     * the rows, and a non-OK result carrying an exception shows it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultMap)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:
                {
                    // A null "object" leaves the rows untouched; a non-null list replaces them
                    // entirely, even when it is empty.
                    List productItemList = (List)resultMap.unsafeGet("object");
                    if(productItemList != null)
                    {
                        // clear then addAll fire removal and insertion events, so the list
                        // observer redraws the rows and also deletes marking entries of the
                        // cleared rows, including rows that come back in the new list.
                        getRefundOfProducts().getProductItemList().clear();
                        getRefundOfProducts().getProductItemList().addAll(ProductItemDao.toRefundOfProductsProductItemList(productItemList));
                    }
                    break;
                }
            }
        }
        else
        {
            // A cancel without an "exception" entry does nothing; with one, the error is shown in
            // a dialog or only logged when no OrmActivity is available.
            Throwable exception = (Throwable)resultMap.unsafeGet("exception");
            if(exception != null)
            {
                OrmActivity activity = getOrmActivity();
                if(activity != null)
                {
                    // Показываем диалоговое окно
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.error);
                    // The throwable is turned into readable text by StaticHelper.localizeThrowable
                    // before display.
                    builder.setMessage(StaticHelper.localizeThrowable(exception));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
                else
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Полученное событие сканирования штрихкода сканером.
     *
     * @param onDataReceived Событие получения данных со сканера.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived onDataReceived)
    {
        // Hardware scanner data is wrapped as a camera scan event, so both sources share the
        // single handling path below.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(onDataReceived.getMessage()));
    }

    /**
     * Полученное событие сканирования штрихкода камерой.
     *
     * @param onCameraBarcodeScanned Событие сканирования штрихкода камерой.
     */
    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned onCameraBarcodeScanned)
    {
        // Any exception during processing, including database errors, is logged and reported as an
        // unreadable barcode; rows changed before the failure stay changed.
        try
        {
            // Если отображается диалоговое окно, то игнорируем штрихкоды камеры
            OrmDialogFragment dialogFragment = getDialogFragment();
            // While a visible dialog is shown, such as a row card or barcode-filling dialog, scans
            // are dropped so they do not change rows behind it.
            if(dialogFragment != null && dialogFragment.isVisible())
            {
                return;
            }

            // Получаем DAO для работы с сущностями
            ProjectHelper projectHelper = ProjectHelper.instance();
            RefundOfProductsDao refundOfProductsDao = (RefundOfProductsDao)projectHelper.getDao(OrmRefundOfProducts.class);
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao)projectHelper.getDao(OrmProductBarcode.class);
            ProductPriceDao productPriceDao = (ProductPriceDao)projectHelper.getDao(OrmProductPrice.class);

            // Если документ нельзя редактировать, то не продолжаем обработку
            if(!refundOfProductsDao.canEdit(getRefundOfProducts()))
            {
                // The edit right is checked again on each scan because scans arrive from the event
                // bus even when onCreate found the document read-only.
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }

            String barcode = onCameraBarcodeScanned.getBarcode();
            // Null or empty barcodes are ignored silently.
            if(barcode != null && !barcode.isEmpty())
            {
                // Фильтруем штрихкод
                BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);
                // A null parse result means the barcode is not recognized at all; what follows
                // depends on the suggest-create preference and on the right to create barcodes.
                if(parseResult == null)
                {
                    // With the preference off, only a not-found message appears; with it on and
                    // create rights present, a barcode-filling dialog opens; without rights, a
                    // permission message appears.
                    boolean isSuggestCreateProductBarcodeIfDoNotExist = OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get();
                    if(!isSuggestCreateProductBarcodeIfDoNotExist)
                    {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    }
                    else if(productBarcodeDao.canCreate())
                    {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                        // The new barcode record is prefilled for the filling dialog: if the text
                        // parses as a DataMatrix marking code only its GTIN is set, otherwise the
                        // raw barcode string is used.
                        OrmProductBarcode productBarcode = new OrmProductBarcode();

                        MarkingCode markingCode;
                        try
                        {
                            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                        }
                        catch (Exception exception)
                        {
                            // A parse exception means the code is not a marking code, so it falls
                            // back to the raw barcode.
                            markingCode = null;
                        }

                        if(markingCode == null)
                        {
                            productBarcode.setBarcode(barcode);
                        }
                        else
                        {
                            productBarcode.setGtin(markingCode.getGtin());
                        }

                        ProductBarcodeFillingDialogFragment dialogFragment1 = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                        showDialog(dialogFragment1);
                    }
                    else
                    {
                        // Reached when suggesting creation is enabled but the user may not create
                        // product barcodes.
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Фильтруем товар штрихкода
                    BarcodeHelper.ProductParseResult productBarcodeParseResult = parseResult.getProductBarcodeParseResult();
                    // A recognized barcode with no product goes through the same not-found
                    // handling as an unrecognized one.
                    if(productBarcodeParseResult == null || productBarcodeParseResult.getProduct() == null)
                    {
                        boolean isSuggestCreateProductBarcodeIfDoNotExist = OrmPreferences.SuggestCreateProductBarcodeIfDoNotExist.get();
                        if(!isSuggestCreateProductBarcodeIfDoNotExist)
                        {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                        }
                        else if(productBarcodeDao.canCreate())
                        {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();

                            OrmProductBarcode productBarcode = new OrmProductBarcode();

                            MarkingCode markingCode;
                            try
                            {
                                markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
                            }
                            catch (Exception exception)
                            {
                                markingCode = null;
                            }

                            if(markingCode == null)
                            {
                                productBarcode.setBarcode(barcode);
                            }
                            else
                            {
                                productBarcode.setGtin(markingCode.getGtin());
                            }

                            ProductBarcodeFillingDialogFragment dialogFragment1 = ProductBarcodeFillingDialogFragment.newInstance(productBarcode);
                            showDialog(dialogFragment1);
                        }
                        else
                        {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_permission_denied), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Получаем значения товара
                        OrmProduct product = productBarcodeParseResult.getProduct();
                        // Feature, series and serial number come only from the barcode and may be
                        // null; the unit falls back to the product's own unit when the barcode has
                        // none.
                        OrmProductFeature feature = productBarcodeParseResult.getFeature();
                        OrmProductUnit unit = productBarcodeParseResult.getUnit();
                        if(unit == null && product != null)
                        {
                            unit = product.getUnit();
                        }
                        OrmProductSeries series = productBarcodeParseResult.getSeries();
                        OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();

                        // Проверяем наличие маркировки в списке строк
                        MarkingCode markingCode = productBarcodeParseResult.getMarkingCode();
                        // A marking code already recorded anywhere in the document's marking list
                        // rejects the scan before any row is touched.
                        if(markingCode != null)
                        {
                            OrmRefundOfProducts.OrmPackageBarcodeItem packageBarcodeItem = OrmRefundOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItem(
                                getRefundOfProducts().getPackageBarcodeItemList(), markingCode);
                            if(packageBarcodeItem != null)
                            {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Проверяем настройку добавления количества при распознавании
                        boolean isManualSetOfQuantityWhenScanning = OrmPreferences.ManualSetOfQuantityWhenScanning.get();
                        // productItem is chosen in steps: for marked products a row that still
                        // lacks marking codes, then any matching row, then a new row.
                        OrmRefundOfProducts.OrmProductItem productItem = null;


                        if(product.isMarking())
                        {
                            OrmCollection<OrmRefundOfProducts.OrmProductItem> documentItemList;
                            documentItemList = OrmRefundOfProducts.OrmProductItem.findProductItemList(
                                    getRefundOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                            // For marked products, rows whose marking codes are all already listed
                            // are filtered out. Example: two matching rows where the first already
                            // has all its codes; the scan goes to the second row.
                            documentItemList = new OrmCollection<>(Collections2.filter(documentItemList,
                                    (documentItem)-> !OrmRefundOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getRefundOfProducts().getPackageBarcodeItemList(), documentItem)));
                            if(!documentItemList.isEmpty())
                            {
                                productItem = documentItemList.get(0);
                            }
                        }

                        // No free marked row, or an unmarked product: use the row found by
                        // product, feature, unit and serial number, if any.
                        if(productItem == null)
                        {
                            // Находим строку
                            productItem = OrmRefundOfProducts.OrmProductItem.findProductItem(
                                    getRefundOfProducts().getProductItemList(), product, feature, unit, serialNumber);
                        }
                        // No matching row: a new row is built from the barcode data, the
                        // organization's VAT rate and a price fetched for this document and row.
                        if(productItem == null)
                        {
                            // Создаём строку
                            productItem = new OrmRefundOfProducts.OrmProductItem();
                            productItem.setId(UUID.randomUUID());
                            productItem.setProduct(product);
                            productItem.setFeature(feature);
                            productItem.setUnit(unit);
                            productItem.setVatRate(VatRateHelper.fetchVatRate(getRefundOfProducts().getOrganization(), product));
                            productItem.setSeries(series);
                            productItem.setSerialNumber(serialNumber);

                            // fetchPrice receives the row already filled in, so product, feature
                            // and unit are set before the price lookup.
                            productItem.setPrice(productPriceDao.fetchPrice(getRefundOfProducts(), productItem));

                            // A price of zero or less is allowed only when manual price changes
                            // are permitted. Example: price 0 with changes forbidden shows a
                            // message and returns, and the row is never added.
                            if(productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 &&
                                !OrmPreferences.AllowProductItemChangePrice.get())
                            {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
                                return;
                            }

                            // The starting quantity comes from the DefaultProductItemQuantity
                            // preference; if that gives 0, the card opens further below for manual
                            // input.
                            productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                        }
                        else
                        {
                            // Установлено ли соответствие маркировки
                            if(product.isMarking() && markingCode != null &&
                                !OrmRefundOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getRefundOfProducts().getPackageBarcodeItemList(), productItem))
                            {
                                // Уведомляем об изменении количества для обновления строки
                                productItem.notifyFieldChanged("quantity", productItem.getQuantity(), productItem.getQuantity(), true);
                            }
                            else if(!isManualSetOfQuantityWhenScanning)
                            {
                                // With the manual-quantity preference off, a product with serial
                                // numbers is set to exactly 1, while others grow by one (2 becomes
                                // 3).
                                if(product.isUseSerialNumbers())
                                {
                                    productItem.setQuantity(OrmDecimal.ONE);
                                }
                                else
                                {
                                    // The quantity is replaced with the sum returned by add.
                                    productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                                }
                            }
                            else
                            {
                                // With manual quantity on, the existing row's card opens by its
                                // list index instead of changing the quantity.
                                RefundOfProductsProductItemFragment fragment;
                                fragment = RefundOfProductsProductItemFragment.newInstance(getRefundOfProducts().getProductItemList().indexOf(productItem));

                                showDialog(fragment);
                            }
                        }

                        // Пересчитываем сумму строки
                        OrmRefundOfProducts.OrmProductItem.updateProductItemAmount(productItem, getRefundOfProducts().isAmountIncludeVat());

                        // Добавляем маркировку
                        if(product.isMarking() && markingCode != null)
                        {
                            // The listed check runs after the amount update; if the row already
                            // has all its marking codes, a message is shown and the new code is
                            // not recorded.
                            if(OrmRefundOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getRefundOfProducts().getPackageBarcodeItemList(), productItem))
                            {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_product_item_already_has_marking_item, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // The marking entry copies product, feature, unit and series from the
                            // row, stores the raw barcode with the GTIN and serial of the marking
                            // code, and is bound to the row, which lets onRemove find it when the
                            // row is deleted.
                            OrmRefundOfProducts.OrmPackageBarcodeItem packageBarcodeItem = new OrmRefundOfProducts.OrmPackageBarcodeItem();
                            packageBarcodeItem.setId(UUID.randomUUID());
                            packageBarcodeItem.setBindingKey(productItem);
                            packageBarcodeItem.setProduct(productItem.getProduct());
                            packageBarcodeItem.setFeature(productItem.getFeature());
                            packageBarcodeItem.setUnit(productItem.getUnit());
                            packageBarcodeItem.setSeries(productItem.getSeries());
                            packageBarcodeItem.setBarcode(barcode);
                            packageBarcodeItem.setGtin(markingCode.getGtin());
                            packageBarcodeItem.setSerial(markingCode.getSerial());
                            // This entry is what findPackageBarcodeItem finds when the same code
                            // is scanned again.
                            getRefundOfProducts().getPackageBarcodeItemList().add(packageBarcodeItem);
                        }

                        // Добавляем строку
                        if(!getRefundOfProducts().getProductItemList().contains(productItem))
                        {
                            Utils.makeSnackBar(getCoordinatorLayout(),
                                getString(R.string.format_msg_product_added, StringHelper.toString(productItem)),
                                Snackbar.LENGTH_LONG).show();
                            // Only a new row is appended with a message; an existing row was
                            // already changed in place above.
                            getRefundOfProducts().getProductItemList().add(productItem);
                        }

                        // Если количество 0, то открываем карточку для ручного заполнения
                        if(productItem.getQuantity().equals(OrmDecimal.ZERO))
                        {
                            // A zero quantity opens the card for manual input; indexOf runs after
                            // the add so a new row has a valid position.
                            showDialog(RefundOfProductsProductItemFragment.newInstance(getRefundOfProducts().getProductItemList().indexOf(productItem)));
                        }

                        // Переходим к строке ТЧ
                        scrollTo(productItem);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // The stack trace is logged before the user sees the generic message.
            exception.printStackTrace();

            // Выводим сообщение
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    // Обработчики событий

    /**
     * Обработчик событий поля из списка.
     */
    private OrmKeyValueObserver<OrmRefundOfProducts.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmRefundOfProducts.OrmProductItem, Object>()
    {
        // Any field change of a row redraws that row at its current index in the document list.
        @Override
        public void onChange(OrmRefundOfProducts.OrmProductItem sender, String path, Object oldValue, Object newValue)
        {
            // Обновляем отображение строки
            getAdapter().notifyItemChanged(getRefundOfProducts().getProductItemList().indexOf(sender));
        }
    };

    /**
     * Обработчик событий списка.
     */
    private ObservableList.ListObserver<OrmRefundOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmRefundOfProducts.OrmProductItem>()
    {
        // A replaced element redraws its position without touching field observers.
        @Override
        public void onChange(Collection<ObservableList.Change<OrmRefundOfProducts.OrmProductItem>> observable)
        {
            for(ObservableList.Change<OrmRefundOfProducts.OrmProductItem> change : observable)
            {
                // Обновляем отображение строки
                getAdapter().notifyItemChanged(change.index);
            }
        }

        // Each inserted row gets the field observer and is inserted into the adapter at its index,
        // so rows added later still trigger redraws.
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmRefundOfProducts.OrmProductItem>> observable)
        {
            for(ObservableList.Change<OrmRefundOfProducts.OrmProductItem> change : observable)
            {
                // Подписываемся на изменения строки
                registerObserver(change.value, productItemFieldObserver);

                // Обновляем отображение строки
                getAdapter().notifyItemInserted(change.index);
            }
        }

        // For each removed row the field observer is dropped, the adapter position removed, and
        // the row's marking entries deleted from the document, so no marking code stays listed
        // without its row.
        @Override
        public void onRemove(Collection<ObservableList.Change<OrmRefundOfProducts.OrmProductItem>> observable)
        {
            // The marking list is fetched once before the loop and shared by every removal in the
            // batch.
            OrmCollection<OrmRefundOfProducts.OrmPackageBarcodeItem> packageBarcodeItemList = getRefundOfProducts().getPackageBarcodeItemList();
            for(ObservableList.Change<OrmRefundOfProducts.OrmProductItem> change : observable)
            {
                // Отписываемся от изменений строки
                unregisterObserver(change.value, productItemFieldObserver);

                // Обновляем отображение строки
                getAdapter().notifyItemRemoved(change.index);

                // Удаляем маркировку
                OrmRefundOfProducts.OrmPackageBarcodeItem.removePackageBarcodeItemList(packageBarcodeItemList, change.value);
            }
        }
    };
}

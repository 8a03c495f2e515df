/*
 * Stores print templates, registers the built-in ones from HTML files in the app assets, and
 * renders a template against a data object with Mustache. setup calls the private predefine once
 * per built-in template. That method builds an OrmPrintTemplate, fills its body from the asset
 * file and passes it to the inherited predefine under its predefined name. compile does not depend
 * on setup: it takes any template and model, formats numbers and dates through the platform
 * helpers, and writes the app's "unavailable" string where a value is missing or null.
 */
package com.elderen.android.tsd.core.database.dao;

import android.content.res.AssetManager;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;

import org.joda.time.DateTime;

public class PrintTemplateDao extends CatalogDao<OrmPrintTemplate> {

    /**
     * Predefined name of the movement-of-products invoice. It is the only built-in name kept as a
     * constant; setup passes the other four as literals.
     */
    public static final String PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE = "MovementOfProductsInvoice";

    public PrintTemplateDao(Class<OrmPrintTemplate> dataClass) throws SQLException {
        super(dataClass);
    }

    public PrintTemplateDao(ConnectionSource source, Class<OrmPrintTemplate> dataClass) throws SQLException {
        super(source, dataClass);
    }

    /**
     * Registers the built-in templates (the movement-of-products invoice under
     * PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE, and one plain template for receipts, sales, refunds
     * and setting prices), each with its document model as its target model. The HTML bodies are
     * read from the app assets.
     */
    @Override
    public void setup() throws SQLException {
        predefine(PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE, "OrmMovementOfProducts", "Накладная на перемещение", "print_template_movement_of_products_invoice.html");
        predefine("ReceiptOfProductsInvoice", "OrmReceiptOfProducts", "Приходная накладная", "print_template_receipt_of_products_invoice.html");
        predefine("SaleOfProductsInvoice", "OrmSaleOfProducts", "Расходная накладная", "print_template_sale_of_products_invoice.html");
        predefine("RefundOfProductsInvoice", "OrmRefundOfProducts", "Накладная на возврат", "print_template_refund_of_products_invoice.html");
        predefine("SettingPricesOfProducts", "OrmSettingPricesOfProducts", "Цены товаров", "print_template_setting_prices_of_products.html");
    }

    /**
     * Builds one built-in template that is not internal and is bound to a single target model,
     * then reads its body from print_template/<asset>.
     */
    private void predefine(String predefinedName, String targetModel, String name, String asset) throws SQLException {
        OrmPrintTemplate template = null;
        template = new OrmPrintTemplate();
        template.setInternal(false);
        template.setTargetModelList(new String[]{targetModel});

        try {
            StringBuilder templateBuilder = new StringBuilder();
            AssetManager assetManager = ElderenPlatform.instance().getContext().getAssets();
            // The asset path is relative to the app's assets folder, so the file must sit under
            // print_template there.
            InputStream is = assetManager.open("print_template/" + asset);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String line;
            // readLine strips line terminators, so the body is stored as the lines joined with no
            // line breaks between them.
            while ((line = reader.readLine()) != null) {
                templateBuilder.append(line);
            }
            reader.close();
            template.setTemplate(templateBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        template.setName(name);
        // Hands the finished template to the inherited two-argument predefine, which files it
        // under predefinedName.
        predefine(predefinedName, template);
    }

    /**
     * Renders template against printData. A new Mustache compiler is built and the template body
     * is parsed again on every call.
     */
    public <T> String compile(OrmPrintTemplate template, T printData) {
        // Mustache compiler
        Mustache.Compiler compiler = Mustache.compiler()
            .nullValue(ElderenPlatform.instance().getContext().getString(R.string.unavailable))
            .defaultValue(ElderenPlatform.instance().getContext().getString(R.string.unavailable))
            .withFormatter(value -> {
                // The checks run in order, so Double is tested before the general Number branch. A
                // Double gets the standard format and any other Number gets the rounded format.
                if (value instanceof Double) {
                    return NumberHelper.standartFormat(value);
                } else if (value instanceof OrmCurrencyNumber) {
                    return NumberHelper.standartFormat(value);
                } else if (value instanceof OrmDecimal) {
                    return NumberHelper.roundFormat(value);
                } else if (value instanceof Number) {
                    return NumberHelper.roundFormat(value);
                } else if (value instanceof DateTime) {
                    // DateTime values are written with DateTimeHelper.dateFormat rather than their
                    // toString.
                    return DateTimeHelper.dateFormat((DateTime)value);
                } else {
                    // Any other value becomes text through StringHelper.toString, with
                    // R.string.unavailable as the fallback string id.
                    return StringHelper.toString(value, R.string.unavailable);
                }
            });
        Template compiledTemplate = compiler.compile(template.getTemplate());
        // Placeholders are resolved against printData's fields and accessors as Mustache sees
        // them.
        return compiledTemplate.execute(printData);
    }
}

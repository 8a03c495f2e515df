/*
 * Declares the app's typed preference entries with their keys and defaults, and init makes sure
 * each one has a stored entry. init reads a snapshot of every stored preference and then scans
 * this class by reflection for public static final OrmPreference fields. It calls reset through
 * the helper for each one whose key is missing from the snapshot, and does the same for
 * OrmCatalog.TrimWhiteSpaces, which is declared elsewhere. Keys that are already stored are left
 * alone, so repeated calls keep values that have already been saved.
 */
package com.elderen.android.tsd.shared;

import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class OrmPreferences {
    /**
     * Defaults to a quantity of 1 while no value is stored.
     */
    public static final OrmPreference.OrmIntPreference DefaultProductItemQuantity = new OrmPreference.OrmIntPreference("DefaultProductItemQuantity", 1);
    public static final OrmPreference.OrmBooleanPreference ShowOverallProductInStock = new OrmPreference.OrmBooleanPreference("ShowOverallProductInStock", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemChangePriceType = new OrmPreference.OrmBooleanPreference("AllowProductItemChangePriceType", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemChangePrice = new OrmPreference.OrmBooleanPreference("AllowProductItemChangePrice", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemManualDiscount = new OrmPreference.OrmBooleanPreference("AllowProductItemManualDiscount", true);
    public static final OrmPreference.OrmBooleanPreference SuggestCreateProductBarcodeIfDoNotExist = new OrmPreference.OrmBooleanPreference("SuggestCreateProductBarcodeIfDoNotExist", true);
    public static final OrmPreference.OrmBooleanPreference ManualSetOfQuantityWhenScanning = new OrmPreference.OrmBooleanPreference("ManualSetOfQuantityWhenScanning", false);

    public static void init(ProjectHelper helper) {
        try {
            // The snapshot is read once before any reset, and every containsKey check below runs
            // against it.
            Map<String, ?> all = helper.getPreferences().getAll();

            for (Field field : OrmPreferences.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // A new preference is picked up just by declaring it here as a public static final
                // constant of an OrmPreference type. Non-public, non-final or instance fields, and
                // fields of other types, are skipped.
                if (Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers) && OrmPreference.class.isAssignableFrom(field.getType())) {
                    // Static fields are read with a null target.
                    OrmPreference preference = (OrmPreference) field.get(null);
                    // Only absent keys are reset. A stored value, even one equal to the default,
                    // is kept.
                    if (preference != null && !all.containsKey(preference.getKey())) {
                        preference.reset(helper);
                    }
                }
            }

            // This preference belongs to OrmCatalog, so the field scan above never reaches it and
            // it is checked by name.
            if(!all.containsKey(OrmCatalog.TrimWhiteSpaces.getKey()))
                OrmCatalog.TrimWhiteSpaces.reset(helper);

        } catch (IllegalAccessException e) {
            // should not be happened
            e.printStackTrace();
        }
    }
}

/*
 * Opens each of the five catalog lists from one main screen by its caption and checks the rows
 * that exist before any test adds data: one row per list, and two for warehouse slots.
 */
package com.elderen.android.tsd.catalogs;

import static org.junit.Assert.assertEquals;

import com.elderen.android.tsd.R;

import org.junit.Test;

import java.util.List;

public class CatalogListsTest extends ScreenTest {

    @Test
    public void everyCatalogListOpensFromTheMainScreenWithItsRows() throws Exception {
        // One main screen serves every entry: openEntry only clicks a button and opens what it
        // started, so the main screen is never paused between entries.
        Opened<?> main = main();
        assertEquals(List.of("ООО Торговый дом"), rows(openEntry(main, R.string.catalog_organization_plural).activity));
        assertEquals(List.of("ООО Покупатель"), rows(openEntry(main, R.string.menu_item_partner_list).activity));
        assertEquals(List.of("Розничная"), rows(openEntry(main, R.string.catalog_price_type_plural).activity));
        assertEquals(List.of("Основной склад"), rows(openEntry(main, R.string.catalog_warehouse_plural).activity));
        assertEquals(List.of("A-01-1", "A-01-2"), rows(openEntry(main, R.string.catalog_warehouse_slot_plural).activity));
    }
}

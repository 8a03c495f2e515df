// Stand-in for the maker's SDK: the base of every screen (values kept for its fragments, the HID scanner's keys).
package com.elderen.android.sdk.shared.activities;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.HIDScanner;

import java.util.HashMap;
import java.util.Map;

public class OrmActivity extends AppCompatActivity {

    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public Object getValue(String key, Object defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /** Key events go to the HID scanner first when it is the enabled scanner. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        EquipmentHelper helper = EquipmentHelper.instance();
        if (helper != null && helper.getByType(EquipmentHelper.EquipmentType.SCANNER) instanceof HIDScanner
                && ((HIDScanner) helper.getByType(EquipmentHelper.EquipmentType.SCANNER)).dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

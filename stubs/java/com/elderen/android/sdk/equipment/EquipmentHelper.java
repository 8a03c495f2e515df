// Stand-in for the maker's SDK: the equipment of the open project; the HID scanner is always offered.
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.equipment.impl.HIDScanner;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class EquipmentHelper {

    public enum EquipmentType {
        SCANNER
    }

    private static EquipmentHelper instance;

    private final List<Equipment> available = new ArrayList<>();
    private final Map<EquipmentType, Equipment> enabled = new EnumMap<>(EquipmentType.class);

    /** Offers the given equipment that is present, then enables what the project last enabled. */
    public static EquipmentHelper openHelper(ProjectHelper projectHelper, List equipmentList) {
        closeHelper();
        EquipmentHelper helper = new EquipmentHelper();
        List<Object> offered = new ArrayList<>(equipmentList);
        offered.add(new HIDScanner(projectHelper));
        for (Object item : offered) {
            Equipment equipment = (Equipment) item;
            if (equipment.isAvailable()) {
                helper.available.add(equipment);
            }
        }
        for (Equipment equipment : helper.available) {
            String stored = projectHelper.getPreferences().getString(preferenceKey(equipment.getType()), null);
            if (equipment.getClass().getName().equals(stored)) {
                try {
                    helper.enableEquipment(equipment, projectHelper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        instance = helper;
        return helper;
    }

    public static EquipmentHelper instance() {
        return instance;
    }

    public static void closeHelper() {
        if (instance != null) {
            for (Equipment equipment : instance.enabled.values()) {
                equipment.close();
            }
            instance = null;
        }
    }

    public Equipment getByType(EquipmentType type) {
        return enabled.get(type);
    }

    public Equipment getAvailableByClass(Class<?> equipmentClass) {
        for (Equipment equipment : available) {
            if (equipmentClass.isInstance(equipment)) {
                return equipment;
            }
        }
        return null;
    }

    public void enableEquipment(Equipment equipment, ProjectHelper projectHelper) throws Exception {
        if (equipment == null || !available.contains(equipment)) {
            throw new IllegalArgumentException("Equipment is not available");
        }
        Equipment previous = enabled.get(equipment.getType());
        if (previous != null && previous != equipment) {
            previous.close();
        }
        equipment.open();
        enabled.put(equipment.getType(), equipment);
        projectHelper.getPreferences().edit()
                .putString(preferenceKey(equipment.getType()), equipment.getClass().getName()).apply();
    }

    private static String preferenceKey(EquipmentType type) {
        return "EquipmentHelper:" + type.name();
    }
}

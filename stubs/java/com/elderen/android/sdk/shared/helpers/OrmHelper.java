// Stand-in for the maker's SDK: the id of a model (or of an id given as is).
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.core.models.core.OrmModel;

import java.util.UUID;

public class OrmHelper {

    public static UUID extractId(Object value) {
        if (value instanceof OrmModel) return ((OrmModel) value).getId();
        return (UUID) value;
    }

    public static String extractStringId(Object value) {
        UUID id = extractId(value);
        return id != null ? id.toString() : null;
    }
}

// Stand-in for the maker's SDK: shows an enumeration constant by its title.
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public class OrmEnumerationFormatter<E> implements OrmValueFormatter<E> {

    /** The enumeration of the values shown, so typed titles can be read back. */
    private Class<?> enumClass;

    @Override
    public String viewFormat(E value) {
        if (value == null) return "";
        if (value instanceof Enum) enumClass = ((Enum<?>) value).getDeclaringClass();
        return value instanceof OrmEnumeration ? ((OrmEnumeration) value).getTitle() : value.toString();
    }

    @Override
    public String rawFormat(E value) {
        return viewFormat(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E parse(String value) {
        if (value.trim().isEmpty()) return null;
        if (enumClass != null) {
            for (Object constant : enumClass.getEnumConstants()) {
                if (viewFormat((E) constant).equalsIgnoreCase(value.trim())) return (E) constant;
            }
        }
        throw new IllegalArgumentException(value);
    }

    @Override
    public boolean isEmpty(E value) {
        return value == null;
    }
}

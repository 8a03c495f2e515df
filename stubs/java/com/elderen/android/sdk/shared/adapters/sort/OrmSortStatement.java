// Stand-in for the maker's SDK: orders a list adapter's rows by the column picked in the table header.
package com.elderen.android.sdk.shared.adapters.sort;

public abstract class OrmSortStatement<L> {

    /** The column to sort by and the direction. */
    public static class Conditions {
        private final int index;
        private final boolean ascending;

        public Conditions(int index, boolean ascending) {
            this.index = index;
            this.ascending = ascending;
        }

        public int index() {
            return index;
        }

        public boolean ascending() {
            return ascending;
        }
    }

    /** Set by the grid when a header column is tapped; null until then. */
    public Conditions conditions;

    private boolean enabled = true;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract L sort(L list) throws Exception;

    /** The header of a column. */
    public String getColumnName(int column) {
        return "";
    }

    public int getColumnCount() {
        return 0;
    }
}

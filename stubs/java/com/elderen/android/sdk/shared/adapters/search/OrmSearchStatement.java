// Stand-in for the maker's SDK: narrows an adapter's rows to the text typed into the search field.
package com.elderen.android.sdk.shared.adapters.search;

public abstract class OrmSearchStatement<Q> {

    /** What is searched for. */
    public static class Conditions {
        private final String text;

        public Conditions(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    /** Set by the adapter before each search. */
    public Conditions conditions;

    public abstract Q search(Q query) throws Exception;
}

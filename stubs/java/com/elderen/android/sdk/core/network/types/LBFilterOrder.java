// Stand-in for the maker's SDK: the sort order of a LoopBack-style filter (a field and a direction).
package com.elderen.android.sdk.core.network.types;

public class LBFilterOrder {

    public enum Order {
        ASC, DESC
    }

    private final String field;
    private final Order order;

    public LBFilterOrder(String field, Order order) {
        this.field = field;
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}

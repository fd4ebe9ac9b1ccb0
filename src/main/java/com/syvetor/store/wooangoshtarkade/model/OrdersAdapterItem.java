package com.syvetor.store.wooangoshtarkade.model;

/**
 * One row of the orders list: either an order or the loading row at the end of the list.
 */
public class OrdersAdapterItem {

    public enum Type {
        ORDER,
        PROGRESS
    }

    private final Type mType;
    /**
     * Null for a PROGRESS row.
     */
    private Order mOrder;

    public OrdersAdapterItem(Type type) {
        mType = type;
    }

    public OrdersAdapterItem(Order order) {
        mType = Type.ORDER;
        mOrder = order;
    }

    public Type getType() {
        return mType;
    }

    public Order getOrder() {
        return mOrder;
    }
}

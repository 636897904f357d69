package com.sellenor.afriquelive.utils;

/**
 * An int a callee can set for its caller, e.g. the HTTP status of a feed read.
 */
public class MutableInt {

    /**
     * Read by the caller after the call returns. Nothing here synchronizes access.
     */
    public int value;

    public MutableInt(int value) {
        this.value = value;
    }
}

/*
 * Wraps one int, read through getValue; it starts at 0.
 */
package com.ads.mediation.impl;

public class CountHolder {

    private int value;

    public int getValue() {
        return value;
    }
}

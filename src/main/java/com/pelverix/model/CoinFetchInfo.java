/*
 * Immutable holder for one description string, fixed at construction and read back unchanged.
 */
package com.pelverix.model;

/**
 * 一章是怎样得到的：免费、已购、会员免费、金币购买
 */
public class CoinFetchInfo {

    private final String fetchDesc;

    public CoinFetchInfo(String fetchDesc) {
        this.fetchDesc = fetchDesc;
    }

    public String getFetchDesc() {
        return fetchDesc;
    }
}

/*
 * Serializable task entry usable as a RecyclerItem, carrying an id, an app link, an app name, an
 * integral amount, a surplus number and a play description, all read-only.
 */
package com.pelverix.model;

import com.pelverix.adapter.RecyclerItem;

import java.io.Serializable;

public class IntegralTask implements RecyclerItem,Serializable {
    private static final long serialVersionUID = 1L;

    private int id;

    private String app_href;

    private String app_name;

    private int integral;

    /**
     * Kept as a String, unlike the int integral, so non-numeric text is held as it is.
     */
    private String surplus_number;

    private String play_desc;

    public int getId() {
        return id;
    }

    public String getApp_href() {
        return app_href;
    }

    public String getApp_name() {
        return app_name;
    }

    public int getIntegral() {
        return integral;
    }

    public String getSurplus_number() {
        return surplus_number;
    }

    public String getPlay_desc() {
        return play_desc;
    }
}

/*
 * Statistics labels for a row: tag name, tab name and an int source code.
 */
package com.pelverix.model;

import java.io.Serializable;

public class StatInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagName;
    private String tabName;
    private int from;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    /**
     * When from is 2 the tag name gets a dg_ prefix, so a tag named hot becomes dg_hot; isDG
     * checks the same condition.
     */
    public String getSendFromTitle() {
        return from == 2 ? "dg_" + tagName : tagName;
    }

    public boolean isDG() {
        return from == 2;
    }


}

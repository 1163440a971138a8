/*
 * Serializable card for one book: its id, cover image URL, intro text and a LandInfo, all readable
 * only through getters, with no member assigning them.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String imgUrl;

    private String intro;

    private LandInfo land;

    public String getImgUrl() {
        return imgUrl;
    }

    public LandInfo getLand() {
        return land;
    }

    public String getIntro() {
        return intro;
    }

    public String getId() {
        return id;
    }
}

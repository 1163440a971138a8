/*
 * Serializable image record with id, path, time and name, plus a mutable checked flag; time has no
 * getter. The no-argument constructor leaves every field at its default, so path and name are
 * null, the numbers 0 and the flag false.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private long imgId;

    private String path;

    private long time;

    private String name;

    private boolean isCheck;

    public ImageItem() {
    }

    public ImageItem(long imgId, String path, long time, String name) {
        this.imgId = imgId;
        this.path = path;
        this.time = time;
        this.name = name;
    }

    public long getImgId() {
        return imgId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }
}

/*
 * A key/value pair of ad metadata: the key can only be written, while the value can be both read
 * and written.
 */
package com.ads.mediation;

/**
 * 广告元数据
 */
public class AdMeta {

    private String key;  // key
    private String value;  // 数据

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

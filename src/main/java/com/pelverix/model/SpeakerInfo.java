/*
 * Read-only speaker entry with getters only, filled from the engine's JSON list through
 * TtsResponse.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 朗读的发音人：名字（引擎用）、显示的昵称、是否默认（"1"）
 */
public class SpeakerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String nickname;

    /**
     * Kept as a string, so "1" must be compared as text, not parsed.
     */
    private String selected;

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSelected() {
        return selected;
    }
}

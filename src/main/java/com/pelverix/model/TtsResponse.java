/*
 * Mirrors the nested JSON shape result.tts so a parser can map the speaker list directly; either
 * level may be null.
 */
package com.pelverix.model;

import java.util.List;

/**
 * 语音引擎给出的发音人表（JSON）
 */
public class TtsResponse {

    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        private List<SpeakerInfo> tts;

        public List<SpeakerInfo> getTts() {
            return tts;
        }
    }
}

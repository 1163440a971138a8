// Stand-in for the iFlytek speech SDK's SpeechUtility: the link to the speech service. The
// stand-in's service is the SpeechSynthesizer stand-in in this process, so it is always installed;
// its "tts" parameter lists that engine's voices; it has no settings screen to open.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechUtility {

    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public boolean checkServiceInstalled() {
        return true;
    }

    /** "tts": {"ret":0,"result":{"tts":[{"name","nickname","selected"}...]}}, the default voice selected; else null. */
    public String getParameter(String key) {
        if (!"tts".equals(key)) {
            return null;
        }
        try {
            JSONArray voices = new JSONArray();
            for (String[] voice : SpeechSynthesizer.VOICES) {
                voices.put(new JSONObject()
                        .put("name", voice[0])
                        .put("nickname", voice[1])
                        .put("selected", voice[0].equals(SpeechSynthesizer.DEFAULT_VOICE) ? "1" : "0"));
            }
            return new JSONObject().put("ret", 0).put("result", new JSONObject().put("tts", voices)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean openEngineSettings(String engine) {
        return false;
    }
}

// Stand-in for the iFlytek speech SDK's SpeechSynthesizer: the speech engine. It speaks nothing:
// it walks through the text at the pace of the "speed" parameter (0-100, default 50; 200 ms a
// character at 50) and reports begin, progress, pause/resume and completion to the listener on
// the main looper, as the engine does while speaking.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class SpeechSynthesizer {

    /** The engine's voices: name and nickname. */
    static final String[][] VOICES = {{"xiaoyan", "Xiaoyan"}, {"xiaofeng", "Xiaofeng"}, {"xiaojing", "Xiaojing"}};
    static final String DEFAULT_VOICE = "xiaoyan";
    /** The engine's code for a bad parameter, here an empty text. */
    private static final int ERROR_INVALID_PARAM = 20012;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int speed = 50;
    private String text;
    private int position;
    private boolean paused;
    private int utterance;
    private SynthesizerListener listener;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            position++;
            int length = text.length();
            listener.onSpeakProgress(position * 100 / length, position - 1, position);
            if (position < length) {
                mainHandler.postDelayed(this, charMillis());
            } else {
                SynthesizerListener done = listener;
                text = null;
                done.onCompleted(null);
            }
        }
    };

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
        final SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (initListener != null) {
            synthesizer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    /** Takes "speed" (0-100); the other parameters (voice, volume...) change nothing that is heard here. */
    public boolean setParameter(String key, String value) {
        if ("speed".equals(key)) {
            try {
                speed = Math.max(0, Math.min(100, Integer.parseInt(value)));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private long charMillis() {
        return 300 - 2L * speed;
    }

    /** Starts speaking the text, stopping what was being spoken; 0, or the error code for an empty text. */
    public int startSpeaking(String newText, final SynthesizerListener newListener) {
        stopSpeaking();
        if (TextUtils.isEmpty(newText)) {
            return ERROR_INVALID_PARAM;
        }
        text = newText;
        listener = newListener;
        position = 0;
        paused = false;
        final int length = newText.length();
        final int started = ++utterance;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started == utterance && text != null) {
                    newListener.onBufferProgress(100, 0, length, null);
                    newListener.onSpeakBegin();
                }
            }
        });
        mainHandler.postDelayed(step, charMillis());
        return 0;
    }

    public void pauseSpeaking() {
        if (text != null && !paused) {
            paused = true;
            mainHandler.removeCallbacks(step);
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (text != null && paused) {
            paused = false;
            listener.onSpeakResumed();
            mainHandler.postDelayed(step, charMillis());
        }
    }

    public void stopSpeaking() {
        mainHandler.removeCallbacks(step);
        text = null;
        paused = false;
    }

    public boolean isSpeaking() {
        return text != null && !paused;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}

/*
 * Wraps an iFlytek synthesizer to read a page one sentence at a time. setNotes hands over a queue
 * of Note. startSpeaking polls its head, keeps it as currentNote and passes its text to the engine
 * with the shared SynthesizerListener. state is tracked apart from the engine: it becomes speaking
 * only when the engine accepts text, pause and resume switch only between speaking and paused, and
 * stop sets stopped. destroy resets state to none and drops the engine, after which speaking
 * reports ERROR_SERVICE.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Note;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 朗读：在语音引擎上按句读一页的句子。setNotes 给出待读的句子，startSpeaking 读出第一句，
 * 读完一句后由阅读界面接着读下一句
 */
public class SpeechSynthesizer {

    /**
     * 朗读的状态
     */
    public enum SpeechState {
        /**
         * none before the first accepted sentence and after destroy; stopped after stop or
         * release.
         */
        none, speaking, paused, stopped
    }

    /**
     * 引擎的错误码：语音服务没有安装或没有启动
     */
    public static final int ERROR_SERVICE = 21001;

    /**
     * 没有可读的文字
     */
    public static final int ERROR_EMPTY = 20012;

    /**
     * Null after destroy; every method that uses it checks for that first.
     */
    private com.iflytek.cloud.SpeechSynthesizer engine;

    private SynthesizerListener listener;

    /**
     * volatile, so a write on one thread is seen by reads on another.
     */
    private volatile boolean initialized = false;

    private volatile SpeechState state = SpeechState.none;

    /**
     * setNotes stores the caller's queue object itself, so polling here also empties the caller's
     * queue.
     */
    private Queue<Note> notes = new LinkedBlockingQueue<Note>();

    private volatile Note currentNote;

    private volatile int errorCode = 0;

    public SpeechSynthesizer(Context context, SynthesizerListener listener, InitListener initListener) {
        this.listener = listener;
        this.engine = com.iflytek.cloud.SpeechSynthesizer.createSynthesizer(context, initListener);
        setSpeed(AccountUtils.getSpeechSpeed());
    }

    /**
     * 语音服务出错（没有启动）：提示用户
     */
    public static void handleSpeakError(Activity activity) {
        SupperActivity.showMessageDialog(activity, "提示", "语音服务没有启动，请打开语音服务后再试", "确定", null, null);
    }

    /**
     * 没有语音服务：提示安装
     */
    public static void showInstallPrompt(Activity activity) {
        SupperActivity.showMessageDialog(activity, "提示", "朗读需要先安装语音服务", "确定", null, null);
    }

    /**
     * 设好语速，可以读了
     */
    public void init() {
        setSpeed(AccountUtils.getSpeechSpeed());
        // initialized is set only here or through setInitialized, so isReady stays false until one
        // of them runs.
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * @return 引擎已初始化，可以读
     */
    public boolean isReady() {
        return engine != null && initialized;
    }

    /**
     * @return 语音服务在
     */
    public boolean isServiceReady() {
        com.iflytek.cloud.SpeechUtility utility = com.iflytek.cloud.SpeechUtility.getUtility();
        return utility != null && utility.checkServiceInstalled() && initialized;
    }

    /**
     * @return 在读或暂停中
     */
    public boolean isActive() {
        return state == SpeechState.speaking || state == SpeechState.paused;
    }

    public boolean isSpeaking() {
        // state stays speaking after a sentence ends, so between sentences this is false while
        // isActive and isAutoSpeak are still true.
        return engine != null && state == SpeechState.speaking && engine.isSpeaking();
    }

    public boolean isPaused() {
        return state == SpeechState.paused;
    }

    public SpeechState getState() {
        return state;
    }

    /**
     * @return 连着读（读完一页自动读下一页）
     */
    public boolean isAutoSpeak() {
        return state == SpeechState.speaking;
    }

    /**
     * 开始或继续读：暂停中时继续，否则读待读的第一句
     */
    public void start() {
        if (state == SpeechState.paused) {
            resume();
        } else {
            startSpeaking();
        }
    }

    /**
     * 读待读的第一句（从待读的句子里取出）
     *
     * @return 0 或错误码
     */
    public int startSpeaking() {
        // poll removes the head and returns null on an empty queue, in which case state is left
        // unchanged.
        Note note = notes.poll();
        if (note == null) {
            errorCode = ERROR_EMPTY;
            return errorCode;
        }
        currentNote = note;
        return speakText(note.getOriginalText());
    }

    public void pause() {
        if (engine != null && state == SpeechState.speaking) {
            engine.pauseSpeaking();
            // The state changes only if the engine exists and is speaking; otherwise the call does
            // nothing.
            state = SpeechState.paused;
        }
    }

    public void resume() {
        if (engine != null && state == SpeechState.paused) {
            state = SpeechState.speaking;
            engine.resumeSpeaking();
        }
    }

    public void stop() {
        if (engine != null) {
            engine.stopSpeaking();
        }
        // Set even without an engine.
        state = SpeechState.stopped;
    }

    public void stopSpeaking() {
        stop();
    }

    /**
     * 打断正在读的句子，待读的句子不动
     */
    public void interrupt() {
        // state is not changed, so isActive stays true and a later startSpeaking reads the next
        // queued sentence.
        if (engine != null) {
            engine.stopSpeaking();
        }
    }

    /**
     * 停下并清掉待读的句子
     */
    public void release() {
        stop();
        // Clears the queue object given to setNotes, which the caller may still hold.
        notes.clear();
        currentNote = null;
    }

    public void destroy() {
        release();
        if (engine != null) {
            engine.destroy();
            // With the engine null, speaking returns ERROR_SERVICE and setSpeed and setVoice do
            // nothing.
            engine = null;
        }
        initialized = false;
        state = SpeechState.none;
    }

    public void speak(String text) {
        // The result is discarded; read it from getErrorCode.
        speakText(text);
    }

    /**
     * 读一句
     */
    public void speak(Note note) {
        currentNote = note;
        // A null note sends null text to the engine.
        speakText(note == null ? null : note.getOriginalText());
    }

    /**
     * 换一页要读的句子
     */
    public void setNotes(Queue<Note> queue) {
        // A null queue becomes an empty one, so poll and peek below never hit null.
        notes = queue != null ? queue : new LinkedBlockingQueue<Note>();
    }

    /**
     * @return 待读的句子
     */
    public Queue<Note> getNoteQueue() {
        return notes;
    }

    /**
     * @return 正在读的一句
     */
    public Note getCurrentNote() {
        return currentNote;
    }

    public Note getCurrentSentence() {
        return currentNote;
    }

    /**
     * @return 接下来要读的一句
     */
    public Note getSpeakingNote() {
        // peek does not remove the note, so the next startSpeaking reads the same note.
        return notes.peek();
    }

    public void setCurrentNote(Note note) {
        this.currentNote = note;
    }

    /**
     * 从这一句重新读（换了发音人或语速后）
     */
    public void applyNote(Note note) {
        // Reads the note at once without touching the queue.
        speak(note);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @param speed 0..100
     */
    public void setSpeed(int speed) {
        if (engine != null) {
            // The engine takes the speed as a string parameter.
            engine.setParameter("speed", String.valueOf(speed));
        }
    }

    public void setVoice(String voice) {
        if (engine != null && voice != null) {
            engine.setParameter("voice_name", voice);
        }
    }

    public void setSynthesizerListener(SynthesizerListener listener) {
        this.listener = listener;
    }

    private int speakText(String text) {
        if (engine == null) {
            errorCode = ERROR_SERVICE;
            return errorCode;
        }
        errorCode = engine.startSpeaking(text, listener);
        // Only 0 counts as success; on an error the previous state stays, so for example paused
        // stays paused.
        state = errorCode == 0 ? SpeechState.speaking : state;
        return errorCode;
    }
}

/*
 * Measures how long a fragment page stays visible. onResume stores the current time for the
 * fragment, and onPause takes that time back out, adds the elapsed milliseconds as stay_ms to the
 * record made by get_act_sr, and stores the record through UploadManager. upload stores any other
 * record directly, filling in a missing page first.
 */
package tracking;

import android.support.v4.app.Fragment;

import java.util.Map;
import java.util.WeakHashMap;

import app.data.model.UploadManager;

/**
 * 页面停留统计：onResume 记下开始时间，onPause 把停留的毫秒数记进页面的记录并存入上报库
 */
public class StatUploader {

    /**
     * Weak keys let a fragment that is never paused be garbage-collected without its entry staying
     * behind. Both methods that touch the map are synchronized, because WeakHashMap itself is not.
     */
    private static final Map<Fragment, Long> resumeTimes = new WeakHashMap<Fragment, Long>();

    /**
     * @return 页面 page 的一条停留记录（动作 stay），带上页面参数
     */
    public static StatRecord get_act_sr(String page, Map<String, Object> pageParams) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(page);
        record.setAction("stay");
        record.addParamForPage(pageParams);
        return record;
    }

    public static synchronized void onResume(Fragment fragment) {
        resumeTimes.put(fragment, System.currentTimeMillis());
    }

    /**
     * @param record get_act_sr 给出的记录
     */
    public static synchronized void onPause(Fragment fragment, Object record) {
        // remove rather than get, so a second onPause without a new onResume finds no start time
        // and saves nothing.
        Long start = resumeTimes.remove(fragment);
        // A pause with no recorded resume, or a record that isn't a StatRecord, is dropped, so
        // nothing is stored.
        if (start == null || !(record instanceof StatRecord)) {
            return;
        }
        StatRecord sr = (StatRecord) record;
        sr.addParamForAction("stay_ms", System.currentTimeMillis() - start);
        UploadManager.addToDB(sr);
    }

    /**
     * 把页面 page 的记录存入上报库（记录还没有页面时记为 page）
     */
    public static void upload(String page, StatRecord record) {
        if (record == null) {
            return;
        }
        if (record.getPage() == null && page != null) {
            record.setPage(page);
        }
        UploadManager.addToDB(record);
    }
}

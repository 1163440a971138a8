/*
 * Builds one StatRecord on the reading page with action "view" and target "book_action", carrying
 * the book id and the action's name. It hands the record to UploadManager.addToDB instead of
 * sending it directly.
 */
package analytics;

import analyticsmodel.BookAction;

import app.data.model.UploadManager;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

/**
 * 记下对一本书的行为，随统计上传
 */
public class BookActionRecorder {

    /**
     * @param requestId 书从推荐位来时推荐请求的id，没有时为 null
     */
    public static void record(String bookId, BookAction action, String requestId) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(AppPage.yu_du.name());
        record.setAction(ActionType.view.name());
        record.setTarget("book_action");
        record.addParamForAction("book_id", bookId);
        record.addParamForAction("book_action", action.name());
        // When there is no request id, the key is left out entirely rather than sent as null.
        if (requestId != null) {
            record.addParamForAction("request_id", requestId);
        }
        UploadManager.addToDB(record);
    }
}

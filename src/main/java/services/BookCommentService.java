/*
 * Fetches one chapter's comments by posting bookId and chapterId and letting Gson decode the data
 * into a list of ChapterComment.
 */
package services;

import com.google.gson.reflect.TypeToken;
import com.pelverix.model.ChapterComment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍评论服务（GuiceModule 提供的单例；接口随用到的页面加入）
 */
public class BookCommentService {

    /**
     * @return 一章的评论（服务器 /comment/list），先写的在前
     */
    public List<ChapterComment> loadChapterComments(String bookId, String chapterId) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("bookId", bookId);
        body.put("chapterId", chapterId);
        // The typed ServerApi.post throws a "data empty" ServiceException when the answer has no
        // data, rather than returning an empty list.
        return ServerApi.post("/comment/list", body, new TypeToken<List<ChapterComment>>() {
        }.getType());
    }
}

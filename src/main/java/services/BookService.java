/*
 * Wraps the book endpoints of the app server. Each method posts a small JSON map through
 * ServerApi. Methods that return books pass the answer's data through toBooks, which decodes a
 * BookListResult and never returns null. getBuyedBooks hands only the bookId to PayService, which
 * identifies the user itself. getShelfRecommendation returns exactly what getRecommendation
 * returns.
 */
package services;

import com.google.gson.JsonElement;
import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.model.BookListResult;

/**
 * 书籍服务：按id取书、取用户的书
 */
public class BookService {

    /**
     * @param bookIds 书id，以":::"连接
     * @return 服务器认得的书，按所给顺序
     */
    public List<Book> loadBooksByIds(String bookIds) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        // The ids go to the server as the single joined string, with no splitting on the client.
        body.put("ids", bookIds);
        return toBooks(ServerApi.post("/books", body));
    }

    /**
     * @param page 第几页，从1起
     * @return 用户的书（书架同步用）
     */
    public List<Book> loadUserBooks(String uid, String pwd, int page) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uid", uid);
        // The credentials travel in the JSON body, not in headers or query parameters.
        body.put("pwd", pwd);
        body.put("page", page);
        return toBooks(ServerApi.post("/user/books", body));
    }

    /**
     * @param uid  用户id（服务器按本机登录的用户认）
     * @param page 第几页，0 为全部
     * @return 用户在这本书已买（或已解锁）的章节id
     */
    public List<String> getBuyedBooks(String bookId, String uid, int page) throws Exception {
        // uid and page are not sent. PayService takes the user from AccountUtils and returns an
        // empty list when nobody is logged in.
        return new PayService().loadBoughtChapterIds(bookId);
    }

    /**
     * Null data, or a decoded result whose book list is null, yields a new empty ArrayList, so
     * callers can iterate without checking for null.
     */
    private static List<Book> toBooks(JsonElement data) {
        List<Book> books = null;
        if (data != null) {
            BookListResult result = common.GsonUtil.getGson().fromJson(data, BookListResult.class);
            // The data is decoded as a BookListResult and then converted with toLstBook before the
            // books are taken from it.
            books = result.toLstBook().getBooks();
        }
        return books == null ? new ArrayList<Book>() : books;
    }

    /**
     * @return 书单里的书（服务器 /bookbag）
     */
    public List<Book> loadBookBag(String bagId) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("id", bagId);
        return toBooks(ServerApi.post("/bookbag", body));
    }

    /**
     * @return 书架的推荐（服务器 /shelf/recommend）：今日必读与书封推荐位
     */
    public ads.ShelfRecommendation getRecommendation() throws Exception {
        JsonElement data = ServerApi.post("/shelf/recommend", new HashMap<String, Object>());
        // Unlike the list methods, this returns null instead of an empty object when the answer
        // carries no data.
        return data == null ? null : common.GsonUtil.getGson().fromJson(data, ads.ShelfRecommendation.class);
    }

    /**
     * @return 书架的推荐，取其中的书封推荐位
     */
    public ads.ShelfRecommendation getShelfRecommendation() throws Exception {
        return getRecommendation();
    }

    /**
     * @param name 书单名（如免费 "3"、限时免费 "free_limit"）
     * @return 书城的书单（服务器 /books/list）
     */
    public List<Book> loadBookList(String name) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("name", name);
        return toBooks(ServerApi.post("/books/list", body));
    }

    /**
     * @return 专题（服务器 /series）：名称与其中的书
     */
    public com.pelverix.model.BookSeries loadSeries(String seriesId) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("id", seriesId);
        JsonElement data = ServerApi.post("/series", body);
        // The name is taken from the data object's name field when present, otherwise it is null.
        // The same data is then decoded by toBooks for the series' books.
        com.pelverix.model.BookSeries series = new com.pelverix.model.BookSeries(seriesId,
                data != null && data.getAsJsonObject().has("name") ? data.getAsJsonObject().get("name").getAsString() : null);
        series.setBooks(toBooks(data));
        return series;
    }

    /**
     * @param hotType 排列（"new" 为最新的在前，其余为最热的在前）
     * @return 有这个标签（或分类）的书（服务器 /books/tag）
     */
    public List<Book> loadBooksByTag(String tag, String hotType) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("tag", tag);
        // hotType is sent as given; the ordering is chosen by the server.
        body.put("hotType", hotType);
        return toBooks(ServerApi.post("/books/tag", body));
    }

    /**
     * @return VIP期间免费阅读的书（服务器 /books/vip）
     */
    public List<Book> loadVipBooks() throws Exception {
        return toBooks(ServerApi.post("/books/vip", new HashMap<String, Object>()));
    }
}

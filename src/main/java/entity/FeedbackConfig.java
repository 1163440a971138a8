/*
 * Holds the server's two page addresses, read by Gson from stored JSON. It also builds
 * token-checking page URLs from the current user and the token LoadTokenTask gives for that user.
 */
package entity;

import java.io.Serializable;

/**
 * 服务器下发的网页地址（/config 的 "feedback" 一节）：意见反馈页的前缀、邀请好友页
 */
public class FeedbackConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 意见反馈页的地址（其后接上应用与设备的参数）
     */
    private String feedbackPre;

    /**
     * 邀请好友的网页
     */
    private String friend;

    public String getFeedbackPre() {
        return feedbackPre;
    }

    public String getFriend() {
        return friend;
    }

    /**
     * @return 带上书、当前用户及其令牌的网页地址（网页凭令牌核对身份；还没为这个用户取过令牌时令牌为空）
     */
    public static String makeCheckTokenUrl(String url, String bookId) {
        com.pelverix.model.User user = com.pelverix.util.AccountUtils.getUser();
        // No user, or a user without an id, gives an empty uid, which is still sent.
        String uid = user != null && user.getUserID() != null ? user.getUserID() : "";
        app.data.model.TokenInfo token = com.pelverix.task.LoadTokenTask.getToken(uid);
        // Uses & if the URL already has a query. For example, "page?a=1" with book 7, user u and
        // token t gives "page?a=1&book_id=7&uid=u&token=t".
        String sep = url.contains("?") ? "&" : "?";
        return url + sep + "book_id=" + android.net.Uri.encode(bookId == null ? "" : bookId) + "&uid=" + android.net.Uri.encode(uid)
                + "&token=" + android.net.Uri.encode(token == null || token.getToken() == null ? "" : token.getToken());
    }
}

/*
 * Purchase, unlock, recharge and VIP calls to the app server, all sent through ServerApi. userBody
 * adds the logged-in user's uid and pwd, taken from getUserID and getLgaxy, and throws
 * NetworkException when nobody is logged in. Calls that move money go through postForBalance. It
 * turns an insufficient-gold refusal into NotEnoughGold and, on success, copies goldNum and coupon
 * from the answer into the stored user through applyBalance. The chapter list and product and plan
 * lists send no user. The VIP calls also save the returned VipInfo through AccountUtils.
 */
package services;

import common.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelverix.model.BuyResult;
import com.pelverix.model.Chapter;
import com.pelverix.model.ChapterUnlockConfig;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AccountUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import exceptions.FatalException;
import exceptions.NetworkException;
import exceptions.ServiceException;

/**
 * 购买与充值：章节列表、已购章节、买章（单章、批量）、看视频解锁、充值订单、VIP。
 * 余额与已购状态以服务器为准：买后把服务器给的余额记到当前用户；余额不足时服务器拒绝，抛出 NotEnoughGold。
 */
public class PayService {

    /**
     * 余额不足，服务器拒绝了购买
     */
    public static class NotEnoughGold extends FatalException {

        private static final long serialVersionUID = 1L;

        /**
         * Gold the server reported as needed. It is 0 when the refusal data has no needGold field.
         */
        private final int needGold;

        public NotEnoughGold(int needGold) {
            super("insufficient gold");
            this.needGold = needGold;
        }

        /**
         * @return 服务器算出的应付金币
         */
        public int getNeedGold() {
            return needGold;
        }
    }

    /**
     * @return 书的章节（id、标题、序号、价格）
     */
    public List<Chapter> loadChapters(String bookId) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("bookId", bookId);
        List<Chapter> list = ServerApi.post("/chapter/list", body, new TypeToken<List<Chapter>>() {
        }.getType());
        // A missing list from Gson is replaced by an empty list, although the typed post already
        // throws when the data itself is absent.
        return list != null ? list : new ArrayList<Chapter>();
    }

    /**
     * @return 当前用户在这本书已买（或已解锁）的章节id；没有登录的用户时什么也没买
     */
    public List<String> loadBoughtChapterIds(String bookId) throws Exception {
        // This check comes before userBody, so a logged-out caller gets an empty list instead of
        // the NetworkException that userBody would throw.
        if (AccountUtils.getUser() == null) {
            return new ArrayList<String>();
        }
        Map<String, Object> body = userBody();
        body.put("bookId", bookId);
        JsonElement data = ServerApi.post("/buy/bought", body);
        // A missing data object or chapterIds array gives an empty list through ids.
        return ids(data == null ? null : data.getAsJsonObject().getAsJsonArray("chapterIds"));
    }

    /**
     * 用余额（代金券先用）买一章
     */
    public BuyResult buyChapter(String bookId, String chapterId) throws Exception {
        Map<String, Object> body = userBody();
        body.put("bookId", bookId);
        body.put("chapterId", chapterId);
        // The balance in this object has already been written to the stored user before it is
        // decoded into BuyResult.
        JsonObject data = postForBalance("/buy/chapter", body);
        return GsonUtil.getGson().fromJson(data, BuyResult.class);
    }

    /**
     * 一起买几章
     *
     * @return 服务器的应答：chapterIds（买下的）、costGold、allFree、买后余额
     */
    public JsonObject buyChapters(String bookId, List<String> chapterIds, int gold) throws Exception {
        Map<String, Object> body = userBody();
        body.put("bookId", bookId);
        body.put("chapterIds", chapterIds);
        // The gold amount is sent together with the chosen ids. How it is checked is up to the
        // server; a refusal surfaces as NotEnoughGold.
        body.put("gold", gold);
        return postForBalance("/buy/batch", body);
    }

    /**
     * 整本买下一本整本购买的书（服务器按书价收费，已全买过的不再收）
     *
     * @param buyType 购买方式，须为书的付费方式（2 全本购买）
     * @return 服务器的应答：userID、chapterIds（这本书的全部章节）、costGold、买后余额
     */
    public JsonObject buyBook(String bookId, int buyType) throws Exception {
        Map<String, Object> body = userBody();
        body.put("bookId", bookId);
        body.put("buyType", buyType);
        return postForBalance("/buy/book", body);
    }

    /**
     * 看完一次激励视频后解锁章节
     *
     * @param uuid 这次视频的标识，随广告请求发出，服务器只认一次
     * @return 解锁的章节id
     */
    public List<String> unlockChapters(String bookId, String uuid, List<String> chapterIds) throws Exception {
        Map<String, Object> body = userBody();
        body.put("bookId", bookId);
        body.put("uuid", uuid);
        body.put("chapterIds", chapterIds);
        // This call goes through plain ServerApi.post, not postForBalance, so no balance is
        // applied and a refusal stays a ServiceException.
        JsonElement data = ServerApi.post("/unlock/chapters", body);
        return ids(data == null ? null : data.getAsJsonObject().getAsJsonArray("chapterIds"));
    }

    public ChapterUnlockConfig loadUnlockConfig() throws Exception {
        // The typed post throws "data empty" when the server returns no config.
        return ServerApi.post("/unlock/config", userBody(), ChapterUnlockConfig.class);
    }

    /**
     * 从服务器取当前用户的余额，记到本地的用户
     *
     * @return 更新后的用户
     */
    public User refreshBalance() throws Exception {
        JsonElement data = ServerApi.post("/user/balance", userBody());
        // Returns the stored user. It is left unchanged when the answer has no goldNum.
        return applyBalance(data == null ? null : data.getAsJsonObject());
    }

    /**
     * 章节正文（付费章节须已买；免费章节不用登录）
     */
    public String loadChapterContent(String bookId, String chapterId) throws Exception {
        // Without a logged-in user, the request carries only bookId and chapterId instead of
        // failing in userBody.
        Map<String, Object> body = AccountUtils.getUser() != null ? userBody() : new HashMap<String, Object>();
        body.put("bookId", bookId);
        body.put("chapterId", chapterId);
        JsonElement data = ServerApi.post("/chapter/content", body);
        // An answer without a content field is treated the same as no data at all.
        if (data == null || !data.getAsJsonObject().has("content")) {
            throw new ServiceException("api_chapter_content", "data empty", null);
        }
        return data.getAsJsonObject().get("content").getAsString();
    }

    /**
     * @return 充值档位：id、name、money（元）、goldNum
     */
    public JsonArray loadRechargeProducts() throws Exception {
        JsonElement data = ServerApi.post("/recharge/products", new HashMap<String, Object>());
        // Anything other than a JSON array, including null data, becomes an empty array.
        return data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
    }

    /**
     * 下充值订单
     *
     * @param channel alipay、unionpay 或 wechat
     * @return 订单：orderId、money、goldNum，以及支付方式要的数据（支付宝 orderInfo；银联 tn、serverMode；微信 prepayId 等）
     */
    public JsonObject createRechargeOrder(String productId, String channel) throws Exception {
        Map<String, Object> body = userBody();
        body.put("productId", productId);
        body.put("channel", channel);
        JsonElement data = ServerApi.post("/recharge/order", body);
        // This check exists because the untyped post returns null for a missing data field instead
        // of throwing.
        if (data == null) {
            throw new ServiceException("api_recharge_order", "data empty", null);
        }
        return data.getAsJsonObject();
    }

    /**
     * 查订单是否已付（以服务器收到的支付通知为准），并记下余额
     *
     * @return paid、orderGold、money、余额
     */
    public JsonObject loadRechargeStatus(String orderId) throws Exception {
        Map<String, Object> body = userBody();
        body.put("orderId", orderId);
        // Going through postForBalance means a paid order's new balance reaches the stored user in
        // the same call that reports paid.
        return postForBalance("/recharge/status", body);
    }

    /**
     * @return VIP档位：id、name、days、gold
     */
    public JsonArray loadVipPlans() throws Exception {
        JsonElement data = ServerApi.post("/vip/plans", new HashMap<String, Object>());
        return data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
    }

    /**
     * 用余额开通VIP，记下到期时间
     */
    public VipInfo openVip(String planId) throws Exception {
        Map<String, Object> body = userBody();
        body.put("planId", planId);
        JsonObject data = postForBalance("/vip/open", body);
        VipInfo vipInfo = GsonUtil.getGson().fromJson(data, VipInfo.class);
        // The VipInfo is saved after the balance from the same answer has been applied.
        AccountUtils.saveVipInfo(vipInfo);
        return vipInfo;
    }

    /**
     * 从服务器取当前用户的VIP信息，记到本地
     */
    public VipInfo loadVipInfo() throws Exception {
        JsonElement data = ServerApi.post("/vip/info", userBody());
        // Gson returns null for null data, and that null is what gets saved and returned.
        VipInfo vipInfo = GsonUtil.getGson().fromJson(data, VipInfo.class);
        AccountUtils.saveVipInfo(vipInfo);
        return vipInfo;
    }

    /**
     * 带上当前用户的请求
     */
    private static Map<String, Object> userBody() throws Exception {
        // Every authenticated call builds its body here, so a logout between calls makes the next
        // call throw before any request is made.
        User user = AccountUtils.getUser();
        if (user == null) {
            throw new NetworkException("not logged in");
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uid", user.getUserID());
        body.put("pwd", user.getLgaxy());
        return body;
    }

    /**
     * 请求并把应答中的余额记到当前用户；余额不足的拒绝转为 NotEnoughGold
     */
    private static JsonObject postForBalance(String path, Map<String, Object> body) throws Exception {
        JsonElement data;
        try {
            data = ServerApi.post(path, body);
        } catch (ServiceException e) {
            // ServerApi puts the server's msg and its data, as JSON text, into the exception
            // extras under these keys.
            String msg = e.getExtras().get("server_msg");
            String refusal = e.getExtras().get("server_data");
            // For example, an answer with success false, msg "insufficient gold" and data
            // {"needGold":120} becomes NotEnoughGold(120). If the refusal has no data, the
            // original ServiceException is rethrown.
            if ("insufficient gold".equals(msg) && refusal != null) {
                JsonObject need = JsonParser.parseString(refusal).getAsJsonObject();
                throw new NotEnoughGold(need.has("needGold") ? need.get("needGold").getAsInt() : 0);
            }
            throw e;
        }
        // A success answer whose data is missing or is not an object is rejected, because the
        // balance cannot be read from it.
        if (data == null || !data.isJsonObject()) {
            // The event id is built the same way as ServerApi.eventId: "/buy/chapter" becomes
            // "api_buy_chapter".
            throw new ServiceException("api" + path.replace('/', '_'), "data empty", null);
        }
        applyBalance(data.getAsJsonObject());
        return data.getAsJsonObject();
    }

    private static User applyBalance(JsonObject data) {
        User user = AccountUtils.getUser();
        // Nothing is saved unless goldNum is present. {goldNum:300} sets the gold and leaves the
        // coupon alone; {goldNum:300, coupon:5} updates both.
        if (user != null && data != null && data.has("goldNum")) {
            user.setAndroidGoldNum(data.get("goldNum").getAsInt());
            if (data.has("coupon")) {
                user.setCoupon(data.get("coupon").getAsInt());
            }
            AccountUtils.saveUser(user);
        }
        // May return null when nobody is logged in; callers of postForBalance ignore the return
        // value.
        return user;
    }

    private static List<String> ids(JsonArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (JsonElement e : array) {
                // getAsString also accepts numeric elements, so an id 42 becomes "42".
                list.add(e.getAsString());
            }
        }
        return list;
    }
}

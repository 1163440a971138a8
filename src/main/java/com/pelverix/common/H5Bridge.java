/*
 * Static handlers that a page shown in a WebView calls to reach native features: opening books,
 * lists and search, login, recharge and VIP screens, sharing, downloads, the clipboard,
 * third-party auth and statistics. Each handler takes the calling WebView and uses its Context or
 * enclosing Activity to start screens or run async tasks. Where a handler reports back, it does so
 * through onJsCallback, which invokes host_sdk.successCallback, errorCallback or cancelCallback in
 * the page. Statistics flow through two shared static values: curStatisticInfo, which
 * setWebStatisticsParams sets and the next putStatisticsByActivity consumes, and the source record
 * from setShareParam, held under lock_sf and attached to many outgoing intents via getSF.
 * Downloads share the static downLoadMap, which tracks per-book results until checkCallbackJs can
 * report them all.
 */
package com.pelverix.common;

import common.GsonUtil;
import common.StringUtil;
import common.ToastUtil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import common.ActivityUtils;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskCallback;
import com.core.sdk.task.TaskType;
import com.google.gson.reflect.TypeToken;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.PreferenceChoiceActivityNew;
import com.pelverix.activity.R1Activity;
import com.pelverix.activity.ReadingHelper;
import com.pelverix.activity.SpecialBookDetailsActivity;
import com.pelverix.activity.VIPZoneActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.AppConfig;
import com.pelverix.model.BookBag;
import com.pelverix.model.Book;
import com.pelverix.model.BookSeries;
import com.pelverix.model.H5ShareInfo;
import com.pelverix.model.LandInfo;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddBooksToShelfTask;
import com.pelverix.task.AliPayAuthTask;
import com.pelverix.task.BookDownloadHelper;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.DownloadBooksTask;
import com.pelverix.task.FetchBookBagTask;
import com.pelverix.task.FetchBookMapTask;
import com.pelverix.task.FetchBooksByIdsTask;
import com.pelverix.task.LoadTokenTask;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AdvertNavigator;
import com.pelverix.util.AppUtils;
import com.pelverix.util.ColorUtils;
import com.qihoo360.loader2.PMF;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import exceptions.PaginationException;
import app.data.model.ErrorRecord;
import app.data.model.TokenInfo;
import app.data.model.UploadManager;
import ad.AdParams;
import config.ConfigManager;
import entity.FeedbackConfig;
import tracking.ActionType;
import tracking.PageNames;
import tracking.StatRecord;
import tracking.StatUploader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * H5桥接功能
 */
public class H5Bridge {

    private final static String TAG = H5Bridge.class.getSimpleName();

    /**
     * Statistics context supplied by the page. Only setWebStatisticsParams sets it, and only after
     * validation. It is cleared at the start of that method and by putStatisticsByActivity, so it
     * applies to at most one jump that goes through putStatisticsByActivity. handOpenBook reads it
     * without clearing it.
     */
    private static PageStatisticInfo curStatisticInfo;

    /**
     * Records which native screen the page last jumped to; recharge, getVip, login and
     * openUserCategory set it. Nothing in this class resets it to none. It is public and static,
     * so one value is shared by all WebViews.
     */
    public static H5JumpType mType = H5JumpType.none;

    /**
     * Reported to the page as sdkVersion by getInfo.
     */
    private static int hostSdkVersion = 2;

    /**
     * Per-book download outcome for the current downloadBook request, keyed by id: an empty value
     * while pending, true on success, false on failure. handleDownloadBook clears it at the start
     * of each request, so overlapping requests share and overwrite one map.
     */
    private static Map<String, String> downLoadMap = new HashMap<String, String>();

    /**
     * Guards sf_h5; setSF and getSF both synchronize on it.
     */
    private static final Object lock_sf = new Object();

    /**
     * Source record built by setShareParam and attached by getSF callers to outgoing intents. It
     * stays set until replaced, since setSF ignores null.
     */
    private static ErrorRecord sf_h5 = null;

    public static final String PARENT_URL_H5 = "PARENT_URL_H5";

    /**
     * Values stored in mType by the jump handlers.
     */
    public enum H5JumpType {
        none, login, recharge, vip, custom_category
    }

    /**
     * Calls the page's host_sdk callback: -1 cancel, 0 error, 1 success.
     */
    public static void onJsCallback(WebView mWebView, int code, String msg) {
        // Maps the result code to a host_sdk function, and any other code sends nothing. For
        // example, code 1 with msg ok loads javascript:host_sdk.successCallback('ok'). The message
        // is escaped because it sits inside a single-quoted literal in the URL.
        switch (code) {
        case -1:
            mWebView.loadUrl("javascript:host_sdk.cancelCallback('" + escapeJs(msg) + "')");
            break;
        case 0:
            mWebView.loadUrl("javascript:host_sdk.errorCallback('" + escapeJs(msg) + "')");
            break;
        case 1:
            mWebView.loadUrl("javascript:host_sdk.successCallback('" + escapeJs(msg) + "')");
            break;
        default:
            break;
        }
    }

    // Escapes text placed inside a single-quoted JavaScript string literal.
    private static String escapeJs(String msg) {
        if (msg == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s, and a line break becomes the two
        // characters \n. This keeps the generated call on one line and the literal closed only by
        // its own quote.
        return msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static void share(final WebView mWebView, String title, String content, String targetUrl, String imgUrl,
            String custome) {
        // Casts the WebView's Context straight to Activity, so the WebView must be hosted directly
        // in an Activity. Either callback reports to the page and then dismisses the panel. On
        // success the message is the enum name of the platform passed to onSuccess.
        final ReadingHelper readingHelper = new ReadingHelper((Activity) mWebView.getContext());
        readingHelper.setShareContent(title, content, targetUrl, imgUrl, custome, new ShareCallback() {

            @Override
            public void onSuccess(SHARE_MEDIA qzone, ReadingHelper readingHelper) {
                onJsCallback(mWebView, 1, qzone.name());
                readingHelper.dismiss();
            }

            @Override
            public void onFailed(ReadingHelper readingHelper) {
                onJsCallback(mWebView, 0, "");
                readingHelper.dismiss();
            }
        });
        readingHelper.show();
    }

    /**
     * Parses the page's JSON into H5ShareInfo. An empty string, a parse error or a null result
     * each end with errorCallback and no panel. Otherwise the parsed title, url, description,
     * icon, platform list and panel title go to the panel variant of ReadingHelper.
     */
    public static void share(final WebView mWebView, String jsonStr) {

        if (StringUtil.isEmpty(jsonStr)) {
            onJsCallback(mWebView, 0, "json str is empty");
            return;
        }

        H5ShareInfo shareInfo = null;

        try {

            TypeToken<H5ShareInfo> typeToken = new TypeToken<H5ShareInfo>() {
            };

            shareInfo = GsonUtil.getGson().fromJson(jsonStr, typeToken.getType());

        } catch (Exception e) {

            e.printStackTrace();

            onJsCallback(mWebView, 0, "data exception");

            return;

        }

        // Gson returns null for input such as the JSON literal null, which the catch above does
        // not cover.
        if (shareInfo == null) {

            onJsCallback(mWebView, 0, "data exception");

            return;
        }

        final ReadingHelper readingHelper = new ReadingHelper((Activity) mWebView.getContext());

        readingHelper.setShareContentWithPanel(shareInfo.getTitle(), shareInfo.getUrl(), shareInfo.getDescription(), shareInfo.getIcon(),
                shareInfo.getPlatforms(), shareInfo.getPanelTitle(), new ShareCallback() {

                    @Override
                    public void onSuccess(SHARE_MEDIA qzone, ReadingHelper readingHelper) {
                        onJsCallback(mWebView, 1, qzone.name());
                        readingHelper.dismiss();
                    }

                    @Override
                    public void onFailed(ReadingHelper readingHelper) {
                        onJsCallback(mWebView, 0, "");
                        readingHelper.dismiss();
                    }
                });
        readingHelper.show();
    }


    /*
     * 获取 userId,isTempUser,hobbyId appType osversion sdkVersion
     */
    public static void getInfo(final WebView mWebView) {
        // The map is built in the task's onFinally, so the page gets its data once LoadTokenTask
        // calls that method. The token key is added only when LoadTokenTask.getToken() returns a
        // TokenInfo.
        new LoadTokenTask(mWebView.getContext()) {

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // The common advert parameters are the base, and the keys below are put into that
                // same map object.
                Map<String, String> map = AdParams.getCommonParams();

                // Any failure while reading or formatting colors only skips bgColor and txtColor;
                // the other keys are still sent.
                try {
                    int bgColor = ColorUtils.getBackgroundColor();
                    int textColor = ColorUtils.getTextColor();
                    // Integer.toHexString drops leading zeros and has no sign. An opaque color
                    // such as 0xFF1A2B3C gives ff1a2b3c, eight characters, and substring(2)
                    // removes the alpha pair to leave 1a2b3c, which is sent as #1a2b3c.
                    String bgColorTmp = Integer.toHexString(bgColor);
                    String textColorTmp = Integer.toHexString(textColor);

                    if (bgColorTmp.length() != 6) {
                        bgColorTmp = bgColorTmp.substring(2);
                    }

                    if (textColorTmp.length() != 6) {
                        textColorTmp = textColorTmp.substring(2);
                    }

                    bgColorTmp = "#" + bgColorTmp;
                    textColorTmp = "#" + textColorTmp;

                    map.put("bgColor", bgColorTmp);
                    map.put("txtColor", textColorTmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // isTempUser is -1 when there is no user, 0 for a temporary user and 1 otherwise.
                // userId is added only when there is a user.
                map.put("isTempUser", "-1");
                User user = AccountUtils.getUser();
                if (user != null) {
                    map.put("userId", user.getUserID());
                    map.put("isTempUser", user.isTempUser() ? "0" : "1");
                }
                map.put("hobbyId", AccountUtils.getHobbyId() + "");
                String registrationId = SupperApplication.getPushAgent().getRegistrationId();
                map.put("appTypeCode", SettingService.getAppType() + "");
                map.put("pushToken", registrationId);
                map.put("version", SettingService.getVersionName());
                map.put("osver", Build.VERSION.RELEASE);
                map.put("phoneName", Build.MODEL);
                map.put("appName", context.getString(R.string.app_name));
                map.put("sdkVersion", hostSdkVersion + "");
                TokenInfo t = LoadTokenTask.getToken();
                if (t != null) {
                    map.put("token", t.getToken());
                }
                // If serialization fails, errorCallback is sent instead. On success the JSON
                // reaches the page as the message string, escaped by onJsCallback.
                try {
                    String mapJson = GsonUtil.getGson().toJson(map);
                    onJsCallback(mWebView, 1, mapJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    onJsCallback(mWebView, 0, "to json error!");
                }
            }
        }.execute();
    }

    /**
     * An empty id fails at once; otherwise the lookup and opening run asynchronously in
     * handOpenBook.
     */
    public static void openBook(final WebView mWebView, final String bookId) {
        if (StringUtil.isEmpty(bookId)) {
            onJsCallback(mWebView, 0, "书籍信息获取失败(id is null)!");
            return;
        }
        handOpenBook(mWebView.getContext(), bookId, mWebView);
    }

    /**
     * First looks the id up with FetchBookMapTask, and a hit opens the details screen directly. A
     * miss falls back to FetchBooksByIdsTask and then runs OnlineBookOpenTask for each returned
     * book before opening details. Nothing opens when the WebView has no enclosing Activity. The
     * source record is read once from getSF, so both branches attach the same one.
     */
    private static void handOpenBook(final Context context, final String id, final WebView webView) {
        List<String> temp = new ArrayList<String>();
        temp.add(id);
        new FetchBookMapTask(context, temp) {
            @Override
            protected void onSuccess(Map<String, Book> bookMap) throws Exception {
                super.onSuccess(bookMap);
                ErrorRecord tmpSf = getSF();
                Activity activity = ActivityUtils.findActivity(webView);
                if (activity != null) {
                    if (bookMap != null && bookMap.containsKey(id)) {
                        // Page statistics start from the hosting activity's intent. When the page
                        // has set curStatisticInfo, its pageFrom entries are appended and its page
                        // name and params replace the defaults. Unlike putStatisticsByActivity,
                        // this path leaves curStatisticInfo set.
                        ArrayList<String> pageFrom = SupperActivity.getPageFrom(activity.getIntent());
                        String pageName = PageNames.getPage(activity.getClass().getName());
                        Map<String, Object> pageParams = null;
                        if (curStatisticInfo != null) {
                            pageFrom.addAll(curStatisticInfo.getPageFrom());
                            pageName = curStatisticInfo.getPageName();
                            pageParams = curStatisticInfo.getPageParams();
                        }
                        BookDetailsActivity.open(bookMap.get(id), getContext(), tmpSf, pageName, pageParams, pageFrom);

                    } else {
                        new FetchBooksByIdsTask(getContext(), id) {

                            protected void onSuccess(List<Book> t) throws Exception {
                                super.onSuccess(t);
                                // An empty result ends silently, with no callback to the page.
                                if (t == null || t.size() == 0) {
                                    return;
                                }
                                final Context tempCtx = getContext();
                                for (final Book i : t) {
                                    // Each returned book gets its own open task, so several books
                                    // would open several details screens.
                                    OnlineBookOpenTask onlineBookOpenTask = new OnlineBookOpenTask(tempCtx, i, "", "") {
                                        @Override
                                        protected void onSuccess(Boolean t) throws Exception {
                                            // setNeedOpen(true) below makes this true for the
                                            // tasks started here, so a successful open leads to
                                            // the details screen.
                                            if (isNeedOpen()) {
                                                ArrayList<String> pageFrom = SupperActivity.getPageFrom(activity.getIntent());
                                                String pageName = PageNames.getPage(activity.getClass().getName());
                                                Map<String, Object> pageParams = null;
                                                if (curStatisticInfo != null) {
                                                    pageFrom.addAll(curStatisticInfo.getPageFrom());
                                                    pageName = curStatisticInfo.getPageName();
                                                    pageParams = curStatisticInfo.getPageParams();
                                                }
                                                BookDetailsActivity.open(i, getContext(), tmpSf, pageName,pageParams, pageFrom);
                                            }
                                        }

                                        @Override
                                        protected void onException(Exception e) throws RuntimeException {

                                            // A PaginationException still opens the details screen
                                            // with the same statistics. Any other failure runs the
                                            // default handling and shows a retry toast, without a
                                            // page callback.
                                            if (e instanceof PaginationException) {
                                                ArrayList<String> pageFrom = SupperActivity.getPageFrom(activity.getIntent());
                                                String pageName = PageNames.getPage(activity.getClass().getName());
                                                Map<String, Object> pageParams = null;
                                                if (curStatisticInfo != null) {
                                                    pageFrom.addAll(curStatisticInfo.getPageFrom());
                                                    pageName = curStatisticInfo.getPageName();
                                                    pageParams = curStatisticInfo.getPageParams();
                                                }
                                                BookDetailsActivity.open(i, getContext(), tmpSf, pageName, pageParams,pageFrom);

                                            } else {
                                                super.onException(e);
                                                ToastUtil.show(getContext(), "打开失败，请点击重试!");
                                            }
                                        }
                                    };
                                    // Set before execute, so that onSuccess, which runs after the
                                    // task, finds it set.
                                    onlineBookOpenTask.setNeedOpen(true);
                                    onlineBookOpenTask.execute();
                                }
                            }

                            protected boolean isOpened() {
                                return false;
                            };
                            // If the fallback lookup fails, the exception message is reported to
                            // the page.
                            protected void onException(Exception e) throws RuntimeException {
                                super.onException(e);
                                onJsCallback(webView, 0, e.getMessage());
                            }

                        }.execute();
                    }
                }
            }
        }.execute();
    }

    /**
     * Opens the series list with a fixed display title. Intent statistics come from getSF and
     * putStatisticsByActivity, and the latter consumes curStatisticInfo.
     */
    public static void openBookList(WebView mWebView, String seriesId) {
        if (StringUtil.isEmpty(seriesId)) {
            onJsCallback(mWebView, 0, "书籍信息获取失败(seriesId is null)!");
            return;
        }
        Context mContext = mWebView.getContext();
        Intent intent = BookListActivity.createIntent(mContext, new BookSeries(seriesId, "专题列表"));

        SupperActivity.putStatFrom(getSF(), intent);

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        mContext.startActivity(intent);
    }

    /**
     * An empty key opens plain search; otherwise search opens prefilled with the key. isH5 marks
     * the intent as started from the page.
     */
    public static void searchBook(WebView mWebView, String key) {

        Context context = mWebView.getContext();

        Intent intent = null;

        if (StringUtil.isEmpty(key)) {

            intent = BookSearchActivity.createIntent(context);

        } else {
            intent = BookSearchActivity.createSearchIntent(context, key);
        }

        intent.putExtra("isH5", true);

        SupperActivity.putStatFrom(getSF(), intent);

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);
    }

    /**
     * Same as searchBook with an empty key, but without the isH5 extra.
     */
    public static void showSearch(WebView mWebView) {
        Context context = mWebView.getContext();

        Intent intent = BookSearchActivity.createIntent(context);

        SupperActivity.putStatFrom(getSF(), intent);

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);
    }

    /**
     * Unlike most jumps here, the intent starts only when the WebView has an enclosing Activity.
     * Otherwise the call does nothing and the page gets no callback.
     */
    public static void showBookDetail(WebView mWebView, String bookId) {
        if (StringUtil.isEmpty(bookId)) {

            onJsCallback(mWebView, 0, "show book detail error:bookId is error!");
            return;

        }

        Context context = mWebView.getContext();

        Intent intent = BookDetailsActivity.createIntent(context, bookId, "", H5Bridge.class.getSimpleName());

        Activity activity = ActivityUtils.findActivity(mWebView);

        if (activity != null) {

            SupperActivity.putStatFrom(getSF(), intent);

            putStatisticsByActivity(activity, intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

            context.startActivity(intent);

        }

    }

    /**
     * mType is set before anything else, so it records the attempt even when no screen opens.
     * AppUtils.handleRecharge is tried only with an Activity context. When it returns false, or
     * the context is not an Activity, the R1Activity screen starts instead, tagged with the H5
     * source.
     */
    public static void recharge(WebView mWebView) {

        mType = H5JumpType.recharge;

        Context context = mWebView.getContext();

        boolean ret = false;

        if (context instanceof Activity) {

            ret = AppUtils.handleRecharge((Activity) context, -1, context.getClass().getName());
        }

        if (!ret) {

            Intent intent = R1Activity.createIntent(context, "H5");

            putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

            context.startActivity(intent);
        }

    }

    /**
     * Starts the login screen with page statistics, then records login in mType after the start.
     */
    public static void login(WebView mWebView) {

        Context context = mWebView.getContext();

        Intent intent = LoginActivityNew.createIntent(context);

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);

        mType = H5JumpType.login;
    }

    public static void openPage(WebView mWebView, String page) {
    }

    /**
     * Casts the WebView's Context to Activity and finishes it; a context that is not an Activity
     * fails the cast.
     */
    public static void exit(WebView mWebView) {
        Activity activity = (Activity) mWebView.getContext();
        activity.finish();
    }

    /**
     * Acts only inside WebViewActivity. It stores the value in a static field of that class, so
     * the value belongs to the class rather than to one instance.
     */
    public static void setCloseable(WebView mWebView, String closeable) {
        if (mWebView.getContext() instanceof WebViewActivity) {
            WebViewActivity.closeable = closeable;
        }
    }

    /**
     * String.valueOf passes the flag on as the text true or false.
     */
    public static void setCloseable(WebView mWebView, boolean closeable) {
        setCloseable(mWebView, String.valueOf(closeable));
    }

    /**
     * Stores the JSON in WebViewActivity's static pageInfo; the title argument is not used.
     */
    public static void setPageInfo(WebView mWebView, String title, String jsonStr) {
        if (mWebView.getContext() instanceof WebViewActivity) {
            WebViewActivity.pageInfo = jsonStr;
        }
        return;
    }

    /**
     * Records vip in mType before opening the VIP zone.
     */
    public static void getVip(WebView mWebView) {
        Context context = mWebView.getContext();

        mType = H5JumpType.vip;

        Intent intent = VIPZoneActivity.createIntent(context);

        SupperActivity.putStatFrom(getSF(), intent);

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);
    }

    /**
     * The preference screen gets this class's location from BaseActivity.findLocation.
     * custom_category is recorded after the start.
     */
    public static void openUserCategory(WebView mWebView) {
        Context context = mWebView.getContext();

        Intent intent = PreferenceChoiceActivityNew.createIntent(context, BaseActivity.findLocation(H5Bridge.class));

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);

        mType = H5JumpType.custom_category;
    }

    /**
     * An empty bag id fails at once. folderName may be empty here and is passed on to
     * FetchBookBagTask.
     */
    public static void openShelfFolder(final WebView webView, final String id, final String folderName) {
        if (StringUtil.isEmpty(id)) {
            onJsCallback(webView, 0, "bagId is null");
            return;
        }
        handOpenShelfFolder(webView, id, folderName);
    }

    /**
     * When the bag is found, opens MainActivity and then sends openFolderEvent to the
     * BookShelfFragment location with bag_id and bag_name extras. A null bag sends errorCallback,
     * and a found bag sends no success callback.
     */
    private static void handOpenShelfFolder(final WebView mWebView, final String id, String folderName) {
        new FetchBookBagTask(mWebView.getContext(), id, folderName) {
            @Override
            protected void onSuccess(BookBag t) throws Exception {
                super.onSuccess(t);

                if (t == null) {
                    onJsCallback(mWebView, 0, "书包不存在");
                } else {
                    Intent intent = MainActivity.createIntent(getContext(), 0);
                    H5Bridge.putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));
                    getContext().startActivity(intent);
                    Event json = new Event(BaseActivity.findLocation(BookShelfFragment.class), SettingService.openFolderEvent);
                    HashMap<String, String> extra = new HashMap<String, String>();
                    extra.put("bag_id", id);
                    extra.put("bag_name", folderName);
                    json.setExtra(extra);
                    SupperApplication.getDefaultMessageSender().sendEvent(json);
                }
            }
        }.execute();
    }

    /**
     * Needs both the comma-separated book ids and the bag tag id; handDownloadBookBag also
     * requires a folder name.
     */
    public static void downloadBookBag(WebView webView, final String id, final String folderName, final String bookBagId) {
        if (StringUtil.isEmpty(id) || StringUtil.isEmpty(bookBagId)) {
            onJsCallback(webView, 0, "bookIds or bagId is null");
            return;
        }
        handDownloadBookBag(webView.getContext(), id, folderName, bookBagId, webView);
    }

    private static void handDownloadBookBag(final Context context, final String id, String folderName, final String bookBagId, final WebView
        webView) {
        // A string with commas is split into ids. String.split drops trailing empty pieces, so an
        // id made only of commas, such as a single comma, gives an empty list and fails the size
        // check below.
        final List<String> bookIdList = new ArrayList<String>();
        if (id.contains(",")) {
            Collections.addAll(bookIdList, id.split(",")); // 解析字符串转为集合
        } else {
            bookIdList.add(id);
        }

        if (bookIdList.size() < 1) {
            onJsCallback(webView, 0, "数据格式错误");
            return;
        }

        if (StringUtil.isEmpty(folderName) || StringUtil.isEmpty(bookBagId)) {
            onJsCallback(webView, 0, "bagId or bagName is null");
            return;
        }

        // The bag is created first with the folder name and tag id. Only then are the books looked
        // up and given its group id.
        BookBag bookBag = new BookBag();
        bookBag.setGroupName(folderName);
        bookBag.setTagId(bookBagId);
        new CreateBookGroupTask(context, bookBag, 1, bookIdList) {
            @Override
            protected void onSuccess(BookBag bag) throws Exception {
                super.onSuccess(bag);
                if (bag == null) {
                    onJsCallback(webView, 0, "书包分组创建失败");
                    return;
                }
                // FetchBooksByIdsTask takes ids joined with :::, so a, b and c become a:::b:::c.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < getBookIdList().size(); i++) {
                    sb.append(getBookIdList().get(i));
                    if (i < getBookIdList().size() - 1) {
                        sb.append(":::");
                    }
                }
                final int groupId = bag.getGroupId();
                new FetchBooksByIdsTask(getContext(), sb.toString()) {
                    protected void onSuccess(List<Book> t) throws Exception {
                        super.onSuccess(t);
                        if (t == null || t.size() == 0) {
                            onJsCallback(webView, 0, "书籍信息获取失败");
                            return;
                        }
                        // Only ONLINE books are kept and given the new group id. If none remain,
                        // nothing is downloaded and the page gets no callback.
                        List<Book> book = new ArrayList<Book>();
                        for (Book b : t) {
                            if (b.getBookType() == Book.BookType.ONLINE) {
                                b.setGroupId(groupId);
                                book.add(b);
                            }
                        }
                        if (book.size() > 0) {
                            addToSelf(getContext(), book, webView);
                        }
                    }
                }.execute();
            }
        }.execute();

    }

    /**
     * The page is told of success in the onFinally of DownloadBooksTask, and the shelf is then
     * asked to refresh.
     */
    private static void addToSelf(Context ctx, List<Book> books, final WebView webView) {
        if (books == null || books.size() == 0) {
            return;
        }
        new DownloadBooksTask(ctx, books) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                onJsCallback(webView, 1, "下载成功");
                BookShelfFragment.sendRefreshEvent();
            }
        }.execute();
    }

    /**
     * Entry point for per-book downloads. Results are collected in downLoadMap and reported by
     * checkCallbackJs.
     */
    public static void downloadBook(WebView webView, String id) {
        if (StringUtil.isEmpty(id)) {
            onJsCallback(webView, 0, "bookIds is null");
            return;
        }
        handleDownloadBook(webView.getContext(), id, webView);
    }

    private static void handleDownloadBook(final Context context, final String id, final WebView webView) {
        List<String> temp = new ArrayList<String>();
        // Same splitting rule as handDownloadBookBag: a,b gives the two ids a and b.
        if (id.contains(",")) {
            Collections.addAll(temp, id.split(",")); // 解析字符串转为集合
        } else {
            temp.add(id);
        }
        if (temp.size() < 1) {
            onJsCallback(webView, 0, "数据格式错误!");
            return;
        }
        // 每次下载只报这一次的书
        downLoadMap.clear();
        new FetchBookMapTask(context, temp) {
            @Override
            protected void onSuccess(Map<String, Book> t) throws Exception {
                super.onSuccess(t);
                // Books present in the returned map are marked true at once. The rest are marked
                // pending with an empty value and queued for FetchBooksByIdsTask. A null map sends
                // every id to the query.
                List<String> needQuery = new ArrayList<String>();
                List<String> bookIds = getBookIds();
                for (String i : bookIds) {
                    if (t == null || !t.containsKey(i)) {
                        needQuery.add(i);
                        downLoadMap.put(i, "");
                    } else {
                        downLoadMap.put(i, "true");
                    }
                }
                // When nothing needs fetching, the page gets every requested id after the prefix,
                // joined with commas; found ids a and b end the message with a,b. HashMap
                // iteration decides the order.
                if (needQuery.size() < 1) {
                    if (downLoadMap.size() > 0) {
                        StringBuilder ret = new StringBuilder();
                        ret.append("下载成功：");
                        int index = 0;
                        for (String book : downLoadMap.keySet()) {
                            ret.append(book);
                            if (index < downLoadMap.size() - 1) {
                                ret.append(",");
                            }
                            index++;
                        }
                        onJsCallback(webView, 1, ret.toString());
                    } else {
                        // Reached only when getBookIds returned no ids.
                        onJsCallback(webView, 0, "无下载书籍");
                    }
                    return;
                }
                // The ids still to fetch are joined with ::: as FetchBooksByIdsTask expects.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < needQuery.size(); i++) {
                    sb.append(needQuery.get(i));
                    if (i < needQuery.size() - 1) {
                        sb.append(":::");
                    }
                }
                downLoadBooks(getContext(), sb.toString(), webView);
            }

        }.execute();
    }

    /**
     * Books with writestatus 0 start a download task, and its callback updates downLoadMap. Other
     * ONLINE books are added to the shelf in one AddBooksToShelfTask batch. Each path calls
     * checkCallbackJs when its entries change, so the page is answered only after every entry has
     * a value.
     */
    private static void downLoadBooks(Context context, String bookIds, final WebView webView) {
        new FetchBooksByIdsTask(context, bookIds) {
            protected void onSuccess(List<Book> t) throws Exception {
                super.onSuccess(t);
                if (t == null || t.size() == 0) {
                    onJsCallback(webView, 0, "书籍信息获取失败!");
                    return;
                }
                List<Book> pbListBookArrayList = new ArrayList<Book>();
                for (Book b : t) {
                    if (b.getWritestatus() == 0) {
                        BookDownloadHelper.startDownload(SupperApplication.getDefaultMessageSender(), new ShelfTaskCallback(webView, getContext()), b);
                    } else {
                        if (b.getBookType() == Book.BookType.ONLINE) {
                            pbListBookArrayList.add(b);
                        }
                    }
                }
                if (pbListBookArrayList.size() > 0) {
                    downloadOnlineBook(getContext(), pbListBookArrayList, webView);
                }
            }
        }.execute();
    }

    /**
     * Receives download task events for a downloadBook request and writes each outcome into
     * downLoadMap on the UI thread.
     */
    private static class ShelfTaskCallback implements TaskCallback<Book> {

        /**
         * Held weakly so a pending download does not keep the WebView alive; get() returns null
         * once the view has been collected.
         */
        private WeakReference<WebView> webView;
        private Context ctx;

        public ShelfTaskCallback(WebView testObj, Context ctx) {
            webView = new WeakReference<WebView>(testObj);
            this.ctx = ctx;
        }

        @Override
        public int getType() {
            return 1;
        }

        /**
         * Ids of the tasks created for this callback, collected in onCreated and read only through
         * getTaskIdList.
         */
        List<String> taskIdList = new ArrayList<String>();

        @Override
        public void onCreated(Task task) {
            if (task != null) {
                taskIdList.add(task.getId());
            }
        }

        public List<String> getTaskIdList() {
            return taskIdList;
        }

        @Override
        public boolean isDisabled() {
            return false;
        }

        @Override
        public TaskType getTaskType() {
            return TaskType.download;
        }

        @Override
        public void onSuccess(String taskId, Book book) {
            // Posted to the UI thread, so the shelf refresh, the map write and the WebView call
            // all run there. The key written is the UITask's data, which is the taskId passed to
            // it.
            SupperApplication.getInstance().postRunOnUi(new UITask(ctx, taskId) {
                @Override
                public void run() {
                    BookShelfFragment.sendRefreshEvent();
                    String data = (String) getData();
                    downLoadMap.put(data, "true");
                    checkCallbackJs(webView.get());
                }
            });
        }

        @Override
        public void onCanceled(String taskId) {
        }

        @Override
        public void onStatusChanged(String taskId, Task task, Task.TaskStatus taskStatus, Task.TaskStatus taskStatus1) {
        }

        @Override
        public void onProgressUpdate(String taskId, Task.TaskProgress taskProgress) {
        }

        @Override
        public void onError(String taskId, Throwable throwable) {
            // Same path as onSuccess, but the entry is marked false and the shelf is not
            // refreshed.
            SupperApplication.getInstance().postRunOnUi(new UITask(ctx, taskId) {
                @Override
                public void run() {
                    String data = (String) getData();
                    downLoadMap.put(data, "false");
                    checkCallbackJs(webView.get());
                }
            });
        }
    }

    /**
     * After adding the batch to the shelf, merges the per-book statuses from getAddBookToDBStatus
     * into downLoadMap and checks for completion.
     */
    private static void downloadOnlineBook(Context ctx, List<Book> books, final WebView webView) {
        new AddBooksToShelfTask(ctx, books) {
            @Override
            protected void onSuccess(Integer t) throws Exception {
                super.onSuccess(t);
                BookShelfFragment.sendRefreshEvent();
                downLoadMap.putAll(getAddBookToDBStatus());
                checkCallbackJs(webView);
            }
        }.execute();
    }

    /**
     * Reports only when every entry in downLoadMap has a non-empty value; the first pending entry
     * stops the scan. Successes then go to successCallback and failures to errorCallback, each as
     * a comma-joined id list. A mixed result therefore gives two callbacks: with a=true and
     * b=false, the page receives success a and then error b. Values other than true or false count
     * as done but appear in neither list.
     */
    private static void checkCallbackJs(WebView webView) {
        boolean complete = true;
        List<String> successBooks = new ArrayList<String>();
        List<String> failure = new ArrayList<String>();
        for (String i : downLoadMap.keySet()) {
            String ret = downLoadMap.get(i);
            if (!StringUtil.isEmpty(ret)) {
                if (ret.equalsIgnoreCase("true")) {
                    successBooks.add(i);
                } else if (ret.equalsIgnoreCase("false")) {
                    failure.add(i);
                }
                continue;
            }
            complete = false;
            break;
        }
        if (complete) {
            if (successBooks.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < successBooks.size(); i++) {
                    sb.append(successBooks.get(i));
                    if (i < successBooks.size() - 1) {
                        sb.append(",");
                    }
                }
                onJsCallback(webView, 1, sb.toString());
            }
            if (failure.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < failure.size(); i++) {
                    sb.append(failure.get(i));
                    if (i < failure.size() - 1) {
                        sb.append(",");
                    }
                }
                onJsCallback(webView, 0, sb.toString());
            }
        }
    }

    /**
     * Only for WebViewActivity; any exception while setting the title is swallowed.
     */
    public static void setViewTitle(WebView mWebView, String title) {
        try {
            if (mWebView.getContext() instanceof WebViewActivity) {
                ((WebViewActivity) mWebView.getContext()).titleView.setText(title);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes plain text through the android.content ClipboardManager. It answers 1 on success or 0
     * on any exception.
     */
    public static void copyText(WebView mWebView, String text) {

        try {

            ClipboardManager clipboard = (ClipboardManager) mWebView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.setText(text);

            onJsCallback(mWebView, 1, "1");

        } catch (Exception e) {
            onJsCallback(mWebView, 0, "0");
        }
    }

    /**
     * Checks through UMShareAPI whether the WEIXIN client is installed, then starts its launcher
     * component explicitly. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity
     * Context. Success is reported as soon as startActivity returns.
     */
    public static void openWeixin(WebView mWebView) {

        UMShareAPI mShareAPI = UMShareAPI.get(mWebView.getContext());

        boolean isInstalled = mShareAPI.isInstall((Activity) mWebView.getContext(), SHARE_MEDIA.WEIXIN);

        if (!isInstalled) {
            onJsCallback(mWebView, 0, "未安装微信客户端");
            return;
        }
        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_VIEW);
        intent.setComponent(cmp);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWebView.getContext().startActivity(intent);
        onJsCallback(mWebView, 1, "跳转成功");
    }

    /**
     * Loads the feedback URL in the same WebView, replacing the current page; a null view does
     * nothing.
     */
    public static void startLocalFeedBack(WebView webView) {
        if (webView != null) {

            webView.loadUrl(getFeedBackUrl());
        }
    }

    /**
     * Starts from a built-in prefix unless ConfigManager returns a feedback config, whose prefix
     * then replaces it. App, device and push values are then appended as URL-encoded query
     * parameters.
     */
    public static String getFeedBackUrl() {
        String preStr = "https://act.host.example/feedback/dialog?hostsdk=fullscreen";

        FeedbackConfig config = ConfigManager.getFeedbackConfig();
        if (config != null) {
            preStr = config.getFeedbackPre();
        }

        Map<String, String> kvMap = new HashMap<String, String>();

        User user = AccountUtils.getUser();

        String userId = user == null ? "" : user.getUserID();

        String appVer = SettingService.getVersionName();

        String deviceID = SettingService.getAppDeviceId();

        String deviceName = android.os.Build.MODEL;

        String registrationId = SupperApplication.getPushAgent().getRegistrationId();

        {
            kvMap.put("appid", "android_app_" + SettingService.getAppType());
            kvMap.put("pushToken", registrationId);
            kvMap.put("appver", appVer);
            kvMap.put("osver", android.os.Build.VERSION.RELEASE);
            kvMap.put("deviceType", deviceName);
            // userId is added only when a user with a non-empty id exists.
            if (StringUtil.isNotEmpty(userId)) {
                kvMap.put("userId", userId);
            }
            kvMap.put("deviceId", deviceID);
        }

        StringBuilder sb = new StringBuilder(preStr);

        {

            // Each pair is joined with ? if the URL so far has no ?, and with & otherwise; the
            // built-in prefix already has a query, so with it every pair is joined with &.
            // Uri.encode escapes reserved characters in values, and String.valueOf turns a null
            // value into the text null. HashMap iteration leaves the parameter order unspecified.
            for (String key : kvMap.keySet()) {
                if (sb.toString().contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                sb.append(key).append("=");
                sb.append(Uri.encode(String.valueOf(kvMap.get(key))));
            }

        }

        return sb.toString();
    }

    /**
     * Opens the special series details screen for the id; an empty id fails at once.
     */
    public static void openBookListDetail(WebView webView, String seriesId) {
        if (StringUtil.isEmpty(seriesId)) {
            onJsCallback(webView, 0, "seriesId is null");
            return;
        }

        Context context = webView.getContext();

        Intent intent = SpecialBookDetailsActivity.createIntent(webView.getContext(), seriesId);

        SupperActivity.putStatFrom(getSF(), intent);

        putStatisticsByActivity(ActivityUtils.findActivity(webView), intent, webView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);
    }

    /**
     * Reuses the plain share with single spaces for title, content and target URL, so only the
     * image carries content. The panel title goes in as share's custome argument.
     */
    public static void shareImg(WebView mWebView, String imgUrl, String panelTitle) {
        share(mWebView, " ", " ", " ", imgUrl, panelTitle);
    }

    /**
     * Ignored outside WebViewActivity or for an empty string. Color.parseColor accepts forms such
     * as #RRGGBB and #AARRGGBB and throws IllegalArgumentException otherwise, which the catch
     * absorbs.
     */
    public static void setStatusBarColor(WebView mWebView, String colorStr) {

        if (StringUtil.isEmpty(colorStr)) {
            return;
        }

        if (mWebView.getContext() instanceof WebViewActivity) {

            try {

                int sColor = Color.parseColor(colorStr);

                WebViewActivity tmpActivity = (WebViewActivity) mWebView.getContext();

                tmpActivity.setBarColor(sColor);

                // The activity's bar color is always set above; the window status bar is set only
                // when AppUtils.canSetStatusBarColor allows it.
                if (AppUtils.canSetStatusBarColor()) {
                    tmpActivity.getWindow().setStatusBarColor(sColor); // 设置状态栏背景色
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * tagName is required, and hotType is passed through as given.
     */
    public static void openBookListByHotType(WebView mWebView, String tagName, String hotType) {

        if (StringUtil.isEmpty(tagName)) {
            onJsCallback(mWebView, 0, "H5 Exception: tagId is name");
            return;
        }

        Context context = mWebView.getContext();

        Intent intent = BookListActivity.createIntentByHotType(context, tagName, hotType);

        SupperActivity.putStatFrom(getSF(), intent);

        putStatisticsByActivity(ActivityUtils.findActivity(mWebView), intent, mWebView.getTag(R.id.tag_id_by_fg_cls_name));

        context.startActivity(intent);
    }

    /**
     * Parses a LandInfo from the page and hands it to AdvertNavigator. An empty string sends
     * errorCallback, and a null parse result does nothing.
     */
    public static void handLandFromH5(WebView mWebView, String jsonStr) {

        if (StringUtil.isEmpty(jsonStr)) {
            onJsCallback(mWebView, 0, "H5 Exception: landInfo is empty");
            return;
        }

        LandInfo landInfo = GsonUtil.getGson().fromJson(jsonStr, new TypeToken<LandInfo>() {
        }.getType());

        if (landInfo != null) {

            AdvertNavigator.navigate(mWebView.getContext(), landInfo);
        }
    }

    /**
     * true asks parent views not to intercept touch events, so gestures stay with the page.
     */
    public static void isH5Scroll(WebView view, boolean isScroll) {

        view.requestDisallowInterceptTouchEvent(isScroll);

    }

    /**
     * Intent.parseUri with URI_INTENT_SCHEME reads both plain URLs and intent: URIs. Adding
     * CATEGORY_BROWSABLE and clearing component and selector limits resolution to activities that
     * declare themselves browsable, rather than any component named in the URI. Parse errors and a
     * missing handler are printed and otherwise ignored.
     */
    public static void loadUrlBySystemBrower(WebView webView, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            webView.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns the platform info result into a page callback: success carries the openid, an error
     * sends code 0 and a cancel sends code -1.
     */
    private static class WeixinAuthListener implements UMAuthListener {

        private WebView mWebView;

        public WeixinAuthListener(WebView webView) {
            this.mWebView = webView;
        }

        @Override
        public void onStart(SHARE_MEDIA platForm) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platForm, int code, Map<String, String> data) {

            // Empty data only shows a toast; the page gets no callback in this case.
            if (data == null || data.size() == 0) {
                ToastUtil.show(PMF.getApplicationContext(), "获取平台信息失败,info is null");
                return;
            }

            // Only WEIXIN and WEIXIN_CIRCLE results are read; other platforms produce no callback.
            if (platForm == SHARE_MEDIA.WEIXIN || platForm == SHARE_MEDIA.WEIXIN_CIRCLE) {

                String openId = data.get("openid");

                if (StringUtil.isEmpty(openId)) {
                    onJsCallback(mWebView, 0, "openId is null");
                    return;
                }

                onJsCallback(mWebView, 1, openId);

                return;

            }
        }

        @Override
        public void onError(SHARE_MEDIA platForm, int action, Throwable t) {
            onJsCallback(mWebView, 0, "load openId error");
        }

        @Override
        public void onCancel(SHARE_MEDIA platForm, int action) {
            onJsCallback(mWebView, -1, "load openId cancel");
        }

    }

    /**
     * Clears any stored WEIXIN authorization with deleteOauth first and requests platform info
     * only once that completes, so getPlatformInfo runs after the old authorization is removed. An
     * error or cancel in deleteOauth ends the flow without a page callback. A context that is not
     * an Activity does nothing.
     */
    public static void loadUserOpenIdFromWX(final WebView mWebView) {

        UMShareAPI shareAPI = UMShareAPI.get(mWebView.getContext());

        if (mWebView.getContext() instanceof Activity) {

            final Activity acitivity = (Activity) mWebView.getContext();

            shareAPI.deleteOauth(acitivity, SHARE_MEDIA.WEIXIN, new UMAuthListener() {

                @Override
                public void onStart(SHARE_MEDIA platform) {
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    shareAPI.getPlatformInfo(acitivity, SHARE_MEDIA.WEIXIN, new WeixinAuthListener(mWebView));
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                }
            });

        }

    }

    /**
     * Needs an enclosing Activity and an installed client that handles the alipays scheme. The
     * auth result map is serialized with Gson and sent as the success message.
     */
    public static void loadAuthByAlipay(final WebView mWebview) {
        Activity activity = ActivityUtils.findActivity(mWebview);

        if (activity == null) {
            return;
        }

        boolean installed = checkAliPayInstalled(activity);

        if (!installed) {
            onJsCallback(mWebview, 0, "未安装支付宝客户端");
            return;
        }

        new AliPayAuthTask(activity, activity) {

            @Override
            protected void onSuccess(Map<String, String> t) throws Exception {
                super.onSuccess(t);

                if (t == null) {
                    onJsCallback(mWebview, 0, "result is null");
                    return;
                }

                // jsonStr stays empty only if serialization throws. Gson writes an empty map as
                // {}, which still counts as success.
                String jsonStr = "";
                try {

                    jsonStr = GsonUtil.getGson().toJson(t);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (StringUtil.isEmpty(jsonStr)) {
                    onJsCallback(mWebview, 0, "数据异常");
                    return;
                }
                onJsCallback(mWebview, 1, jsonStr);
            }
        }.execute();

    }

    /**
     * 检测支付宝是否安装
     * 
     * @param cxt
     */
    @SuppressWarnings("deprecation")
    public static boolean checkAliPayInstalled(Context cxt) {

        // A handler exists when the package manager resolves an ACTION_VIEW for this URI;
        // resolveActivity returns null when none does.
        Uri uri = Uri.parse("alipays://platformapi/startApp");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        ComponentName cn = intent.resolveActivity(cxt.getPackageManager());

        return cn != null;
    }

    /**
     * Parses a JSON array of PageStatisticInfo and stores one statistics record per entry through
     * UploadManager.addToDB. An empty string, a parse failure or a missing Activity stops the
     * whole call, while a bad entry skips only that entry. No success callback is sent.
     */
    public static void setWebStatistics(WebView webView, String jsonStr) {

        boolean debug=AppConfig.isDebugModel();

        if (StringUtil.isEmpty(jsonStr)) {
            onJsCallback(webView, 0, "json str is null");
            return;
        }
        Logger.e("_setWebStatistics","(1)jsonStr="+jsonStr);

        TypeToken<List<PageStatisticInfo>> typeToken = new TypeToken<List<PageStatisticInfo>>() {
        };

        List<PageStatisticInfo> result = null;

        try {
            result = GsonUtil.getGson().fromJson(jsonStr, typeToken.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            onJsCallback(webView, 0, "数据解析异常");
            Logger.e("_setWebStatistics","(2)result == null");
            return;
        }
        Logger.e("_setWebStatistics","(3)result.size()="+result.size());

        Activity activity=null;
        try {
            activity = ActivityUtils.findActivity(webView);
        }catch (Exception e){
            Logger.e("_setWebStatistics","(3-1)err",e);
        }


        if (activity == null) {
            Logger.e("_setWebStatistics","(4)activity == null");
            return;
        }

        Object tag=webView.getTag(R.id.tag_id_by_fg_cls_name);

        // The default parent page is the fragment class name tagged on the WebView when that tag
        // is a String; otherwise it is the page name from the activity intent.
        String defaultPageName="";

        if(tag!=null&&(tag instanceof String)){
            defaultPageName= (String) tag;
        }else{
            defaultPageName=SupperActivity.getPageName(activity.getIntent());
        }

        for (int i = 0; i < result.size(); i++) {

            try {

                PageStatisticInfo info = result.get(i);

                // A parent page of / stands for the hosting page and is replaced with that default
                // name.
                if (info.getParentPage().equals("/")) {
                    info.setParentPage(defaultPageName);
                }

                StatRecord tmpRecord = info.toStatRecord();

                if (tmpRecord == null) {
                    // The error names the entry by its 1-based position, so index 2 is reported as
                    // 3. The loop goes on, so one call can send several errors.
                    onJsCallback(webView, 0, "请检查第" + (i + 1) + "条传递的参数");
                    Logger.e("_setWebStatistics","(5)tmpRecord == null,index="+(i+1));
                    continue;
                }

                // For a view action whose target is the page literal, the record also gets the
                // activity's page history extended with the entry's pageFrom.
                if(info.getActionType().equalsIgnoreCase(ActionType.view.name())&&info.getTarget().equals("页面")){
                    Map<String,Object> pageHistory=SupperActivity.getPageHistory(activity.getIntent());
                    SupperActivity.appendPageFrom(pageHistory, info.getPageFrom());
                    tmpRecord.addPageHistoryMap(pageHistory);
                }

                if(debug) {
                    Logger.e("_setWebStatistics","(6)sr="+GsonUtil.getGson().toJson(tmpRecord));
                }
                UploadManager.addToDB(tmpRecord);
            }catch (Exception e){
                Logger.e("_setWebStatistics","(7)err",e);
            }

        }

    }

    /**
     * Validates the page's statistics context and stores it in curStatisticInfo for the next jump.
     * The field is cleared first, so an empty or invalid payload also drops any earlier context.
     */
    public static void setWebStatisticsParams(WebView webView, String statisticsJsonStr) {

        Logger.e("_setWebStatisticsParams","(1)----------"+statisticsJsonStr);
        curStatisticInfo = null;
        // An empty string returns before the try, so in this method this is the only path with no
        // page callback.
        if (StringUtil.isEmpty(statisticsJsonStr)) {
            Logger.e("_setWebStatisticsParams","(2)-----statisticsJsonStr is null");
            return;
        }
        // Every path through the try, including the early returns, reaches the finally block. The
        // page is therefore told complete whether or not the value was accepted.
        PageStatisticInfo tmpInfo = null;
        try {

            tmpInfo = GsonUtil.getGson().fromJson(statisticsJsonStr, new TypeToken<PageStatisticInfo>() {
            }.getType());

            if (tmpInfo == null) {
                Logger.e("_setWebStatisticsParams","(4)-----tmpInfo is null");
                return;
            }

            // Both a page name and a non-empty pageFrom list are required.
            if (StringUtil.isEmpty(tmpInfo.getPageName()) || tmpInfo.getPageFrom()==null||tmpInfo.getPageFrom().size()==0) {
                Logger.e("_setWebStatisticsParams","(5)-----参数异常,pageName = "+tmpInfo.getPageName()+"\tpageFrom = "+tmpInfo.getPageFrom());
                return;
            }

            curStatisticInfo = tmpInfo;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("_setWebStatisticsParams","(3)-----try exception---"+e.getMessage());
        } finally {
            // 返回成功 H5 动态设置
            onJsCallback(webView, 1, "complete");
        }

    }

    /**
     * Writes the page name, the page-from list and optional params into the intent, then clears
     * curStatisticInfo so the page context is used for one jump only. A null activity returns
     * before the clear, leaving the context for the next jump.
     */
    private static void putStatisticsByActivity(Activity activity, Intent intent, Object pageFrom) {

        if (activity == null) {
            return;
        }

        ArrayList<String> pageForm=null;

        // A String tag on the WebView names the fragment, and the page-from list is then built
        // with that tag; otherwise it comes straight from the activity intent.
        if(pageFrom!=null&&(pageFrom instanceof String)){
            pageForm=SupperActivity.getPageFromWithTag(activity.getIntent(),(String)pageFrom);
        }else{
            pageForm = SupperActivity.getPageFrom(activity.getIntent());
        }

        String pageName = PageNames.getPage(activity.getClass().getName());
        String entryPramsJson = null;

        Map<String, Object> params = null;
        if (curStatisticInfo != null) {
            pageForm.addAll(curStatisticInfo.getPageFrom());
            pageName = curStatisticInfo.getPageName();
            params = curStatisticInfo.getPageParams();
            // Params are serialized to JSON only when non-empty. An empty map or a serialization
            // error leaves page params off the intent.
            if (params != null) {
                try {
                    if (params.size() > 0) {
                        entryPramsJson = GsonUtil.getGson().toJson(params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The page name and page-from are always written; page params only when JSON was produced.
        SupperActivity.putPageName(intent, pageName);
        SupperActivity.putPageFrom(intent, pageForm);
        if (StringUtil.isNotEmpty(entryPramsJson)) {
            SupperActivity.putPageParams(intent, entryPramsJson);
        }
        clearStatisticInfo();
    }

    /**
     * Turns the page's share source map into the source record that getSF hands to later jumps.
     * Missing JSON, an empty map or no sourceType leave the existing record unchanged.
     */
    public static void setShareParam(WebView webView, String infoJson) {

        if (StringUtil.isEmpty(infoJson)) {
            return;
        }

        Map<String, String> info = null;
        try {
            TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>() {
            };
            info = GsonUtil.getGson().fromJson(infoJson, typeToken.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info == null || info.size() == 0) {
            return;
        }

        String sourceType = info.get("sourceType");

        if (StringUtil.isEmpty(sourceType)) {
            return;
        }

        ErrorRecord erNormail = ErrorRecord.create(sourceType);

        String errCode = erNormail.getCode();

        // A code of at most two characters must be one of the listed values, while longer codes
        // skip this check. For example, 62 is kept, 10 returns here, and a four-character code is
        // kept.
        if (errCode.length() <= 2) {

            String[] errROCode = new String[] { "62", "63", "64", "67", "68", "69" };
            Map<String, String> errROCodeMap = new HashMap<String, String>();

            for (String rc : errROCode) {
                errROCodeMap.put(rc, rc);
            }

            if (!errROCodeMap.containsKey(errCode)) {
                return;
            }

        }

        // sourceType and sourceTitle are removed from the map and the title is stored under title,
        // so the record gets the remaining keys plus title.
        String sourceTitle = info.get("sourceTitle"); // 来源名称

        info.remove("sourceType");
        info.remove("sourceTitle");

        info.put("title", sourceTitle);

        ErrorRecord errorRecord = ErrorRecord.create(sourceType, info);

        setSF(errorRecord);
    }

    /**
     * Sends the page's dwell time for pageName as a duration parameter on an action record. A
     * missing or non-numeric duration makes Long.valueOf throw, which is caught, so nothing is
     * uploaded and no callback is sent. Success is not reported either.
     */
    public static void uploadPageEndStatistics(WebView webView, String statisticsInfo) {

        if (StringUtil.isEmpty(statisticsInfo)) {

            onJsCallback(webView, 0, "statisticsInfo is null");
            return;
        }

        Map<String, String> dataMap = null;

        try {

            dataMap = GsonUtil.getGson().fromJson(statisticsInfo, new TypeToken<Map<String, String>>() {
            }.getType());

        } catch (Exception e) {
            e.printStackTrace();
            onJsCallback(webView, 0, "data exception");
            return;
        }

        if (dataMap == null || dataMap.size() == 0) {
            onJsCallback(webView, 0, "data exception2");
            return;
        }

        String durationStr = dataMap.get("duration");
        String pageName = dataMap.get("pageName");

        try {

            long duration = Long.valueOf(durationStr);

            StatUploader.upload(pageName, StatUploader.get_act_sr(pageName, null).addParamForAction("duration", duration));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only WebViewActivity can open the picture selector; other hosts ignore the call.
     */
    public static void startPictureSelect(WebView webView) {

        Context context = webView.getContext();

        if (context instanceof WebViewActivity) {

            WebViewActivity activity = (WebViewActivity) context;

            activity.openPictureSelector();

        }

    }

    /**
     * null is ignored, so once set the record can be replaced through this method but not cleared.
     */
    public static void setSF(ErrorRecord sf) {
        if (sf != null) {
            synchronized (lock_sf) {
                H5Bridge.sf_h5 = sf;
            }
        }
    }

    public static ErrorRecord getSF() {
        synchronized (lock_sf) {
            return H5Bridge.sf_h5;
        }
    }

    private static void clearStatisticInfo() {
        curStatisticInfo = null;
    }

}

/*
 * JavaScript-facing object whose every @JavascriptInterface method wraps its arguments in a
 * Runnable and hands it to post, which runs it on the main thread by calling the H5Bridge method
 * of the same name with the stored WebView. Before each call runs, post compares the current page
 * URL with the URL given at construction and drops the call when the two are not the same origin.
 * onPageStarted must be fed from the WebView client to keep that page URL current. An exception
 * from one call is logged and swallowed, so later calls still run.
 */
package com.pelverix.common;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.core.sdk.core.Logger;

import common.NetworkUtil;

/**
 * 网页调用应用的对象（WebViewActivity 以 {@link #NAME} 加给网页）。
 * <p>
 * 网页的调用来自 WebView 的 JavaBridge 线程：与打开的网页同源的网页的每个调用都转到界面线程交给 H5Bridge 的同名方法，
 * 结果由 H5Bridge 经网页的 host_sdk.successCallback / errorCallback / cancelCallback 送回网页。
 * </p>
 */
public class H5BridgeInterface {

    private static final String TAG = "H5BridgeInterface";

    /**
     * 网页里的对象名：window.HostSdk
     */
    public static final String NAME = "HostSdk";

    /**
     * Passed as the first argument to every H5Bridge call.
     */
    private final WebView webView;

    /**
     * JavaScript calls arrive on a WebView background thread; this main-looper handler moves the
     * work to the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * 打开的网页地址：只有与它同源的网页能调用应用，网页转到别的网站后的调用不执行
     */
    private final String trustedUrl;

    /**
     * 网页当前的地址（{@link #onPageStarted}）
     */
    private volatile String pageUrl;

    public H5BridgeInterface(WebView webView, String url) {
        this.webView = webView;
        // trustedUrl stays fixed for the object's life; pageUrl starts equal to it, so calls made
        // before the first onPageStarted pass the origin check.
        this.trustedUrl = url;
        this.pageUrl = url;
    }

    /**
     * 网页开始加载（WebViewClient.onPageStarted）
     */
    public void onPageStarted(String url) {
        // Written from the WebView client callback and read inside posted runnables; the field is
        // volatile so the check sees the latest write.
        pageUrl = url;
    }

    /**
     * 在界面线程执行调用；一个调用出错不影响网页的其它调用
     */
    private void post(final String method, final Runnable call) {
        // Nothing runs on the calling bridge thread; the JavaScript call returns before the work
        // runs, with no return value.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The origin is checked when the task runs, not when it was queued, so a call
                // queued before a move to another site is dropped if pageUrl has changed by then.
                if (!NetworkUtil.isSameOrigin(trustedUrl, pageUrl)) {
                    return;
                }
                // Catching Exception keeps one failing call from reaching the UI thread's loop;
                // the method name labels the log line.
                try {
                    call.run();
                } catch (Exception e) {
                    // The catch only logs, so the page gets no error callback from here.
                    Logger.e(TAG, method + " failed", e);
                }
            }
        });
    }

    /**
     * 用户与设备信息（successCallback 给出 JSON）
     */
    @JavascriptInterface
    public void getInfo() {
        // Each bridge method follows this pattern: its own name as the log label, and a Runnable
        // that calls the H5Bridge method of the same name with the WebView and the arguments.
        post("getInfo", new Runnable() {
            @Override
            public void run() {
                H5Bridge.getInfo(webView);
            }
        });
    }

    /**
     * 打开登录界面
     */
    @JavascriptInterface
    public void login() {
        post("login", new Runnable() {
            @Override
            public void run() {
                H5Bridge.login(webView);
            }
        });
    }

    /**
     * 微信授权，successCallback 给出 openid
     */
    @JavascriptInterface
    public void loadUserOpenIdFromWX() {
        post("loadUserOpenIdFromWX", new Runnable() {
            @Override
            public void run() {
                H5Bridge.loadUserOpenIdFromWX(webView);
            }
        });
    }

    /**
     * 支付宝授权，successCallback 给出授权结果的 JSON
     */
    @JavascriptInterface
    public void loadAuthByAlipay() {
        post("loadAuthByAlipay", new Runnable() {
            @Override
            public void run() {
                H5Bridge.loadAuthByAlipay(webView);
            }
        });
    }

    /**
     * 打开充值
     */
    @JavascriptInterface
    public void recharge() {
        post("recharge", new Runnable() {
            @Override
            public void run() {
                H5Bridge.recharge(webView);
            }
        });
    }

    /**
     * 打开VIP专区
     */
    @JavascriptInterface
    public void getVip() {
        post("getVip", new Runnable() {
            @Override
            public void run() {
                H5Bridge.getVip(webView);
            }
        });
    }

    /**
     * 打开书（书架上有时直接打开详情）
     */
    @JavascriptInterface
    public void openBook(final String bookId) {
        post("openBook", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openBook(webView, bookId);
            }
        });
    }

    /**
     * 书的详情
     */
    @JavascriptInterface
    public void showBookDetail(final String bookId) {
        post("showBookDetail", new Runnable() {
            @Override
            public void run() {
                H5Bridge.showBookDetail(webView, bookId);
            }
        });
    }

    /**
     * 专题的书单
     */
    @JavascriptInterface
    public void openBookList(final String seriesId) {
        post("openBookList", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openBookList(webView, seriesId);
            }
        });
    }

    /**
     * 专题详情
     */
    @JavascriptInterface
    public void openBookListDetail(final String seriesId) {
        post("openBookListDetail", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openBookListDetail(webView, seriesId);
            }
        });
    }

    /**
     * 按标签与热度的书单
     */
    @JavascriptInterface
    public void openBookListByHotType(final String tagName, final String hotType) {
        post("openBookListByHotType", new Runnable() {
            @Override
            public void run() {
                // The two strings are passed on in the order the page gave them.
                H5Bridge.openBookListByHotType(webView, tagName, hotType);
            }
        });
    }

    /**
     * 搜索书（key 为空时只打开搜索）
     */
    @JavascriptInterface
    public void searchBook(final String key) {
        post("searchBook", new Runnable() {
            @Override
            public void run() {
                H5Bridge.searchBook(webView, key);
            }
        });
    }

    /**
     * 打开搜索
     */
    @JavascriptInterface
    public void showSearch() {
        post("showSearch", new Runnable() {
            @Override
            public void run() {
                H5Bridge.showSearch(webView);
            }
        });
    }

    /**
     * 选择阅读喜好
     */
    @JavascriptInterface
    public void openUserCategory() {
        post("openUserCategory", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openUserCategory(webView);
            }
        });
    }

    /**
     * 按落地信息（LandInfo 的 JSON）跳转
     */
    @JavascriptInterface
    public void handLandFromH5(final String landInfoJson) {
        post("handLandFromH5", new Runnable() {
            @Override
            public void run() {
                // Any exception thrown while H5Bridge handles the JSON is caught and logged by
                // post.
                H5Bridge.handLandFromH5(webView, landInfoJson);
            }
        });
    }

    /**
     * 交给系统（浏览器或别的应用）打开地址
     */
    @JavascriptInterface
    public void loadUrlBySystemBrower(final String url) {
        post("loadUrlBySystemBrower", new Runnable() {
            @Override
            public void run() {
                // The URL comes from the page and is handed on as is; only the calling page's
                // origin is checked, not this URL.
                H5Bridge.loadUrlBySystemBrower(webView, url);
            }
        });
    }

    /**
     * 打开意见反馈
     */
    @JavascriptInterface
    public void startLocalFeedBack() {
        post("startLocalFeedBack", new Runnable() {
            @Override
            public void run() {
                H5Bridge.startLocalFeedBack(webView);
            }
        });
    }

    /**
     * 打开应用的页面
     */
    @JavascriptInterface
    public void openPage(final String page) {
        post("openPage", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openPage(webView, page);
            }
        });
    }

    /**
     * 在书架打开书单分组
     */
    @JavascriptInterface
    public void openShelfFolder(final String bagId, final String folderName) {
        post("openShelfFolder", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openShelfFolder(webView, bagId, folderName);
            }
        });
    }

    /**
     * 把书单的书（逗号分隔的id）加入书架的新分组
     */
    @JavascriptInterface
    public void downloadBookBag(final String bookIds, final String folderName, final String bagId) {
        post("downloadBookBag", new Runnable() {
            @Override
            public void run() {
                // The argument order differs from openShelfFolder: bookIds and folderName come
                // before bagId, and they are passed on in that order.
                H5Bridge.downloadBookBag(webView, bookIds, folderName, bagId);
            }
        });
    }

    /**
     * 把书（逗号分隔的id）加入书架并下载
     */
    @JavascriptInterface
    public void downloadBook(final String bookIds) {
        post("downloadBook", new Runnable() {
            @Override
            public void run() {
                H5Bridge.downloadBook(webView, bookIds);
            }
        });
    }

    /**
     * 分享
     */
    @JavascriptInterface
    public void share(final String title, final String content, final String targetUrl, final String imgUrl, final String custom) {
        // Both share overloads log under the same label "share", so a logged failure does not tell
        // which overload failed.
        post("share", new Runnable() {
            @Override
            public void run() {
                // The five strings are passed on unchanged and in order.
                H5Bridge.share(webView, title, content, targetUrl, imgUrl, custom);
            }
        });
    }

    /**
     * 按 H5ShareInfo 的 JSON 分享
     */
    @JavascriptInterface
    public void share(final String shareInfoJson) {
        // The WebView bridge picks an overload by argument count, so this one runs when the page
        // passes a single argument.
        post("share", new Runnable() {
            @Override
            public void run() {
                H5Bridge.share(webView, shareInfoJson);
            }
        });
    }

    /**
     * 分享图片
     */
    @JavascriptInterface
    public void shareImg(final String imgUrl, final String panelTitle) {
        post("shareImg", new Runnable() {
            @Override
            public void run() {
                H5Bridge.shareImg(webView, imgUrl, panelTitle);
            }
        });
    }

    /**
     * 复制文字
     */
    @JavascriptInterface
    public void copyText(final String text) {
        post("copyText", new Runnable() {
            @Override
            public void run() {
                H5Bridge.copyText(webView, text);
            }
        });
    }

    /**
     * 打开微信
     */
    @JavascriptInterface
    public void openWeixin() {
        post("openWeixin", new Runnable() {
            @Override
            public void run() {
                H5Bridge.openWeixin(webView);
            }
        });
    }

    /**
     * 关闭网页所在的界面
     */
    @JavascriptInterface
    public void exit() {
        post("exit", new Runnable() {
            @Override
            public void run() {
                // Goes through the same origin check, so a page from another origin cannot close
                // the screen this way.
                H5Bridge.exit(webView);
            }
        });
    }

    /**
     * "true" 时返回直接关闭界面
     */
    @JavascriptInterface
    public void setCloseable(final String closeable) {
        post("setCloseable", new Runnable() {
            @Override
            public void run() {
                H5Bridge.setCloseable(webView, closeable);
            }
        });
    }

    /**
     * 页面信息（分享按钮用）
     */
    @JavascriptInterface
    public void setPageInfo(final String title, final String pageInfoJson) {
        post("setPageInfo", new Runnable() {
            @Override
            public void run() {
                // title and pageInfoJson are passed on separately; no parsing happens here.
                H5Bridge.setPageInfo(webView, title, pageInfoJson);
            }
        });
    }

    /**
     * 标题
     */
    @JavascriptInterface
    public void setViewTitle(final String title) {
        post("setViewTitle", new Runnable() {
            @Override
            public void run() {
                H5Bridge.setViewTitle(webView, title);
            }
        });
    }

    /**
     * 标题栏、状态栏的颜色（#RRGGBB）
     */
    @JavascriptInterface
    public void setStatusBarColor(final String color) {
        post("setStatusBarColor", new Runnable() {
            @Override
            public void run() {
                // The colour string goes to H5Bridge as is; this class does no format check.
                H5Bridge.setStatusBarColor(webView, color);
            }
        });
    }

    /**
     * 网页自己处理滑动时为 true
     */
    @JavascriptInterface
    public void isH5Scroll(final boolean isScroll) {
        // isScroll is a Java boolean, so the bridge converts the JavaScript value before the call;
        // every other method here takes strings or no arguments.
        post("isH5Scroll", new Runnable() {
            @Override
            public void run() {
                H5Bridge.isH5Scroll(webView, isScroll);
            }
        });
    }

    /**
     * 选择一张图片
     */
    @JavascriptInterface
    public void startPictureSelect() {
        post("startPictureSelect", new Runnable() {
            @Override
            public void run() {
                H5Bridge.startPictureSelect(webView);
            }
        });
    }

    /**
     * 上报统计（PageStatisticInfo 列表的 JSON）
     */
    @JavascriptInterface
    public void setWebStatistics(final String statisticsListJson) {
        post("setWebStatistics", new Runnable() {
            @Override
            public void run() {
                // Statistics calls also pass the origin check, so pages from other sites report
                // nothing through this object.
                H5Bridge.setWebStatistics(webView, statisticsListJson);
            }
        });
    }

    /**
     * 下一次跳转带上的统计参数
     */
    @JavascriptInterface
    public void setWebStatisticsParams(final String statisticsJson) {
        post("setWebStatisticsParams", new Runnable() {
            @Override
            public void run() {
                H5Bridge.setWebStatisticsParams(webView, statisticsJson);
            }
        });
    }

    /**
     * 页面停留时长（duration、pageName）
     */
    @JavascriptInterface
    public void uploadPageEndStatistics(final String statisticsJson) {
        post("uploadPageEndStatistics", new Runnable() {
            @Override
            public void run() {
                H5Bridge.uploadPageEndStatistics(webView, statisticsJson);
            }
        });
    }

    /**
     * 网页的来源（sourceType、sourceTitle…）
     */
    @JavascriptInterface
    public void setShareParam(final String infoJson) {
        post("setShareParam", new Runnable() {
            @Override
            public void run() {
                H5Bridge.setShareParam(webView, infoJson);
            }
        });
    }
}

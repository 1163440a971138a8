/*
 * Hosts a web page under a title bar with back, close and share controls, set up from the extras
 * built by createIntent or createBrowseIntent and from hostsdk flags in the URL. onCreate reads
 * the URL (finishing at once if it is empty), wires the views and enables JavaScript; unless the
 * screen is browse-only, it also exposes an H5BridgeInterface to the page. PageClient and the host
 * callbacks onPageProgress, onPageTitle and pickFiles feed load progress, titles, errors and file
 * requests back into the views. The static closeable and pageInfo fields are shared by every
 * instance, so onCreate clears them, onPause saves this instance's values and onResume restores
 * them. Picture picking uses one request code and ends in deliverPicture, which either answers a
 * pending file input or sends the picture to the page as a data URL.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.common.H5Bridge;
import com.pelverix.common.H5BridgeInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.webview.AlertChromeClient;
import browser.WebPageHost;
import common.StringUtil;
import common.ToastUtil;

/**
 * 网页界面：标题栏（返回、关闭、标题、分享）加网页。
 * <p>
 * 网页地址上的 hostsdk 参数（可多个，或以逗号分隔）：fullscreen 不显示标题栏，网页占满界面；unshareable 不显示分享。
 * 以 {@link #createIntent} 打开的网页（及同源的网页）可经 {@link H5BridgeInterface#NAME} 调用应用（H5Bridge）；
 * 以 {@link #createBrowseIntent} 打开的只是浏览，网页拿不到这个对象。
 * </p>
 */
public class WebViewActivity extends SupperActivity implements WebPageHost {

    private static final String TAG = "WebViewActivity";

    /**
     * Intent extra keys read in onCreate. A non-empty EXTRA_TITLE pins the title bar, so titles
     * reported by the page are then ignored.
     */
    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_URL = "url";

    /**
     * 只浏览：不给网页调用应用的对象
     */
    public static final String EXTRA_BROWSE = "browse";

    /**
     * These are compared against the lowercased flags from getHostFlags, so a URL may write them
     * in any case.
     */
    public static final String FLAG_FULLSCREEN = "fullscreen";

    public static final String FLAG_UNSHAREABLE = "unshareable";

    /**
     * Request code for the picture chooser; onActivityResult only handles results that carry this
     * code.
     */
    private static final int REQUEST_PICK_PICTURE = 0x3a1;

    /**
     * 网页设置（H5Bridge.setCloseable）："true" 时返回直接关闭界面，不再后退网页的历史
     */
    public static String closeable;

    /**
     * 网页设置的页面信息（H5Bridge.setPageInfo），分享按钮以它（H5ShareInfo 的 JSON）分享
     */
    public static String pageInfo;

    public TextView titleView;

    private View barView;

    private View barLine;

    private View closeView;

    private View shareView;

    private View errorView;

    private ProgressBar progressBar;

    private WebView webView;

    /**
     * 网页调用应用的对象（只浏览时为 null）
     */
    private H5BridgeInterface bridge;

    /**
     * The URL from the intent. It is also the share address whenever the WebView has no current
     * URL.
     */
    private String url;

    /**
     * 标题由打开者或网页（setViewTitle）给出时，不再用网页的 title
     */
    private boolean titleFixed;

    /**
     * Set by PageClient when a load fails and cleared at each page start. onPageFinished reads it
     * to show or hide the error view.
     */
    private boolean loadFailed;

    /**
     * 本界面的网页设置；另开的网页界面会清掉静态的 closeable、pageInfo，回到本界面时以此恢复
     */
    private String savedCloseable;

    private String savedPageInfo;

    /**
     * 网页的 input type=file 在等的选择结果；为 null 时选择的图片经 host_sdk 回调交给网页
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * @param newTask 从不是 Activity 的 context 打开（如应用的 context），在新任务中启动
     */
    public static Intent createIntent(Context context, String title, String url, boolean newTask) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        // A context that is not an Activity has no task to join, so in that case the new-task flag
        // is added even when newTask is false.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 只浏览的网页（不能调用应用）
     *
     * @param newTask 在新任务中启动
     */
    public static Intent createBrowseIntent(Context context, String title, String url, boolean newTask) {
        // Builds the same intent as createIntent and only adds the browse flag, which makes
        // onCreate skip attaching the bridge.
        Intent intent = createIntent(context, title, url, newTask);
        intent.putExtra(EXTRA_BROWSE, true);
        return intent;
    }

    /**
     * @return 地址上 hostsdk 参数给出的标记（小写）
     */
    public static Set<String> getHostFlags(String url) {
        // Callers always get a set, never null: an empty URL, or one that throws while parsing,
        // yields an empty set.
        Set<String> flags = new HashSet<String>();
        if (StringUtil.isEmpty(url)) {
            return flags;
        }
        try {
            // Each hostsdk value is split on commas, trimmed and lowercased, and empty pieces are
            // dropped. For example, ?hostsdk=FullScreen,&hostsdk=unshareable yields fullscreen and
            // unshareable.
            List<String> values = Uri.parse(url).getQueryParameters("hostsdk");
            for (String value : values) {
                for (String flag : value.split(",")) {
                    if (flag.trim().length() > 0) {
                        flags.add(flag.trim().toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "bad url:" + url, e);
        }
        return flags;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_web_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static fields may still hold values from another web screen in the back stack, so
        // they are reset before this page can set its own. Resetting mType means onResume reloads
        // only after a jump recorded from now on.
        closeable = null;
        pageInfo = null;
        H5Bridge.mType = H5Bridge.H5JumpType.none;

        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_URL);
        // With no URL there is nothing to load. Finishing here leaves webView and the views null,
        // which is why onResume, onPause, onDestroy and setBarColor check for null.
        if (StringUtil.isEmpty(url)) {
            finish();
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        boolean browse = intent.getBooleanExtra(EXTRA_BROWSE, false);

        barView = findViewById(R.id.act_web_view_bar);
        barLine = findViewById(R.id.act_web_view_bar_line);
        titleView = (TextView) findViewById(R.id.act_web_view_title);
        closeView = findViewById(R.id.act_web_view_close);
        shareView = findViewById(R.id.act_web_view_share);
        errorView = findViewById(R.id.act_web_view_error);
        progressBar = (ProgressBar) findViewById(R.id.act_web_view_progress);
        webView = (WebView) findViewById(R.id.act_web_view_web);

        // A title from the opener sets titleFixed, so onPageTitle leaves it in place.
        if (StringUtil.isNotEmpty(title)) {
            titleView.setText(title);
            titleFixed = true;
        }

        // Flags come from the start URL only; later navigation does not change which bars are
        // shown.
        Set<String> flags = getHostFlags(url);
        if (flags.contains(FLAG_FULLSCREEN)) {
            barView.setVisibility(View.GONE);
            barLine.setVisibility(View.GONE);
        }
        if (flags.contains(FLAG_UNSHAREABLE)) {
            shareView.setVisibility(View.GONE);
        }

        // The on-screen back button follows the same rule as the system back key.
        findViewById(R.id.act_web_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrClose();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePage();
            }
        });
        // Tapping the error view hides it and reloads. If the reload fails again, onPageFinished
        // shows the view once more.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                webView.reload();
            }
        });

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on in both modes; browse mode differs only in having no
        // bridge object.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (!browse) {
            // The bridge is built with the start URL and is the only JavaScript interface added,
            // under H5BridgeInterface.NAME.
            bridge = new H5BridgeInterface(webView, url);
            webView.addJavascriptInterface(bridge, H5BridgeInterface.NAME);
        }
        webView.setWebChromeClient(new AlertChromeClient(getString(R.string.web_login_first), LoginActivityNew.class, url));
        // Set before loadUrl so that PageClient also sees the first load's start, errors and
        // finish.
        webView.setWebViewClient(new PageClient());
        webView.loadUrl(url);
    }

    /**
     * @return 网页控件（未打开网页时为 null）
     */
    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView is null when onCreate finished early, or after onDestroy.
        if (webView == null) {
            return;
        }
        // Restores this instance's closeable and pageInfo, which a web screen opened on top of it
        // will have cleared in its own onCreate.
        closeable = savedCloseable;
        pageInfo = savedPageInfo;
        webView.onResume();
        // 网页带去登录、充值、开通VIP、选择喜好的界面回来后，重新加载网页以显示新的状态
        if (H5Bridge.mType != H5Bridge.H5JumpType.none) {
            // mType is reset before reloading, so a single jump causes only one reload.
            H5Bridge.mType = H5Bridge.H5JumpType.none;
            webView.reload();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // Saves the values the page set while visible, before another screen can overwrite the
            // shared static fields.
            savedCloseable = closeable;
            savedPageInfo = pageInfo;
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A file chooser still waiting gets null, so the page's file input is released instead of
        // waiting forever.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (webView != null) {
            // The interface is removed and the WebView detached before destroy. Setting webView to
            // null afterwards makes goBackOrClose, deliverPicture and onResume treat the page as
            // gone.
            webView.removeJavascriptInterface(H5BridgeInterface.NAME);
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBackOrClose();
    }

    /**
     * 网页有历史时后退，否则（或网页设为可直接关闭时）关闭界面
     */
    private void goBackOrClose() {
        // When closeable equals "true" in any case, back always closes. When it is null or
        // anything else, back goes through the page history first.
        if (webView != null && !"true".equalsIgnoreCase(closeable) && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * 分享：网页设置了页面信息时照它分享，否则分享当前的标题与地址
     */
    private void sharePage() {
        // Page info set by the page takes priority and is passed through unchanged to
        // H5Bridge.share.
        if (StringUtil.isNotEmpty(pageInfo)) {
            H5Bridge.share(webView, pageInfo);
            return;
        }
        String title = titleView.getText().toString();
        // The WebView's current URL is preferred because the page may have navigated since it
        // opened. The current title text fills both of the first two text arguments.
        String pageUrl = webView.getUrl() != null ? webView.getUrl() : url;
        H5Bridge.share(webView, title, title, pageUrl, "", null);
    }

    /**
     * 标题栏与状态栏的颜色（网页设置）
     */
    public void setBarColor(int color) {
        // barView is null if onCreate finished before looking up the views.
        if (barView != null) {
            barView.setBackgroundColor(color);
        }
    }

    /**
     * 网页要一张图片（H5Bridge.startPictureSelect）：选好后以 data URL 经 successCallback 交给网页，取消时 cancelCallback
     */
    public void openPictureSelector() {
        // Shares startPicturePick with pickFiles. When no fileCallback is pending, deliverPicture
        // reports the result through H5Bridge.onJsCallback.
        startPicturePick();
    }

    @Override
    public void pickFiles(ValueCallback<Uri[]> callback) {
        // Only one file-input request is tracked at a time: an earlier one still waiting is
        // answered with null before being replaced.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        startPicturePick();
    }

    private void startPicturePick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.web_pick_picture)), REQUEST_PICK_PICTURE);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the chooser, the request still ends: deliverPicture(null)
            // reports it as cancelled.
            ToastUtil.show(this, getString(R.string.web_no_picture_app));
            deliverPicture(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PICTURE) {
            // A cancelled pick, a missing Intent and an Intent without a URI all become null,
            // which is reported as a cancel.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            deliverPicture(uri);
        }
    }

    private void deliverPicture(Uri uri) {
        // A pending file input takes priority and receives a one-element array, or null on cancel.
        // Only without one does the picture go to the page through the bridge callback.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            fileCallback = null;
            return;
        }
        if (webView == null) {
            return;
        }
        // Cancel, success and read failure each send a different status number, with "cancel", the
        // data URL or an error text.
        if (uri == null) {
            H5Bridge.onJsCallback(webView, -1, "cancel");
            return;
        }
        try {
            String type = getContentResolver().getType(uri);
            String dataUrl = "data:" + (type == null ? "image/*" : type) + ";base64," + Base64.encodeToString(readAll(uri), Base64.NO_WRAP);
            H5Bridge.onJsCallback(webView, 1, dataUrl);
        } catch (Exception e) {
            Logger.e(TAG, "read picture error", e);
            H5Bridge.onJsCallback(webView, 0, "read picture error");
        }
    }

    private byte[] readAll(Uri uri) throws Exception {
        // openInputStream can return null; that is turned into an exception so deliverPicture
        // reports a read error.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IllegalStateException("no stream for " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8192-byte chunks until read reports end of stream. The finally block
            // closes the stream on both success and failure.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public void onPageProgress(int progress) {
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(progress);
        // The bar shows below 100 and hides at 100: for example, 40 shows it at 40 and 100 hides
        // it.
        progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageTitle(String title) {
        // Ignored when the opener or the page fixed the title, when the view is gone, or when the
        // title is empty.
        if (titleFixed || titleView == null || StringUtil.isEmpty(title)) {
            return;
        }
        // 没有 title 的网页报出的是地址
        if (title.startsWith("http://") || title.startsWith("https://") || title.startsWith("about:")) {
            return;
        }
        titleView.setText(title);
    }

    /**
     * Keeps web schemes inside the WebView and hands any other scheme to the system. It also
     * tracks load failure, so onPageFinished can show the error view and the close button.
     */
    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself.
            if (url == null) {
                return false;
            }
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:")
                    || lower.startsWith("data:") || lower.startsWith("blob:")) {
                return false;
            }
            // 其它的（应用的地址、intent:）交给系统
            H5Bridge.loadUrlBySystemBrower(view, url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload forwards to the string version, so both follow one rule
            // whichever one the WebView calls.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bridge is told each page start's URL; browse-only screens have no bridge.
            if (bridge != null) {
                bridge.onPageStarted(url);
            }
            // Cleared at every start, so an earlier failure does not keep the error view up after
            // a later load succeeds.
            loadFailed = false;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (errorView != null) {
                // Shows the error view only if this load failed.
                errorView.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
            }
            if (closeView != null) {
                // Close appears only when there is history, because without history back already
                // closes the screen.
                closeView.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.e(TAG, "load error " + errorCode + " " + description + " " + failingUrl);
            // This overload does not say which frame failed, so any error it reports marks the
            // load failed.
            loadFailed = true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame errors mark the page failed; a failing image or script still leaves
            // the page shown.
            if (request.isForMainFrame()) {
                loadFailed = true;
            }
        }
    }
}
